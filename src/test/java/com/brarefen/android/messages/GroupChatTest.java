/*
 * Runs the same chat flow as `ChatTest` for `GroupChatActivity`, opened with a `groupId` extra and
 * reusing that class's `count`, `text` and `sent` helpers. It also uses the server session's
 * `unreadCnt` to detect whether scrolling asked the server for more history. Other tests cover a
 * non-member being refused and HTTP error statuses.
 */
package com.brarefen.android.messages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.brarefen.android.R;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.widget.KJChatKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.MsgEndpoints;
import stubserver.ServerState;

import static com.brarefen.android.messages.ChatTest.count;
import static com.brarefen.android.messages.ChatTest.sent;
import static com.brarefen.android.messages.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends MsgTestBase {

    @Test
    public void chatInAGroup() throws Exception {
        ServerState.User me = newUser("Kai", "13900000601");
        ServerState.User peer = newUser("Tess", "13900000602");
        // A second group with the same members lets the test check that its messages are filtered
        // out by group id.
        ServerState.Group group = newGroup("Chess club", peer, me);
        ServerState.Group other = newGroup("Go club", peer, me);
        // Odd `i` comes from `peer`, so `g1` is Tess's message; type 2 targets the group id.
        for (int i = 1; i <= 12; i++) {
            msgs().post(i % 2 == 0 ? me : peer, 2, group.id, "g" + i, null);
        }
        msgs().post(peer, 2, other.id, "other group", null);
        msgs().post(peer, 1, me.id, "private", null);
        signIn(me);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("groupId", group.id)).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        // The group history pages like the one-to-one history, with the newest message at position
        // 9.
        waitFor(count(list, MsgEndpoints.PAGE_SIZE));
        assertEquals("g12", text(list, 9));
        list.setSelection(0);
        waitFor(count(list, 12));
        // all of it is shown now: reading further finds nothing older, and later scrolls ask no more
        final MsgEndpoints.Session session = msgs().session(me.id, 2, group.id);
        // Marks the session unread. The history request made when the list reaches the top is
        // expected to reset it to 0, and the wait below proves that such a request happened.
        session.unreadCnt = 1;
        assertEquals("g1", text(list, 0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.unreadCnt == 0;
            }
        });
        // Lets pending work from the first request finish, so it cannot clear the marker set on
        // the next line.
        settle(500);
        session.unreadCnt = 1;
        // Scrolls to the bottom first so that returning to position 0 is a fresh scroll to the
        // top.
        row(list, 11);
        list.setSelection(0);
        // After 1.5 seconds the marker is still 1, so no further history request was sent once
        // everything had been read.
        settle(1500);
        assertEquals(1, session.unreadCnt);

        ((KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box)).getEditTextBox().setText("hello club");
        int before = msgs().messages.size();
        chat.findViewById(R.id.chat_keyboard_btn_send).performClick();
        MsgEndpoints.Message sent = sent(before);
        assertEquals("hello club", sent.content);
        assertEquals(group.id, sent.targetId);
        assertEquals("hello club", text(list, 12));

        chat.findViewById(R.id.chat_keyboard_btn_more).performClick();
        chat.findViewById(R.id.chat_keyboard_function_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(chat.getCacheDir(), "board.png");
        // These three bytes are not an image. This test only checks that the upload was stored,
        // not that the picture decodes.
        Files.write(photo.toPath(), new byte[] { 9, 8, 7 });
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        sent = sent(before + 1);
        assertEquals(2, sent.msgType);
        assertTrue(server.state.files.containsKey(sent.imgUrl.substring(sent.imgUrl.indexOf("/files/") + 7)));

        // Only checks that the preview dialog opens, because the bytes cannot be decoded.
        row(list, 13).findViewById(R.id.chat_item_content_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Row 0 is `g1`, sent by Tess.
        assertEquals("Tess", profilePopupNickname(row(list, 0)));

        // The pushes for the other group and the private chat must not add rows; only "live" does,
        // giving 15.
        msgs().post(peer, 2, other.id, "not here", null);
        push(lastPayload(me));
        msgs().post(peer, 1, me.id, "not here either", null);
        push(lastPayload(me));
        msgs().post(peer, 2, group.id, "live", null);
        push(lastPayload(me));
        waitFor(count(list, 15));
        assertEquals("live", text(list, 14));
    }

    @Test
    public void outsiderCanNeitherReadNorWrite() throws Exception {
        ServerState.User member = newUser("Uli", "13900000611");
        ServerState.User outsider = newUser("Xena", "13900000612");
        // The outsider is not among the group's members.
        ServerState.Group group = newGroup("Closed circle", member);
        signIn(outsider);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("groupId", group.id)).setup().get();
        waitFor(toast("You are not a member of this group"));
        // Clears the earlier toast so the next wait needs the send's own refusal.
        ShadowToast.reset();
        ((KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box)).getEditTextBox().setText("let me in");
        chat.findViewById(R.id.chat_keyboard_btn_send).performClick();
        waitFor(toast("You are not a member of this group"));
        // The refused send created no session for the outsider on the server.
        assertEquals(null, msgs().session(outsider.id, 2, group.id));
    }

    /** An HTTP error status on the group's details, the history, a sent text or a profile shows the server error. */
    @Test
    public void httpErrorStatusShowsServerError() throws Exception {
        ServerState.User me = newUser("Vic", "13900000621");
        ServerState.Group group = newGroup("Bridge club", newUser("Wes", "13900000622"), me);
        signIn(me);
        // Passes the group-details path and the group send path to the shared helper.
        httpErrorsShowServerError(GroupChatActivity.class, new Intent().putExtra("groupId", group.id),
                "group/loadGroupDetail.do", "chat/sendToGroup.do");
    }
}
