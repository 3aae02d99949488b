/* Replacement server: what one person may see of another, and a group's detail. */
package stubserver;

import com.google.gson.JsonElement;
import com.ralrovan.api.common.dto.view.UserInfoView;
import com.ralrovan.api.group.dto.view.GroupDetailView;

class UserEndpoints {

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        server.on("common/user/loadUserInfo.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                req.user();
                ServerState.User user = state.user(req.getInt("userId"));
                UserInfoView view = new UserInfoView();
                view.setUserHead(user.head);
                view.setNickName(user.nickName);
                view.setSex(user.sex);
                view.setCountryName(countryName(state, user.countryId));
                view.setIsPublic(user.isProfileVisible);
                if (user.isProfileVisible) {
                    view.setRealName(user.realName);
                    view.setEmail(user.email);
                    view.setMobile(user.mobile);
                    view.setQq(user.qq);
                    view.setWechat(user.wechat);
                    view.setDegree(user.degree);
                    view.setResearchExperience(user.researchExperience);
                    view.setWorkExperience(user.workExperience);
                    view.setExtra(user.extra);
                }
                return view;
            }
        });
        server.on("group/loadGroupDetail.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                req.user();
                ServerState.Group group = state.group(req.getInt("groupId"));
                GroupDetailView view = new GroupDetailView();
                view.setGroupName(group.name);
                view.setGroupDesc(group.desc);
                view.setMemberCount(group.members.size());
                view.setActivityCount(group.activities.size());
                view.setShareCount(group.shares.size());
                return view;
            }
        });
    }

    /** The seed's name of a country, or null. */
    static String countryName(ServerState state, Integer countryId) {
        if (countryId != null) {
            for (JsonElement country : state.seed.getAsJsonArray("countries")) {
                if (country.getAsJsonObject().get("id").getAsInt() == countryId) {
                    return country.getAsJsonObject().get("cnName").getAsString();
                }
            }
        }
        return null;
    }
}
