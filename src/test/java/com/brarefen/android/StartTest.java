/*
 * Starts the app the way Android would and checks two effects. The launcher intent opens the login
 * screen, whose drawn picture is saved as a PNG, and the service the app starts registers the
 * device and push id with the stub server. The class pins the screen to 360 by 640 dp at xhdpi and
 * uses native graphics, so the saved picture has real pixels at a fixed size.
 */
package com.brarefen.android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brarefen.android.activity.LoginActivity;
import com.brarefen.android.service.BrareFenService;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.DeviceUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it, on its login screen, and registers its device and push id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTestBase {

    /** The launcher opens the login screen; its picture goes to target/screenshots/login.png. */
    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BrareFenApplication);
        // The launch intent is resolved from the app's launcher entry, so this checks which
        // activity Android opens first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.account) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        assertEquals(View.VISIBLE, ((Button) activity.findViewById(R.id.login_in_button)).getVisibility());
        assertNotNull(activity.findViewById(R.id.tv_forget_pwd));
        assertNotNull(activity.findViewById(R.id.btn_sign_in_with_linkin));
        // RoboMenu lets the options menu be filled without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_register));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; 360 by 640 dp at xhdpi, which is 2 px
        // per dp, is a 720 by 1280 px screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the tests run in; mkdirs creates the
        // folder on the first run.
        File png = new File("target/screenshots/login.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The started service registers the device, and the push client id is saved and linked to it. */
    @Test
    public void startRegistersDeviceAndPushClientId() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The app has already started this service on its own; the test takes that intent and runs
        // the service with it by hand, with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BrareFenService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BrareFenService.class, started).create().startCommand(0, 1);

        // The server keys devices by the same udid that the app computes, so the wait looks the
        // device up under that key until a push id is stored.
        final String deviceId = DeviceUtil.getUdid(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ServerState.Device device = server.state.devices.get(deviceId);
                return device != null && device.regId != null;
            }
        });
        // The id kept in shared preferences must be the one the server linked to the device.
        String clientId = SharedPreferencesUtil.getString(app, Constants.SP_REGISTRATION_ID);
        assertNotNull(clientId);
        assertEquals(clientId, server.state.devices.get(deviceId).regId);
    }
}
