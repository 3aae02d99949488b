/*
 * Checks the local message store `MsgDaoImpl` directly under Robolectric. It covers saving and
 * updating messages, lookup by uuid and by server id, paged history between two users, merging
 * user records and clearing everything. The `msg` helper saves each message as it builds it.
 */
package com.brarefen.android.messages;

import com.brarefen.android.AppTestBase;
import com.brarefen.android.db.dao.IMsgDao;
import com.brarefen.android.db.dao.impl.MsgDaoImpl;
import com.brarefen.android.db.domain.Msg;
import com.brarefen.android.db.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The local message store. */
@RunWith(RobolectricTestRunner.class)
public class MsgDaoTest extends AppTestBase {

    private final IMsgDao dao = new MsgDaoImpl();

    /**
     * Saves the message at once and derives the uuid from the text, so "a" gets "uuid-a" and stays
     * findable after its text changes.
     */
    private Msg msg(int msgType, long fromId, long toId, String text, long time) {
        Msg msg = new Msg();
        msg.setMsgType(msgType);
        msg.setFromId(fromId);
        msg.setToId(toId);
        msg.setMsgText(text);
        msg.setSendTime(new Date(time));
        msg.setUuid("uuid-" + text);
        dao.saveMsg(msg);
        return msg;
    }

    private static String texts(List<Msg> list) {
        StringBuilder texts = new StringBuilder();
        for (Msg msg : list) {
            texts.append(msg.getMsgText()).append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    public void storesMessagesAndUsers() {
        Msg first = msg(1, 5, 6, "a", 1000);
        msg(1, 6, 5, "b", 2000);
        msg(1, 5, 7, "c", 3000);
        msg(1, 5, 6, "d", 4000);
        first.setMsgText("a2");
        first.setServerId(77);
        dao.updateMsg(first);
        assertEquals("a2", dao.getMsgByUuid("uuid-a").getMsgText());
        assertEquals(first.getId(), dao.getMsgByServerId(77).getId());
        assertNull(dao.getMsgByUuid("uuid-none"));
        // The conversation between 5 and 6 holds a(1000), b(2000) and d(4000), while c goes to
        // user 7. Page 1 of size 2 is "d b", newest first. Page 2 holds the remaining "a2", even
        // with the user ids given in the other order.
        assertEquals("d b", texts(dao.listUserMsgHistory(5L, 6L, 1, 2)));
        assertEquals("a2", texts(dao.listUserMsgHistory(6L, 5L, 2, 2)));

        User user = new User();
        user.setUserId(42L);
        user.setUserName("Nina");
        dao.saveOrUpdate(user);
        User change = new User();
        change.setUserId(42L);
        change.setUserName("");
        change.setUserHeadUrl("http://host/head.png");
        // The empty name does not replace "Nina", but the new head URL is stored.
        dao.saveOrUpdate(change);
        assertEquals("Nina", dao.getUser(42L).getUserName());
        assertEquals("http://host/head.png", dao.getUser(42L).getUserHeadUrl());

        dao.cleanAll();
        assertNull(dao.getMsgByUuid("uuid-b"));
        // After `cleanAll`, the history is empty, so the joined text is "".
        assertEquals("", texts(dao.listUserMsgHistory(5L, 6L, 1, 10)));
    }
}
