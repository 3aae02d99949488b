/*
 * Holds the app's shared constants: intent extra keys, shared-preference keys, broadcast actions,
 * server endpoint URLs, and numeric codes for relationships, group membership, session types and
 * label types. Each endpoint URL is formed by appending a path to URL_API_SERVER_BASE.
 * GetuiReceiver, BrareFenService and NotificationService in this document read several of these
 * values. Each string here must therefore match exactly what its readers and senders expect.
 */
package com.brarefen.android.util;

public class Constants {

	/**
	 * Intent extra names; KEY_MESSAGE carries the raw push message text in the
	 * MESSAGE_RECEIVED_ACTION broadcast.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Keys into shared preferences. SP_REGISTRATION_ID holds the push client id saved by
	 * GetuiReceiver, and SP_KEY_IS_BROADCAST is the flag NotificationService checks before showing
	 * a notification. Renaming a key orphans any value already stored under the old name.
	 */
	public static final String SP_REGISTRATION_ID = "SP_REGISTRATION_ID";
	public static final String SP_KEY_USER_ID = "SP_KEY_USER_ID";
	public static final String SP_KEY_ACCESS_TOKEN = "SP_KEY_ACCESS_TOKEN";
	public static final String SP_KEY_NICK_NAME = "SP_KEY_NICK_NAME";
	public static final String SP_KEY_USER_HEAD = "SP_KEY_USER_HEAD";
	public static final String SP_KEY_IS_BROADCAST = "SP_KEY_IS_BROADCAST";
	
	
	/**
	 * Custom broadcast action strings; a sender and its receivers must use identical text for
	 * delivery to match.
	 */
	public static final String BROADCAST_ACTION_LOGOUT = "com.brarefen.android.action.logout";
	public static final String BROADCAST_ACTION_PUBLISH_BLOG_COMPLETE = "com.brarefen.android.action.publishblogcomplete";
	
	/** 服务器地址: 系统属性 brarefen.server 可改写, 默认为正式服务器. */
	public static final String URL_API_SERVER_BASE = System.getProperty("brarefen.server", "http://203.0.113.10/DemoApi");
	
	/**
	 * Each URL is a static final computed once, when Constants is initialized, from the base
	 * declared above. Changing the brarefen.server property after that point does not affect them.
	 * GetuiReceiver posts regId and deviceId to this one.
	 */
	public static final String URL_SAVE_REGISTRATION_ID = URL_API_SERVER_BASE + "/app/common/saveRegistrationId.do";
	/**
	 * BrareFenService posts deviceId here on every start of the service.
	 */
	public static final String URL_REGISTER_DEVICE = URL_API_SERVER_BASE + "/app/common/registerDevice.do";
	
