package com.brarefen.android;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brarefen.android.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.MD5Util;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;
import stubserver.Req;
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

    /** Holds when the latest toast shows the text. */
    protected static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** The two pages of the tab shown in the main screen. */
    protected static List<Fragment> tabPages(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
                return tab != null && tab.getChildFragmentManager().getFragments().size() == 2;
            }
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager()
                .getFragments();
    }

    /** Makes the endpoint fail as a dropped connection does; answers the endpoint to put back. */
    protected static ReplacementServer.Endpoint dropConnection(String path) throws Exception {
        Field field = ReplacementServer.class.getDeclaredField("endpoints");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ReplacementServer.Endpoint endpoint = ((Map<String, ReplacementServer.Endpoint>) field.get(server)).get(path);
        server.on(path, new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) {
                throw new IllegalStateException("connection dropped");
            }
        });
        return endpoint;
    }

    /** Makes the endpoint answer with the HTTP status alone; remove the answered context to put it back. */
    protected static HttpContext answerStatus(String path, final int status) throws Exception {
        Field field = ReplacementServer.class.getDeclaredField("http");
        field.setAccessible(true);
        return ((HttpServer) field.get(server)).createContext(ReplacementServer.CONTEXT + "/app/" + path,
                new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        exchange.sendResponseHeaders(status, -1);
                        exchange.close();
                    }
                });
    }

    /** A step of a test; it may throw. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Runs the action while the endpoint answers HTTP 500 and waits until the screen shows it; no toast is left. */
    protected static void onStatus500(String path, Step action, Callable<Boolean> shown) throws Exception {
        HttpContext failing = answerStatus(path, 500);
        try {
            ShadowToast.reset();
            action.run();
            waitFor(shown);
        } finally {
            failing.getServer().removeContext(failing);
            ShadowToast.reset();
        }
    }

    /** Holds when the list's refresh indicator has stopped. */
    protected static Callable<Boolean> refreshDone(final PullToRefreshBase<?> list) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isRefreshing();
            }
        };
    }

    /** Leaves the shown tab for a new messages tab at once, then lets the replies to its calls arrive. */
    protected static void leaveTab(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_message).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        repliesHandled();
    }

    /** Waits until every call the app made has handed its reply to its callback, then runs what they posted. */
    protected static void repliesHandled() throws Exception {
        Field field = HttpUtil.class.getDeclaredField("client");
        field.setAccessible(true);
        final Dispatcher calls = ((OkHttpClient) field.get(null)).getDispatcher();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.getRunningCallCount() + calls.getQueuedCallCount() == 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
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
