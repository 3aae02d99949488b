/*
 * Drives LoginActivity under Robolectric against the stub server held in `server`. Each test
 * builds a fresh activity, fills or clicks its views, then polls with waitFor until an activity
 * starts or a toast shows, and finally checks the server's users and the saved preferences. The
 * helpers login and nextStarted are package-visible, and RegisterFlowTest reuses nextStarted. An
 * endpoint that is swapped out for a failure case is put back in a finally block, so later steps
 * in the same test reach the normal handler.
 */
package com.brarefen.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.linkedin.platform.APIHelper;
import com.sun.net.httpserver.HttpContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.ReplacementServer;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Log in with account and password, or with LinkedIn. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    /** The right account and password open MainActivity and keep the session in the preferences. */
    @Test
    public void loginOpensMainAndSavesSession() throws Exception {
        // The user must exist on the server before the click, because the login is checked against
        // the server's state; head and isBroadcast are set so the matching preferences can be
        // compared below.
        ServerState.User user = newUser("Ann", "13904040001");
        user.head = "http://127.0.0.1/ann.png";
        user.isBroadcast = false;
        LoginActivity activity = login("13904040001", "secret");
        // nextStarted polls, so this waits for the asynchronous login reply before the preferences
        // are read.
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        Application app = RuntimeEnvironment.getApplication();
        String token = SharedPreferencesUtil.getString(app, "SP_KEY_ACCESS_TOKEN");
        // The saved token must map back to this same user on the server, which shows the session
        // is real and not just non-empty.
        assertEquals(user, server.state.userByToken(token));
        assertEquals(Integer.valueOf(user.id), SharedPreferencesUtil.getInt(app, "SP_KEY_USER_ID"));
        assertEquals("Ann", SharedPreferencesUtil.getString(app, "SP_KEY_NICK_NAME"));
        assertEquals(user.head, SharedPreferencesUtil.getString(app, "SP_KEY_USER_HEAD"));
        assertFalse(SharedPreferencesUtil.getBoolean(app, "SP_KEY_IS_BROADCAST"));
    }

    /** The login checks: empty account, bad format, empty password stay on the screen; a wrong password shows the server's
     *  message; an HTTP error status shows the server error and the form again. */
    @Test
    public void loginChecksInputAndShowsRefusal() throws Exception {
        newUser("Bob", "13904040002");
        LoginActivity activity = login("", "secret");
        // An empty account is rejected on the form itself, as an EditText error, with no request
        // sent.
        assertEquals(activity.getString(R.string.error_account_empty), error(activity, R.id.account));
        activity = login("bob", "secret");
        assertEquals(activity.getString(R.string.error_account_format), error(activity, R.id.account));
        activity = login("13904040002", "");
        // The account is valid here, so only the password field carries an error.
        assertNull(error(activity, R.id.account));
        assertEquals(activity.getString(R.string.error_password_empty), error(activity, R.id.password));
        // Only this last activity is checked for a started screen; the checks above stay on their
        // forms.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = login("13904040002", "wrong");
        // The text comes from the server's refusal, so the wait covers the round trip.
        waitFor(toast("Wrong account or password"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The 500 answer is installed as an extra HttpContext and removed from its own server in
        // finally; otherwise the failing context would stay registered for later steps.
        HttpContext failing = answerStatus("auth/login.do", 500);
        try {
            activity = login("13904040002", "secret");
            waitFor(toast(activity.getString(R.string.error_server_error)));
            // After the error the form is visible again, so the user can retry.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        } finally {
            failing.getServer().removeContext(failing);
        }
    }

    /** LinkedIn login creates the local user once, logs it in and opens MainActivity; a dropped connection or an
     *  HTTP error status shows the server error. */
    @Test
    public void linkedInLoginCreatesUserOnce() throws Exception {
        // One activity is shared by both failure cases and is never used for a success; the
        // success runs use fresh activities.
        LoginActivity failed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String serverError = failed.getString(R.string.error_server_error);
        // dropConnection hands back the endpoint it replaced, and server.on puts that endpoint
        // back in finally, so the later clicks reach the real handler.
        ReplacementServer.Endpoint linkedIn = dropConnection("auth/loginWithLinkedIn.do");
        try {
            failed.findViewById(R.id.btn_sign_in_with_linkin).performClick();
            waitFor(toast(serverError));
        } finally {
            server.on("auth/loginWithLinkedIn.do", linkedIn);
        }
        onStatus500("auth/loginWithLinkedIn.do", () -> {
            failed.findViewById(R.id.btn_sign_in_with_linkin).performClick();
        }, toast(serverError));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.login_form).getVisibility());
        // Two logins with the same LinkedIn account: the second must reuse the user the first
        // created, which the count of 1 below checks.
        for (int i = 0; i < 2; i++) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            activity.findViewById(R.id.btn_sign_in_with_linkin).performClick();
            assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
        ServerState.User linked = null;
        int count = 0;
        for (ServerState.User user : server.state.users.values()) {
            // Users are matched on the LinkedIn id that APIHelper supplies, not on email, so
            // duplicates with other fields would still be counted.
            if (APIHelper.ACCOUNT_ID.equals(user.linkedInId)) {
                linked = user;
                count++;
            }
        }
        assertEquals(1, count);
        assertEquals(APIHelper.ACCOUNT_EMAIL, linked.email);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Integer.valueOf(linked.id), SharedPreferencesUtil.getInt(app, "SP_KEY_USER_ID"));
        assertEquals(linked, server.state.userByToken(SharedPreferencesUtil.getString(app, "SP_KEY_ACCESS_TOKEN")));
    }

    /** Types account and password on a new login screen and taps log in. */
    static LoginActivity login(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_in_button).performClick();
        return activity;
    }

    /**
     * Returns the field's error text, or null when none is set, so callers can use assertNull for
     * "no error".
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits for the activity to start another one and answers its intent. */
    static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the anonymous Callable hand its result out, since it cannot
        // assign a captured local.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call to
                // nextStarted consumes one started screen.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

}
