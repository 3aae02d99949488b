/*
 * Replacement server: contacts and groups (contact/, search/, recommend/, group/ members, shares
 * and activities, common/follow, common/unfollow, common/group/applyJoinGroup). Friends follow
 * each other; "my attention" are those I follow alone, "be attention" those who follow me alone.
 */
package stubserver;

import com.ralrovan.api.common.dto.view.GroupListItemView;
import com.ralrovan.api.common.dto.view.GroupListView;
import com.ralrovan.api.common.dto.view.UserListItemView;
import com.ralrovan.api.common.dto.view.UserListView;
import com.ralrovan.api.contact.dto.view.ContactGroupListItemView;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.ralrovan.api.contact.dto.view.RecommendUserListItemView;
import com.ralrovan.api.group.dto.view.GroupActivityDetailView;
import com.ralrovan.api.group.dto.view.GroupActivityListItemView;
import com.ralrovan.api.group.dto.view.GroupActivityMemberView;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.ralrovan.api.group.dto.view.GroupShareListItemView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class ContactEndpoints implements ReplacementServer.Endpoint {

    private static final String[] PATHS = { "contact/listMyFriend.do", "contact/listMyAttention.do",
            "contact/listBeAttention.do", "contact/listAllContactGroup.do", "contact/exitGroup.do",
            "common/follow.do", "common/unfollow.do", "common/group/applyJoinGroup.do", "search/searchUser.do",
            "search/searchGroup.do", "group/listGroupMember.do", "group/listAllGroupMember.do",
            "group/listGroupShare.do", "group/uploadShareFile.do", "group/listGroupActivity.do",
            "group/loadGroupActivityDetail.do", "group/createActivity.do", "group/joinGroupActivity.do",
            "group/quitGroupActivity.do", "recommend/listAllRecommendUser.do" };
    private static final String[] RELATIONSHIP_DESC = { "", "Friend", "Following", "Follows you", "Not following" };
    /** Page size of the lists whose client sends no pageSize. */
    private static final int PAGE_SIZE = 10;

    private final ServerState state;
    private final String path;

    private ContactEndpoints(ServerState state, String path) {
        this.state = state;
        this.path = path;
    }

    static void register(ReplacementServer server) {
        for (String path : PATHS) {
            server.on(path, new ContactEndpoints(server.state, path));
        }
    }

    @Override
    public Object handle(Req req) throws ApiException {
        if (path.equals("group/listAllGroupMember.do")) {
            return members(state.group(req.getInt("groupId")), 1, Integer.MAX_VALUE);
        } else if (path.equals("recommend/listAllRecommendUser.do")) {
            return recommend();
        }
        ServerState.User me = req.user();
        if (path.equals("contact/listMyFriend.do")) {
            return contacts(me, 1);
        } else if (path.equals("contact/listMyAttention.do")) {
            return contacts(me, 2);
        } else if (path.equals("contact/listBeAttention.do")) {
            return contacts(me, 3);
        } else if (path.equals("contact/listAllContactGroup.do")) {
            return myGroups(me);
        } else if (path.equals("common/follow.do") || path.equals("common/unfollow.do")) {
            ServerState.User target = state.user(req.getInt("friendId"));
            if (target.id == me.id) {
                throw new ApiException("You can't follow yourself");
            }
            state.follow(me.id, target.id, path.equals("common/follow.do"));
            return userItem(me, target);
        } else if (path.startsWith("search/")) {
            return search(me, req);
        } else if (path.contains("Activity")) {
            return activity(me, req);
        }
        ServerState.Group group = state.group(req.getInt("groupId"));
        boolean member = group.members.containsKey(me.id);
        if (path.equals("contact/exitGroup.do")) {
            if (!member) {
                throw new ApiException("You are not a member of this group");
            } else if (group.typeCode == 1 || Integer.valueOf(me.id).equals(group.creatorUserId)) {
                throw new ApiException("You can't leave this group");
            }
            group.members.remove(me.id);
            return Boolean.TRUE;
        } else if (path.equals("common/group/applyJoinGroup.do")) {
            if (member) {
                throw new ApiException("You are already a member of this group");
            }
            group.members.put(me.id, System.currentTimeMillis());
            return Boolean.TRUE;
        } else if (path.equals("group/listGroupMember.do")) {
            return members(group, page(req), PAGE_SIZE);
        } else if (path.equals("group/listGroupShare.do")) {
            return shares(group, page(req));
        }
        // group/uploadShareFile.do
        if (!member) {
            throw new ApiException("Only members can share files in this group");
        } else if (req.file == null) {
            throw new ApiException("missing file");
        }
        String original = req.fileName == null ? "file" : req.fileName;
        String name = req.get("fileName") == null || req.get("fileName").trim().isEmpty() ? original
                : req.get("fileName").trim();
        if (!name.contains(".") && original.contains(".")) {
            name += original.substring(original.lastIndexOf('.'));
        }
        ServerState.GroupShare share = new ServerState.GroupShare();
        share.id = state.nextId();
        share.fileName = name;
        share.url = state.storeFile(name, req.file);
        share.size = req.file.length;
        share.uploadUserId = me.id;
        share.uploadTime = System.currentTimeMillis();
        group.shares.add(share);
        return Boolean.TRUE;
    }

    private List<ContactUserListItemView> contacts(ServerState.User me, int relationship) {
        List<ContactUserListItemView> list = new ArrayList<ContactUserListItemView>();
        for (ServerState.User user : state.users.values()) {
            if (user.id != me.id && state.relationship(me.id, user.id) == relationship) {
                ContactUserListItemView view = new ContactUserListItemView();
                view.setUserId(me.id);
                view.setContactUserId(user.id);
                view.setContactUserHead(user.head);
                view.setContactUserMobile(user.mobile);
                view.setContactUseremail(user.email);
                view.setContactUserNickname(user.nickName == null || user.nickName.isEmpty() ? null : user.nickName);
                view.setContactUserCountry(UserEndpoints.countryName(state, user.countryId));
                list.add(view);
            }
        }
        Collections.sort(list, new Comparator<ContactUserListItemView>() {
            @Override
            public int compare(ContactUserListItemView a, ContactUserListItemView b) {
                return String.valueOf(a.getContactUserNickname()).compareTo(String.valueOf(b.getContactUserNickname()));
            }
        });
        return list;
    }

    private List<ContactGroupListItemView> myGroups(ServerState.User me) {
        List<ContactGroupListItemView> list = new ArrayList<ContactGroupListItemView>();
        for (ServerState.Group group : state.groups.values()) {
            if (group.members.containsKey(me.id)) {
                ContactGroupListItemView view = new ContactGroupListItemView();
                view.setGroupId(group.id);
                view.setGroupName(group.name);
                view.setGroupDesc(group.desc);
                view.setCreatorUserId(group.creatorUserId);
                view.setGroupTypeCode(group.typeCode);
                view.setGroupType(group.typeCode == 1 ? "Service group" : "Group");
                view.setJoinTime(time(group.members.get(me.id)));
                list.add(view);
            }
        }
        Collections.sort(list, new Comparator<ContactGroupListItemView>() {
            @Override
            public int compare(ContactGroupListItemView a, ContactGroupListItemView b) {
                return a.getGroupName().compareTo(b.getGroupName());
            }
        });
        return list;
    }

    private UserListItemView userItem(ServerState.User me, ServerState.User user) {
        UserListItemView view = new UserListItemView();
        view.setUserId(user.id);
        view.setUserHead(user.head);
        view.setUserNickname(user.nickName);
        view.setCountry(UserEndpoints.countryName(state, user.countryId));
        view.setRelationship(state.relationship(me.id, user.id));
        view.setRelationshipDesc(RELATIONSHIP_DESC[view.getRelationship()]);
        return view;
    }

    /** Names containing the keywords (sent encoded twice, so decoded once more here); none gives some in random order. */
    private Object search(ServerState.User me, Req req) throws ApiException {
        String keywords = req.get("keywords");
        try {
            keywords = keywords == null || keywords.trim().isEmpty() ? null
                    : URLDecoder.decode(keywords, "UTF-8").trim().toLowerCase();
        } catch (UnsupportedEncodingException e) {
            throw new ApiException("bad keywords");
        }
        Integer pageSize = req.getInt("pageSize");
        int size = pageSize == null ? PAGE_SIZE : pageSize;
        if (path.equals("search/searchUser.do")) {
            List<UserListItemView> users = new ArrayList<UserListItemView>();
            for (ServerState.User user : state.users.values()) {
                if (user.id != me.id && (keywords == null
                        || user.nickName != null && user.nickName.toLowerCase().contains(keywords))) {
                    users.add(userItem(me, user));
                }
            }
            UserListView view = new UserListView();
            view.setUsers(slice(users, keywords == null, page(req), size));
            return view;
        }
        List<GroupListItemView> groups = new ArrayList<GroupListItemView>();
        for (ServerState.Group group : state.groups.values()) {
            if (keywords == null || (group.name + " " + group.desc).toLowerCase().contains(keywords)) {
                GroupListItemView item = new GroupListItemView();
                item.setGroupId(group.id);
                item.setGroupName(group.name);
                item.setGroupDesc(group.desc);
                item.setIsGroupMember(group.members.containsKey(me.id) ? 1 : 0);
                groups.add(item);
            }
        }
        GroupListView view = new GroupListView();
        view.setGroups(slice(groups, keywords == null, page(req), size));
        return view;
    }

    private List<GroupMemberView> members(ServerState.Group group, int page, int size) throws ApiException {
        List<GroupMemberView> list = new ArrayList<GroupMemberView>();
        for (Integer userId : group.members.keySet()) {
            ServerState.User user = state.user(userId);
            GroupMemberView view = new GroupMemberView();
            view.setUserId(user.id);
            view.setUserHead(user.head);
            view.setNickname(user.nickName);
            view.setCountryName(UserEndpoints.countryName(state, user.countryId));
            view.setSpecializedSubject(user.specializedSubject);
            list.add(view);
        }
        return slice(list, false, page, size);
    }

    /** Newest first. */
    private List<GroupShareListItemView> shares(ServerState.Group group, int page) throws ApiException {
        List<GroupShareListItemView> list = new ArrayList<GroupShareListItemView>();
        for (ServerState.GroupShare share : group.shares) {
            GroupShareListItemView view = new GroupShareListItemView();
            view.setShareId(share.id);
            view.setShareFileName(share.fileName);
            view.setShareFilePath(share.url);
            view.setShareFileSize(share.size);
            int dot = share.fileName.lastIndexOf('.');
            view.setShareFileSuffix(dot < 0 ? "" : share.fileName.substring(dot + 1));
            view.setShareFileUploadTime(time(share.uploadTime));
            view.setShareFileUploadUserId(share.uploadUserId);
            view.setShareFileUploadUserName(state.user(share.uploadUserId).nickName);
            list.add(0, view);
        }
        return slice(list, false, page, PAGE_SIZE);
    }

    /** The group/*Activity*.do calls. */
    private Object activity(ServerState.User me, Req req) throws ApiException {
        if (path.equals("group/listGroupActivity.do")) {
            List<GroupActivityListItemView> list = new ArrayList<GroupActivityListItemView>();
            for (ServerState.GroupActivity activity : state.group(req.getInt("groupId")).activities) {
                GroupActivityListItemView view = new GroupActivityListItemView();
                view.setActivityId(activity.id);
                view.setActivityName(activity.name);
                view.setCreatorUserNickname(state.user(activity.creatorUserId).nickName);
                view.setActivityTime(activity.time);
                view.setActivityAddress(activity.address);
                view.setActivityDescSummary(activity.desc.length() > 40 ? activity.desc.substring(0, 40) + "..."
                        : activity.desc);
                view.setActivityMemberCount(activity.memberIds.size());
                view.setIsActivityMember(activity.memberIds.contains(me.id));
                list.add(0, view);
            }
            return list;
        } else if (path.equals("group/createActivity.do")) {
            ServerState.Group group = state.group(req.getInt("groupId"));
            if (!group.members.containsKey(me.id)) {
                throw new ApiException("Only members can create activities in this group");
            }
            ServerState.GroupActivity activity = new ServerState.GroupActivity();
            activity.name = req.require("activityName");
            activity.time = req.require("activityTime");
            activity.address = req.require("activityAddress");
            activity.desc = req.require("activityDesc");
            activity.memberIds.add(me.id);
            for (String id : req.require("memberIdList").split(",")) {
                Integer memberId = Integer.valueOf(id.trim());
                if (!group.members.containsKey(memberId)) {
                    throw new ApiException("Activity members must be members of the group");
                } else if (!activity.memberIds.contains(memberId)) {
                    activity.memberIds.add(memberId);
                }
            }
            activity.id = state.nextId();
            activity.groupId = group.id;
            activity.creatorUserId = me.id;
            activity.createTime = System.currentTimeMillis();
            group.activities.add(activity);
            return Boolean.TRUE;
        }
        ServerState.GroupActivity activity = null;
        for (ServerState.Group group : state.groups.values()) {
            for (ServerState.GroupActivity each : group.activities) {
                if (req.getInt("activityId") != null && each.id == req.getInt("activityId")) {
                    activity = each;
                }
            }
        }
        if (activity == null) {
            throw new ApiException("No such activity");
        } else if (path.equals("group/joinGroupActivity.do")) {
            if (!state.group(activity.groupId).members.containsKey(me.id)) {
                throw new ApiException("Only members of the group can join its activities");
            } else if (activity.memberIds.contains(me.id)) {
                throw new ApiException("You have already joined this activity");
            }
            activity.memberIds.add(me.id);
            return Boolean.TRUE;
        } else if (path.equals("group/quitGroupActivity.do")) {
            if (!activity.memberIds.remove(Integer.valueOf(me.id))) {
                throw new ApiException("You have not joined this activity");
            }
            return Boolean.TRUE;
        }
        GroupActivityDetailView view = new GroupActivityDetailView();
        view.setActivityName(activity.name);
        view.setActivityTime(activity.time);
        view.setActivityAddress(activity.address);
        view.setActivityDesc(activity.desc);
        view.setCreatorUserNickname(state.user(activity.creatorUserId).nickName);
        view.setCreateTime(time(activity.createTime));
        List<GroupActivityMemberView> members = new ArrayList<GroupActivityMemberView>();
        for (Integer userId : activity.memberIds) {
            ServerState.User user = state.user(userId);
            GroupActivityMemberView member = new GroupActivityMemberView();
            member.setUserHead(user.head);
            member.setNickname(user.nickName);
            member.setCountryName(UserEndpoints.countryName(state, user.countryId));
            member.setSpecializedSubject(user.specializedSubject);
            members.add(member);
        }
        view.setMembers(members);
        return view;
    }

    /** The newest users, for anyone (the call carries no token). */
    private List<RecommendUserListItemView> recommend() {
        List<RecommendUserListItemView> list = new ArrayList<RecommendUserListItemView>();
        for (ServerState.User user : state.users.values()) {
            RecommendUserListItemView view = new RecommendUserListItemView();
            view.setHead(user.head);
            view.setNickname(user.nickName);
            list.add(0, view);
        }
        return slice(list, false, 1, PAGE_SIZE);
    }

    private static int page(Req req) throws ApiException {
        Integer page = req.getInt("page");
        return page == null || page < 1 ? 1 : page;
    }

    /** One page (1-based) of the list, shuffled first if asked. */
    private static <T> List<T> slice(List<T> list, boolean shuffle, int page, int size) {
        if (shuffle) {
            Collections.shuffle(list);
        }
        long from = (long) (page - 1) * size;
        return from >= list.size() ? new ArrayList<T>()
                : new ArrayList<T>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
