/*
 * Walks the registration flow and the label-choosing screens under Robolectric against the stub
 * server. A RegisterActivity is submitted through submit, each started intent is fed to the next
 * screen with Robolectric.buildActivity, and the outcome is read from the server's users. Tag
 * lists load asynchronously, so tags polls until the TagFlowLayout has children and checks the
 * first tag's name before anything is clicked. Failure cases use onStatus500 from the base class
 * for HTTP errors, and an unregistered account for refusals.
 */
package com.brarefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;
import com.brarefen.android.util.MD5Util;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ServerState;

import static com.brarefen.android.activity.LoginActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Register, choose accept-service and provide-service labels, back to login; and the common labels screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFlowTest extends AppTestBase {

    /** The login menu's register, then the two label screens, end on the login screen; the server holds it all. */
    @Test
    public void registerThenChooseLabelsBackToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intent that the menu item starts is the one used to build RegisterActivity, so its
        // extras carry over.
        shadowOf(login).clickMenuItem(R.id.action_register);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        submit(register, "reg@example.com");
        Intent next = nextStarted(register);
        // The account travels to the label screens as the "account" extra; the label screens in
        // the other tests use the same key.
        assertEquals("reg@example.com", next.getStringExtra("account"));

        SelectAcceptServiceLabelActivity accept = Robolectric.buildActivity(
                SelectAcceptServiceLabelActivity.class, next).setup().get();
        // chooseFirstLabel clicks the first tag and OK, then returns the intent of the screen that
        // follows: provide-service after accept-service, and login after provide-service.
        next = chooseFirstLabel(accept, "Learn a language");
        assertEquals(SelectProvideServiceLabelActivity.class.getName(), next.getComponent().getClassName());
        SelectProvideServiceLabelActivity provide = Robolectric.buildActivity(
                SelectProvideServiceLabelActivity.class, next).setup().get();
        next = chooseFirstLabel(provide, "Language tutoring");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        ServerState.User user = server.state.userByAccount("reg@example.com");
        assertEquals("Reg", user.nickName);
        // The server keeps the MD5 of the password typed in submit, not the plain text.
        assertEquals(MD5Util.md5("pw1234"), user.password);
        // The list is compared as a whole, so both its contents and the order in which the two
        // screens saved matter.
        assertEquals(Arrays.asList(21, 11), user.labelIds);
    }

    /** A second register with an account that exists shows the server's refusal and stays. */
    @Test
    public void registerRefusesExistingAccount() throws Exception {
        newUser("Taken", "13904040010");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The account already belongs to a user, so the server answers with a refusal rather than
        // a new user.
        submit(register, "13904040010");
        waitFor(toast("This account is already registered"));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /** Each label screen tells when the labels can't be loaded and when saving them is refused. */
    @Test
    public void labelScreensTellFailures() throws Exception {
        // No user is created for this account, so saving labels against it is expected to fail.
        Intent unknown = new Intent().putExtra("account", "nobody@example.com");
        List<Class<? extends Activity>> screens = Arrays.asList(SelectUserLabelActivity.class,
                SelectAcceptServiceLabelActivity.class, SelectProvideServiceLabelActivity.class);
        // Each screen loads a different label type; the first tag name tells which list was shown
        // and lines up with screens by index.
        String[] firstNames = {"Reading", "Learn a language", "Language tutoring"};
        for (int i = 0; i < screens.size(); i++) {
            Class<? extends Activity> screen = screens.get(i);
            onStatus500("label/listLabelsByType.do", () -> {
                // With listLabelsByType answering 500, only building the screen is needed, since
                // it loads the labels on creation.
                Robolectric.buildActivity(screen, unknown).setup();
            }, toast("Server error, please try again"));
            Activity labels = Robolectric.buildActivity(screen, unknown).setup().get();
            // A tag is chosen first so that OK has something to send.
            tags(labels, firstNames[i]).getChildAt(0).performClick();
            onStatus500("auth/addUserLabels.do", () -> {
                labels.findViewById(R.id.btn_ok).performClick();
            }, toast("Server error, please try again"));
            // With the endpoint back to normal, the save reaches the server, which refuses it for
            // the unknown account.
            labels.findViewById(R.id.btn_ok).performClick();
            waitFor(toast("Operation failed"));
            assertNull(shadowOf(labels).getNextStartedActivity());
        }
    }

    /** SelectUserLabelActivity, started with an account, saves the chosen common labels and closes. */
    @Test
    public void selectUserLabelsSavesAndCloses() throws Exception {
        final ServerState.User user = newUser("Cat", "13904040011");
        final SelectUserLabelActivity activity = Robolectric.buildActivity(SelectUserLabelActivity.class,
                new Intent().putExtra("account", "13904040011")).setup().get();
        final TagFlowLayout tags = tags(activity, "Reading");
        // Children 0 and 2 are the first and third tags; the expected list below holds two ids, in
        // the order they were saved.
        tags.getChildAt(0).performClick();
        tags.getChildAt(2).performClick();
        activity.findViewById(R.id.btn_ok).performClick();
        // The save is asynchronous, so the test waits until the screen finishes before reading the
        // server's labels.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Arrays.asList(1, 3), user.labelIds);
    }

    /**
     * The password and nickname are fixed, so the first test can check them against "pw1234" and
     * "Reg".
     */
    private static void submit(RegisterActivity register, String account) {
        ((EditText) register.findViewById(R.id.register_account)).setText(account);
        ((EditText) register.findViewById(R.id.register_password)).setText("pw1234");
        ((EditText) register.findViewById(R.id.register_nickname)).setText("Reg");
        register.findViewById(R.id.register_button).performClick();
    }

    private static Intent chooseFirstLabel(Activity activity, String firstName) throws Exception {
        tags(activity, firstName).getChildAt(0).performClick();
        activity.findViewById(R.id.btn_ok).performClick();
        // The helper waits, through nextStarted, for the screen started after the save reply.
        return nextStarted(activity);
    }

    /** Waits for the label tags to show, the first one named firstName. */
    private static TagFlowLayout tags(Activity activity, String firstName) throws Exception {
        // The layout is empty until the label list arrives from the server.
        final TagFlowLayout tags = (TagFlowLayout) activity.findViewById(R.id.id_flowlayout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tags.getChildCount() > 0;
            }
        });
        // The first child is read as a TextView, so the check depends on each tag view being a
        // TextView.
        assertEquals(firstName, ((TextView) tags.getChildAt(0)).getText().toString());
        return tags;
    }
}