	/**
	 * Every path below is relative to the same base and ends in .do, so pointing the base at
	 * another server moves all of them together.
	 */
	public static final String URL_UPLOAD_IMAGE = URL_API_SERVER_BASE + "/app/common/uploadImage.do";
	public static final String URL_LIST_ALL_COUNTRY = URL_API_SERVER_BASE + "/app/common/listAllCountry.do";
	public static final String URL_ADD_USER_LABEL = URL_API_SERVER_BASE + "/app/auth/addUserLabels.do";
	/**
	 * Message-session endpoints share the /app/msg prefix for listing sessions, deleting a session
	 * and loading history.
	 */
	public static final String URL_LIST_ALL_MSG_SESSION = URL_API_SERVER_BASE + "/app/msg/listAllMsgSession.do";
	public static final String URL_DELETE_MSG_SESSION = URL_API_SERVER_BASE + "/app/msg/deleteSession.do";
	public static final String URL_LIST_MSG_HISTORY = URL_API_SERVER_BASE + "/app/msg/listMsgHistory.do";
	public static final String URL_LOAD_SIMPLE_USER = URL_API_SERVER_BASE + "/app/common/user/loadSimpleUser.do";
	public static final String URL_LOAD_OTHER_USER_INFO = URL_API_SERVER_BASE + "/app/common/user/loadUserInfo.do";
	public static final String URL_FOLLOW_USER = URL_API_SERVER_BASE + "/app/common/follow.do";
	public static final String URL_UNFOLLOW_USER = URL_API_SERVER_BASE + "/app/common/unfollow.do";
	public static final String URL_APPLY_JOIN_GROUP = URL_API_SERVER_BASE + "/app/common/group/applyJoinGroup.do";
	public static final String URL_ADD_MY_LABEL = URL_API_SERVER_BASE + "/app/my/label/addMyLabel.do";
	public static final String URL_CHECK_UPDATE = URL_API_SERVER_BASE + "/app/androidUpdate/check.do";
	/**
	 * Timeline and blog endpoints live under /app/quanzi, and URL_DELETE_TIMELINE at the bottom of
	 * the class shares this prefix.
	 */
	public static final String URL_LOAD_BLOG_DETAIL_BY_TIMELINE_ID = URL_API_SERVER_BASE + "/app/quanzi/loadBlogDetailByTimelineId.do";
	public static final String URL_LIST_CIRCLE_TIMELINE = URL_API_SERVER_BASE + "/app/quanzi/listCircleTimeline.do";
	public static final String URL_LIST_MY_TIMELINE = URL_API_SERVER_BASE + "/app/quanzi/listMyTimeLine.do";
	public static final String URL_COMMENT_BLOG_ITEM = URL_API_SERVER_BASE + "/app/quanzi/commentBlogItem.do";
	public static final String URL_TOGGLE_BLOG_ITEM_UP = URL_API_SERVER_BASE + "/app/quanzi/toggleBlogItemUp.do";
	public static final String URL_CREATE_BLOG_SUBJECT = URL_API_SERVER_BASE + "/app/quanzi/createBlogSubject.do";
	public static final String URL_ADD_BLOG_LABEL = URL_API_SERVER_BASE + "/app/quanzi/addBlogLabels.do";
	public static final String URL_PUBLISH_BLOG = URL_API_SERVER_BASE + "/app/quanzi/publishBlog.do";
	public static final String URL_LIST_ALL_BLOG_SUBJECT = URL_API_SERVER_BASE + "/app/quanzi/listAllBlogSubject.do";
	/**
	 * Contact endpoints; quitting a group goes through /app/contact, while the other group
	 * endpoints use /app/group.
	 */
	public static final String URL_QUIT_GROUP = URL_API_SERVER_BASE + "/app/contact/exitGroup.do";
	public static final String URL_LIST_MY_CONTACT = URL_API_SERVER_BASE + "/app/contact/listAllContactUser.do";
	public static final String URL_LIST_MY_CONTACT_GROUP = URL_API_SERVER_BASE + "/app/contact/listAllContactGroup.do";
	public static final String URL_LIST_BE_ATTENTION = URL_API_SERVER_BASE + "/app/contact/listBeAttention.do";
	public static final String URL_LIST_MY_FRIEND = URL_API_SERVER_BASE + "/app/contact/listMyFriend.do";
	public static final String URL_LIST_MY_ATTENTION = URL_API_SERVER_BASE + "/app/contact/listMyAttention.do";
	public static final String URL_LIST_MY_SERVICE = URL_API_SERVER_BASE + "/app/service/listMyService.do";
	public static final String URL_LIST_ALL_SERVICE_CATEGORY = URL_API_SERVER_BASE + "/app/common/listAllServiceCategory.do";
	public static final String URL_LIST_ALL_SERVICE = URL_API_SERVER_BASE + "/app/service/listAllService.do";
	public static final String URL_LOAD_SERVICE_DETAIL = URL_API_SERVER_BASE + "/app/service/loadServiceDetail.do";
	public static final String URL_LOAD_SIMPLE_USER_INFO = URL_API_SERVER_BASE + "/app/my/loadSimpleUserInfo.do";
	public static final String URL_LOAD_USER_INFO = URL_API_SERVER_BASE + "/app/my/userinfo/loadUserInfo.do";
	public static final String URL_UPDATE_USER_INFO = URL_API_SERVER_BASE + "/app/my/userinfo/updateUserInfo.do";
	public static final String URL_LOAD_GROUP_DETAIL = URL_API_SERVER_BASE + "/app/group/loadGroupDetail.do";
	public static final String URL_LIST_GROUP_MEMBER = URL_API_SERVER_BASE + "/app/group/listGroupMember.do";
	public static final String URL_LIST_ALL_GROUP_MEMBER = URL_API_SERVER_BASE + "/app/group/listAllGroupMember.do";
	public static final String URL_LIST_RECOMMEND_USER = URL_API_SERVER_BASE + "/app/recommend/listAllRecommendUser.do";
	public static final String URL_DELETE_ALL_LABEL = URL_API_SERVER_BASE + "/app/label/deleteAllLabel.do";
	public static final String URL_LOAD_ACTIVITY_DETAIL = URL_API_SERVER_BASE + "/app/group/loadGroupActivityDetail.do";
	public static final String URL_CREATE_ACTIVITY = URL_API_SERVER_BASE + "/app/group/createActivity.do";
	public static final String URL_JOIN_GROUP_ACTIVITY = URL_API_SERVER_BASE + "/app/group/joinGroupActivity.do";
	public static final String URL_QUIT_GROUP_ACTIVITY = URL_API_SERVER_BASE + "/app/group/quitGroupActivity.do";
	public static final String URL_LIST_GROUP_ACTIVITY = URL_API_SERVER_BASE + "/app/group/listGroupActivity.do";
	public static final String URL_LOAD_USER_SETTING = URL_API_SERVER_BASE + "/app/my/setting/loadSetting.do";
	public static final String URL_UPDATE_USER_SETTING = URL_API_SERVER_BASE + "/app/my/setting/updateSetting.do";
	public static final String URL_LIST_LABELS_BY_TYPE = URL_API_SERVER_BASE + "/app/label/listLabelsByType.do";
	public static final String URL_LIST_ALL_LABELS = URL_API_SERVER_BASE + "/app/label/listAllLabels.do";
	public static final String URL_UPDATE_SERVICE_STEP_TIME = URL_API_SERVER_BASE + "/app/service/updateServiceStepTime.do";
	public static final String URL_LIST_CHECK_CREATE_ACTIVITY = URL_API_SERVER_BASE + "/app/activity/checkCreateActivity.do";
	/**
	 * Upload endpoints for a user head, a group share file and a service step share, alongside
	 * URL_UPLOAD_IMAGE under /app/common.
	 */
	public static final String URL_UPLOAD_USER_HEAD = URL_API_SERVER_BASE + "/app/my/userinfo/uploadUserHead.do";
	public static final String URL_UPLOAD_GROUP_SHARE = URL_API_SERVER_BASE + "/app/group/uploadShareFile.do";
	public static final String URL_UPLOAD_STEP_SHARE = URL_API_SERVER_BASE + "/app/service/uploadStepShare.do";
	public static final String URL_LIST_GROUP_SHARE = URL_API_SERVER_BASE + "/app/group/listGroupShare.do";
	public static final String URL_LOAD_USER_SERVICE_DETAIL = URL_API_SERVER_BASE + "/app/service/loadUserServiceDetail.do";
	public static final String URL_LOAD_USER_SERVICE_STEP_DETAIL = URL_API_SERVER_BASE + "/app/service/loadUserServiceStepDetail.do";
	public static final String URL_LOAD_TIMELINE_DETAIL = URL_API_SERVER_BASE + "/app/quanzi/loadTimelineDetail.do";
	public static final String URL_SERVICE_STEP_EVALUATE = URL_API_SERVER_BASE + "/app/service/evaluate.do";
	public static final String URL_SEARCH_USER = URL_API_SERVER_BASE + "/app/search/searchUser.do";
	public static final String URL_SEARCH_GROUP = URL_API_SERVER_BASE + "/app/search/searchGroup.do";
	public static final String URL_PURCHASE_SERVICE = URL_API_SERVER_BASE + "/app/service/purchaseService.do";
	public static final String URL_SEND_TO_USER = URL_API_SERVER_BASE + "/app/chat/sendToUser.do";
	public static final String URL_SEND_TO_GROUP = URL_API_SERVER_BASE + "/app/chat/sendToGroup.do";
	
