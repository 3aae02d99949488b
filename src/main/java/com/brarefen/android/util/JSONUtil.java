/*
 * Turns server JSON read from a Reader, and push payloads held as Strings, into typed DTOs through
 * one shared Gson instance. Each public method pairs its input with a TypeToken naming the exact
 * generic target, mostly View<T> with T a DTO, a List of DTOs or Boolean. It then hands both to
 * one of the two private fromJson overloads. Those overloads turn any JsonParseException into
 * null, so callers must null-check the result. Gson leaves the Reader open, so the caller closes
 * it.
 */
package com.brarefen.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralrovan.api.auth.dto.view.LoginView;
import com.ralrovan.api.common.dto.view.ChatHistoryListItemView;
import com.ralrovan.api.common.dto.view.CheckUpdateView;
import com.ralrovan.api.common.dto.view.CommentView;
import com.ralrovan.api.common.dto.view.FromMessageView;
import com.ralrovan.api.common.dto.view.GroupListView;
import com.ralrovan.api.common.dto.view.LabelView;
import com.ralrovan.api.common.dto.view.SimpleUserView;
import com.ralrovan.api.common.dto.view.UploadView;
import com.ralrovan.api.common.dto.view.UserListItemView;
import com.ralrovan.api.common.dto.view.UserListView;
import com.ralrovan.api.contact.dto.view.ContactGroupListItemView;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.ralrovan.api.contact.dto.view.RecommendUserListItemView;
import com.ralrovan.api.dto.view.CountryView;
import com.ralrovan.api.group.dto.view.GroupActivityDetailView;
import com.ralrovan.api.group.dto.view.GroupActivityListItemView;
import com.ralrovan.api.group.dto.view.GroupDetailView;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.ralrovan.api.group.dto.view.GroupShareListItemView;
import com.ralrovan.api.msg.dto.view.MsgSessionListItemView;
import com.ralrovan.api.my.dto.view.SimpleUserInfoView;
import com.ralrovan.api.my.dto.view.UploadUserHeadView;
import com.ralrovan.api.my.dto.view.UserSettingView;
import com.ralrovan.api.quanzi.dto.view.BlogDetailView;
import com.ralrovan.api.quanzi.dto.view.BlogSubjectView;
import com.ralrovan.api.quanzi.dto.view.TimelineView;
import com.ralrovan.api.service.dto.view.AllServiceListItemView;
import com.ralrovan.api.service.dto.view.MyServiceListItemView;
import com.ralrovan.api.service.dto.view.ServiceDetailView;
import com.ralrovan.api.service.dto.view.UserServiceDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepShareListItemView;
import com.ralrovan.common.dto.CustomMessageView;
import com.ralrovan.common.dto.View;
import com.ralrovan.common.dto.view.FriendChatMessageView;
import com.ralrovan.common.dto.view.ToMessageView;

import java.io.Reader;
import java.util.List;

/**
 * 把接口返回的 JSON 解析为 com.ralrovan 的 DTO。
 * JSON 字段名与 DTO 的字段名一致；解析失败时返回 null。
 */
public class JSONUtil {

    /**
     * A Gson instance keeps no per-call state and is thread-safe, so one instance serves every
     * method here, even from several threads at once.
     */
    private static final Gson GSON = new Gson();

