/*
 * Replacement server: sign-in, registration, labels and password reset (auth/, label/, resetpwd/).
 * Verification codes are made and kept here and sent nowhere (no SMS or e-mail host); a run reads
 * them from verifyCodes, as a person reads the message.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrovan.api.auth.dto.view.LoginView;
import com.ralrovan.api.common.dto.view.LabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class AuthEndpoints {

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        server.on("auth/login.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = state.userByAccount(req.require("account"));
                if (user == null || !req.require("password").equalsIgnoreCase(user.password)) {
                    throw new ApiException("Wrong account or password");
                }
                return login(state, user, req);
            }
        });
        server.on("auth/loginWithLinkedIn.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                String linkedInId = req.require("userId");
                ServerState.User user = null;
                for (ServerState.User each : state.users.values()) {
                    if (linkedInId.equals(each.linkedInId)) {
                        user = each;
                    }
                }
                if (user == null) {
                    user = newUser(state, req.get("formattedName"));
                    user.linkedInId = linkedInId;
                    user.email = req.get("emailAddress");
                    user.realName = req.get("formattedName");
                    user.workExperience = req.get("workExperience");
                }
                return login(state, user, req);
            }
        });
        server.on("auth/register.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                String account = req.require("account");
                if (state.userByAccount(account) != null) {
                    throw new ApiException("This account is already registered");
                }
                ServerState.User user = newUser(state, req.require("nickname"));
                if (account.contains("@")) {
                    user.email = account;
                } else {
                    user.mobile = account;
                }
                user.password = req.require("password");
                return Boolean.TRUE;
            }
        });
        server.on("auth/addUserLabels.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = state.userByAccount(req.require("account"));
                if (user == null) {
                    throw new ApiException("No such account");
                }
                addLabels(state, user, req.require("labelIdListStr"));
                return Boolean.TRUE;
            }
        });
        server.on("label/listLabelsByType.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                return labels(state, req.requireInt("labelType"));
            }
        });
        final Map<String, String> verifyCodes = state.verifyCodes;
        server.on("resetpwd/requestVerifyCode.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                String account = req.require("mobileOrEmail");
                if (state.userByAccount(account) == null) {
                    throw new ApiException("No such account");
                }
                verifyCodes.put(account, String.format("%06d", new Random().nextInt(1000000)));
                return Boolean.TRUE;
            }
        });
        server.on("resetpwd/validateVerifyCode.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                checkCode(verifyCodes, req);
                return Boolean.TRUE;
            }
        });
        server.on("resetpwd/resetPassword.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                checkCode(verifyCodes, req);
                state.userByAccount(req.require("mobileOrEmail")).password = req.require("password");
                verifyCodes.remove(req.get("mobileOrEmail"));
                return Boolean.TRUE;
            }
        });
    }

    static ServerState.User newUser(ServerState state, String nickName) {
        ServerState.User user = new ServerState.User();
        user.id = state.nextId();
        user.nickName = nickName;
        state.users.put(user.id, user);
        return user;
    }

    private static LoginView login(ServerState state, ServerState.User user, Req req) {
        String deviceId = req.get("deviceId");
        if (deviceId != null) {
            state.device(deviceId).userId = user.id;
        }
        LoginView view = new LoginView();
        view.setId(user.id);
        view.setAccessToken(state.issueToken(user));
        view.setNickname(user.nickName);
        view.setUserhead(user.head);
        view.setIsBroadcast(user.isBroadcast);
        return view;
    }

    private static void checkCode(Map<String, String> verifyCodes, Req req) throws ApiException {
        String code = verifyCodes.get(req.require("mobileOrEmail"));
        if (code == null || !code.equals(req.require("verifyCode"))) {
            throw new ApiException("Wrong verification code");
        }
    }

    /** Adds the comma-separated label ids to the user's labels. */
    static void addLabels(ServerState state, ServerState.User user, String labelIdListStr) throws ApiException {
        for (String id : labelIdListStr.split(",")) {
            int labelId;
            try {
                labelId = Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                throw new ApiException("bad label " + id);
            }
            if (label(state, labelId) == null) {
                throw new ApiException("No such label " + labelId);
            }
            if (!user.labelIds.contains(labelId)) {
                user.labelIds.add(labelId);
            }
        }
    }

    /** The seed's labels of one type, or of every type when type is null. */
    static List<LabelView> labels(ServerState state, Integer type) {
        List<LabelView> list = new ArrayList<LabelView>();
        for (JsonElement element : state.seed.getAsJsonArray("labels")) {
            JsonObject label = element.getAsJsonObject();
            if (type == null || label.get("type").getAsInt() == type) {
                LabelView view = new LabelView();
                view.setId(label.get("id").getAsInt());
                view.setName(label.get("name").getAsString());
                list.add(view);
            }
        }
        return list;
    }

    static JsonObject label(ServerState state, int id) {
        for (JsonElement element : state.seed.getAsJsonArray("labels")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
