/*
 * Replacement server: services (service/). The operator's services, with their categories, step
 * templates and contact people, ship in the seed's "services" section; the contact people become
 * users at start. Buying a service (no payment service is called) makes the buyer's user service:
 * the template's steps with no time yet, the contact person as teacher, and a system group
 * (typeCode 1) of both for its chat. A person buys a service once. Lists are newest first,
 * pageSize at a time, older than `time` when given. Student and teacher see a user service and
 * its steps and share files there; only the teacher sets a step's time, only the student
 * evaluates a step, once.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrovan.api.service.dto.view.AllServiceListItemView;
import com.ralrovan.api.service.dto.view.MyServiceListItemView;
import com.ralrovan.api.service.dto.view.ServiceDetailView;
import com.ralrovan.api.service.dto.view.UserServiceDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepListItemView;
import com.ralrovan.api.service.dto.view.UserServiceStepShareListItemView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceEndpoints {

    public static class Service {
        public int id;
        public String name;
        public String desc;
        public String price;
        public String categoryName;
        public int contactUserId;
        public long createTime;
        public final List<String> stepNames = new ArrayList<String>();
    }

    /** A person's purchase of a service. */
    public static class UserService {
        public int id;
        public Service service;
        public int studentId;
        public int teacherId;
        public int groupId;
        public long createTime;
        public final List<Step> steps = new ArrayList<Step>();
    }

    public static class Step {
        public int id;
        public UserService userService;
        public String name;
        /** yyyy-MM-dd HH:mm, null until the teacher sets it. */
        public String time;
        /** Minutes. */
        public Integer period;
        public Integer score;
        public String evaluation;
        public Long evaluationTime;
        /** Newest first. */
        public final List<Share> shares = new ArrayList<Share>();
    }

    public static class Share {
        public int id;
        public String alias;
        public String fileName;
        public String url;
        public int size;
        public int uploadUserId;
        public long uploadTime;
    }

    private static final Map<ServerState, ServiceEndpoints> BY_STATE = new HashMap<ServerState, ServiceEndpoints>();
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private final ServerState state;
    /** Newest first. */
    public final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();
    public final Map<Integer, UserService> userServices = new LinkedHashMap<Integer, UserService>();
    public final Map<Integer, Step> steps = new HashMap<Integer, Step>();
    private long lastTime;

    /** The service state of the server that holds this state. */
    public static ServiceEndpoints of(ServerState state) {
        return BY_STATE.get(state);
    }

    private ServiceEndpoints(ServerState state) {
        this.state = state;
        JsonObject seed = state.seed.getAsJsonObject("services");
        for (JsonElement element : seed.getAsJsonArray("providers")) {
            JsonObject json = element.getAsJsonObject();
            ServerState.User user = new ServerState.User();
            user.id = json.get("id").getAsInt();
            user.nickName = json.get("nickName").getAsString();
            user.mobile = json.get("mobile").getAsString();
            user.password = json.get("password").getAsString();
            user.countryId = json.get("countryId").getAsInt();
            state.users.put(user.id, user);
        }
        Map<Integer, String> categories = new HashMap<Integer, String>();
        for (JsonElement element : seed.getAsJsonArray("categories")) {
            categories.put(element.getAsJsonObject().get("id").getAsInt(),
                    element.getAsJsonObject().get("cateName").getAsString());
        }
        List<Service> list = new ArrayList<Service>();
        for (JsonElement element : seed.getAsJsonArray("list")) {
            JsonObject json = element.getAsJsonObject();
            Service service = new Service();
            service.id = json.get("id").getAsInt();
            service.name = json.get("name").getAsString();
            service.desc = json.get("desc").getAsString();
            service.price = json.get("price").getAsString();
            service.categoryName = categories.get(json.get("categoryId").getAsInt());
            service.contactUserId = json.get("contactUserId").getAsInt();
            try {
                service.createTime = new SimpleDateFormat(TIME_FORMAT).parse(json.get("createTime").getAsString()).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
            for (JsonElement step : json.getAsJsonArray("steps")) {
                service.stepNames.add(step.getAsString());
            }
            list.add(service);
        }
        Collections.sort(list, new Comparator<Service>() {
            @Override
            public int compare(Service a, Service b) {
                return Long.compare(b.createTime, a.createTime);
            }
        });
        for (Service service : list) {
            services.put(service.id, service);
        }
    }

    static void register(ReplacementServer server) {
        final ServiceEndpoints area = new ServiceEndpoints(server.state);
        BY_STATE.put(server.state, area);
        server.on("service/listAllService.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                Long time = req.getLong("time");
                int pageSize = pageSize(req);
                List<AllServiceListItemView> list = new ArrayList<AllServiceListItemView>();
                for (Service service : area.services.values()) {
                    if ((time == null || service.createTime < time) && list.size() < pageSize) {
                        AllServiceListItemView view = new AllServiceListItemView();
                        view.setServiceId(service.id);
                        view.setServiceName(service.name);
                        view.setServiceCategory(service.categoryName);
                        view.setServiceDesc(service.desc);
                        view.setServicePrice(service.price);
                        view.setCreateTime(format(service.createTime));
                        view.setCreateTimeUtime(service.createTime);
                        list.add(view);
                    }
                }
                return list;
            }
        });
        server.on("service/listMyService.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Long time = req.getLong("time");
                int pageSize = pageSize(req);
                List<UserService> newestFirst = new ArrayList<UserService>(area.userServices.values());
                Collections.reverse(newestFirst);
                List<MyServiceListItemView> list = new ArrayList<MyServiceListItemView>();
                for (UserService userService : newestFirst) {
                    if ((userService.studentId == me.id || userService.teacherId == me.id)
                            && (time == null || userService.createTime < time) && list.size() < pageSize) {
                        ServerState.User student = area.state.user(userService.studentId);
                        ServerState.User teacher = area.state.user(userService.teacherId);
                        MyServiceListItemView view = new MyServiceListItemView();
                        view.setUserServiceId(userService.id);
                        view.setServiceName(userService.service.name);
                        view.setServiceCategoryName(userService.service.categoryName);
                        view.setTeacherUserName(teacher.nickName);
                        view.setTeacherUserHead(teacher.head);
                        view.setOwnerUserName(student.nickName);
                        view.setOwnerUserHead(student.head);
                        view.setServiceStepPercent(evaluated(userService) * 100 / userService.steps.size() + "%");
                        view.setUserServiceStatus(status(userService));
                        view.setCreateTimeUtime(userService.createTime);
                        list.add(view);
                    }
                }
                return list;
            }
        });
        server.on("service/loadServiceDetail.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                Service service = area.service(req.getInt("serviceId"));
                ServerState.User contact = area.state.user(service.contactUserId);
                ServiceDetailView view = new ServiceDetailView();
                view.setServiceName(service.name);
                view.setServiceCategory(service.categoryName);
                view.setServiceDesc(service.desc);
                view.setServicePrice(service.price);
                view.setCreateTime(format(service.createTime));
                view.setContactUserId(contact.id);
                view.setContactUserName(contact.nickName);
                view.setContactUserCountry(UserEndpoints.countryName(area.state, contact.countryId));
                view.setContactUserHead(contact.head);
                return view;
            }
        });
        server.on("service/purchaseService.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                area.purchase(req.user(), req.getInt("serviceId"));
                return Boolean.TRUE;
            }
        });
        server.on("service/loadUserServiceDetail.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                UserService userService = area.userService(req.user(), req.getInt("userServiceId"));
                ServerState.User student = area.state.user(userService.studentId);
                ServerState.User teacher = area.state.user(userService.teacherId);
                UserServiceDetailView view = new UserServiceDetailView();
                view.setServiceName(userService.service.name);
                view.setServiceCategoryName(userService.service.categoryName);
                view.setServiceDesc(userService.service.desc);
                view.setCreateTime(format(userService.service.createTime));
                for (Step step : userService.steps) {
                    if (step.score == null && view.getCurrentStepName() == null) {
                        view.setCurrentStepName(step.name);
                    }
                }
                view.setUserServiceStatus(status(userService));
                view.setTeacherUserId(teacher.id);
                view.setTeacherUserName(teacher.nickName);
                view.setTeacherUserHead(teacher.head);
                view.setTeacherUserCountryName(UserEndpoints.countryName(area.state, teacher.countryId));
                view.setStudentName(student.nickName);
                view.setStudentUserHead(student.head);
                view.setStudentUserCountryName(UserEndpoints.countryName(area.state, student.countryId));
                view.setGroupId(userService.groupId);
                view.setGroupName(area.state.group(userService.groupId).name);
                List<UserServiceStepListItemView> stepList = new ArrayList<UserServiceStepListItemView>();
                for (Step step : userService.steps) {
                    UserServiceStepListItemView item = new UserServiceStepListItemView();
                    item.setStepId(step.id);
                    item.setStepName(step.name);
                    item.setStepStatus(status(step));
                    item.setStepTime(step.time);
                    item.setStepPeriod(step.period);
                    stepList.add(item);
                }
                view.setStepList(stepList);
                return view;
            }
        });
        server.on("service/updateServiceStepTime.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Step step = area.step(me, req.getInt("stepId"));
                if (step.userService.teacherId != me.id) {
                    throw new ApiException("Only the teacher sets a step's time");
                }
                String startTime = req.require("startTime");
                SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
                format.setLenient(false);
                try {
                    format.parse(startTime);
                } catch (ParseException e) {
                    throw new ApiException("bad startTime");
                }
                int period = req.requireInt("period");
                if (period <= 0) {
                    throw new ApiException("bad period");
                }
                step.time = startTime;
                step.period = period;
                return Boolean.TRUE;
            }
        });
        server.on("service/loadUserServiceStepDetail.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Step step = area.step(me, req.getInt("stepId"));
                UserServiceStepDetailView view = new UserServiceStepDetailView();
                view.setStepName(step.name);
                view.setStepStatus(status(step));
                view.setStepTime(step.time);
                view.setStepPeriod(step.period);
                List<UserServiceStepShareListItemView> shareFiles = new ArrayList<UserServiceStepShareListItemView>();
                for (Share share : step.shares) {
                    shareFiles.add(area.shareView(share));
                }
                view.setShareFiles(shareFiles);
                if (step.score != null) {
                    view.setEvaluateFlag(2);
                    view.setScore(step.score);
                    view.setEvaluation(step.evaluation);
                    view.setEvaluationTime(format(step.evaluationTime));
                } else {
                    view.setEvaluateFlag(step.userService.studentId == me.id ? 1 : 3);
                }
                return view;
            }
        });
        server.on("service/evaluate.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Step step = area.step(me, req.getInt("stepId"));
                if (step.userService.studentId != me.id) {
                    throw new ApiException("Only the student evaluates a step");
                }
                if (step.score != null) {
                    throw new ApiException("This step is already evaluated");
                }
                int score = req.requireInt("score");
                if (score < 1 || score > 5) {
                    throw new ApiException("bad score");
                }
                step.evaluation = req.require("evaluation");
                step.score = score;
                step.evaluationTime = System.currentTimeMillis();
                return Boolean.TRUE;
            }
        });
        server.on("service/uploadStepShare.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Step step = area.step(me, req.getInt("stepId"));
                String alias = req.require("fileAlias");
                if (req.file == null) {
                    throw new ApiException("missing file");
                }
                Share share = new Share();
                share.id = area.state.nextId();
                share.alias = alias;
                share.fileName = req.fileName;
                share.url = area.state.storeFile(req.fileName, req.file);
                share.size = req.file.length;
                share.uploadUserId = me.id;
                share.uploadTime = System.currentTimeMillis();
                step.shares.add(0, share);
                return area.shareView(share);
            }
        });
    }

    /** Records the person's order of the service: their user service, its steps and its group. */
    public UserService purchase(ServerState.User me, Integer serviceId) throws ApiException {
        Service service = service(serviceId);
        for (UserService each : userServices.values()) {
            if (each.service == service && each.studentId == me.id) {
                throw new ApiException("You have already bought this service");
            }
        }
        UserService userService = new UserService();
        userService.id = state.nextId();
        userService.service = service;
        userService.studentId = me.id;
        userService.teacherId = service.contactUserId;
        userService.createTime = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        ServerState.Group group = new ServerState.Group();
        group.id = state.nextId();
        group.name = service.name + " (" + me.nickName + ")";
        group.desc = service.desc;
        group.typeCode = 1;
        group.createTime = userService.createTime;
        group.members.put(me.id, group.createTime);
        group.members.put(userService.teacherId, group.createTime);
        state.groups.put(group.id, group);
        userService.groupId = group.id;
        for (String name : service.stepNames) {
            Step step = new Step();
            step.id = state.nextId();
            step.userService = userService;
            step.name = name;
            userService.steps.add(step);
            steps.put(step.id, step);
        }
        userServices.put(userService.id, userService);
        return userService;
    }

    private Service service(Integer id) throws ApiException {
        Service service = id == null ? null : services.get(id);
        if (service == null) {
            throw new ApiException("No such service");
        }
        return service;
    }

    /** A user service the person takes part in, as student or teacher. */
    private UserService userService(ServerState.User me, Integer id) throws ApiException {
        UserService userService = id == null ? null : userServices.get(id);
        if (userService == null || (userService.studentId != me.id && userService.teacherId != me.id)) {
            throw new ApiException("No such service");
        }
        return userService;
    }

    private Step step(ServerState.User me, Integer id) throws ApiException {
        Step step = id == null ? null : steps.get(id);
        if (step == null || (step.userService.studentId != me.id && step.userService.teacherId != me.id)) {
            throw new ApiException("No such step");
        }
        return step;
    }

    private UserServiceStepShareListItemView shareView(Share share) throws ApiException {
        UserServiceStepShareListItemView view = new UserServiceStepShareListItemView();
        int dot = share.fileName.lastIndexOf('.');
        view.setShareId(share.id);
        view.setShareFileAlias(share.alias);
        view.setShareFileName(share.fileName);
        view.setShareFileSuffix(dot < 0 ? "" : share.fileName.substring(dot + 1));
        view.setShareFilePath(share.url);
        view.setShareFileSize(share.size < 1024 ? share.size + "B" : share.size / 1024 + "KB");
        view.setShareFileUploadTime(format(share.uploadTime));
        view.setShareFileUploadUserId(share.uploadUserId);
        view.setShareFileUploadUserName(state.user(share.uploadUserId).nickName);
        return view;
    }

    private static int pageSize(Req req) throws ApiException {
        Integer pageSize = req.getInt("pageSize");
        return pageSize == null ? 10 : pageSize;
    }

    private static int evaluated(UserService userService) {
        int count = 0;
        for (Step step : userService.steps) {
            if (step.score != null) {
                count++;
            }
        }
        return count;
    }

    private static String status(UserService userService) {
        return evaluated(userService) == userService.steps.size() ? "Finished" : "In progress";
    }

    private static String status(Step step) {
        return step.score != null ? "Evaluated" : step.time != null ? "Scheduled" : "Not scheduled";
    }

    private static String format(long time) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
    }
}
