/*
 * Robolectric tests that drive the group screens against an in-memory stub server, using the user,
 * group and activity builders and the waiting helpers inherited from ContactsTestBase. Each test
 * first builds the server-side users, groups and activities. It then signs in and opens a screen
 * whose intent carries one id extra, and waits for the screen's asynchronous loads to show in its
 * views or adapters. Finally it acts on views and checks both the UI and the server objects the
 * actions changed. The private helpers open screens, flush the main looper, check started intents
 * and find a dialog's text field.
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
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.android.activity.CreateActivityActivity;
import com.brarefen.android.activity.GroupActivityDetailActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.activity.GroupDetailActivity;
import com.brarefen.android.activity.GroupMemberListActivity;
import com.brarefen.android.activity.GroupShareListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrovan.api.group.dto.view.GroupActivityListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.ServerState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's detail, members, shares, an activity's detail and creating an activity. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends ContactsTestBase {

    /**
     * Signs in before building, because setup() takes the activity through create, start and
     * resume, and the screen's first requests need the session to be in place by then; the single
     * extra under key is all the screen receives.
     */
    private static <T extends Activity> T open(ServerState.User me, Class<T> screen, String key, int id) {
        signIn(me);
        return Robolectric.buildActivity(screen, new Intent().putExtra(key, id)).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by a click, such as the next dialog
     * appearing, has happened before the test looks for it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so successive calls see successive
     * launches; if nothing was started, getComponent throws and the test fails.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the subtree
     * has none; the loop condition re-checks instanceof, so a plain View skips the loop.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The group and its activities; join and quit; the screens it opens; the list reloads after a creation. */
    @Test
    public void groupDetail() throws Exception {
        // Other and me both belong to the group, and the single activity "walk" starts with only
        // other as member.
        ServerState.User me = user("Me"), other = user("Other");
        ServerState.Group group = newGroup(other, 0, other, me);
        final ServerState.GroupActivity walk = newActivity(group, other, other);
        GroupDetailActivity detail = open(me, GroupDetailActivity.class, "groupId", group.id);
        waitForText((TextView) detail.findViewById(R.id.tv_group_name), group.name);
        // Counts come from the stub data: two members, the one activity made above and no shares.
        assertEquals("2 members, 1 activities, 0 files",
                ((TextView) detail.findViewById(R.id.tv_group_counts)).getText().toString());
        ListView list = (ListView) detail.findViewById(R.id.lv_activity);
        final Adapter adapter = list.getAdapter();
        waitForCount(adapter, 1);

        // Joining appends me after the existing member, which is why the expected member order
        // below is other then me.
        row(adapter, 0).findViewById(R.id.btn_join).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((GroupActivityListItemView) adapter.getItem(0)).getIsActivityMember();
            }
        });
        assertEquals(Arrays.asList(other.id, me.id), walk.memberIds);
        assertEquals(View.VISIBLE, row(adapter, 0).findViewById(R.id.btn_quit).getVisibility());
        row(adapter, 0).findViewById(R.id.btn_quit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((GroupActivityListItemView) adapter.getItem(0)).getIsActivityMember();
            }
        });
        assertEquals(Arrays.asList(other.id), walk.memberIds);

        // Position 0 is the only activity row; a plain ListView has no header rows that would
        // shift it.
        list.performItemClick(new View(detail), 0, 0);
        assertEquals(walk.id, next(detail, GroupActivityDetailActivity.class).getIntExtra("activityId", 0));
        detail.findViewById(R.id.btn_members).performClick();
        assertEquals(group.id, next(detail, GroupMemberListActivity.class).getIntExtra("groupId", 0));
        detail.findViewById(R.id.btn_shares).performClick();
        assertEquals(group.id, next(detail, GroupShareListActivity.class).getIntExtra("groupId", 0));
        detail.findViewById(R.id.btn_group_chat).performClick();
        assertEquals(group.id, next(detail, GroupChatActivity.class).getIntExtra("groupId", 0));
        detail.findViewById(R.id.btn_create_activity).performClick();
        // The create screen is started for a result, so it is read from the for-result queue
        // rather than through next().
        Intent create = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(group.id, create.getIntExtra("groupId", 0));
        // A second activity is added on the server before RESULT_OK is delivered, so a count of 2
        // shows the list was fetched again after the result.
        newActivity(group, me, me);
        shadowOf(detail).receiveResult(create, Activity.RESULT_OK, new Intent());
        waitForCount(adapter, 2);
    }

    /** Members come ten a page; pulling up appends the next page, pulling down loads the first again. */
    @Test
    public void groupMembersPaged() throws Exception {
        ServerState.User me = user("Me");
        ServerState.Group group = newGroup(null, 1, me);
        // Eleven extra members plus me make 12, which spans two pages of ten.
        for (int i = 0; i < 11; i++) {
            group.members.put(user("Member " + i).id, System.currentTimeMillis());
        }
        GroupMemberListActivity screen = open(me, GroupMemberListActivity.class, "groupId", group.id);
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.list_view);
        Adapter adapter = adapterOf(list);
        waitForCount(adapter, 10);
        // Me was the member passed to newGroup, and it comes first on the first page.
        assertEquals("Me", ((TextView) row(adapter, 0).findViewById(R.id.tv_nickname)).getText().toString());
        screen.onPullUpToRefresh(list);
        // Pulling up appends the remaining 2 to the first 10, giving 12.
        waitForCount(adapter, 12);
        screen.onPullDownToRefresh(list);
        // Pulling down replaces the list with the first page only, so the count drops back to 10.
        waitForCount(adapter, 10);

        // The member list request answers 500 while the refresh runs, and refreshDone checks the
        // list afterwards. Refreshing is cleared first so the new pull-down starts from an idle
        // list.
        onStatus500("group/listGroupMember.do", () -> {
            list.setRefreshing(false);
            screen.onPullDownToRefresh(list);
        }, refreshDone(list));
    }

    /** A chosen file, named in the dialog, is uploaded, served back and listed; tapping it downloads it. */
    @Test
    public void groupSharesUploadAndDownload() throws Exception {
        ServerState.User me = user("Me");
        ServerState.Group group = newGroup(null, 1, me);
        GroupShareListActivity screen = open(me, GroupShareListActivity.class, "groupId", group.id);
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.list_view);
        Adapter adapter = adapterOf(list);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The temp file's content "agenda" is what the server must serve back later.
        File file = File.createTempFile("notes", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("agenda".getBytes("UTF-8"));
        out.close();
        // The chooser result carries only the file URI, and the screen then asks for a name in a
        // dialog.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by search because its view id is not used here.
        editText(dialog.getWindow().getDecorView()).setText("minutes");
        confirm();
        waitForToast("上传成功");
        waitForCount(adapter, 1);
        // The typed name "minutes" keeps the picked file's ".txt" extension, giving "minutes.txt".
        assertEquals("minutes.txt", ((TextView) row(adapter, 0).findViewById(R.id.tv_file_name)).getText().toString());
        ServerState.GroupShare share = group.shares.get(0);
        // Reads the stored share back over its URL and compares the bytes with what was written.
        InputStream in = new URL(share.url).openStream();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            served.write(b);
        }
        in.close();
        assertArrayEquals("agenda".getBytes("UTF-8"), served.toByteArray());

        // Position 1 addresses the only share, because the refreshable list places one row before
        // the adapter's items.
        list.getRefreshableView().performItemClick(new View(screen), 1, 0);
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping the share enqueues exactly one request with the system DownloadManager, and the
        // toast names the saved path.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("正在下载，保存至 /Download/minutes.txt", ShadowToast.getTextOfLatestToast());

        onStatus500("group/listGroupShare.do", () -> {
            list.setRefreshing(false);
            screen.onPullDownToRefresh(list);
        }, refreshDone(list));
    }

    /** An activity's detail with its creator and members. */
    @Test
    public void activityDetail() throws Exception {
        ServerState.User me = user("Me"), other = user("Other");
        // Other creates the activity, and its members are other then me, so me is row 1 of the
        // member list.
        ServerState.GroupActivity walk = newActivity(newGroup(other, 0, other, me), other, other, me);
        GroupActivityDetailActivity screen = open(me, GroupActivityDetailActivity.class, "activityId", walk.id);
        waitForText((TextView) screen.findViewById(R.id.tv_activity_name), walk.name);
        assertEquals("Park", ((TextView) screen.findViewById(R.id.tv_activity_address)).getText().toString());
        // Only the prefix with the creator's nickname is checked, because the creation time that
        // follows varies between runs.
        assertTrue(((TextView) screen.findViewById(R.id.tv_activity_create_info)).getText().toString()
                .startsWith("由Other创建于"));
        Adapter members = ((ListView) screen.findViewById(R.id.activity_member_list)).getAdapter();
        assertEquals(2, members.getCount());
        assertEquals("Me", ((TextView) row(members, 1).findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** The screen's checks, the date and time pickers, members picked in the dialog; the new activity is listed. */
    @Test
    public void createActivity() throws Exception {
        ServerState.User me = user("Me"), other = user("Other");
        ServerState.Group group = newGroup(other, 0, other, me);
        final CreateActivityActivity screen = open(me, CreateActivityActivity.class, "groupId", group.id);
        View create = screen.findViewById(R.id.btn_create);
        // Each press of create reports the first empty required field, in the order name, time,
        // description, members; an address is set before the description check, so no address
        // error is exercised.
        create.performClick();
        assertEquals("活动名称不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_activity_name)).setText("Picnic");
        create.performClick();
        assertEquals("活动时间不可为空", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.et_activity_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 becomes "1" in the shown text.
        date.updateDate(2030, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date posts the time picker, which exists only after the looper runs.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Neither month, day, hour nor minute is zero-padded: 9:07 is shown as "9:7".
        assertEquals("2030-1-5 9:7", ((EditText) screen.findViewById(R.id.et_activity_time)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_activity_address)).setText("Lake");
        create.performClick();
        assertEquals("活动描述不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_activity_desc)).setText("Bring food");
        create.performClick();
        assertEquals("还未添加活动成员", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.ib_add_member).performClick();
        idle();
        // The member picker is a DialogFragment found by its tag, and the AlertDialog inside it
        // holds the candidate list.
        AlertDialog picker = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ItemPicker")).getDialog();
        Adapter candidates = ((ListView) picker.findViewById(R.id.lv_member_list)).getAdapter();
        // Both group members are offered as candidates.
        waitForCount(candidates, 2);
        row(candidates, 0).findViewById(R.id.container).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the one picked candidate is listed on the screen before saving.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_activity_member)).getAdapter().getCount());
        create.performClick();
        // On success the screen finishes with RESULT_OK.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The group had no activities before, so the new one is at index 0.
        ServerState.GroupActivity made = group.activities.get(0);
        assertEquals("2030-1-5 9:7", made.time);
        // The saved members are me then other, although only one candidate was picked on the
        // screen.
        assertEquals(Arrays.asList(me.id, other.id), made.memberIds);

        // Reopening the group detail shows that the created activity is now listed.
        GroupDetailActivity detail = open(me, GroupDetailActivity.class, "groupId", group.id);
        Adapter activities = ((ListView) detail.findViewById(R.id.lv_activity)).getAdapter();
        waitForCount(activities, 1);
        assertEquals("Picnic", ((TextView) row(activities, 0).findViewById(R.id.tv_activity_name)).getText().toString());
    }
}
