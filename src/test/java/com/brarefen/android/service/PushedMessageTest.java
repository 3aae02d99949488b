/*
 * Tests push delivery under Robolectric by building users and a group on the replacement server,
 * posting messages, pushing each one and then checking what the app broadcasts and notifies.
 * pushAndNotify does the system's part by running the service the push starts, so every check on
 * broadcasts or notifications comes after it. Every notification is read under id 100, and later
 * messages expect their own target there, so each new message replaces the one before. The second
 * test feeds raw payloads to an open FriendChatActivity and checks its list before and after the
 * screen is destroyed.
 */
package com.brarefen.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.android.R;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.FriendChatActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.messages.MsgTestBase;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A pushed message is broadcast and notified; FriendChatActivity shows a pushed friend message. */
@RunWith(RobolectricTestRunner.class)
public class PushedMessageTest extends MsgTestBase {

    /** Pushes the person's latest payload and plays the system's part: runs the notification service it starts. */
    private static void pushAndNotify(ServerState.User to) {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first makes getNextStartedService return the service started by this push, not
        // one left over from an earlier call in the same test.
        shadowOf(app).clearStartedServices();
        push(lastPayload(to));
        // Idling runs whatever the push posted to the main looper, so the service start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Fails at once if the push started any service other than NotificationService.
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the service is built here
        // and handed the captured intent directly, which runs it on the test thread.
        Robolectric.buildService(NotificationService.class).create().get().onHandleIntent(started);
    }

    @Test
    public void pushedMessageIsBroadcastAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerState.User me = newUser("Vera", "13900000701");
        ServerState.User peer = newUser("Wim", "13900000702");
        ServerState.Group group = newGroup("Runners", peer, me);
        signIn(me);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // The 1 goes with a user id as the target; the group post further down uses 2 with the
        // group id.
        msgs().post(peer, 1, me.id, "ping", null);
        pushAndNotify(me);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The broadcast list grows over the whole test, so the newest entry is the one this push
        // sent.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Constants.MESSAGE_RECEIVED_ACTION, broadcast.getAction());
        // The broadcast is expected to carry the pushed payload string unchanged.
        assertEquals(lastPayload(me), broadcast.getStringExtra(Constants.KEY_MESSAGE));
        Notification notification = notifications.getNotification(100);
        // The title is expected to contain the sender's nickname.
        assertEquals("收到来自Wim的新消息", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ping", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the Intent inside the PendingIntent, so the tap target is checked
        // without launching anything.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The extra names the sender, not the signed-in user.
        assertEquals(peer.id, open.getIntExtra("userId", 0));

        ServerState.User second = newUser("Xia", "13900000703");
        msgs().post(second, 1, me.id, "pong", null);
        pushAndNotify(me);
        open = shadowOf(notifications.getNotification(100).contentIntent).getSavedIntent();
        // A message from a second sender is expected to replace the target in the same
        // notification slot.
        assertEquals(second.id, open.getIntExtra("userId", 0));

        msgs().post(peer, 2, group.id, "run at six", null);
        pushAndNotify(me);
        open = shadowOf(notifications.getNotification(100).contentIntent).getSavedIntent();
        // A group message is expected to open GroupChatActivity keyed by groupId instead of
        // userId.
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(group.id, open.getIntExtra("groupId", 0));

        SharedPreferencesUtil.saveBoolean(app, Constants.SP_KEY_IS_BROADCAST, false);
        // Cancelling first means a count of zero shows that nothing new was posted, not just that
        // the old notification was gone.
        manager.cancelAll();
        msgs().post(peer, 1, me.id, "quiet", null);
        pushAndNotify(me);
        assertEquals(0, notifications.size());
    }

    /** FriendChatActivity shows a pushed message; once the screen is closed, a pushed message no longer reaches it. */
    @Test
    public void friendChatShowsPushedFriendMessage() throws Exception {
        // setup() takes the activity through create, start and resume, the state in which it is
        // expected to show pushed messages.
        ActivityController<FriendChatActivity> screen = Robolectric.buildActivity(FriendChatActivity.class).setup();
        final ListView list = (ListView) screen.get().findViewById(R.id.listView1);
        // The payload carries only data.content, with no sender fields.
        push("{\"data\":{\"content\":\"hello friend\"}}");
        // Delivery is not assumed to be synchronous, so the test waits on the condition instead of
        // asserting straight away.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals("hello friend",
                ((TextView) list.getChildAt(0).findViewById(R.id.chat_item_content_text)).getText().toString());
        // The reverse lifecycle; after destroy, a pushed message is expected not to reach this
        // screen.
        screen.pause().stop().destroy();
        push("{\"data\":{\"content\":\"after close\"}}");
        // Idling runs anything already posted to the main looper, so a late delivery would show up
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter's count is checked, not the rendered rows, so a message added to the data
        // but never drawn would still fail the test.
        assertEquals(1, list.getAdapter().getCount());
    }
}
