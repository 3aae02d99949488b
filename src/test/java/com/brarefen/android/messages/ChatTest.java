/*
 * Drives the one-to-one chat screen under Robolectric against the stub server. Each test seeds
 * users and messages through `msgs()`, signs in, and builds `ChatActivity` with a `userId` extra.
 * It then polls the list view and the server's stored messages through `waitFor` until the app's
 * background requests land. The static helpers `count`, `text` and `sent` are also imported by
 * `GroupChatTest`.
 */
package com.brarefen.android.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.android.R;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.widget.KJChatKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.MsgEndpoints;
import stubserver.ReplacementServer;
import stubserver.ServerState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends MsgTestBase {

    /** Shows what the list holds once it holds that many rows. */
    static Callable<Boolean> count(final ListView list, final int rows) {
        // Builds a condition for `waitFor` to poll while the app's requests run in the background.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, so a list that grows past `rows` fails the wait
                // just as a short one does.
                return list.getCount() == rows;
            }
        };
    }

    /**
     * Scrolls the row into view through `row` first, because only attached children can be
     * searched. A row with no content text view makes `findViewById` return null, and the call
     * then throws.
     */
    static String text(ListView list, int position) throws Exception {
        return ((TextView) row(list, position).findViewById(R.id.chat_item_content_text)).getText().toString();
    }

    /** Waits for the server to store one more message, and answers it. */
    static MsgEndpoints.Message sent(final int before) throws Exception {
        // Answers the first message stored after the count `before` was taken, not the last one.
        // For example, with 13 messages before, the answer is `messages.get(13)` even if a 15th
        // has already arrived.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return msgs().messages.size() > before;
            }
        });
        return msgs().messages.get(before);
    }

    @Test
    public void chatWithAnotherUser() throws Exception {
        // `other` sends a message to `me` that must never appear in this conversation.
        ServerState.User me = newUser("Lena", "13900000201");
        ServerState.User peer = newUser("Omar", "13900000202");
        ServerState.User other = newUser("Ivy", "13900000203");
        // Alternates senders: odd `i` goes from `peer` to `me` and even `i` the other way, so `m1`
        // comes from `peer`. Type 1 pairs with a user id as the target, while the group tests use
        // 2 with group ids.
        for (int i = 1; i <= 12; i++) {
            msgs().post(i % 2 == 0 ? me : peer, 1, i % 2 == 0 ? peer.id : me.id, "m" + i, null);
        }
        msgs().post(other, 1, me.id, "not ours", null);
        signIn(me);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", peer.id))
                .setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        // Only the first page loads at first, and position 9 must hold the newest message, `m12`.
        waitFor(count(list, MsgEndpoints.PAGE_SIZE));
        assertEquals("m12", text(list, 9));
        // Scrolling to the top asks for the older page.
        list.setSelection(0);
        // Exactly 12 rows means "not ours" was left out of the history.
        waitFor(count(list, 12));
        assertEquals("m1", text(list, 0));

        ((KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box)).getEditTextBox().setText("hello Omar");
        // Taken before the click so that `sent` picks up the message this send stores.
        int before = msgs().messages.size();
        chat.findViewById(R.id.chat_keyboard_btn_send).performClick();
        MsgEndpoints.Message sent = sent(before);
        assertEquals("hello Omar", sent.content);
        assertEquals(me.id, sent.fromId);
        assertEquals(peer.id, sent.targetId);
        // The new text is appended after the 12 history rows.
        assertEquals("hello Omar", text(list, 12));

        chat.findViewById(R.id.chat_keyboard_btn_more).performClick();
        chat.findViewById(R.id.chat_keyboard_function_gallery).performClick();
        // The gallery button starts a picker for a result; its intent is kept so a picked file can
        // be handed back.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(chat.getCacheDir(), "photo.png");
        // A real 7×5 PNG is written so that the preview can later be checked by decoding its
        // width.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picture is the second message after `before`, so it sits at `before + 1`.
        sent = sent(before + 1);
        assertEquals(peer.id, sent.targetId);
        // Fetches the uploaded file over HTTP from the stub server; equal bytes show the upload
        // stored the file unchanged.
        InputStream in = new URL(sent.imgUrl).openStream();
        assertArrayEquals(bytes, in.readAllBytes());
        in.close();

        // The picture's row follows the text at 12.
        row(list, 13).findViewById(R.id.chat_item_content_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final ImageView preview = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_image);
        // The preview image loads asynchronously, so the test polls until the decoded bitmap has
        // the photo's width of 7.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 7;
            }
        });
        ShadowDialog.getLatestDialog().dismiss();

        // Row 0 is `m1`, which `peer` sent, so the popup names Omar.
        assertEquals("Omar", profilePopupNickname(row(list, 0)));

        // Of the three pushes, only the last one belongs to this conversation. The list must grow
        // to exactly 15 rows: 12 history, the text, the picture and "live".
        msgs().post(other, 1, me.id, "still not ours", null);
        push(lastPayload(me));
        msgs().post(peer, 2, newGroup("Chess", peer, me).id, "group talk", null);
        push(lastPayload(me));
        msgs().post(peer, 1, me.id, "live", null);
        push(lastPayload(me));
        waitFor(count(list, 15));
        assertEquals("live", text(list, 14));
    }

    /** The peer's details have not loaded (their request failed): a pushed message waits for them, a sent one goes. */
    @Test
    public void chatBeforePeerLoaded() throws Exception {
        ServerState.User me = newUser("Pia", "13900000211");
        ServerState.User peer = newUser("Rui", "13900000212");
        signIn(me);
        // The handler returned here is put back in `finally`, so the peer lookup works again even
        // if the toast wait fails.
        ReplacementServer.Endpoint loadPeer = dropConnection("common/user/loadSimpleUser.do");
        ChatActivity chat;
        try {
            chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", peer.id)).setup().get();
            waitFor(toast(chat.getString(R.string.error_server_error)));
        } finally {
            server.on("common/user/loadSimpleUser.do", loadPeer);
        }
        // "early" arrives while the peer's details are missing. The single row asserted below
        // shows that it is not displayed.
        msgs().post(peer, 1, me.id, "early", null);
        push(lastPayload(me));
        ((KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box)).getEditTextBox().setText("hi Rui");
        int before = msgs().messages.size();
        chat.findViewById(R.id.chat_keyboard_btn_send).performClick();
        assertEquals(peer.id, sent(before).targetId);
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        // Only the sent text is listed, so the pushed "early" never became a row.
        assertEquals(1, list.getCount());
        assertEquals("hi Rui", text(list, 0));
    }

    /** An HTTP error status on the peer's details, the history, a sent text or a profile shows the server error. */
    @Test
    public void httpErrorStatusShowsServerError() throws Exception {
        ServerState.User me = newUser("Tao", "13900000221");
        signIn(me);
        // Passes the peer-details path and the send path; the shared helper also fails the history
        // and profile paths.
        httpErrorsShowServerError(ChatActivity.class, new Intent().putExtra("userId", newUser("Uma", "13900000222").id),
                "common/user/loadSimpleUser.do", "chat/sendToUser.do");
    }
}