    /**
     * 解析 JSON，失败（格式错误或读取出错）时返回 null
     */
    private static <T> T fromJson(Reader reader, TypeToken<T> typeToken) {
        try {
            // Read errors and malformed text both surface as JsonParseException subclasses. An
            // empty stream returns null without throwing, and anything after the top-level JSON
            // value makes the parse fail.
            return GSON.fromJson(reader, typeToken.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static <T> T fromJson(String json, TypeToken<T> typeToken) {
        try {
            // Works like the Reader overload for text already in memory; a null json string gives
            // null straight from Gson.
            return GSON.fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * 添加标签（注册时选择标签、修改我的标签、博客标签）
     */
    public static View<Boolean> toAddUserLabelsResponse(Reader reader) {
        // The anonymous TypeToken subclass records View<Boolean> despite erasure, so Gson reads
        // the data field as Boolean rather than guessing its type from the JSON.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 申请加入无约团
     */
    public static View<Boolean> toApplyJoinGroupResponse(Reader reader) {
        // A missing or JSON null data field leaves the payload null, which is not the same as
        // false.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 检查更新
     */
    public static View<CheckUpdateView> toCheckUpdateResponse(Reader reader) {
        // JSON keys with no matching CheckUpdateView field are skipped, and fields the JSON omits
        // are not assigned.
        return fromJson(reader, new TypeToken<View<CheckUpdateView>>() {});
    }

    /**
     * 评论博客项
     */
    public static View<CommentView> toCommentTimelineResponse(Reader reader) {
        // Gson fills CommentView by reflection, matching JSON keys to its field names.
        return fromJson(reader, new TypeToken<View<CommentView>>() {});
    }

    /**
     * 创建无约团活动
     */
    public static View<Boolean> toCreateActivityResponse(Reader reader) {
        // Uses the same View<Boolean> token as the other Boolean responses; only the body passed
        // in differs.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 新建博客主题
     */
    public static View<BlogSubjectView> toCreateNewSubjectResponse(Reader reader) {
        // A single BlogSubjectView is expected, so a JSON array in data makes the whole parse fail
        // and return null.
        return fromJson(reader, new TypeToken<View<BlogSubjectView>>() {});
    }

    /**
     * 删除全部标签
     */
    public static View<Boolean> toDeleteAllLabel(Reader reader) {
        // An object or array where the Boolean should be fails the parse, so the caller gets null,
        // not a false payload.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 删除消息会话
     */
    public static View<Boolean> toDeleteMsgSessionResponse(Reader reader) {
        // Gson reads the Reader to its end, so a body with extra text after the object yields null
        // here.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 删除时间线
     */
    public static View<Boolean> toDeleteTimelineResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 关注用户
     */
    public static View<UserListItemView> toFollowUserResponse(Reader reader) {
        // Returns one UserListItemView, the same shape as toUnFollowUserResponse.
        return fromJson(reader, new TypeToken<View<UserListItemView>>() {});
    }

    /**
     * 好友聊天推送消息
     */
    public static CustomMessageView<FriendChatMessageView> toFriendChatMessageServerView(String json) {
        // Reads from a String, not a Reader. The token's type argument makes Gson build a
        // FriendChatMessageView for the wrapper's generic part instead of a plain map.
        return fromJson(json, new TypeToken<CustomMessageView<FriendChatMessageView>>() {});
    }

    /**
     * 参加无约团活动
     */
    public static View<Boolean> toJoinGroupActivityResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 全部博客主题
     */
    public static View<List<BlogSubjectView>> toListAllBlogSubjectResponse(Reader reader) {
        // Gson builds List payloads as an ArrayList of the element type; an empty JSON array gives
        // an empty list, and JSON null gives null.
        return fromJson(reader, new TypeToken<View<List<BlogSubjectView>>>() {});
    }

    /**
     * 全部国家
     */
    public static View<List<CountryView>> toListAllCountryResponse(Reader reader) {
        // The token's element type makes each entry a CountryView rather than a map of its keys.
        return fromJson(reader, new TypeToken<View<List<CountryView>>>() {});
    }

    /**
     * 无约团全部成员
     */
    public static View<List<GroupMemberView>> toListAllGroupMemberResponse(Reader reader) {
        // Uses the same token as toListGroupMemberResponse, so both give a list of
        // GroupMemberView.
        return fromJson(reader, new TypeToken<View<List<GroupMemberView>>>() {});
    }

    /**
     * 标签列表
     */
    public static View<List<LabelView>> toListAllLabelsResponse(Reader reader) {
        // Entries keep the order of the JSON array.
        return fromJson(reader, new TypeToken<View<List<LabelView>>>() {});
    }

    /**
     * 全部消息会话
     */
    public static View<List<MsgSessionListItemView>> toListAllMsgSessionResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<MsgSessionListItemView>>>() {});
    }

    /**
     * 全部服务
     */
    public static View<List<AllServiceListItemView>> toListAllServiceResponse(Reader reader) {
        // One malformed element fails the whole list, so the result is null rather than a partial
        // list.
        return fromJson(reader, new TypeToken<View<List<AllServiceListItemView>>>() {});
    }

    /**
     * 圈子时间线
     */
    public static View<List<TimelineView>> toListCircleTimelineResponse(Reader reader) {
        // TimelineView is also the payload of toPublishBlogResponse, so listed items and newly
        // published items share one class.
        return fromJson(reader, new TypeToken<View<List<TimelineView>>>() {});
    }

    /**
     * 无约团活动列表
     */
    public static View<List<GroupActivityListItemView>> toListGroupActivityResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<GroupActivityListItemView>>>() {});
    }

    /**
     * 无约团成员（分页）
     */
    public static View<List<GroupMemberView>> toListGroupMemberResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<GroupMemberView>>>() {});
    }

    /**
     * 无约团共享文件
     */
    public static View<List<GroupShareListItemView>> toListGroupShareResponse(Reader reader) {
        // Each array element becomes a GroupShareListItemView through reflection.
        return fromJson(reader, new TypeToken<View<List<GroupShareListItemView>>>() {});
    }

    /**
     * 聊天历史记录
     */
    public static View<List<ChatHistoryListItemView>> toListMsgHistoryResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<ChatHistoryListItemView>>>() {});
    }

    /**
     * 我的群
     */
    public static View<List<ContactGroupListItemView>> toListMyContactGroupResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<ContactGroupListItemView>>>() {});
    }

