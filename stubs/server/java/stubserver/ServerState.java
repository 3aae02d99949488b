/*
 * Replacement server: its in-memory state. Users, access tokens, devices and uploaded files live
 * here; each area keeps what else it needs beside them. What an operator would have put there
 * beforehand ships in stubserver/data.json (the seed), read once at start.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerState {

    /** A registered person. */
    public static class User {
        public int id;
        public String mobile;
        public String email;
        public String password;
        public String nickName;
        public String realName;
        public String sex;
        public Integer countryId;
        public String qq;
        public String wechat;
        public String degree;
        public String researchExperience;
        public String workExperience;
        public String extra;
        public String specializedSubject;
        public String head;
        public String linkedInId;
        public boolean isProfileVisible = true;
        public boolean isBroadcast = true;
        public final List<Integer> labelIds = new ArrayList<Integer>();
    }

    /** A device the app registered, and the push client id linked to it. */
    public static class Device {
        public String deviceId;
        public String regId;
        public Integer userId;
    }

    public final String host;
    public final JsonObject seed;
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<String, Integer> tokens = new HashMap<String, Integer>();
    public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Password-reset codes by account. */
    public final Map<String, String> verifyCodes = new HashMap<String, String>();
    /** Ids above those the seed uses. */
    private int nextId = 1000;

    ServerState(String host) {
        this.host = host;
        seed = JsonParser.parseReader(new InputStreamReader(
                ServerState.class.getResourceAsStream("/stubserver/data.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** A fresh id, unique across everything the server creates. */
    public int nextId() {
        return nextId++;
    }

    public User userByToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public User userByAccount(String account) {
        for (User user : users.values()) {
            if (account.equals(user.mobile) || account.equalsIgnoreCase(String.valueOf(user.email))) {
                return user;
            }
        }
        return null;
    }

    public String issueToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return token;
    }

    public Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device();
            device.deviceId = deviceId;
            devices.put(deviceId, device);
        }
        return device;
    }

    /** Keeps an uploaded file and answers the URL that serves it back. */
    public String storeFile(String name, byte[] content) {
        String key = nextId() + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(key, content);
        return host + ReplacementServer.CONTEXT + "/files/" + key;
    }
}