	/**
	 * Login, token login, LinkedIn login and logout endpoints under /app/auth, which register.do
	 * below also uses.
	 */
	public static final String URL_LOGIN = URL_API_SERVER_BASE + "/app/auth/login.do";
	public static final String URL_LOGIN_WITH_TOKEN = URL_API_SERVER_BASE + "/app/auth/loginWithToken.do";
	public static final String URL_LOGIN_WITH_LINKED_IN = URL_API_SERVER_BASE + "/app/auth/loginWithLinkedIn.do";
	public static final String URL_LOGOUT = URL_API_SERVER_BASE + "/app/auth/logout.do";
	
	/**
	 * Reset-password endpoints named for a request-code step, a validate-code step and a reset
	 * step.
	 */
	public static final String URL_REQUEST_VERIFY_CODE = URL_API_SERVER_BASE + "/app/resetpwd/requestVerifyCode.do";
	public static final String URL_VALIDATE_VERIFY_CODE = URL_API_SERVER_BASE + "/app/resetpwd/validateVerifyCode.do";
	public static final String URL_RESET_PASSWORD = URL_API_SERVER_BASE + "/app/resetpwd/resetPassword.do";
	public static final String URL_DO_REGISTER = URL_API_SERVER_BASE + "/app/auth/register.do";