    /**
     * 联系人列表（好友、关注、粉丝）
     */
    public static View<List<ContactUserListItemView>> toListMyContactResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<ContactUserListItemView>>>() {});
    }

    /**
     * 我的服务
     */
    public static View<List<MyServiceListItemView>> toListMyServiceResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<MyServiceListItemView>>>() {});
    }

    /**
     * 推荐用户
     */
    public static View<List<RecommendUserListItemView>> toListRecommendUserResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<List<RecommendUserListItemView>>>() {});
    }

    /**
     * 无约团活动详情
     */
    public static View<GroupActivityDetailView> toLoadActivityDetailResponse(Reader reader) {
        // Expects a single GroupActivityDetailView object; toListGroupActivityResponse reads the
        // list form with a different element class.
        return fromJson(reader, new TypeToken<View<GroupActivityDetailView>>() {});
    }

    /**
     * 博客详情
     */
    public static View<BlogDetailView> toLoadBlogDetailByTimelineIdResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<BlogDetailView>>() {});
    }

    /**
     * 无约团详情
     */
    public static View<GroupDetailView> toLoadGroupDetailResponse(Reader reader) {
        // GroupDetailView is the payload, and nested objects inside it are typed by that class's
        // own field declarations.
        return fromJson(reader, new TypeToken<View<GroupDetailView>>() {});
    }

    /**
     * 其他用户的个人资料
     */
    public static View<com.ralrovan.api.common.dto.view.UserInfoView> toLoadOtherUserInfoResponse(Reader reader) {
        // Fully qualified because two UserInfoView classes are in use. This is the common-package
        // one, distinct from the my-package type in toLoadUserInfoResponse.
        return fromJson(reader, new TypeToken<View<com.ralrovan.api.common.dto.view.UserInfoView>>() {});
    }

    /**
     * 服务详情
     */
    public static View<ServiceDetailView> toLoadServiceDetailResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<ServiceDetailView>>() {});
    }

    /**
     * 当前用户简要信息
     */
    public static View<SimpleUserInfoView> toLoadSimpleUserInfoResponse(Reader reader) {
        // SimpleUserInfoView here and SimpleUserView in the next method are separate classes, each
        // with its own fields.
        return fromJson(reader, new TypeToken<View<SimpleUserInfoView>>() {});
    }

    /**
     * 用户简要信息
     */
    public static View<SimpleUserView> toLoadSimpleUserResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<SimpleUserView>>() {});
    }

    /**
     * 当前用户的个人资料
     */
    public static View<com.ralrovan.api.my.dto.view.UserInfoView> toLoadUserInfoResponse(Reader reader) {
        // Uses the my-package UserInfoView. A body meant for the other class parses without error
        // but leaves unmatched fields unassigned.
        return fromJson(reader, new TypeToken<View<com.ralrovan.api.my.dto.view.UserInfoView>>() {});
    }

    /**
     * 用户服务详情
     */
    public static View<UserServiceDetailView> toLoadUserServiceDetailResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<UserServiceDetailView>>() {});
    }

    /**
     * 用户服务阶段详情
     */
    public static View<UserServiceStepDetailView> toLoadUserServiceStepDetailResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<UserServiceStepDetailView>>() {});
    }

    /**
     * 用户设置
     */
    public static View<UserSettingView> toLoadUserSettingResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<UserSettingView>>() {});
    }

    /**
     * 登录
     */
    public static View<LoginView> toLoginResponse(Reader reader) {
        // Has a LoginView payload, shared with toLoginWithLinkedInResponse.
        return fromJson(reader, new TypeToken<View<LoginView>>() {});
    }

    /**
     * LinkedIn 登录
     */
    public static View<LoginView> toLoginWithLinkedInResponse(Reader reader) {
        // Uses the same token as toLoginResponse, so both login paths yield the same LoginView
        // shape.
        return fromJson(reader, new TypeToken<View<LoginView>>() {});
    }

    /**
     * 发布博客
     */
    public static View<TimelineView> toPublishBlogResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<TimelineView>>() {});
    }

    /**
     * 退出无约团活动
     */
    public static View<Boolean> toQuitGroupActivityResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 退出无约团
     */
    public static View<Boolean> toQuitGroupResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 注册、修改个人资料、购买服务
     */
    public static View<Boolean> toRegisterResponse(Reader reader) {
        // One Boolean response type serves several endpoints; choosing this method or another
        // Boolean one changes nothing in parsing.
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 找回密码：请求验证码、校验验证码、重置密码
     */
    public static View<Boolean> toRequestVerifyCodeResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 保存推送 clientId
     */
    public static View<Boolean> toSaveRegistrationIdResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 搜索无约团
     */
    public static View<GroupListView> toSearchGroupResponse(Reader reader) {
        // GroupListView itself is the payload, not a List, so any list comes from fields declared
        // in that class.
        return fromJson(reader, new TypeToken<View<GroupListView>>() {});
    }

    /**
     * 搜索用户
     */
    public static View<UserListView> toSearchUserResponse(Reader reader) {
        // Follows the same pattern as toSearchGroupResponse, with UserListView as the payload
        // object.
        return fromJson(reader, new TypeToken<View<UserListView>>() {});
    }

    /**
     * 发送单聊、群聊消息
     */
    public static View<FromMessageView> toSendToUserResponse(Reader reader) {
        // The data field becomes a FromMessageView object.
        return fromJson(reader, new TypeToken<View<FromMessageView>>() {});
    }

    /**
     * 评价服务阶段
     */
    public static View<Boolean> toServiceStepEvaluateResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 推送消息（个推透传内容）
     */
    public static ToMessageView toToMessageView(String json) {
        // Not wrapped in View: the top-level JSON object maps straight onto ToMessageView fields.
        return fromJson(json, new TypeToken<ToMessageView>() {});
    }

    /**
     * 点赞/取消点赞，data 为点赞用户列表
     */
    public static View<String> toToggleUpResponse(Reader reader) {
        // Gson's string adapter also accepts a JSON number or boolean here and hands it back as
        // text.
        return fromJson(reader, new TypeToken<View<String>>() {});
    }

    /**
     * 取消关注用户
     */
    public static View<UserListItemView> toUnFollowUserResponse(Reader reader) {
        // Has the same shape as the follow response: one UserListItemView.
        return fromJson(reader, new TypeToken<View<UserListItemView>>() {});
    }

    /**
     * 设置服务阶段时间
     */
    public static View<Boolean> toUpdateServiceStepTimeResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 修改用户设置
     */
    public static View<Boolean> toUpdateUserSettingResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 上传无约团共享文件
     */
    public static View<Boolean> toUploadGroupShareResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<Boolean>>() {});
    }

    /**
     * 上传图片
     */
    public static View<UploadView> toUploadImageResponse(Reader reader) {
        return fromJson(reader, new TypeToken<View<UploadView>>() {});
    }

    /**
     * 上传服务阶段共享文件
     */
    public static View<UserServiceStepShareListItemView> toUploadStepShareResponse(Reader reader) {
        // Expects one UserServiceStepShareListItemView object, not a list.
        return fromJson(reader, new TypeToken<View<UserServiceStepShareListItemView>>() {});
    }

    /**
     * 上传头像
     */
    public static View<UploadUserHeadView> toUploadUserHeadResponse(Reader reader) {
        // Has an UploadUserHeadView payload, separate from the UploadView used by
        // toUploadImageResponse.
        return fromJson(reader, new TypeToken<View<UploadUserHeadView>>() {});
    }
}
