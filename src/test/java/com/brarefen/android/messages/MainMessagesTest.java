/*
 * Tests the main screen's message tab: logging in leads to `MainActivity`, and a logout broadcast
 * closes it. The session list is read row by row from the visible children of the pull-to-refresh
 * list, through `rows`, `shows` and `rowOf`. It must open the right chat screen, delete sessions
 * on the server, report refused or failed requests, and update the matching row when a push
 * arrives.
 */
package com.brarefen.android.messages;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.android.R;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.activity.LoginActivity;
import com.brarefen.android.activity.MainActivity;
import com.brarefen.android.fragment.MessageFragment;
import com.brarefen.android.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.MsgEndpoints;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message tab: the main screen's message sessions. */
@RunWith(RobolectricTestRunner.class)
public class MainMessagesTest extends MsgTestBase {

    private static ListView sessionList(MainActivity main) {
        // The sessions live in the plain `ListView` inside the pull-to-refresh wrapper.
        return ((PullToRefreshListView) main.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The texts of one view of each session row, top first. */
    private static String rows(ListView list, int id) {
        // Reads only attached children, so rows scrolled out of view are missed. Children without
        // the view are skipped; two rows "Hikers" and "Tom" give "Hikers|Tom|".
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.append(((TextView) text).getText()).append('|');
            }
        }
        return texts.toString();
    }

    private static Callable<Boolean> shows(final ListView list, final int id, final String texts) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the whole joined string, including the trailing `|`, so both order and
                // row count matter.
                return rows(list, id).equals(texts);
            }
        };
    }

    private static View rowOf(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_nickname);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no visible row has this nickname.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void loginShowsMessageTabAndLogoutClosesMainScreen() throws Exception {
        newUser("Paul", "13900000301");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.account)).setText("13900000301");
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_in_button).performClick();
        // The login request runs in the background, so the test waits until the login screen has
        // started its next activity.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the test builds it from the
        // captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int tab : new int[] { R.id.tab_message, R.id.tab_contact, R.id.tab_friend_circle, R.id.tab_service,
                R.id.tab_my }) {
            assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
        }
        assertTrue(main.findViewById(R.id.tab_message).isSelected());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MessageFragment);

        main.sendBroadcast(new Intent(Constants.BROADCAST_ACTION_LOGOUT));
        // The broadcast is delivered on the main looper, which must run before the activity can be
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionsListOpenDeleteAndUpdateOnPush() throws Exception {
        ServerState.User me = newUser("Rosa", "13900000401");
        ServerState.User peer = newUser("Tom", "13900000402");
        ServerState.Group group = newGroup("Hikers", peer, me);
        msgs().post(peer, 1, me.id, "hi Rosa", null);
        msgs().post(peer, 2, group.id, "hi all", null);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = sessionList(main);
        // The group's session is expected above Tom's, and the summaries come back in the same
        // order.
        waitFor(shows(list, R.id.tv_nickname, "Hikers|Tom|"));
        assertEquals("hi all|hi Rosa|", rows(list, R.id.tv_summary));

        View tom = rowOf(list, "Tom");
        list.performItemClick(tom, list.getPositionForView(tom), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.id, chat.getIntExtra("userId", 0));
        View hikers = rowOf(list, "Hikers");
        list.performItemClick(hikers, list.getPositionForView(hikers), 0);
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(group.id, chat.getIntExtra("groupId", 0));

        // The first delete meets a 500 answer and must show the server error; the retry on the
        // next line then succeeds.
        onStatus500("msg/deleteSession.do", () -> hikers.findViewById(R.id.delete).performClick(),
                toast(main.getString(R.string.error_server_error)));
        hikers.findViewById(R.id.delete).performClick();
        waitFor(shows(list, R.id.tv_nickname, "Tom|"));
        // Afterwards, no session of `me` on the server may be a group session.
        for (MsgEndpoints.Session session : msgs().sessions) {
            assertTrue(session.ownerId != me.id || session.type == 1);
        }

        msgs().post(peer, 2, group.id, "group news", null);
        // A picture message with no text. Only this last payload is pushed, so the single
        // remaining row, Tom's, must show the picture summary.
        msgs().post(peer, 1, me.id, null, server.state.storeFile("p.png", new byte[] { 1 }));
        push(lastPayload(me));
        waitFor(shows(list, R.id.tv_summary, "[图片]|"));
    }

    @Test
    public void refusedDeleteShowsServerMessage() throws Exception {
        ServerState.User me = newUser("Ada", "13900000501");
        ServerState.User peer = newUser("Ben", "13900000502");
        msgs().post(peer, 1, me.id, "hello", null);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = sessionList(main);
        waitFor(shows(list, R.id.tv_nickname, "Ben|"));
        // Removes the session on the server, so the delete below is refused and the server's own
        // message is toasted.
        msgs().sessions.remove(0);
        rowOf(list, "Ben").findViewById(R.id.delete).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No such session".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        PullToRefreshListView refresh = (PullToRefreshListView) main.findViewById(R.id.list_view);
        MessageFragment tab = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        HttpContext failing = answerStatus("msg/listAllMsgSession.do", 500);
        try {
            // Puts the list into its refreshing state so the test can check that a failed reload
            // ends it.
            refresh.setRefreshing(false);
            tab.onRefresh(refresh);
            waitFor(toast(main.getString(R.string.error_server_error)));
            assertFalse(refresh.isRefreshing());
            // Leaves the tab while a second, failing reload is under way; the test passes only if
            // no exception escapes.
            tab.onRefresh(refresh);
            leaveTab(main);
        } finally {
            // Removes the 500 handler, so this path answers normally again afterwards.
            failing.getServer().removeContext(failing);
        }
    }

    @Test
    public void pushedGroupMessageUpdatesOnlyItsGroup() throws Exception {
        ServerState.User me = newUser("Cleo", "13900000511");
        ServerState.User peer = newUser("Dan", "13900000512");
        // a server keeps user and group ids apart: a group may have the sender's user id
        ServerState.Group same = newGroup("Same id", peer, me);
        // The group is re-keyed under `peer`'s user id, so a message from `peer` carries a user id
        // equal to this group's id.
        server.state.groups.remove(same.id);
        same.id = peer.id;
        server.state.groups.put(same.id, same);
        ServerState.Group group = newGroup("Climbers", peer, me);
        msgs().post(peer, 2, same.id, "a", null);
        msgs().post(peer, 2, group.id, "b", null);
        signIn(me);
        ListView list = sessionList(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(shows(list, R.id.tv_nickname, "Climbers|Same id|"));
        msgs().post(peer, 2, group.id, "news", null);
        push(lastPayload(me));
        // Only Climbers' summary changes to "news"; the group that shares the sender's id keeps
        // "a".
        waitFor(shows(list, R.id.tv_summary, "news|a|"));
    }
}
