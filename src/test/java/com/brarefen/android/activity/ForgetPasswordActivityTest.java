/*
 * Walks the three steps of a password reset (request a code, check it, set a new password) through
 * one ActivityController. At each step the server first answers with status 500, and then the real
 * request goes through. The screen is re-created before the first and third steps, and views are
 * always fetched through screen.get(), which returns the current instance. The code is read from
 * the stub server's state, and the result is checked by logging in with LoginActivityTest's
 * helpers.
 */
package com.brarefen.android.activity;

import android.os.Looper;
import android.widget.EditText;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import java.util.concurrent.Callable;

import static com.brarefen.android.activity.LoginActivityTest.login;
import static com.brarefen.android.activity.LoginActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reset a forgotten password with a verification code. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest extends AppTestBase {

    /** Request a code, a wrong code is refused, the right one leads on; the new password logs in, the old fails.
     *  An HTTP error status at a step shows the server error and leaves its button usable; the screen is re-created
     *  at each step (a rotation) and goes on. */
    @Test
    public void resetPasswordWithCode() throws Exception {
        newUser("Dan", "13904040020");
        final ActivityController<ForgetPasswordActivity> screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
        // Idling the main looper runs the work posted during setup, and later during the recreate,
        // before the fields are used.
        shadowOf(Looper.getMainLooper()).idle();
        // After this, screen.get() returns the new instance, which is why no view is kept across a
        // recreate.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Read once, since the string resource is the same on every instance.
        String serverError = screen.get().getString(R.string.error_server_error);
        text(screen.get(), R.id.et_mobile, "13904040020");
        onStatus500("resetpwd/requestVerifyCode.do", () -> {
            screen.get().findViewById(R.id.btn_get_verify_code).performClick();
        }, toast(serverError));
        // A 500 must leave the button enabled, or the retry below could not be clicked.
        assertTrue(screen.get().findViewById(R.id.btn_get_verify_code).isEnabled());
        screen.get().findViewById(R.id.btn_get_verify_code).performClick();
        waitFor(toast("验证码已发送，请注意查收"));
        // The code that was sent is read from the server's state under the phone number.
        String code = server.state.verifyCodes.get("13904040020");

        // Prefixing 1 gives a longer string, which can never equal the code.
        text(screen.get(), R.id.et_verify_code, "1" + code);
        screen.get().findViewById(R.id.btn_validate_verify_code).performClick();
        waitFor(toast("Wrong verification code"));
        text(screen.get(), R.id.et_verify_code, code);
        onStatus500("resetpwd/validateVerifyCode.do", () -> {
            screen.get().findViewById(R.id.btn_validate_verify_code).performClick();
        }, toast(serverError));
        assertTrue(screen.get().findViewById(R.id.btn_validate_verify_code).isEnabled());
        screen.get().findViewById(R.id.btn_validate_verify_code).performClick();
        // The password fields exist only on the next step, so their presence shows that the code
        // was accepted.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().findViewById(R.id.et_password) != null;
            }
        });
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        text(screen.get(), R.id.et_password, "newpass");
        text(screen.get(), R.id.et_confirm_password, "newpass");
        onStatus500("resetpwd/resetPassword.do", () -> {
            screen.get().findViewById(R.id.btn_modify_password).performClick();
        }, toast(serverError));
        assertTrue(screen.get().findViewById(R.id.btn_modify_password).isEnabled());
        screen.get().findViewById(R.id.btn_modify_password).performClick();
        // The reset ends by finishing the screen, and the toast is checked once it has finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        assertEquals("密码重设成功", ShadowToast.getTextOfLatestToast());

        // login starts a fresh login, with the old password first and then the new one; only the
        // new one may lead to MainActivity.
        login("13904040020", "secret");
        waitFor(toast("Wrong account or password"));
        assertEquals(MainActivity.class.getName(),
                nextStarted(login("13904040020", "newpass")).getComponent().getClassName());
    }

    private static void text(ForgetPasswordActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
