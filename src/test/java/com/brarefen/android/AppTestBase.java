package com.brarefen.android;

import android.content.Context;
import android.os.Looper;

import com.brarefen.android.util.MD5Util;
import com.brarefen.android.util.SharedPreferencesUtil;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.concurrent.Callable;

import stubserver.ReplacementServer;
import stubserver.ServerState;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement server on 127.0.0.1 and points the app's server address at it before
 * any app class reads it (one server for each Robolectric sandbox).
 */
public abstract class AppTestBase {

    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ReplacementServer(0).start();
            System.setProperty("brarefen.server", server.baseUrl());
        }
    }

    /** A person registered on the server with mobile number and password "secret". */
    protected static ServerState.User newUser(String nickName, String mobile) throws Exception {
        ServerState.User user = new ServerState.User();
        user.id = server.state.nextId();
        user.nickName = nickName;
        user.mobile = mobile;
        user.password = MD5Util.md5("secret");
        server.state.users.put(user.id, user);
        return user;
    }

    /** Keeps the user's session in the preferences as LoginActivity does after a login. */
    protected static void signIn(ServerState.User user) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.saveString(context, "SP_KEY_ACCESS_TOKEN", server.state.issueToken(user));
        SharedPreferencesUtil.saveString(context, "SP_KEY_NICK_NAME", user.nickName);
        SharedPreferencesUtil.saveString(context, "SP_KEY_USER_HEAD", user.head);
        SharedPreferencesUtil.saveInt(context, "SP_KEY_USER_ID", user.id);
        SharedPreferencesUtil.saveBoolean(context, "SP_KEY_IS_BROADCAST", user.isBroadcast);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            looper.poll(50);
            looper.idle();
        }
    }
}
