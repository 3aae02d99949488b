package com.brarefen.android.messages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.R;
import com.brarefen.android.widget.KJChatKeyboard;
import com.igexin.sdk.PushManager;
import com.sun.net.httpserver.HttpContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.MsgEndpoints;
import stubserver.ServerState;

import static org.robolectric.Shadows.shadowOf;

/** What the message tests share: the server's messages, the push service's part, list rows. */
public abstract class MsgTestBase extends AppTestBase {

    protected static MsgEndpoints msgs() {
        return MsgEndpoints.of(server.state);
    }

    /** A group of these members, made by the first. */
    protected static ServerState.Group newGroup(String name, ServerState.User... members) {
        ServerState.Group group = new ServerState.Group();
        group.id = server.state.nextId();
        group.name = name;
        group.creatorUserId = members[0].id;
        for (ServerState.User member : members) {
            group.members.put(member.id, System.currentTimeMillis());
        }
        server.state.groups.put(group.id, group);
        return group;
    }

    /** The payload the server last built for this person. */
    protected static String lastPayload(ServerState.User to) {
        List<String> payloads = msgs().payloads.get(to.id);
        return payloads.get(payloads.size() - 1);
    }

    /** Hands a payload to the app's push receiver, as the Getui push service does (action 10001). */
    protected static void push(String payload) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(PushManager.ACTION_PUSH).setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The row at this list position, scrolled into view. */
    protected static View row(final ListView list, final int position) throws Exception {
        list.setSelection(position);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
            }
        });
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row's head picture and answers the nickname in the profile popup it opens. */
    protected static String profilePopupNickname(View row) throws Exception {
        row.findViewById(R.id.chat_item_avatar).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.dismiss();
        return ((TextView) popup.getContentView().findViewById(R.id.tv_nickname)).getText().toString();
    }

    /** Runs the main looper for this long. */
    protected static void settle(long millis) throws Exception {
        final long until = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= until;
            }
        });
    }

    /** Opens the chat while the details path (then the history) answers 500, then sends a text and opens a profile
     *  while theirs do; each shows the server error. */
    static void httpErrorsShowServerError(Class<? extends Activity> screen, Intent intent, String details, String send)
            throws Exception {
        Activity chat = null;
        String[] paths = {details, "msg/listMsgHistory.do", send, "common/user/loadUserInfo.do"};
        for (int i = 0; i < paths.length; i++) {
            HttpContext failing = answerStatus(paths[i], 500);
            try {
                ShadowToast.reset();
                if (i < 2) {
                    chat = Robolectric.buildActivity(screen, intent).setup().get();
                } else if (i == 2) {
                    ((KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box)).getEditTextBox().setText("hi");
                    chat.findViewById(R.id.chat_keyboard_btn_send).performClick();
                } else {
                    row((ListView) chat.findViewById(R.id.chat_listview), 0).findViewById(R.id.chat_item_avatar)
                            .performClick();
                }
                waitFor(toast(chat.getString(R.string.error_server_error)));
            } finally {
                failing.getServer().removeContext(failing);
            }
        }
    }
}
