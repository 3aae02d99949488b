/*
 * Replacement server: the friend circle (quanzi/), blog images (common/uploadImage.do) and the
 * labels a blog can carry (label/listAllLabels.do). A person keeps one blog per subject; each
 * publish adds an item to it and brings the blog's timeline entry to the top. publicFlag 1 is
 * public, 0 only visible to its author (the publish screen's "Only visible to me" box sends 0).
 * Timelines: type 0 my posts and the public posts of people I follow; type 1 pushed content:
 * other people's public posts whose blog carries one of my labels; type 2 my posts. Newest
 * first, PAGE_SIZE at a time, older than `time` when given.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.ralrovan.api.common.dto.view.CommentView;
import com.ralrovan.api.common.dto.view.UploadView;
import com.ralrovan.api.quanzi.dto.view.BlogDetailView;
import com.ralrovan.api.quanzi.dto.view.BlogItemListItemView;
import com.ralrovan.api.quanzi.dto.view.BlogSubjectView;
import com.ralrovan.api.quanzi.dto.view.TimelineView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircleEndpoints {

    public static final int PAGE_SIZE = 10;

    public static class Subject {
        public int id;
        public Integer ownerId;
        public String name;
    }

    public static class Blog {
        public int id;
        public int timelineId;
        public int ownerId;
        public Subject subject;
        public int publicFlag;
        public long publishTime;
        public final List<Integer> labelIds = new ArrayList<Integer>();
        /** Newest first. */
        public final List<BlogItem> items = new ArrayList<BlogItem>();
    }

    public static class BlogItem {
        public int id;
        public String subTitle;
        public String content;
        /** Ids of the people who gave it an up, in order. */
        public final List<Integer> ups = new ArrayList<Integer>();
        /** Newest first. */
        public final List<Comment> comments = new ArrayList<Comment>();
    }

    public static class Comment {
        public int userId;
        public String content;
        public long time;
    }

    private static final Map<ServerState, CircleEndpoints> BY_STATE = new HashMap<ServerState, CircleEndpoints>();
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*src=['\"]([^'\"]+)");

    private final ServerState state;
    /** Seed subjects (no owner) and the ones people made. */
    public final Map<Integer, Subject> subjects = new LinkedHashMap<Integer, Subject>();
    public final Map<Integer, Blog> blogs = new LinkedHashMap<Integer, Blog>();
    private long lastTime;

    /** The friend-circle state of the server that holds this state. */
    public static CircleEndpoints of(ServerState state) {
        return BY_STATE.get(state);
    }

    private CircleEndpoints(ServerState state) {
        this.state = state;
        for (JsonElement element : state.seed.getAsJsonArray("blogSubjects")) {
            Subject subject = new Subject();
            subject.id = element.getAsJsonObject().get("id").getAsInt();
            subject.name = element.getAsJsonObject().get("name").getAsString();
            subjects.put(subject.id, subject);
        }
    }

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        final CircleEndpoints circle = new CircleEndpoints(state);
        BY_STATE.put(state, circle);
        server.on("quanzi/listCircleTimeline.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                return circle.timeline(req.user(), req.requireInt("type"), req.getLong("time"));
            }
        });
        server.on("quanzi/loadBlogDetailByTimelineId.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                return circle.detail(circle.visibleBlog(req.user(), req.getInt("timelineId")));
            }
        });
        server.on("quanzi/commentBlogItem.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Comment comment = new Comment();
                comment.userId = me.id;
                comment.content = req.require("commentContent");
                comment.time = System.currentTimeMillis();
                circle.visibleItem(me, req.getInt("blogItemId")).comments.add(0, comment);
                return circle.commentView(comment);
            }
        });
        server.on("quanzi/toggleBlogItemUp.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                BlogItem item = circle.visibleItem(me, req.getInt("blogItemId"));
                if (!item.ups.remove(Integer.valueOf(me.id))) {
                    item.ups.add(me.id);
                }
                return circle.upUserlist(item);
            }
        });
        server.on("quanzi/listAllBlogSubject.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                List<BlogSubjectView> list = new ArrayList<BlogSubjectView>();
                for (Subject subject : circle.subjects.values()) {
                    if (subject.ownerId == null || subject.ownerId == me.id) {
                        list.add(subjectView(subject));
                    }
                }
                return list;
            }
        });
        server.on("quanzi/createBlogSubject.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                String name = req.get("subjectName");
                if (name == null || name.trim().isEmpty()) {
                    throw new ApiException("The subject needs a name");
                }
                for (Subject each : circle.subjects.values()) {
                    if (each.name.equals(name.trim()) && (each.ownerId == null || each.ownerId == me.id)) {
                        throw new ApiException("That subject is there already");
                    }
                }
                Subject subject = new Subject();
                subject.id = state.nextId();
                subject.ownerId = me.id;
                subject.name = name.trim();
                circle.subjects.put(subject.id, subject);
                return subjectView(subject);
            }
        });
        server.on("quanzi/publishBlog.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Subject subject = circle.subjects.get(req.getInt("subjectId"));
                if (subject == null || (subject.ownerId != null && subject.ownerId != me.id)) {
                    throw new ApiException("No such subject");
                }
                BlogItem item = new BlogItem();
                item.id = state.nextId();
                item.subTitle = req.get("subTitle");
                item.content = req.require("content");
                Blog blog = null;
                for (Blog each : circle.blogs.values()) {
                    if (each.ownerId == me.id && each.subject == subject) {
                        blog = each;
                    }
                }
                if (blog == null) {
                    blog = new Blog();
                    blog.id = state.nextId();
                    blog.timelineId = state.nextId();
                    blog.ownerId = me.id;
                    blog.subject = subject;
                    circle.blogs.put(blog.id, blog);
                }
                blog.items.add(0, item);
                blog.publicFlag = req.requireInt("publicFlag");
                blog.publishTime = circle.lastTime = Math.max(System.currentTimeMillis(), circle.lastTime + 1);
                return circle.timelineView(blog);
            }
        });
        server.on("quanzi/addBlogLabels.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                ServerState.User me = req.user();
                Blog blog = circle.blogs.get(req.getInt("blogId"));
                if (blog == null || blog.ownerId != me.id) {
                    throw new ApiException("No such blog");
                }
                for (String id : req.require("labelIdListStr").split(",")) {
                    Integer labelId = Integer.valueOf(id.trim());
                    if (AuthEndpoints.label(state, labelId) == null) {
                        throw new ApiException("No such label " + labelId);
                    }
                    if (!blog.labelIds.contains(labelId)) {
                        blog.labelIds.add(labelId);
                    }
                }
                return Boolean.TRUE;
            }
        });
        server.on("quanzi/deleteByTimelineId.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                Blog blog = circle.visibleBlog(req.user(), req.getInt("timelineId"));
                if (blog.ownerId != req.user().id) {
                    throw new ApiException("Only its author can delete a post");
                }
                circle.blogs.remove(blog.id);
                return Boolean.TRUE;
            }
        });
        server.on("common/uploadImage.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                req.user();
                if (req.file == null) {
                    throw new ApiException("No image");
                }
                UploadView view = new UploadView();
                view.setFileId(state.nextId());
                view.setUrl(state.storeFile(req.fileName, req.file));
                return view;
            }
        });
        server.on("label/listAllLabels.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) {
                return AuthEndpoints.labels(state, null);
            }
        });
    }

    private List<TimelineView> timeline(ServerState.User me, int type, Long time) throws ApiException {
        if (type < 0 || type > 2) {
            throw new ApiException("No such timeline");
        }
        List<Blog> sorted = new ArrayList<Blog>(blogs.values());
        Collections.sort(sorted, new Comparator<Blog>() {
            @Override
            public int compare(Blog a, Blog b) {
                return Long.compare(b.publishTime, a.publishTime);
            }
        });
        List<TimelineView> list = new ArrayList<TimelineView>();
        for (Blog blog : sorted) {
            boolean mine = blog.ownerId == me.id;
            boolean shown = type == 2 ? mine : type == 0 ? mine || blog.publicFlag == 1
                    && state.isFollowing(me.id, blog.ownerId) : !mine && blog.publicFlag == 1
                    && !Collections.disjoint(blog.labelIds, me.labelIds);
            if (shown && (time == null || blog.publishTime < time) && list.size() < PAGE_SIZE) {
                list.add(timelineView(blog));
            }
        }
        return list;
    }

    /** The blog behind a timeline entry, if it is mine or public. */
    private Blog visibleBlog(ServerState.User me, Integer timelineId) throws ApiException {
        for (Blog blog : blogs.values()) {
            if (timelineId != null && blog.timelineId == timelineId && (blog.ownerId == me.id || blog.publicFlag == 1)) {
                return blog;
            }
        }
        throw new ApiException("No such post");
    }

    private BlogItem visibleItem(ServerState.User me, Integer itemId) throws ApiException {
        for (Blog blog : blogs.values()) {
            for (BlogItem item : blog.items) {
                if (itemId != null && item.id == itemId && (blog.ownerId == me.id || blog.publicFlag == 1)) {
                    return item;
                }
            }
        }
        throw new ApiException("No such post");
    }

    private TimelineView timelineView(Blog blog) {
        ServerState.User owner = state.users.get(blog.ownerId);
        BlogItem latest = blog.items.get(0);
        TimelineView view = new TimelineView();
        view.setTimelineId(blog.timelineId);
        view.setPublishUserId(owner.id);
        view.setPublishUserHead(owner.head);
        view.setPublishUserNickname(owner.nickName);
        view.setBlogId(blog.id);
        view.setBlogSubject(blog.subject.name);
        view.setLatestBlogItemSubTitle(latest.subTitle);
        String text = latest.content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        view.setLatestBlogItemSummary(text.length() > 100 ? text.substring(0, 100) : text);
        Matcher image = IMG_SRC.matcher(latest.content);
        view.setLatestBlogItemImageUrl(image.find() ? image.group(1) : null);
        int comments = 0;
        int ups = 0;
        for (BlogItem item : blog.items) {
            comments += item.comments.size();
            ups += item.ups.size();
        }
        view.setCommentCount(comments);
        view.setUpCount(ups);
        view.setPublishTimeLong(blog.publishTime);
        return view;
    }

    private BlogDetailView detail(Blog blog) {
        ServerState.User owner = state.users.get(blog.ownerId);
        BlogDetailView view = new BlogDetailView();
        view.setPublishUserId(owner.id);
        view.setPublishUserHead(owner.head);
        view.setPublishUserNickname(owner.nickName);
        view.setPublishUserExtra(owner.extra);
        view.setBlogSubject(blog.subject.name);
        List<BlogItemListItemView> items = new ArrayList<BlogItemListItemView>();
        for (BlogItem item : blog.items) {
            BlogItemListItemView itemView = new BlogItemListItemView();
            itemView.setBlogItemId(item.id);
            itemView.setSubTitle(item.subTitle);
            itemView.setBlogContent(item.content);
            itemView.setUpUserlist(upUserlist(item));
            List<CommentView> comments = new ArrayList<CommentView>();
            for (Comment comment : item.comments) {
                comments.add(commentView(comment));
            }
            itemView.setCommentList(comments);
            items.add(itemView);
        }
        view.setBlogItemList(items);
        return view;
    }

    private CommentView commentView(Comment comment) {
        ServerState.User user = state.users.get(comment.userId);
        CommentView view = new CommentView();
        view.setCommentUserHead(user.head);
        view.setCommentUserNickname(user.nickName);
        view.setCommentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(comment.time)));
        view.setContent(comment.content);
        return view;
    }

    /** The nicknames of the people who gave the item an up, joined by ", ". */
    private String upUserlist(BlogItem item) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : item.ups) {
            sb.append(sb.length() == 0 ? "" : ", ").append(state.users.get(id).nickName);
        }
        return sb.toString();
    }

    private static BlogSubjectView subjectView(Subject subject) {
        BlogSubjectView view = new BlogSubjectView();
        view.setSubjectId(subject.id);
        view.setSubjectName(subject.name);
        return view;
    }
}
