/*
 * Exercises the me tab and the screens reached from it under Robolectric against the stub server.
 * These are the profile, the head picture with its crop step, the settings with logout, the label
 * screens, and the about screen with its update download. Each test signs a server user in, builds
 * the screens, clicks their views and polls with waitFor until a view's text, a dialog, a toast or
 * a started screen shows the result, then checks the server state or the preferences. The private
 * helpers find the latest showing AlertDialog, read or wait for TextView text, search a view tree
 * for an EditText and build a small PNG. Endpoints replaced for a case are restored in finally
 * blocks or by a later server.on, so the following steps reach the normal handlers.
 */
package com.brarefen.android.me;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;
import com.brarefen.android.activity.AboutActivity;
import com.brarefen.android.activity.LoginActivity;
import com.brarefen.android.activity.MainActivity;
import com.brarefen.android.activity.ModifyAcceptServiceLabelActivity;
import com.brarefen.android.activity.ModifyProvideServiceLabelActivity;
import com.brarefen.android.activity.ModifyUserLabelActivity;
import com.brarefen.android.activity.MyGalleryActivity;
import com.brarefen.android.activity.PersonalInfoActivity;
import com.brarefen.android.activity.SettingActivity;
import com.brarefen.android.db.dao.impl.MsgDaoImpl;
import com.brarefen.android.service.DownloadService;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiException;
import stubserver.ReplacementServer;
import stubserver.Req;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab, info and head picture, settings and logout, labels, about and updates. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTestBase {

    /** The me tab shows the head, nickname and real name; its rows open their screens and the label dialog; an HTTP
     *  error status on deleting the labels or on loading the profile shows the server error; a failed load after
     *  leaving the tab shows nothing. */
    @Test
    public void meTabShowsProfileAndOpensRows() throws Exception {
        final ServerState.User user = newUser("Mia", "13900000200");
        user.realName = "Mia Chen";
        // storeFile keeps the bytes on the server and returns the value used as the head URL; the
        // memory-cache check below looks it up.
        user.head = server.state.storeFile("mia.png", png());
        signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        waitForText(main, R.id.tv_nickname, "Mia");
        assertEquals("Mia Chen", text(main, R.id.tv_info));
        final ImageView head = main.findViewById(R.id.iv_userhead);
        // It is not enough for a bitmap to be shown: the bitmap must be one that the image
        // loader's memory cache holds for the user's head URI. This proves the picture was loaded
        // from that URL and is not a placeholder.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return head.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
                        user.head, ImageLoader.getInstance().getMemoryCache())
                        .contains(((BitmapDrawable) head.getDrawable()).getBitmap());
            }
        });

        // rows and screens are parallel arrays. Because getNextStartedActivity consumes each
        // intent, each click is checked against its own screen.
        int[] rows = {R.id.userinfo, R.id.gallery, R.id.setting, R.id.about};
        Class<?>[] screens = {PersonalInfoActivity.class, MyGalleryActivity.class, SettingActivity.class,
                AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.label).performClick();
        // The label row first asks for confirmation in an AlertDialog. alert() returns it only
        // while it is showing.
        assertEquals("继续操作将会删除之前的标签，是否继续",
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        Callable<Boolean> serverError = toast("Server error, please try again");
        // alert() is called inside the lambda, so the positive button belongs to the dialog that
        // is open at click time.
        onStatus500("label/deleteAllLabel.do", () -> alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(), serverError);
        onStatus500("my/loadSimpleUserInfo.do", main.findViewById(R.id.tab_my)::performClick, serverError);
        // The connection is dropped while the tab loads. The endpoint returned is restored in
        // finally, so later tests see the normal handler.
        ReplacementServer.Endpoint load = dropConnection("my/loadSimpleUserInfo.do");
        try {
            main.findViewById(R.id.tab_my).performClick();
            // Pending fragment transactions are run so the tab's fragment is attached and has
            // started its load before the tab is left.
            main.getSupportFragmentManager().executePendingTransactions();
            leaveTab(main);
        } finally {
            server.on("my/loadSimpleUserInfo.do", load);
        }
    }

    /** Each field changed in its dialog is saved on the server and shown after the reload; an HTTP error status on the load or the countries shows the server error. */
    @Test
    public void personalInfoFieldsSaveAndShow() throws Exception {
        ServerState.User user = newUser("Lea", "13900000201");
        signIn(user);
        // The load runs while the screen is created, so building it is enough to trigger the 500
        // case.
        onStatus500("my/userinfo/loadUserInfo.do", () -> {
            Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        }, toast("Server error, please try again"));
        final PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        waitForText(activity, R.id.tv_nickname, "Lea");
        assertEquals("13900000201", text(activity, R.id.tv_mobile));

        activity.findViewById(R.id.ll_sex).performClick();
        // performItemClick with position 1 picks the second entry of the sex dialog's list.
        alert().getListView().performItemClick(null, 1, 1);
        waitForText(activity, R.id.tv_sex, "Female");
        onStatus500("common/listAllCountry.do", () -> {
            activity.findViewById(R.id.ll_country).performClick();
        }, toast("Server error, please try again"));
        activity.findViewById(R.id.ll_country).performClick();
        // The country list comes from the server, so the dialog appears only after that reply.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alert() != null;
            }
        });
        alert().getListView().performItemClick(null, 1, 1);
        waitForText(activity, R.id.tv_country, "Germany");

        // Each pair holds a row to click and the TextView that shows its saved value; the index i
        // gives each field a distinct value.
        int[][] rows = {{R.id.ll_qq, R.id.tv_qq}, {R.id.ll_wechat, R.id.tv_wechat}, {R.id.ll_degree, R.id.tv_degree},
                {R.id.ll_research_experience, R.id.tv_research_experience},
                {R.id.ll_work_experience, R.id.tv_work_experience}, {R.id.ll_extra, R.id.tv_extra}};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i][0]).performClick();
            // The edit dialog's field is located by searching its decor view, as the first
            // EditText in child order.
            find(alert().getWindow().getDecorView(), EditText.class).setText("value " + i);
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForText(activity, rows[i][1], "value " + i);
        }
        // The expected list follows the order of the fields read from the user, so a mismatch
        // points to the field at that index.
        assertEquals(Arrays.asList("Female", 2, "value 0", "value 1", "value 2", "value 3", "value 4", "value 5"),
                Arrays.<Object>asList(user.sex, user.countryId, user.qq, user.wechat, user.degree,
                        user.researchExperience, user.workExperience, user.extra));
    }

    /** A picked and cropped picture is compressed, uploaded and becomes the head everywhere. */
    @Test
    public void newHeadPictureBecomesTheHead() throws Exception {
        final ServerState.User user = newUser("Ben", "13900000202");
        signIn(user);
        // The controller is kept so the screen can be recreated later while the crop screen is
        // open.
        ActivityController<PersonalInfoActivity> controller = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        final PersonalInfoActivity activity = controller.get();
        waitForText(activity, R.id.tv_nickname, "Ben");
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.ll_userhead).performClick();
        // The pick request is read with its request code, so receiveResult can answer the same
        // request.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real file in the cache directory gives the crop step a readable image behind the
        // returned Uri.
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(png());
        out.close();
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        final CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Done is clicked again on every poll until the crop screen finishes, so the test does not
        // depend on when the screen starts accepting the click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                cropActivity.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
                return cropActivity.isFinishing();
            }
        });
        // the screen is built again (a rotation) while the crop screen is open
        shadowOf(controller.recreate().get())
                .receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());

        // The upload and the preference write are asynchronous. The wait ends once the server's
        // head and the saved head agree and are set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.head != null && user.head.equals(
                        SharedPreferencesUtil.getString(activity, "SP_KEY_USER_HEAD"));
            }
        });
        // The head is also written to the local message database's copy of the user.
        assertEquals(user.head, new MsgDaoImpl().getUser((long) user.id).getUserHeadUrl());
        // The key in the server's files map is the part of the head URL after the last '/'; the
        // stored upload must not be empty.
        assertTrue(server.state.files.get(user.head.substring(user.head.lastIndexOf('/') + 1)).length > 0);
    }

    /** Settings load and showing them posts nothing, each flip saves both flags, an HTTP error status on the load or a flip shows the server error, and logging out ends the session and shows login. */
    @Test
    public void settingsSaveAndLogOut() throws Exception {
        final ServerState.User user = newUser("Ida", "13900000203");
        user.isProfileVisible = true;
        user.isBroadcast = true;
        signIn(user);
        // every update the app posts is recorded, then handed on to the server's own endpoint
        final ReplacementServer.Endpoint update = dropConnection("my/setting/updateSetting.do");
        // Each entry records "isProfileVisible,isBroadcast" as posted, so a post that sends only
        // one flag would fail on require.
        final List<String> posted = new ArrayList<String>();
        server.on("my/setting/updateSetting.do", new ReplacementServer.Endpoint() {
            public Object handle(Req req) throws ApiException {
                posted.add(req.require("isProfileVisible") + "," + req.require("isBroadcast"));
                return update.handle(req);
            }
        });
        // MainActivity is built up front so the logout can be checked to finish it as well.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        onStatus500("my/setting/loadSetting.do", () -> {
            Robolectric.buildActivity(SettingActivity.class).setup();
        }, toast("Server error, please try again"));
        final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final Switch visible = activity.findViewById(R.id.switch_is_profile_visible);
        final Switch broadcast = activity.findViewById(R.id.switch_is_broadcast);
        // Both switches start on, matching the server user, once the settings have loaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return visible.isChecked() && broadcast.isChecked();
            }
        });
        assertTrue(user.isProfileVisible && user.isBroadcast);
        visible.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !user.isProfileVisible;
            }
        });
        broadcast.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Turning broadcast off must also update the saved broadcast flag, not only the
                // server.
                return !user.isBroadcast && !SharedPreferencesUtil.getBoolean(activity, "SP_KEY_IS_BROADCAST");
            }
        });
        // The recording endpoint is removed before the 500 case, so the list holds exactly the two
        // flips. It also holds nothing from the load, which shows that showing the settings did
        // not post.
        server.on("my/setting/updateSetting.do", update);
        assertEquals(Arrays.asList("false,true", "false,false"), posted);
        onStatus500("my/setting/updateSetting.do", () -> {
            visible.performClick();
        }, toast("Server error, please try again"));

        activity.findViewById(R.id.btn_exit).performClick();
        // Running the main looper's pending work lets the logout finish its screens and start
        // login before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SharedPreferencesUtil.getString(activity, "SP_KEY_ACCESS_TOKEN"));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Confirming on the me tab deletes all labels; each label screen saves its labels and leads on; none is refused. */
    @Test
    public void chosenLabelsAreSaved() throws Exception {
        final ServerState.User user = newUser("Noa", "13900000204");
        // The user starts with labels, so the confirmation's delete can be seen emptying the list.
        user.labelIds.addAll(Arrays.asList(2, 12, 22));
        signIn(user);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        waitForText(main, R.id.tv_nickname, "Noa");
        main.findViewById(R.id.label).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
            }
        });
        assertEquals(ModifyUserLabelActivity.class.getName(), next[0].getComponent().getClassName());
        // The delete has happened by the time the next screen starts, before any new label is
        // chosen.
        assertTrue(user.labelIds.isEmpty());
        assertEquals(ModifyAcceptServiceLabelActivity.class.getName(),
                chooseFirstLabel(Robolectric.buildActivity(ModifyUserLabelActivity.class, next[0]).setup().get()));

        // Built without an intent, the screen is pressed OK with no tag chosen, which shows a
        // dialog and starts nothing.
        Activity accept = Robolectric.buildActivity(ModifyAcceptServiceLabelActivity.class).setup().get();
        accept.findViewById(R.id.btn_ok).performClick();
        assertEquals("你还未选择任何标签",
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(accept).getNextStartedActivity());
        // The dialog is dismissed so alert() no longer returns it once the next step runs.
        alert().dismiss();
        assertEquals(ModifyProvideServiceLabelActivity.class.getName(), chooseFirstLabel(accept));
        assertEquals(MainActivity.class.getName(),
                chooseFirstLabel(Robolectric.buildActivity(ModifyProvideServiceLabelActivity.class).setup().get()));
        // The whole list is compared, so its order across the three screens is checked too.
        assertEquals(Arrays.asList(1, 21, 11), user.labelIds);
    }

    /** Each label screen tells when labels can't be loaded or saved. */
    @Test
    public void labelScreensTellFailures() throws Exception {
        List<Class<? extends Activity>> screens = Arrays.asList(ModifyUserLabelActivity.class,
                ModifyAcceptServiceLabelActivity.class, ModifyProvideServiceLabelActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // The index gives each screen's user a different mobile number, so the three users do
            // not collide on the server.
            signIn(newUser("Ola", "1390000026" + screens.indexOf(screen)));
            onStatus500("label/listLabelsByType.do", () -> {
                Robolectric.buildActivity(screen).setup();
            }, toast("Server error, please try again"));
            Activity labels = Robolectric.buildActivity(screen).setup().get();
            onStatus500("my/label/addMyLabel.do", () -> {
                pressOkOnFirstLabel(labels);
            }, toast("Server error, please try again"));
            // The saved token is replaced by one that belongs to no signed-in user, so the save
            // made with it is expected to fail.
            SharedPreferencesUtil.saveString(labels, "SP_KEY_ACCESS_TOKEN", "expired");
            labels.findViewById(R.id.btn_ok).performClick();
            waitForToast("Operation failed");
        }
    }

    /** About shows the version; the newer release is offered, downloaded to 100, and refused as unsigned. */
    @Test
    public void aboutOffersNewReleaseAndRefusesUnsignedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Services started earlier are cleared, so getNextStartedService below returns the
        // download this check starts.
        shadowOf(app).clearStartedServices();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("BrareFen", text(activity, R.id.tv_app_name));
        assertEquals("Version 1.0", text(activity, R.id.tv_version));
        activity.findViewById(R.id.btn_check_update).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alert() != null;
            }
        });
        assertTrue(((TextView) alert().findViewById(android.R.id.message)).getText().toString().contains("v1.1"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click start the download service and show the progress
        // dialog before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        // The destination path comes from the service's "dest" extra, which the test uses to watch
        // the file.
        File apk = new File(download.getStringExtra("dest"));
        // The expected size is the length of the release content in the server seed. The loop
        // polls every 20 ms until the file reaches it, and fails after 10 seconds.
        int size = server.state.seed.getAsJsonObject("release").get("content").getAsString().length();
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        for (long deadline = System.currentTimeMillis() + 10000; apk.length() < size; Thread.sleep(20)) {
            assertTrue("no download", System.currentTimeMillis() < deadline);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The progress must reach 100 and the dialog must close before the file checks
                // below.
                return progress.getProgress() == 100 && !progress.isShowing();
            }
        });
        // After the download completes, the file no longer exists and no screen is started to
        // install it.
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** With no newer release than the installed one, "no new version" is reported. */
    @Test
    public void aboutReportsNoNewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Raising the installed version code changes which release counts as newer; the test then
        // expects the "no new version" toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.btn_check_update).performClick();
        waitForToast("No new version");
    }

    /** A failed connection is reported: the update check, and the provide-service label screen (mended). */
    @Test
    public void networkFailuresAreReported() throws Exception {
        // HttpUtil's client is a static field read by reflection. Every request made through it in
        // this test goes through the added interceptor.
        Field field = HttpUtil.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        // The interceptor throws on every request, so each call fails as a lost connection rather
        // than with an HTTP status.
        Interceptor offline = new Interceptor() {
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        };
        client.interceptors().add(offline);
        try {
            Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.btn_check_update).performClick();
            waitForToast("Could not check for updates");
            Robolectric.buildActivity(ModifyProvideServiceLabelActivity.class).setup();
            waitForToast("Server error, please try again");
        } finally {
            // The client is static and shared, so the interceptor is removed in finally to keep it
            // out of later tests.
            client.interceptors().remove(offline);
        }
    }

    /** Picks the first tag, confirms, and answers the screen that opens. */
    private static String chooseFirstLabel(final Activity activity) throws Exception {
        // The helper waits for the tags to load before choosing the first one.
        pressOkOnFirstLabel(activity);
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The assignment inside the condition saves the intent that getNextStartedActivity
                // consumes, so it can be read after the wait.
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return next[0].getComponent().getClassName();
    }

    private static void pressOkOnFirstLabel(Activity activity) throws Exception {
        final ViewGroup tags = activity.findViewById(R.id.id_flowlayout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tags.getChildCount() > 0;
            }
        });
        tags.getChildAt(0).performClick();
        activity.findViewById(R.id.btn_ok).performClick();
    }

    private static void waitForToast(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts, so an earlier toast with the same text cannot
                // satisfy a later wait.
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so
        // waiting for alert() != null waits for a new dialog to open.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The view can be absent until its fragment or layout appears, so a missing view
                // counts as not yet matching instead of throwing.
                return activity.findViewById(id) != null && expected.equals(text(activity, id));
            }
        });
    }

    /**
     * A depth-first search that returns the first view of the type, in child order, starting with
     * the view itself. It returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] png() {
        // A 40 by 30 bitmap filled with one colour gives the upload and crop steps a small, valid
        // image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
