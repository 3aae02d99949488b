package com.brarefen.android.activity;

import android.os.Looper;
import android.widget.EditText;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.brarefen.android.activity.LoginActivityTest.login;
import static com.brarefen.android.activity.LoginActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A4: reset a forgotten password with a verification code. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest extends AppTestBase {

    /** A4: request a code, a wrong code is refused, the right one leads on; the new password logs in, the old fails. */
    @Test
    public void resetPasswordWithCode() throws Exception {
        newUser("Dan", "13904040020");
        final ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        text(activity, R.id.et_mobile, "13904040020");
        activity.findViewById(R.id.btn_get_verify_code).performClick();
        waitFor(toast("验证码已发送，请注意查收"));
        String code = server.state.verifyCodes.get("13904040020");

        text(activity, R.id.et_verify_code, "1" + code);
        activity.findViewById(R.id.btn_validate_verify_code).performClick();
        waitFor(toast("Wrong verification code"));
        text(activity, R.id.et_verify_code, code);
        activity.findViewById(R.id.btn_validate_verify_code).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.et_password) != null;
            }
        });
        text(activity, R.id.et_password, "newpass");
        text(activity, R.id.et_confirm_password, "newpass");
        activity.findViewById(R.id.btn_modify_password).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("密码重设成功", ShadowToast.getTextOfLatestToast());

        login("13904040020", "secret");
        waitFor(toast("Wrong account or password"));
        assertEquals(MainActivity.class.getName(),
                nextStarted(login("13904040020", "newpass")).getComponent().getClassName());
    }

    private static void text(ForgetPasswordActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
