/*
 * Replacement server: its in-memory state. Users, access tokens, devices and uploaded files live
 * here; each area keeps what else it needs beside them. What an operator would have put there
 * beforehand ships in stubserver/data.json (the seed), read once at start.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    /** A group; typeCode 0 is open (members may leave, but not its creator), 1 is run by the system. */
    public static class Group {
        public int id;
        public String name;
        public String desc;
        public Integer creatorUserId;
        public int typeCode;
        public long createTime;
        /** Member ids and the time each joined, in joining order. */
        public final Map<Integer, Long> members = new LinkedHashMap<Integer, Long>();
        public final List<GroupActivity> activities = new ArrayList<GroupActivity>();
        public final List<GroupShare> shares = new ArrayList<GroupShare>();
    }

    /** An activity planned in a group, and the members who take part. */
    public static class GroupActivity {
        public int id;
        public int groupId;
        public String name;
        public String time;
        public String address;
        public String desc;
        public int creatorUserId;
        public long createTime;
        public final List<Integer> memberIds = new ArrayList<Integer>();
    }

    /** A file shared in a group. */
    public static class GroupShare {
        public int id;
        public String fileName;
        public String url;
        public int size;
        public int uploadUserId;
        public long uploadTime;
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
    public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    /** Who follows whom: follower id to the ids they follow. */
    public final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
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
        for (JsonElement element : seed.getAsJsonArray("groups")) {
            JsonObject json = element.getAsJsonObject();
            Group group = new Group();
            group.id = json.get("id").getAsInt();
            group.name = json.get("name").getAsString();
            group.desc = json.get("desc").getAsString();
            group.createTime = System.currentTimeMillis();
            groups.put(group.id, group);
        }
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

    public boolean isFollowing(int follower, int followed) {
        Set<Integer> set = follows.get(follower);
        return set != null && set.contains(followed);
    }

    public void follow(int follower, int followed, boolean on) {
        Set<Integer> set = follows.get(follower);
        if (set == null) {
            set = new HashSet<Integer>();
            follows.put(follower, set);
        }
        if (on) {
            set.add(followed);
        } else {
            set.remove(followed);
        }
    }

    /** How the viewer stands to the target: 1 friends (both follow), 2 the viewer follows, 3 the target follows, 4 none. */
    public int relationship(int viewer, int target) {
        boolean out = isFollowing(viewer, target);
        boolean in = isFollowing(target, viewer);
        return out && in ? 1 : out ? 2 : in ? 3 : 4;
    }

    public Group group(Integer id) throws ApiException {
        Group group = id == null ? null : groups.get(id);
        if (group == null) {
            throw new ApiException("No such group");
        }
        return group;
    }

    public User user(Integer id) throws ApiException {
        User user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiException("No such user");
        }
        return user;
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
