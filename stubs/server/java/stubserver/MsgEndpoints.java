/*
 * Replacement server: messages and sessions (msg/, chat/, common/user/loadSimpleUser.do).
 * A message goes to a person (type 1) or to a group (type 2, members only); each keeps a
 * session per partner or group, brought to the top by each message, until its owner deletes
 * it. History is newest first, PAGE_SIZE at a time, older than `time` when given; reading it
 * marks the reader's session read. For each
 * message the push payload (the ToMessageView JSON the app's receivers parse) is kept for
 * every recipient in payloads; handing it to the app's push receiver is the push service's
 * part, which a run plays.
 */
package stubserver;

import com.google.gson.Gson;
import com.ralrovan.api.common.dto.view.ChatHistoryListItemView;
import com.ralrovan.api.common.dto.view.FromMessageView;
import com.ralrovan.api.common.dto.view.SimpleUserView;
import com.ralrovan.api.msg.dto.view.MsgSessionListItemView;
import com.ralrovan.common.dto.view.ToMessageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgEndpoints {

    public static final int PAGE_SIZE = 10;

    public static class Message {
        public int id;
        public String uuid;
        public int fromId;
        /** 1 to a person, 2 to a group. */
        public int msgType;
        /** The person's or the group's id. */
        public int targetId;
        /** 1 text, 2 image. */
        public int contentType;
        public String content;
        public String imgUrl;
        public long time;
    }

    public static class Session {
        public int id;
        public int ownerId;
        public int type;
        public int toId;
        public Message last;
        public int unreadCnt;
    }

    private static final Map<ServerState, MsgEndpoints> BY_STATE = new HashMap<ServerState, MsgEndpoints>();

    private final ServerState state;
    public final List<Message> messages = new ArrayList<Message>();
    /** Latest activity first. */
    public final List<Session> sessions = new ArrayList<Session>();
    /** Push payloads by recipient id, oldest first. */
    public final Map<Integer, List<String>> payloads = new HashMap<Integer, List<String>>();
    private long lastTime;

    /** The message state of the server that holds this state. */
    public static MsgEndpoints of(ServerState state) {
        return BY_STATE.get(state);
    }

    private MsgEndpoints(ServerState state) {
        this.state = state;
    }

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        final MsgEndpoints msg = new MsgEndpoints(state);
        BY_STATE.put(state, msg);
        server.on("msg/listAllMsgSession.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                List<MsgSessionListItemView> list = new ArrayList<MsgSessionListItemView>();
                for (Session session : msg.sessions) {
                    if (session.ownerId == me.id) {
                        list.add(msg.sessionView(session));
                    }
                }
                return list;
            }
        });
        server.on("msg/deleteSession.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Integer sessionId = req.getInt("sessionId");
                for (Session session : msg.sessions) {
                    if (session.ownerId == me.id && sessionId != null && session.id == sessionId) {
                        msg.sessions.remove(session);
                        return Boolean.TRUE;
                    }
                }
                throw new ApiException("No such session");
            }
        });
        server.on("msg/listMsgHistory.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                int type = req.requireInt("type");
                int targetId = req.requireInt("targetId");
                if (type == 2) {
                    msg.member(me, targetId);
                } else {
                    state.user(targetId);
                }
                Session session = msg.session(me.id, type, targetId);
                if (session != null) {
                    session.unreadCnt = 0;
                }
                Long time = req.getLong("time");
                List<ChatHistoryListItemView> list = new ArrayList<ChatHistoryListItemView>();
                for (int i = msg.messages.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
                    Message m = msg.messages.get(i);
                    if (m.msgType == type && (time == null || m.time < time) && (type == 2 ? m.targetId == targetId
                            : m.fromId == me.id && m.targetId == targetId || m.fromId == targetId && m.targetId == me.id)) {
                        list.add(msg.historyView(me, m));
                    }
                }
                return list;
            }
        });
        server.on("common/user/loadSimpleUser.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                req.user();
                ServerState.User user = state.user(req.getInt("userId"));
                SimpleUserView view = new SimpleUserView();
                view.setId(user.id);
                view.setNickname(user.nickName);
                view.setUserhead(user.head);
                return view;
            }
        });
        server.on("chat/sendToUser.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                msg.send(me, 1, state.user(req.getInt("toUserId")).id, req);
                return new FromMessageView();
            }
        });
        server.on("chat/sendToGroup.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                msg.send(me, 2, msg.member(me, req.getInt("groupId")).id, req);
                return new FromMessageView();
            }
        });
    }

    /** Sends the request's text, or its uploaded image served back by URL. */
    private void send(ServerState.User me, int msgType, int targetId, Req req) throws ApiException {
        Message m = req.file != null ? post(me, msgType, targetId, null, state.storeFile(req.fileName, req.file))
                : post(me, msgType, targetId, req.require("msg"), null);
        m.uuid = req.get("msgUuid");
    }

    /** Stores a text (or image URL) message and updates the sessions of everyone it concerns. */
    public Message post(ServerState.User from, int msgType, int targetId, String text, String imgUrl) {
        Message m = new Message();
        m.id = state.nextId();
        m.fromId = from.id;
        m.msgType = msgType;
        m.targetId = targetId;
        m.contentType = imgUrl != null ? 2 : 1;
        m.content = text;
        m.imgUrl = imgUrl;
        m.time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        messages.add(m);
        if (msgType == 1) {
            deliver(from.id, m, targetId);
            deliver(targetId, m, from.id);
        } else {
            for (Integer memberId : state.groups.get(targetId).members.keySet()) {
                deliver(memberId, m, targetId);
            }
        }
        return m;
    }

    /** Brings the owner's session with toId to the top; a recipient also gets the push payload. */
    private void deliver(int ownerId, Message m, int toId) {
        Session session = session(ownerId, m.msgType, toId);
        if (session == null) {
            session = new Session();
            session.id = state.nextId();
            session.ownerId = ownerId;
            session.type = m.msgType;
            session.toId = toId;
        }
        sessions.remove(session);
        sessions.add(0, session);
        session.last = m;
        if (ownerId != m.fromId) {
            session.unreadCnt++;
            List<String> list = payloads.get(ownerId);
            if (list == null) {
                list = new ArrayList<String>();
                payloads.put(ownerId, list);
            }
            list.add(new Gson().toJson(toMessageView(m)));
        }
    }

    /** The owner's session with a person (type 1) or a group (type 2), or null. */
    public Session session(int ownerId, int type, int toId) {
        for (Session session : sessions) {
            if (session.ownerId == ownerId && session.type == type && session.toId == toId) {
                return session;
            }
        }
        return null;
    }

    private ServerState.Group member(ServerState.User me, Integer groupId) throws ApiException {
        ServerState.Group group = state.group(groupId);
        if (!group.members.containsKey(me.id)) {
            throw new ApiException("You are not a member of this group");
        }
        return group;
    }

    private ToMessageView toMessageView(Message m) {
        ServerState.User from = state.users.get(m.fromId);
        ToMessageView view = new ToMessageView();
        view.setMsgType(m.msgType);
        view.setContentType(m.contentType);
        view.setFromId(m.fromId);
        view.setFromName(from.nickName);
        view.setFromHead(from.head);
        view.setGroupId(m.msgType == 2 ? m.targetId : null);
        view.setContent(m.content);
        view.setImgUrl(m.imgUrl);
        view.setSendTime(format(m.time));
        return view;
    }

    private MsgSessionListItemView sessionView(Session session) {
        MsgSessionListItemView view = new MsgSessionListItemView();
        view.setSessionId(session.id);
        view.setType(session.type);
        view.setToId(session.toId);
        if (session.type == 1) {
            ServerState.User peer = state.users.get(session.toId);
            view.setTitle(peer.nickName);
            view.setImgUrl(peer.head);
        } else {
            view.setTitle(state.groups.get(session.toId).name);
        }
        view.setContentType(session.last.contentType);
        view.setSummary(session.last.content);
        view.setTime(format(session.last.time));
        view.setUnreadCnt(session.unreadCnt);
        return view;
    }

    private ChatHistoryListItemView historyView(ServerState.User me, Message m) {
        ServerState.User from = state.users.get(m.fromId);
        ChatHistoryListItemView view = new ChatHistoryListItemView();
        view.setType(m.contentType);
        view.setState(1);
        view.setTime(m.time);
        view.setIsSend(m.fromId == me.id);
        view.setFromUserId(m.fromId);
        view.setFromUserName(from.nickName);
        view.setFromUserAvatar(from.head);
        view.setToUserId(m.msgType == 1 ? m.targetId : null);
        view.setContent(m.content);
        view.setImgUrl(m.imgUrl);
        return view;
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
