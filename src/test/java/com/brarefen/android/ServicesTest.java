/*
 * Drives the service screens through Robolectric against the stub server that AppTestBase holds as
 * server. The tests seed its state directly, for example with
 * ServiceEndpoints.of(server.state).purchase, and read it back to check what the app sent. Each
 * test signs in a fresh user and builds each activity from the intent the previous screen started.
 * It then waits with waitFor on conditions such as count, textIs and toast before asserting on
 * views. Rows are read through items and row, which unwrap the pull-to-refresh adapter so that
 * positions count data items only. Where an endpoint is made to fail, the replaced handler or
 * context is restored in a finally block so that later requests get normal answers.
 */
package com.brarefen.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.activity.MainActivity;
import com.brarefen.android.activity.ServiceDetailActivity;
import com.brarefen.android.activity.UserServiceDetailActivity;
import com.brarefen.android.activity.UserServiceStepDetailActivity;
import com.brarefen.android.fragment.AllServiceFragment;
import com.brarefen.android.fragment.MyServiceFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;
import stubserver.ServerState;
import stubserver.ServiceEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** All services, detail and purchase; my services and step times; a step's evaluation and files. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {

    /** All services listed and paged, an HTTP error ends the refresh (also of my services, and shows nothing after leaving); pulling up an empty list ends the refresh; a detail; buying it puts it under my services; the provider's chat opens. */
    @Test
    public void allServicesDetailPurchaseAndContact() throws Exception {
        // A fresh user with its own phone number, so userServices(me) and the my-services page see
        // only what this test buys.
        ServerState.User me = newUser("Gina", "13900000801");
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_service).performClick();
        // Page 0 of the service tab is my services and page 1 is all services; the casts at the
        // refresh calls below depend on this order.
        List<Fragment> pages = tabPages(main);
        ListView mine = list(pages.get(0));
        ListView all = list(pages.get(1));
        // The first load of all services gives 10 items; the pull-up that follows adds one, making
        // 11, so the new item sits at index 10.
        waitFor(count(all, 10));
        assertEquals("Airport pick-up / ", text(row(all, 0), R.id.title));
        assertEquals("60￥", text(row(all, 0), R.id.price));
        ((AllServiceFragment) pages.get(1)).onPullUpToRefresh(null);
        waitFor(count(all, 11));
        assertEquals("German for beginners / ", text(row(all, 10), R.id.title));
        PullToRefreshListView allList = (PullToRefreshListView) pages.get(1).getView().findViewById(R.id.list_view);
        // The action runs under onStatus500 for the list path. The list is first set not
        // refreshing so that each call starts from the same state.
        onStatus500("service/listAllService.do", () -> {
            allList.setRefreshing(false);
            ((AllServiceFragment) pages.get(1)).onPullDownToRefresh(allList);
        }, toast(main.getString(R.string.error_server_error)));
        assertFalse(allList.isRefreshing());
        PullToRefreshListView mineList = (PullToRefreshListView) pages.get(0).getView().findViewById(R.id.list_view);
        // For my services the failure is waited on as the refresh ending, not as a toast.
        onStatus500("service/listMyService.do", () -> {
            mineList.setRefreshing(false);
            ((MyServiceFragment) pages.get(0)).onPullDownToRefresh(mineList);
        }, refreshDone(mineList));
        // My services is still empty here because nothing has been bought yet, and isRefreshing is
        // checked straight after the call with no wait.
        mineList.setRefreshing(false);
        ((MyServiceFragment) pages.get(0)).onPullUpToRefresh(mineList);
        assertFalse(mineList.isRefreshing());

        // Position 1, not 0, because the pull-to-refresh list puts its header at position 0. Item
        // 1 of the list is data item 0, the airport pick-up service that the detail then shows.
        all.performItemClick(null, 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail is built from the very intent the list started, so it carries whatever extras
        // the list put in.
        ServiceDetailActivity detail = Robolectric.buildActivity(ServiceDetailActivity.class, intent).setup().get();
        waitFor(textIs(detail, R.id.tv_service_name, "Airport pick-up"));
        assertEquals("Living", text(detail, R.id.tv_service_category));
        assertEquals("Anna", text(detail, R.id.tv_contact_user_name));
        assertEquals("Germany", text(detail, R.id.tv_contact_user_extra));

        detail.findViewById(R.id.btn_purchase).performClick();
        waitFor(toast("购买成功"));
        // Taking index 0 holds only because this user has made exactly one purchase; userServices
        // returns matches in the order of the endpoint map's values.
        ServiceEndpoints.UserService bought = userServices(me).get(0);
        assertEquals(521, bought.service.id);
        assertEquals(501, bought.teacherId);
        // The purchase also created a group on the server, found through the user service's
        // groupId; it must have type code 1 and two members.
        ServerState.Group group = server.state.groups.get(bought.groupId);
        assertEquals(1, group.typeCode);
        assertEquals(2, group.members.size());
        ((MyServiceFragment) pages.get(0)).onPullDownToRefresh(null);
        waitFor(count(mine, 1));
        assertEquals("Airport pick-up / ", text(row(mine, 0), R.id.title));
        assertEquals("Anna", text(row(mine, 0), R.id.tv_teacher_nickname));

        detail.findViewById(R.id.rl_contact_user).performClick();
        intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // 0 as the default means that a missing extra fails the comparison with 501.
        assertEquals(501, intent.getIntExtra("userId", 0));

        // answerStatus returns the HttpContext it installs. Removing that context from its server
        // in finally keeps the 500 answer from outlasting this test, even when the refresh or
        // leaveTab throws.
        HttpContext failing = answerStatus("service/listAllService.do", 500);
        try {
            ((AllServiceFragment) pages.get(1)).onPullDownToRefresh(null);
            // The failing refresh is still running as the tab is left, so whatever it reports
            // arrives after leaving.
            leaveTab(main);
        } finally {
            failing.getServer().removeContext(failing);
        }
    }

    /** Buying again or an unknown service shows the server's message, a dropped connection and a detail answered with an HTTP error status the server-error text; my own service opens no chat. */
    @Test
    public void purchaseRefusalsAndServerError() throws Exception {
        ServerState.User me = newUser("Hans", "13900000802");
        // The first purchase goes straight into the server state before sign-in, so the purchase
        // made through the app below meets an already-bought service.
        ServiceEndpoints.of(server.state).purchase(me, 512);
        signIn(me);
        ServiceDetailActivity detail = openService(512);
        detail.findViewById(R.id.btn_purchase).performClick();
        waitFor(toast("You have already bought this service"));

        // 9999 is an id the stub state has no service for; the refusal toast already appears while
        // the detail loads.
        ServiceDetailActivity unknown = openService(9999);
        waitFor(toast("No such service"));
        // Clearing toasts makes the next wait need a new toast from the purchase click, not the
        // one left by the failed load.
        ShadowToast.reset();
        unknown.findViewById(R.id.btn_purchase).performClick();
        waitFor(toast("No such service"));
        // Neither refusal added a user service for this user.
        assertEquals(1, userServices(me).size());

        // dropConnection hands back the endpoint it replaced, and server.on puts that endpoint
        // back in finally so that purchases are answered again afterwards.
        ReplacementServer.Endpoint purchase = dropConnection("service/purchaseService.do");
        try {
            detail.findViewById(R.id.btn_purchase).performClick();
            waitFor(toast(detail.getString(R.string.error_server_error)));
        } finally {
            server.on("service/purchaseService.do", purchase);
        }
        // The toast is checked against the string from the first detail, which is the same
        // resource as on any other instance.
        onStatus500("service/loadServiceDetail.do", () -> {
            openService(512);
        }, toast(detail.getString(R.string.error_server_error)));

        // The detail is reopened as user 502, whose name Tom then shows as the contact.
        signIn(server.state.users.get(502));
        detail = openService(512);
        waitFor(textIs(detail, R.id.tv_contact_user_name, "Tom"));
        detail.findViewById(R.id.rl_contact_user).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** My services list my purchase; its detail lists the steps; the teacher sets a step's date, time and period; the group chat opens; a failed reload after leaving the tab shows nothing. */
    @Test
    public void myServicesStepTimeAndGroupChat() throws Exception {
        ServerState.User me = newUser("Ida", "13900000803");
        // The purchase is seeded on the server, and the returned record supplies the user-service,
        // group and step ids that the intents are checked against.
        ServiceEndpoints.UserService bought = ServiceEndpoints.of(server.state).purchase(me, 513);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_service).performClick();
        ListView mine = list(tabPages(main).get(0));
        waitFor(count(mine, 1));
        assertEquals("University application / ", text(row(mine, 0), R.id.title));
        mine.performItemClick(null, 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserServiceDetailActivity.class.getName(), intent.getComponent().getClassName());
        // -1 as the default, so a missing extra can't equal bought.id.
        assertEquals(bought.id, intent.getIntExtra("userServiceId", -1));

        UserServiceDetailActivity detail = openUserService(intent);
        assertEquals("University application (Ida)", text(detail, R.id.tv_group_name));
        assertEquals("Tom", text(detail, R.id.tv_teacher_name));
        ListView steps = (ListView) detail.findViewById(R.id.lv_step_list);
        assertEquals("Choose universities", text(row(steps, 0), R.id.step_name));
        assertEquals("开始时间:未设定", text(row(steps, 0), R.id.step_begin_time));
        detail.findViewById(R.id.gruop_view).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bought.groupId, chat.getIntExtra("groupId", 0));
        // The step list is a plain ListView without the pull-to-refresh header, so position 0 here
        // is the first step.
        steps.performItemClick(null, 0, 0);
        Intent step = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserServiceStepDetailActivity.class.getName(), step.getComponent().getClassName());
        assertEquals(bought.steps.get(0).id, step.getIntExtra("stepId", -1));

        // Reopening the same intent as user 502 gives the other side of this user service, where
        // tapping a step shows a toast and opens the date picker.
        signIn(server.state.users.get(502));
        detail = openUserService(intent);
        steps = (ListView) detail.findViewById(R.id.lv_step_list);
        steps.performItemClick(null, 0, 0);
        assertEquals("请设置时间", ShadowToast.getTextOfLatestToast());
        DatePickerDialog date = (DatePickerDialog) shownDialog(detail, "Step Start Date Set");
        // DatePickerDialog months start at 0, so (2016, 2, 5) is 5 March 2016. With 9:07 from the
        // time picker, the row reads 2016-03-05 09:07, and the server stores that same string.
        date.updateDate(2016, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date leads to the time picker, found under its own tag, and confirming
        // the time opens the period dialog.
        TimePickerDialog time = (TimePickerDialog) shownDialog(detail, "Step Period Set");
        time.updateTime(9, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The period dialog is taken as the latest shown dialog, and its EditText is found by
        // searching the dialog window's view tree.
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        first((ViewGroup) period.getWindow().getDecorView(), EditText.class).setText("90");
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // steps is reassigned above, so the anonymous Callable needs this final copy to capture
        // it.
        final ListView list = steps;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "开始时间:2016-03-05 09:07".equals(text(row(list, 0), R.id.step_begin_time));
            }
        });
        // The list appends a minutes unit to the 90 that the server stores as an Integer.
        assertEquals("预计花费时间:90分钟", text(row(steps, 0), R.id.step_spend_time));
        assertEquals("2016-03-05 09:07", bought.steps.get(0).time);
        assertEquals(Integer.valueOf(90), bought.steps.get(0).period);

        // An unknown user-service id gives the load-error text, which is a different resource from
        // the server-error text that a 500 gives below.
        Robolectric.buildActivity(UserServiceDetailActivity.class, new Intent().putExtra("userServiceId", 9999)).setup();
        waitFor(toast(detail.getString(R.string.error_load_error)));
        onStatus500("service/loadUserServiceDetail.do", () -> {
            Robolectric.buildActivity(UserServiceDetailActivity.class, intent).setup();
        }, toast(detail.getString(R.string.error_server_error)));

        // This uses the same restore-in-finally pattern as the purchase endpoint, here for the
        // my-services list that is refreshed as the tab is left.
        ReplacementServer.Endpoint myList = dropConnection("service/listMyService.do");
        try {
            ((MyServiceFragment) tabPages(main).get(0)).onPullDownToRefresh(null);
            leaveTab(main);
        } finally {
            server.on("service/listMyService.do", myList);
        }
    }

    /** A step's detail; an evaluation needs a score and is then saved; a named file is uploaded, listed and downloaded. */
    @Test
    public void stepEvaluationAndFiles() throws Exception {
        ServerState.User me = newUser("Jo", "13900000804");
        ServiceEndpoints.Step step = ServiceEndpoints.of(server.state).purchase(me, 514).steps.get(0);
        // Time and period are written into the server's step before it opens, so the detail shows
        // them without going through the teacher's dialogs.
        step.time = "2016-03-05 09:07";
        step.period = 60;
        signIn(me);
        final UserServiceStepDetailActivity detail = openStep(step.id);
        assertEquals("开始时间:2016-03-05 09:07", text(detail, R.id.tv_step_time));
        // Unlike the step list, this screen shows the period without a unit.
        assertEquals("预计花费时间:60", text(detail, R.id.tv_step_period));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cv_evaluate).getVisibility());

        ((EditText) detail.findViewById(R.id.et_evaluate)).setText("Very helpful");
        detail.findViewById(R.id.btn_submit_evaluate).performClick();
        assertEquals("请选择评分", ShadowToast.getTextOfLatestToast());
        // The refused submit stored nothing on the server.
        assertNull(step.score);
        ((Spinner) detail.findViewById(R.id.spinner_score)).setSelection(4);
        detail.findViewById(R.id.btn_submit_evaluate).performClick();
        waitFor(toast("提交成功"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the end of the title is compared; it marks the step as evaluated.
                return text(detail, R.id.tv_evaluate_title).endsWith("已评价)");
            }
        });
        assertEquals(Integer.valueOf(4), step.score);
        assertEquals("Very helpful", step.evaluation);
        // Once the step is evaluated, the submit button no longer takes clicks.
        assertFalse(detail.findViewById(R.id.btn_submit_evaluate).isClickable());

        // The file sits in the activity's cache directory and holds 10 UTF-8 bytes, one per
        // character of "visa notes".
        File file = new File(detail.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("visa notes".getBytes("UTF-8"));
        out.close();
        AlertDialog dialog = pickFile(detail, file);
        first((ViewGroup) dialog.getWindow().getDecorView(), EditText.class).setText("Checklist");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView files = (ListView) detail.findViewById(R.id.lv_share_file_list);
        waitFor(count(files, 1));
        View row = row(files, 0);
        // The shown name is the typed name plus the picked file's extension, so Checklist and
        // notes.txt give Checklist.txt. The size column shows the 10 bytes as 10B.
        assertEquals("Checklist.txt", text(row, R.id.tv_title));
        assertEquals("10B", text(row, R.id.tv_into));
        ServiceEndpoints.Share share = step.shares.get(0);
        // The server keys stored files by what follows /files/ in the share url; indexOf plus 7,
        // the length of /files/, starts the substring right after it.
        assertArrayEquals("visa notes".getBytes("UTF-8"),
                server.state.files.get(share.url.substring(share.url.indexOf("/files/") + 7)));

        row.findViewById(R.id.btn_download).performClick();
        assertEquals("文件已保存至Download文件夹", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download goes through the system DownloadManager as exactly one request, whose uri
        // is the share's url.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(share.url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    /** A step file needs a name and an evaluation a text; the teacher gets no evaluation form. */
    @Test
    public void stepDetailChecks() throws Exception {
        ServerState.User me = newUser("Kai", "13900000805");
        ServiceEndpoints.Step step = ServiceEndpoints.of(server.state).purchase(me, 515).steps.get(0);
        signIn(me);
        UserServiceStepDetailActivity detail = openStep(step.id);
        ((Spinner) detail.findViewById(R.id.spinner_score)).setSelection(3);
        detail.findViewById(R.id.btn_submit_evaluate).performClick();
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
        File file = new File(detail.getCacheDir(), "empty.txt");
        // An empty file is enough, since only the name dialog is tested.
        file.createNewFile();
        // The name dialog is confirmed with its field left empty.
        pickFile(detail, file).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(toast("文件名不可为空"));
        // An upload failure shows the operation-error text, a different resource from the
        // server-error text that the evaluation failure shows.
        onStatus500("service/uploadStepShare.do", () -> {
            AlertDialog named = pickFile(detail, file);
            first((ViewGroup) named.getWindow().getDecorView(), EditText.class).setText("Empty");
            named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }, toast(detail.getString(R.string.error_oper_error)));
        onStatus500("service/evaluate.do", () -> {
            ((EditText) detail.findViewById(R.id.et_evaluate)).setText("Fine");
            detail.findViewById(R.id.btn_submit_evaluate).performClick();
        }, toast(detail.getString(R.string.error_server_error)));
        Robolectric.buildActivity(UserServiceStepDetailActivity.class, new Intent().putExtra("stepId", 9999)).setup();
        waitFor(toast(detail.getString(R.string.error_load_error)));
        // None of the failed attempts stored a share or a score.
        assertEquals(0, step.shares.size());
        assertNull(step.score);

        signIn(server.state.users.get(501));
        assertEquals(View.GONE, openStep(step.id).findViewById(R.id.cv_evaluate).getVisibility());
    }

    /**
     * There is no wait here: callers wait for the toast or text they expect, since an unknown id
     * never fills in the name.
     */
    private static ServiceDetailActivity openService(int serviceId) throws Exception {
        return Robolectric.buildActivity(ServiceDetailActivity.class,
                new Intent().putExtra("serviceId", serviceId)).setup().get();
    }

    /**
     * Returns only once the step list has rows, so callers can read or click row 0 right away.
     */
    private static UserServiceDetailActivity openUserService(Intent intent) throws Exception {
        UserServiceDetailActivity detail = Robolectric.buildActivity(UserServiceDetailActivity.class, intent).setup().get();
        final ListView steps = (ListView) detail.findViewById(R.id.lv_step_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return steps.getAdapter().getCount() > 0;
            }
        });
        return detail;
    }

    /**
     * Waits until the step name is non-empty, which is taken as the step having loaded.
     */
    private static UserServiceStepDetailActivity openStep(int stepId) throws Exception {
        final UserServiceStepDetailActivity detail = Robolectric.buildActivity(UserServiceStepDetailActivity.class,
                new Intent().putExtra("stepId", stepId)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.tv_step_name).length() > 0;
            }
        });
        return detail;
    }

    /** Picks the file in the chooser the upload button opens; answers the name dialog that follows. */
    private static AlertDialog pickFile(Activity activity, File file) {
        activity.findViewById(R.id.btn_upload_file).performClick();
        // The chooser must have been started for a result; receiveResult answers it with RESULT_OK
        // and the file's file: uri as data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The latest dialog is the name dialog that the picked file opens; it is returned
        // unconfirmed so that callers fill in or leave the name.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog of the picker fragment shown under the tag. */
    private static android.app.Dialog shownDialog(final FragmentActivity activity, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                // All three checks are needed, because a DialogFragment is findable before its
                // dialog exists, and a created dialog may not yet be showing.
                return fragment != null && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing();
            }
        });
        // The fragment is looked up again, because the one found inside the Callable is not kept.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static List<ServiceEndpoints.UserService> userServices(ServerState.User user) {
        List<ServiceEndpoints.UserService> list = new ArrayList<ServiceEndpoints.UserService>();
        // Matches by studentId across every user service on the server, whether seeded or bought
        // through the app.
        for (ServiceEndpoints.UserService each : ServiceEndpoints.of(server.state).userServices.values()) {
            if (each.studentId == user.id) {
                list.add(each);
            }
        }
        return list;
    }


    private static ListView list(Fragment page) {
        // getRefreshableView gives the ListView inside the pull-to-refresh wrapper, which is what
        // performItemClick and the adapter helpers work on.
        return ((PullToRefreshListView) page.getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The list's own adapter, without the pull-to-refresh header and footer. */
    private static ListAdapter items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Without this unwrap, counts and positions would include the header and footer rows.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The row the list's adapter shows for the item. */
    private static View row(ListView list, int position) {
        // Passing null as the recycled view makes the adapter build a fresh row from its current
        // data on every call.
        return items(list).getView(position, null, list);
    }

    private static Callable<Boolean> count(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the wrapped adapter's count, so header and footer rows never
                // count.
                return items(list).getCount() == count;
            }
        };
    }


    private static Callable<Boolean> textIs(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        };
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order: a match at one level is returned before its later
     * siblings are searched, a nested match is returned as soon as it is found, and null means
     * nothing in the tree matches.
     */
    private static <T extends View> T first(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? first((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
