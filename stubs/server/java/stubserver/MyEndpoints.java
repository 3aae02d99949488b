/*
 * Replacement server: the signed-in person's own profile, head picture, settings and labels
 * (my/*, label/deleteAllLabel.do), the country list, and the app release (androidUpdate/check.do).
 * The release's file ships as content in the seed and is stored at start, so its URL serves it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrovan.api.common.dto.view.CheckUpdateView;
import com.ralrovan.api.dto.view.CountryView;
import com.ralrovan.api.my.dto.view.SimpleUserInfoView;
import com.ralrovan.api.my.dto.view.UploadUserHeadView;
import com.ralrovan.api.my.dto.view.UserInfoView;
import com.ralrovan.api.my.dto.view.UserSettingView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class MyEndpoints {

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        final JsonObject release = state.seed.getAsJsonObject("release");
        final String appFileUrl = state.storeFile(release.get("fileName").getAsString(),
                release.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
        server.on("my/loadSimpleUserInfo.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                SimpleUserInfoView view = new SimpleUserInfoView();
                view.setNickName(user.nickName);
                view.setRealName(user.realName);
                view.setUserHead(user.head);
                return view;
            }
        });
        server.on("my/userinfo/loadUserInfo.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                UserInfoView view = new UserInfoView();
                view.setUserHead(user.head);
                view.setNickName(user.nickName);
                view.setRealName(user.realName);
                view.setSex(user.sex);
                view.setCountryName(UserEndpoints.countryName(state, user.countryId));
                view.setEmail(user.email);
                view.setMobile(user.mobile);
                view.setQq(user.qq);
                view.setWechat(user.wechat);
                view.setDegree(user.degree);
                view.setWorkExperience(user.workExperience);
                view.setResearchExperience(user.researchExperience);
                view.setExtra(user.extra);
                return view;
            }
        });
        server.on("my/userinfo/updateUserInfo.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                Integer countryId = req.getInt("countryId");
                if (countryId != null) {
                    if (UserEndpoints.countryName(state, countryId) == null) {
                        throw new ApiException("No such country");
                    }
                    user.countryId = countryId;
                }
                user.nickName = or(req.get("nickName"), user.nickName);
                user.realName = or(req.get("realName"), user.realName);
                user.sex = or(req.get("sex"), user.sex);
                user.qq = or(req.get("qq"), user.qq);
                user.wechat = or(req.get("wechat"), user.wechat);
                user.degree = or(req.get("degree"), user.degree);
                user.workExperience = or(req.get("workExperience"), user.workExperience);
                user.researchExperience = or(req.get("researchExperience"), user.researchExperience);
                user.extra = or(req.get("extra"), user.extra);
                return Boolean.TRUE;
            }
        });
        server.on("my/userinfo/uploadUserHead.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                if (req.file == null || req.file.length == 0) {
                    throw new ApiException("missing file");
                }
                user.head = state.storeFile(req.fileName, req.file);
                UploadUserHeadView view = new UploadUserHeadView();
                view.setUserHeadUrl(user.head);
                return view;
            }
        });
        server.on("common/listAllCountry.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) {
                List<CountryView> list = new ArrayList<CountryView>();
                for (JsonElement element : state.seed.getAsJsonArray("countries")) {
                    CountryView view = new CountryView();
                    view.setId(element.getAsJsonObject().get("id").getAsInt());
                    view.setCnName(element.getAsJsonObject().get("cnName").getAsString());
                    list.add(view);
                }
                return list;
            }
        });
        server.on("my/setting/loadSetting.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                UserSettingView view = new UserSettingView();
                view.setIsProfileVisible(user.isProfileVisible);
                view.setIsBroadcast(user.isBroadcast);
                return view;
            }
        });
        server.on("my/setting/updateSetting.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User user = req.user();
                user.isProfileVisible = Boolean.parseBoolean(req.require("isProfileVisible"));
                user.isBroadcast = Boolean.parseBoolean(req.require("isBroadcast"));
                return Boolean.TRUE;
            }
        });
        server.on("my/label/addMyLabel.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                AuthEndpoints.addLabels(state, req.user(), req.require("labelIdListStr"));
                return Boolean.TRUE;
            }
        });
        server.on("label/deleteAllLabel.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                req.user().labelIds.clear();
                return Boolean.TRUE;
            }
        });
        server.on("androidUpdate/check.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) {
                CheckUpdateView view = new CheckUpdateView();
                view.setVersionCode(release.get("versionCode").getAsInt());
                view.setVersionName(release.get("versionName").getAsString());
                view.setAppFileUrl(appFileUrl);
                return view;
            }
        });
    }

    private static String or(String sent, String kept) {
        return sent != null ? sent : kept;
    }
}
