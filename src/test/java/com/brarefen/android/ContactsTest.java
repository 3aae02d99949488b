/*
 * Drives the contacts tab, the recommended-user list and the two search screens under Robolectric
 * against the shared replacement server. Each test writes users, follows and groups straight into
 * server.state, signs one user in, builds MainActivity, clicks views and polls adapters, toasts or
 * popups with waitFor until the app's replies have landed, then checks both the screen and the
 * server state. Failure paths use onStatus500 for a bare HTTP 500, or dropConnection to make an
 * endpoint throw; the dropped endpoint is put back in a finally block so later steps and tests see
 * the normal server.
 */
package com.brarefen.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.GroupDetailActivity;
import com.brarefen.android.activity.MainActivity;
import com.brarefen.android.activity.SearchFriendActivity;
import com.brarefen.android.activity.SearchGroupActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrovan.api.common.dto.view.UserListItemView;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.ralrovan.api.contact.dto.view.RecommendUserListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.ReplacementServer;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab, recommended users and the search screens opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ContactsTestBase {

    /**
     * Built once and shared, because toast re-reads the latest toast text on every poll; every
     * onStatus500 call that expects the app's generic error message can pass the same condition.
     */
    private static final Callable<Boolean> SERVER_ERROR = toast("Server error, please try again");

    /**
     * Builds the contacts screen for one user; its steps must run in this order.
     */
    private static MainActivity main(ServerState.User me) {
        // The session must be in the preferences before the activity is built, because the
        // activity reads it while it is created.
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_contact).performClick();
        // Idling the main looper runs what the tab click posted, so the contacts views exist
        // before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Opens a screen from the main menu and builds it the way the system would.
     */
    private static <T extends Activity> T menu(MainActivity main, int itemId, Class<T> screen) {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        // getNextStartedActivity consumes the intent, so each menu call must be followed by
        // exactly one such read; the class check fails early if the menu item opened the wrong
        // screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the same intent passes along any extras the menu handler put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Friends, my attention and fans; filter; remove friend, unfollow, follow back; chat with a friend; an HTTP
     *  error status on a list, an unfollow or a follow shows the server error; a failed list after leaving the tab shows nothing. */
    @Test
    public void friendsAttentionAndFans() throws Exception {
        // Only users made here take part in the assertions; each gets a distinct mobile number
        // through user, so earlier tests' users do not collide with them.
        ServerState.User me = user("Me"), anna = user("Anna"), bob = user("Bob"), cleo = user("Cleo");
        // The three heads hold different bytes, which gives each user a distinct head value for
        // the filtered-row assertions.
        anna.head = server.state.storeFile("anna.png", new byte[] { 1 });
        bob.head = server.state.storeFile("bob.png", new byte[] { 2 });
        cleo.head = server.state.storeFile("cleo.png", new byte[] { 3 });
        // Mutual follows make Anna a friend, a one-way follow of Bob puts him in my attention, and
        // Cleo following me makes her a fan. Anna also follows me, so the fans list later holds
        // two rows: Anna and Cleo.
        server.state.follow(me.id, anna.id, true);
        server.state.follow(anna.id, me.id, true);
        server.state.follow(me.id, bob.id, true);
        server.state.follow(cleo.id, me.id, true);
        MainActivity main = main(me);
        StickyListHeadersListView friends = (StickyListHeadersListView) main.findViewById(R.id.my_friend_sticky_list);
        // Final because the anonymous conditions below capture it.
        final Adapter adapter = friends.getAdapter();
        // Exactly one friend is expected, because Anna is the only mutual follow.
        waitForCount(adapter, 1);
        assertEquals(anna.id, (int) ((ContactUserListItemView) adapter.getItem(0)).getContactUserId());

        SearchView search = (SearchView) ((View) main.findViewById(R.id.my_friend_layout).getParent())
                .findViewById(R.id.search_view);
        // Filtering to "nn" still leaves one row, so the count alone cannot show that the filter
        // has run. The wait below therefore also needs row 0 to be a different object, which
        // relies on the filtered list holding new item objects.
        final Object unfiltered = adapter.getItem(0);
        // Passing false changes the query text without submitting it, which is enough to trigger
        // the list's filter.
        search.setQuery("nn", false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 1 && adapter.getItem(0) != unfiltered;
            }
        });
        assertEquals(anna.head, ((ContactUserListItemView) adapter.getItem(0)).getContactUserHead());
        // A query that matches nobody must empty the list; clearing the query must bring Anna
        // back.
        search.setQuery("xyz", false);
        waitForCount(adapter, 0);
        search.setQuery("", false);
        waitForCount(adapter, 1);

        friends.getWrappedList().performItemClick(new View(main), 1, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets the friend's id under "userId"; 0 is only the default used when
        // that extra is absent.
        assertEquals(anna.id, chat.getIntExtra("userId", 0));

        // On a friend row this button removes the friendship once the alert is confirmed. The list
        // empties and the server no longer has me following Anna.
        row(adapter, 0).findViewById(R.id.attention_button).performClick();
        confirm();
        waitForCount(adapter, 0);
        assertFalse(server.state.isFollowing(me.id, anna.id));
        // Looks through every progress dialog shown so far to check that none carried this message
        // while the friend was being removed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertNotEquals("正在添加关注，请稍后", shadowOf((ProgressDialog) dialog).getMessage());
            }
        }

        main.findViewById(R.id.my_attention_button).performClick();
        Adapter attention = ((StickyListHeadersListView) main.findViewById(R.id.my_attention_sticky_list)).getAdapter();
        waitForCount(attention, 1);
        // "ob" leaves only Bob, and the filtered row must carry his stored head.
        assertEquals(bob.head, filterToOne(search, attention, "ob").getContactUserHead());
        search.setQuery("", false);
        waitForCount(attention, 1);
        // The first unfollow hits an HTTP 500 and must only show the server error. Bob's row and
        // the follow both stay, so the same click below can succeed.
        onStatus500("common/unfollow.do", () -> {
            row(attention, 0).findViewById(R.id.attention_button).performClick();
            confirm();
        }, SERVER_ERROR);
        row(attention, 0).findViewById(R.id.attention_button).performClick();
        confirm();
        // The second try reaches the real endpoint, so the row goes and the server follow is gone.
        waitForCount(attention, 0);
        assertFalse(server.state.isFollowing(me.id, bob.id));

        main.findViewById(R.id.be_attention_button).performClick();
        Adapter fans = ((StickyListHeadersListView) main.findViewById(R.id.be_attention_sticky_list)).getAdapter();
        // Two fans: Anna, who follows me back, and Cleo.
        waitForCount(fans, 2);
        assertEquals(cleo.head, filterToOne(search, fans, "le").getContactUserHead());
        search.setQuery("", false);
        waitForCount(fans, 2);
        // The follow-back below targets row 1, so this pins that row to Cleo before clicking it.
        assertEquals(cleo.id, (int) ((ContactUserListItemView) fans.getItem(1)).getContactUserId());
        onStatus500("common/follow.do", () -> {
            row(fans, 1).findViewById(R.id.attention_button).performClick();
            confirm();
        }, SERVER_ERROR);
        row(fans, 1).findViewById(R.id.attention_button).performClick();
        confirm();
        // After the successful follow-back Cleo leaves the fans list, so two rows become one. The
        // success toast and the stored relationship are checked next.
        waitForCount(fans, 1);
        assertEquals(main.getString(R.string.item_button_modify_success),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.state.relationship(me.id, cleo.id));
        String[] lists = { "listMyFriend", "listMyAttention", "listBeAttention" };
        int[] buttons = { R.id.my_friend_button, R.id.my_attention_button, R.id.be_attention_button };
        // Each list endpoint in turn answers 500 while its button is pressed. The arrays pair by
        // index: lists[i] is the endpoint that buttons[i] loads.
        for (int i = 0; i < 3; i++) {
            View button = main.findViewById(buttons[i]);
            onStatus500("contact/" + lists[i] + ".do", button::performClick, SERVER_ERROR);
        }

        // The fans list request will throw on the server, and the tab is left before its reply is
        // handled. leaveTab waits for every call to finish and runs what they posted, so the step
        // passes only if the late failure shows nothing and throws nothing.
        ReplacementServer.Endpoint fansList = dropConnection("contact/listBeAttention.do");
        try {
            main.findViewById(R.id.be_attention_button).performClick();
            leaveTab(main);
        } finally {
            server.on("contact/listBeAttention.do", fansList);
        }
    }

    /** Filters the shown list by the text and waits for the one filtered row; gives its user. */
    private static ContactUserListItemView filterToOne(SearchView search, final Adapter adapter, String text) throws Exception {
        // Same identity trick as in the friends filter: a one-row list may already be showing, so
        // the wait also needs row 0 to be a new object.
        final Object unfiltered = adapter.getItem(0);
        search.setQuery(text, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 1 && adapter.getItem(0) != unfiltered;
            }
        });
        return (ContactUserListItemView) adapter.getItem(0);
    }

    /** My groups with the exit button where it belongs, also when filtered; quit while filtered; open one. */
    @Test
    public void myGroupsFilterQuitAndOpen() throws Exception {
        // joined was made by someone else, mine by me, and service has type 1. Only the first is
        // expected to offer an exit.
        ServerState.User me = user("Me"), other = user("Other");
        ServerState.Group joined = newGroup(other, 0, other, me), mine = newGroup(me, 0, me), service = newGroup(other, 1, me);
        MainActivity main = main(me);
        StickyListHeadersListView groups = (StickyListHeadersListView) main.findViewById(R.id.sticky_list);
        Adapter adapter = groups.getAdapter();
        // All three groups count. The exit button is visible on row 0 only, which the later
        // filtering ties to the joined group rather than to a position.
        waitForCount(adapter, 3);
        assertEquals(View.VISIBLE, row(adapter, 0).findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.GONE, row(adapter, 1).findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.GONE, row(adapter, 2).findViewById(R.id.btn_exit).getVisibility());

        SearchView search = (SearchView) ((View) groups.getParent()).findViewById(R.id.search_view);
        // Filtering rebinds row 0 to another group, so the wait is on row 0's name rather than on
        // the count.
        search.setQuery(service.name, false);
        waitForText((TextView) row(adapter, 0).findViewById(R.id.tv_group_name), service.name);
        // The filtered service group still hides exit, so the button follows the group and not the
        // row position.
        assertEquals(View.GONE, row(adapter, 0).findViewById(R.id.btn_exit).getVisibility());
        search.setQuery(joined.name, false);
        waitForText((TextView) row(adapter, 0).findViewById(R.id.tv_group_name), joined.name);
        // Leaving while filtered empties the one-row filtered list and drops me from the group's
        // members on the server. Clearing the query then shows the two remaining groups.
        row(adapter, 0).findViewById(R.id.btn_exit).performClick();
        waitForCount(adapter, 0);
        assertFalse(joined.members.containsKey(me.id));
        search.setQuery("", false);
        waitForCount(adapter, 2);

        // Position 0 of the wrapped list is now my own group, and the detail screen receives its
        // id under "groupId".
        groups.getWrappedList().performItemClick(new View(main), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.id, detail.getIntExtra("groupId", 0));
    }

    /** The server refuses to let someone leave a group they no longer belong to; the row stays and its message shows, unless the tab is left first;
     *  an HTTP error status on leaving or on the group list shows the server error. */
    @Test
    public void refusedExitShowsServerMessage() throws Exception {
        ServerState.User me = user("Me"), other = user("Other");
        ServerState.Group group = newGroup(other, 0, other, me);
        MainActivity main = main(me);
        Adapter adapter = ((StickyListHeadersListView) main.findViewById(R.id.sticky_list)).getAdapter();
        waitForCount(adapter, 1);
        // Takes the same lock that newGroup holds when it adds to the groups map, since the app's
        // requests are served on other threads while the test changes the state.
        synchronized (server.state) {
            group.members.remove(me.id);
        }
        row(adapter, 0).findViewById(R.id.btn_exit).performClick();
        // With me no longer a member, the server refuses the exit and its message is shown as a
        // toast; the row must stay.
        waitForToast("You are not a member of this group");
        assertEquals(1, adapter.getCount());
        onStatus500("contact/exitGroup.do", () -> row(adapter, 0).findViewById(R.id.btn_exit).performClick(), SERVER_ERROR);
        // The exit is clicked again and the tab is left at once, so the refusal arrives after the
        // tab is gone and must show nothing.
        row(adapter, 0).findViewById(R.id.btn_exit).performClick();
        leaveTab(main);
        // Coming back to the contacts tab reloads the group list, which here answers 500.
        onStatus500("contact/listAllContactGroup.do", main.findViewById(R.id.tab_contact)::performClick, SERVER_ERROR);
    }

    /** The menu shows recommended users, newest first; an HTTP error status shows the server error; a failed list after leaving them shows nothing. */
    @Test
    public void recommendedUsers() throws Exception {
        // The nanoTime suffix makes the name unique. Created last, this user must come first in a
        // newest-first list.
        ServerState.User me = user("Me"), newest = user("Newest" + System.nanoTime());
        MainActivity main = main(me);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend_user));
        shadowOf(Looper.getMainLooper()).idle();
        final Adapter adapter = ((ListView) main.findViewById(R.id.listview)).getAdapter();
        // The shared server keeps users from earlier tests, so the count has only a lower bound:
        // at least me and the newest user.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() > 1;
            }
        });
        assertEquals(newest.nickName, ((RecommendUserListItemView) adapter.getItem(0)).getNickname());
        // Checks the bound row view as well as the item, so the adapter must put the nickname into
        // tv_nickname.
        assertEquals(newest.nickName, ((TextView) row(adapter, 0).findViewById(R.id.tv_nickname)).getText().toString());

        onStatus500("recommend/listAllRecommendUser.do",
                () -> main.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend_user)), SERVER_ERROR);
        // Opens the recommended list again with a throwing endpoint, runs pending fragment work,
        // then leaves the tab before the failure is handled.
        ReplacementServer.Endpoint recommend = dropConnection("recommend/listAllRecommendUser.do");
        try {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend_user));
            main.getSupportFragmentManager().executePendingTransactions();
            leaveTab(main);
        } finally {
            server.on("recommend/listAllRecommendUser.do", recommend);
        }
    }

    /** Search users by keyword (non-ASCII, encoded twice) and page; an HTTP error status ends the refresh with the
     *  server error; follow, unfollow and the profile popup (an HTTP error status on each shows the server error); random users. */
    @Test
    public void searchUsers() throws Exception {
        ServerState.User me = user("Me");
        // The non-ASCII keyword plus nanoTime matches only the users made in this test: first plus
        // eleven more, twelve in all.
        String keyword = "星" + System.nanoTime();
        ServerState.User first = user(keyword + " first");
        first.realName = "Real First";
        for (int i = 0; i < 11; i++) {
            user(keyword + " " + i);
        }
        SearchFriendActivity screen = menu(main(me), R.id.action_search_friend, SearchFriendActivity.class);
        SearchView search = (SearchView) screen.findViewById(R.id.search_view);
        search.setQuery(keyword, true);
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.list_view);
        Adapter adapter = adapterOf(list);
        // The first page holds 10 of the 12 matches; the pull-up loads the remaining 2.
        waitForCount(adapter, 10);
        screen.onPullUpToRefresh(list);
        waitForCount(adapter, 12);
        // The refresh indicator is cleared before the pull-down is started directly. After the 500
        // the list must not be left refreshing.
        onStatus500("search/searchUser.do", () -> {
            list.setRefreshing(false);
            screen.onPullDownToRefresh(list);
        }, toast(screen.getString(R.string.error_server_error)));
        assertFalse(list.isRefreshing());

        // Row 0 is expected to be first, which the server check after the successful follow
        // confirms.
        onStatus500("common/follow.do", () -> row(adapter, 0).findViewById(R.id.btn_follow).performClick(), SERVER_ERROR);
        row(adapter, 0).findViewById(R.id.btn_follow).performClick();
        waitForToast(screen.getString(R.string.searchFriend_info_follow_success));
        assertTrue(server.state.isFollowing(me.id, first.id));
        onStatus500("common/unfollow.do", () -> row(adapter, 0).findViewById(R.id.btn_unfollow).performClick(), SERVER_ERROR);
        row(adapter, 0).findViewById(R.id.btn_unfollow).performClick();
        waitForToast(screen.getString(R.string.searchFriend_info_unfollow_success));
        assertFalse(server.state.isFollowing(me.id, first.id));

        // A 500 on loading the profile shows the server error. The next tap must pop up first's
        // nickname and real name.
        onStatus500("common/user/loadUserInfo.do", () -> {
            row(adapter, 0).findViewById(R.id.img_head).performClick();
        }, toast(screen.getString(R.string.error_server_error)));
        row(adapter, 0).findViewById(R.id.img_head).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(first.nickName, ((TextView) popup.getContentView().findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("Real First", ((TextView) popup.getContentView().findViewById(R.id.tv_realname)).getText().toString());

        // The random search fills one page of 10, and none of its rows may be the signed-in user.
        screen.findViewById(R.id.btn_random_search).performClick();
        waitForCount(adapter, 10);
        for (int i = 0; i < 10; i++) {
            assertNotEquals(me.id, (int) ((UserListItemView) adapter.getItem(i)).getUserId());
        }
    }

    /** Search groups, apply to join (an HTTP error status shows the server error), the group popup. */
    @Test
    public void searchGroups() throws Exception {
        ServerState.User me = user("Me");
        // The group has no creator, is of type 1, and has one member.
        ServerState.Group group = newGroup(null, 1, user("Owner"));
        // The group id makes the name unique; the query below is upper-case, so the match must
        // ignore case.
        group.name = "Chess club " + group.id + "x";
        SearchGroupActivity screen = menu(main(me), R.id.action_search_group, SearchGroupActivity.class);
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("CLUB " + group.id + "X", true);
        Adapter adapter = adapterOf((PullToRefreshListView) screen.findViewById(R.id.list_view));
        waitForCount(adapter, 1);
        onStatus500("common/group/applyJoinGroup.do", () -> row(adapter, 0).findViewById(R.id.btn_apply).performClick(), SERVER_ERROR);
        row(adapter, 0).findViewById(R.id.btn_apply).performClick();
        // Applying adds me to the members at once, which makes the popup's member count 2 (the
        // owner and me) and hides the apply button.
        waitForToast(screen.getString(R.string.searchgroup_info_apply_join_group_success));
        assertTrue(group.members.containsKey(me.id));
        assertEquals(View.GONE, row(adapter, 0).findViewById(R.id.btn_apply).getVisibility());

        row(adapter, 0).findViewById(R.id.iv_group_img).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(group.name, ((TextView) popup.findViewById(R.id.tv_groupname)).getText().toString());
        assertEquals("2", ((TextView) popup.findViewById(R.id.tv_groupmemeber_count)).getText().toString());

        // The last step runs a new search while the search endpoint answers 500.
        onStatus500("search/searchGroup.do", () -> {
            ((SearchView) screen.findViewById(R.id.search_view)).setQuery("CLUB", true);
        }, toast("Server error, please try again"));
    }
}