	/**
	 * An absolute host that is not built on URL_API_SERVER_BASE, so the brarefen.server property
	 * does not move it.
	 */
	public static final String LINKED_IN_API_HOST = "https://api.linkedin.com";
	
	/**
	 * Relationship codes 1 to 4 for friend, follower, fans and none; the values are distinct, so
	 * each code maps back to exactly one name.
	 */
	public static final Integer RELATIONSHIP_FRIEND = 1;
	public static final Integer RELATIONSHIP_FOLLOWER = 2;
	public static final Integer RELATIONSHIP_FANS = 3;
	public static final Integer RELATIONSHIP_NONE = 4;
	
	/**
	 * Action of the in-app broadcast that GetuiReceiver sends for each push payload; receivers
	 * filter on this exact string.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.brarefen.android.MESSAGE_RECEIVED_ACTION";
	
	/**
	 * Group membership flag held as an Integer 0 or 1 rather than a boolean.
	 */
	public static final Integer IS_GROUP_MEMBER_FALSE = 0;
	public static final Integer IS_GROUP_MEMBER_TRUE = 1;
	
	// 会话类型: 1: P2P会话, 2: 群会话.
	public static final Integer MSG_SESSION_TYPE_P2P = 1;
	/**
	 * NotificationService compares a message's type with 1 and 2 to choose ChatActivity or
	 * GroupChatActivity as the tap target.
	 */
	public static final Integer MSG_SESSION_TYPE_GROUP = 2;
	
	/**
	 * User label type codes 1, 2 and 3 for common, provide and accept labels.
	 */
	public static final Integer USR_LABEL_TYPE_COMMON = 1;
	public static final Integer USR_LABEL_TYPE_PROVIDE = 2;
	public static final Integer USR_LABEL_TYPE_ACCEPT = 3;
	
	/**
	 * Payment methods are held as Chinese display text rather than numeric codes, so any
	 * comparison against them is by exact string.
	 */
	public static final String PAY_METHOD_ALIPAY = "支付宝";
	public static final String PAY_METHOD_UNIONPAY = "银联";
	
	/**
	 * Declared after the other constants yet still built on the base, which is initialized earlier
	 * in textual order.
	 */
	public static final String URL_DELETE_TIMELINE = URL_API_SERVER_BASE + "/app/quanzi/deleteByTimelineId.do";
	
}
