/*
 * Drives the friend-circle timelines, the blog detail, publishing and the gallery under
 * Robolectric against the shared replacement server. Blogs are written directly into the
 * CircleEndpoints data kept for server.state. post gives each blog a publish time from a rising
 * static clock, which blogOf uses to find a user's newest blog. Pull-to-refresh is started by
 * reading SwipeRefreshLayout's private mListener by reflection and calling onRefresh, and every
 * wait polls the main looper through waitFor. Failure paths use onStatus500, answerStatus or
 * dropConnection, and each test puts back or removes what it changed in a finally block.
 */
package com.brarefen.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarefen.android.activity.FriendCircleDetailActivity;
import com.brarefen.android.activity.MainActivity;
import com.brarefen.android.activity.MyGalleryActivity;
import com.brarefen.android.activity.PublishBlogActivity;
import com.brarefen.android.activity.SelectBlogLabelActivity;
import com.brarefen.android.activity.SelectBlogSubjectActivity;
import com.stone.richeditor.RichTextEditor;
import com.sun.net.httpserver.HttpContext;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.CircleEndpoints;
import stubserver.ReplacementServer;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend circle's timelines, comments and ups, detail, publishing and my gallery. */
@RunWith(RobolectricTestRunner.class)
public class FriendCircleTest extends AppTestBase {

    /**
     * Incremented before each post, so publish times rise strictly within a sandbox, even for
     * posts made in the same millisecond.
     */
    private static long clock = System.currentTimeMillis();

    /** Friend circle and pushed content show the right posts; refresh reloads, an HTTP error ends it; the end loads older posts, again after a refresh; both pages come back after a recreation; an error after leaving shows nothing. */
    @Test
    public void timelinesRefreshAndLoadMore() throws Exception {
        ServerState.User me = newUser("Mia", "13900000101");
        ServerState.User friend = newUser("Finn", "13900000102");
        ServerState.User stranger = newUser("Sven", "13900000103");
        server.state.follow(me.id, friend.id, true);
        me.labelIds.add(3);
        // The friend posts twelve public blogs and one private one. Of the two stranger posts,
        // only the one with label 3 matches my label.
        for (int i = 1; i <= 12; i++) {
            post(friend, 1, "Finn " + i);
        }
        post(friend, 0, "Finn private");
        post(stranger, 1, "Sven music").labelIds.add(3);
        post(stranger, 1, "Sven travel").labelIds.add(2);
        signIn(me);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tab_friend_circle).performClick();
        List<Fragment> pages = tabPages(main);
        final RecyclerView circle = (RecyclerView) pages.get(0).getView().findViewById(R.id.recyclerView);
        final RecyclerView pushed = (RecyclerView) pages.get(1).getView().findViewById(R.id.recyclerView);
        // The friend circle holds 10 rows on its first page, "Finn 12" on top. "Finn private" is
        // newer but must not appear. The pushed page holds only the label-3 post.
        waitForRows(circle, 10);
        waitForRows(pushed, 1);
        assertEquals("Finn 12", text(circle.getChildAt(0), R.id.latest_content));
        assertEquals("Finn", text(circle.getChildAt(0), R.id.tv_nickname));
        assertEquals("Sven music", text(pushed.getChildAt(0), R.id.latest_content));

        // Showing position 9 loads the next page: the other 2 public posts, ending with "Finn 1"
        // at position 11.
        circle.scrollToPosition(9);
        waitForRows(circle, 12);
        circle.scrollToPosition(11);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder last = circle.findViewHolderForAdapterPosition(11);
                return last != null && "Finn 1".equals(text(last.itemView, R.id.latest_content));
            }
        });

        // A thirteenth public post appears only after the refresh below.
        post(friend, 1, "Finn 13");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) pages.get(0).getView().findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // setRefreshing(true) does not call the listener, so the listener is read from the private
        // field and invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Scrolls back to the top so that child 0 is the newest row that rowText reads.
        circle.scrollToPosition(0);
        waitFor(rowText(circle, "Finn 13"));
        assertFalse(swipe.isRefreshing());
        // A refresh that gets a 500 must show the error toast and stop the indicator.
        onStatus500("quanzi/listCircleTimeline.do", () -> {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        }, toast(main.getString(R.string.error_server_error)));
        assertFalse(swipe.isRefreshing());

        circle.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendCircleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first card is "Finn 13", the friend's newest blog, so the detail intent carries its
        // timeline id.
        assertEquals(blogOf(friend).timelineId, detail.getIntExtra("timelineId", 0));
        circle.scrollToPosition(9);
        // Loading more after the refresh brings the list to all 13 public posts.
        waitForRows(circle, 13);

        // After recreation, the pushed page of the new activity must show its post again.
        MainActivity again = controller.recreate().get();
        waitFor(rowText((RecyclerView) tabPages(again).get(1).getView().findViewById(R.id.recyclerView), "Sven music"));
        // The refresh below fails with a 500 after the tab has already been left; the wait in
        // leaveTab lets the failure land, and it must show nothing.
        HttpContext failing = answerStatus("quanzi/listCircleTimeline.do", 500);
        try {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(again.findViewById(R.id.swipeRefreshLayout))).onRefresh();
            leaveTab(again);
        } finally {
            failing.getServer().removeContext(failing);
        }
    }

    /** A comment sent from a card past the first screen shows under it and is on the server; up and un-up change its up list;
     * rebound cards keep both and show an item without a subtitle as such. */
    @Test
    public void commentAndUp() throws Exception {
        ServerState.User author = newUser("Ada", "13900000201");
        ServerState.User me = newUser("Ben", "13900000202");
        String[] days = new String[14];
        for (int i = 0; i < days.length; i++) {
            days[i] = "Day " + (i + 1);
        }
        // The last text becomes the first item because post inserts each item at index 0. Item 0
        // therefore has an empty subtitle, and item 13 is "Day 1".
        days[13] = "";
        CircleEndpoints.BlogItem item = post(author, 1, days).items.get(13);
        signIn(me);
        // 15 rows: the header plus 14 items. Adapter position n shows item n-1, so position 14 is
        // "Day 1".
        FriendCircleDetailActivity activity = openDetail(blogOf(author).timelineId, 15);
        final RecyclerView cards = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Position 14 is not laid out on the first screen, so the comment is sent from a card the
        // list must scroll to.
        assertNull(cards.findViewHolderForAdapterPosition(14));
        cards.scrollToPosition(14);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.findViewHolderForAdapterPosition(14) != null;
            }
        });
        View card = cards.findViewHolderForAdapterPosition(14).itemView;
        assertEquals("Day 1", text(card, R.id.tv_sub_title));
        Button commentButton = (Button) card.findViewById(R.id.comment_button);
        commentButton.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.comment_view).getVisibility());

        card.findViewById(R.id.btn_comment_send).performClick();
        // Sending an empty comment is refused locally with a toast, without a request.
        assertEquals("评论内容不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.et_comment)).setText("Well done");
        card.findViewById(R.id.btn_comment_send).performClick();
        waitFor(toast("评论提交成功"));
        // The button label carries the new comment count, and the server stores the comment under
        // my id.
        assertEquals("评论(1)", commentButton.getText().toString());
        ListView comments = (ListView) card.findViewById(R.id.lv_comment_list);
        assertEquals("Well done", text(comments.getAdapter().getView(0, null, comments), R.id.tv_comment));
        assertEquals("Well done", item.comments.get(0).content);
        assertEquals(me.id, item.comments.get(0).userId);

        card.findViewById(R.id.iv_up).performClick();
        // An up adds my nickname to the card's up list and my id to the item's ups on the server.
        waitFor(textIs((TextView) card.findViewById(R.id.tv_up_userlist), "Ben"));
        assertEquals(Arrays.asList(me.id), item.ups);

        // Scrolling to position 1 and back makes the list rebind card 14. Position 1 holds the
        // item with an empty subtitle, which must show as empty text.
        View top = scrollTo(cards, 1);
        assertEquals("", text(top, R.id.tv_sub_title));
        card = scrollTo(cards, 14);
        assertEquals("评论(1)", text(card, R.id.comment_button));
        assertEquals("Ben", text(card, R.id.tv_up_userlist));
        // Captured from the rebound card; a second up toggles it off and empties both the text and
        // the server list.
        final TextView upList = (TextView) card.findViewById(R.id.tv_up_userlist);
        card.findViewById(R.id.iv_up).performClick();
        waitFor(textIs(upList, ""));
        assertTrue(item.ups.isEmpty());
    }

    /** A failed up (the connection drops) shows the server-error toast; so do an up and a comment answered with an HTTP error. */
    @Test
    public void failedUpShowsServerError() throws Exception {
        ServerState.User me = newUser("Cleo", "13900000301");
        post(me, 1, "Notes");
        signIn(me);
        // Two rows: the header and the one "Notes" item.
        FriendCircleDetailActivity activity = openDetail(blogOf(me).timelineId, 2);
        // A thrown request is expected to end in the same server-error toast as an HTTP error.
        ReplacementServer.Endpoint up = dropConnection("quanzi/toggleBlogItemUp.do");
        try {
            ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.iv_up).performClick();
            waitFor(toast(activity.getString(R.string.error_server_error)));
        } finally {
            server.on("quanzi/toggleBlogItemUp.do", up);
        }
        View card = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1);
        HttpContext failingUp = answerStatus("quanzi/toggleBlogItemUp.do", 500);
        HttpContext failingComment = answerStatus("quanzi/commentBlogItem.do", 500);
        try {
            // All three failures show the same text, so the toasts are reset between steps; each
            // wait then needs a new toast, not the one left from the step before.
            ShadowToast.reset();
            card.findViewById(R.id.iv_up).performClick();
            waitFor(toast(activity.getString(R.string.error_server_error)));
            ShadowToast.reset();
            ((EditText) card.findViewById(R.id.et_comment)).setText("Nice");
            card.findViewById(R.id.btn_comment_send).performClick();
            waitFor(toast(activity.getString(R.string.error_server_error)));
        } finally {
            failingUp.getServer().removeContext(failingUp);
            failingComment.getServer().removeContext(failingComment);
        }
    }

    /** The detail shows the blog's items and comments, newest first; the author's profile pops up; others' private posts are refused; an HTTP error status on the profile or the detail shows the server error. */
    @Test
    public void detailAndProfilePopup() throws Exception {
        ServerState.User author = newUser("Dora", "13900000401");
        author.extra = "Teaches in Bonn";
        ServerState.User me = newUser("Emil", "13900000402");
        // Comments are added to items.get(1), which post has made "Day 1". The detail lists "Day
        // 2" above it, so the comment shows under the second card.
        CircleEndpoints.Blog blog = post(author, 1, "Day 1", "Day 2");
        CircleEndpoints.Comment comment = new CircleEndpoints.Comment();
        comment.userId = me.id;
        comment.content = "Looks fun";
        blog.items.get(1).comments.add(comment);
        signIn(me);

        // Three rows: the header and two items.
        FriendCircleDetailActivity activity = openDetail(blog.timelineId, 3);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View header = list.getChildAt(0);
        assertEquals("Daily life", text(header, R.id.tv_main_title));
        assertEquals("Dora", text(header, R.id.tv_user_nickname));
        assertEquals("Teaches in Bonn", text(header, R.id.tv_user_extra));
        assertEquals("Day 2", text(list.getChildAt(1), R.id.tv_sub_title));
        assertEquals("评论(0)", text(list.getChildAt(1), R.id.comment_button));
        assertEquals("Day 1", text(list.getChildAt(2), R.id.tv_sub_title));
        assertEquals("评论(1)", text(list.getChildAt(2), R.id.comment_button));
        ListView comments = (ListView) list.getChildAt(2).findViewById(R.id.lv_comment_list);
        assertEquals("Emil", text(comments.getAdapter().getView(0, null, comments), R.id.tv_user_nickname));

        // A 500 on the profile shows the error; the next tap must pop up a showing window with the
        // author's nickname.
        onStatus500("common/user/loadUserInfo.do", () -> {
            header.findViewById(R.id.iv_user_head).performClick();
        }, toast(activity.getString(R.string.error_server_error)));
        header.findViewById(R.id.iv_user_head).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing()
                        && "Dora".equals(text(popup.getContentView(), R.id.tv_nickname));
            }
        });

        // This newer private post becomes the author's newest blog, so blogOf returns it, and
        // opening it as another user must be refused.
        post(author, 0, "Secret");
        Robolectric.buildActivity(FriendCircleDetailActivity.class,
                new Intent().putExtra("timelineId", blogOf(author).timelineId)).setup();
        waitFor(toast("No such post"));
        // The earlier public blog is opened while the detail endpoint answers 500.
        onStatus500("quanzi/loadBlogDetailByTimelineId.do", () -> {
            Robolectric.buildActivity(FriendCircleDetailActivity.class,
                    new Intent().putExtra("timelineId", blog.timelineId)).setup();
        }, toast(activity.getString(R.string.error_server_error)));
    }

    /** Choose a new subject, write, insert an uploaded image, publish, choose a label; the list refreshes. An HTTP error status on the subjects, the labels or saving a label shows the server error. */
    @Test
    public void publishBlog() throws Exception {
        final ServerState.User me = newUser("Gina", "13900000501");
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_friend_circle).performClick();
        final RecyclerView circle = (RecyclerView) tabPages(main).get(0).getView().findViewById(R.id.recyclerView);
        tabPages(main).get(0).getView().findViewById(R.id.btn_publish).performClick();
        PublishBlogActivity publish = Robolectric
                .buildActivity(PublishBlogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Publishing with no text, then with text but no main title, is refused locally, each time
        // with its own toast.
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals("博文内容不能为空", ShadowToast.getTextOfLatestToast());
        RichTextEditor editor = (RichTextEditor) publish.findViewById(R.id.richEditor);
        ViewGroup blocks = (ViewGroup) editor.getChildAt(0);
        ((EditText) blocks.getChildAt(0)).setText("A walk by the sea");
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals("主标题不能为空", ShadowToast.getTextOfLatestToast());

        publish.findViewById(R.id.ib_selet_subject).performClick();
        Intent pick = shadowOf(publish).getNextStartedActivity();
        // The subject screen is first built while the subject list answers 500, then built again
        // to work normally.
        onStatus500("quanzi/listAllBlogSubject.do", () -> {
            Robolectric.buildActivity(SelectBlogSubjectActivity.class, pick).setup();
        }, toast("Server error, please try again"));
        SelectBlogSubjectActivity subjects = Robolectric.buildActivity(SelectBlogSubjectActivity.class, pick).setup().get();
        final ListView subjectList = (ListView) subjects.findViewById(R.id.listview);
        // Two subjects exist; adding "Trips" through the dialog makes three, and clicking position
        // 2 picks the new one.
        waitFor(count(subjectList, 2));
        subjects.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        first((ViewGroup) dialog.getWindow().getDecorView(), EditText.class).setText("Trips");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(count(subjectList, 3));
        subjectList.performItemClick(null, 2, 2);
        // The subject screen's result is handed back to the publish screen as the reply to the
        // picking intent.
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, shadowOf(subjects).getResultIntent());
        assertEquals("Trips", text(publish.getWindow().getDecorView(), R.id.tv_blog_subject));

        publish.findViewById(R.id.action_insert_image).performClick();
        Intent chooser = shadowOf(publish).getNextStartedActivity();
        // A 40 by 30 PNG written to the cache directory stands as the chosen image.
        File png = new File(publish.getCacheDir(), "sea.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(publish).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        final ViewGroup editorBlocks = blocks;
        // Inserting an image splits the editor into text, image, text, so three children with the
        // image in the middle.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editorBlocks.getChildCount() == 3 && editorBlocks.getChildAt(1) instanceof ImageView;
            }
        });
        ((EditText) publish.findViewById(R.id.et_sub_title)).setText("Sunday");
        // The public box is left unchecked; the stored blog is then checked for publicFlag 1.
        assertFalse(((CheckBox) publish.findViewById(R.id.cb_public_flag)).isChecked());
        onStatus500("quanzi/publishBlog.do", () -> {
            publish.findViewById(R.id.btn_publish).performClick();
        }, toast("Server error, please try again"));
        publish.findViewById(R.id.btn_publish).performClick();
        final PublishBlogActivity publishing = publish;
        // peek leaves the intent in place, so the label-screen intent can still be taken below.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(publishing).peekNextStartedActivity() != null;
            }
        });
        CircleEndpoints.Blog blog = blogOf(me);
        assertEquals("Trips", blog.subject.name);
        assertEquals(1, blog.publicFlag);
        assertEquals("Sunday", blog.items.get(0).subTitle);
        String content = blog.items.get(0).content;
        assertTrue(content, content.startsWith("<p style='word-wrap: break-word;word-break: normal'>A walk by the sea</p>"
                + "<div><img src='" + server.state.host));
        // "src='" is 5 characters and "/files/" is 7, so these cuts give the full URL and then the
        // stored file's key.
        String url = content.substring(content.indexOf("src='") + 5, content.indexOf("' alt"));
        assertTrue(server.state.files.containsKey(url.substring(url.indexOf("/files/") + 7)));
        assertTrue(publish.isFinishing());

        Intent labels = shadowOf(publish).getNextStartedActivity();
        assertEquals(blog.id, labels.getIntExtra("blogId", 0));
        // The label screen is first built while the label list answers 500, then built again to
        // work normally.
        onStatus500("label/listAllLabels.do", () -> {
            Robolectric.buildActivity(SelectBlogLabelActivity.class, labels).setup();
        }, toast("Server error, please try again"));
        SelectBlogLabelActivity labelActivity = Robolectric.buildActivity(SelectBlogLabelActivity.class, labels).setup().get();
        final TagFlowLayout tags = (TagFlowLayout) labelActivity.findViewById(R.id.id_flowlayout);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Nine tags are expected; tapping the one at index 1 stores label id 2.
                return tags.getChildCount() == 9;
            }
        });
        tags.getChildAt(1).performClick();
        onStatus500("quanzi/addBlogLabels.do", () -> {
            labelActivity.findViewById(R.id.btn_ok).performClick();
        }, toast("Server error, please try again"));
        labelActivity.findViewById(R.id.btn_ok).performClick();
        // Saving the label must finish the label screen and refresh the friend circle so the new
        // blog tops it.
        waitFor(rowText(circle, "A walk by the sea"));
        assertTrue(labelActivity.isFinishing());
        assertEquals(Arrays.asList(2), blog.labelIds);
    }

    /** My gallery lists my posts, loads older ones at the end, and deleting one removes it here and on the server (an HTTP error shows the server error); an HTTP error ends a refresh, and shows nothing after leaving. */
    @Test
    public void myGalleryListsAndDeletes() throws Exception {
        ServerState.User me = newUser("Hugo", "13900000601");
        ServerState.User friend = newUser("Ines", "13900000602");
        server.state.follow(me.id, friend.id, true);
        post(friend, 1, "Ines 1");
        for (int i = 1; i <= 11; i++) {
            // Eleven own posts alternate between public and private (i % 2), and all eleven
            // appear, while the friend's post does not.
            post(me, i % 2, "Hugo " + i);
        }
        signIn(me);
        ActivityController<MyGalleryActivity> controller = Robolectric.buildActivity(MyGalleryActivity.class).setup();
        MyGalleryActivity gallery = controller.get();
        final RecyclerView list = (RecyclerView) gallery.findViewById(R.id.recyclerView);
        // A page of 10, then 11 after scrolling to the end; the newest, "Hugo 11", is on top.
        waitForRows(list, 10);
        list.scrollToPosition(9);
        waitForRows(list, 11);
        list.scrollToPosition(0);
        waitFor(rowText(list, "Hugo 11"));

        CircleEndpoints.Blog newest = blogOf(me);
        View card = list.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_btn_delete_wrap).getVisibility());
        // A delete that gets a 500 keeps the row; the next delete removes it here and from the
        // server, leaving "Hugo 10" on top.
        onStatus500("quanzi/deleteByTimelineId.do", () -> {
            card.findViewById(R.id.ll_btn_delete_wrap).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }, toast(gallery.getString(R.string.error_server_error)));
        card.findViewById(R.id.ll_btn_delete_wrap).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(list, 10);
        assertNull(CircleEndpoints.of(server.state).blogs.get(newest.id));
        assertEquals("Hugo 10", text(list.getChildAt(0), R.id.latest_content));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) gallery.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A failed refresh must show the error and stop the indicator. A second failing refresh is
        // started and the activity is destroyed right away; repliesHandled then lets that failure
        // arrive after destruction.
        HttpContext failing = answerStatus("quanzi/listCircleTimeline.do", 500);
        try {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            waitFor(toast(gallery.getString(R.string.error_server_error)));
            assertFalse(swipe.isRefreshing());
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            controller.pause().stop().destroy();
            repliesHandled();
        } finally {
            failing.getServer().removeContext(failing);
        }
    }

    /** A blog of one item per text given (the last is the newest), published now. */
    private static CircleEndpoints.Blog post(ServerState.User owner, int publicFlag, String... texts) {
        // Blogs live in the circle data kept for this server state, not in the state's own maps.
        CircleEndpoints circle = CircleEndpoints.of(server.state);
        CircleEndpoints.Blog blog = new CircleEndpoints.Blog();
        blog.id = server.state.nextId();
        // The blog id and the timeline id both come from the shared counter, so they always
        // differ.
        blog.timelineId = server.state.nextId();
        blog.ownerId = owner.id;
        blog.subject = circle.subjects.get(201);
        blog.publicFlag = publicFlag;
        // Pre-increment gives each blog a later time than any earlier post, which blogOf relies
        // on.
        blog.publishTime = ++clock;
        for (String text : texts) {
            CircleEndpoints.BlogItem item = new CircleEndpoints.BlogItem();
            item.id = server.state.nextId();
            item.subTitle = text;
            item.content = "<p>" + text + "</p>";
            // Inserting at index 0 reverses the texts: posting "Day 1", "Day 2" stores items as
            // "Day 2", "Day 1".
            blog.items.add(0, item);
        }
        circle.blogs.put(blog.id, blog);
        return blog;
    }

    /** The user's most recently published blog. */
    private static CircleEndpoints.Blog blogOf(ServerState.User owner) {
        CircleEndpoints.Blog newest = null;
        for (CircleEndpoints.Blog blog : CircleEndpoints.of(server.state).blogs.values()) {
            // The strict comparison keeps the first blog seen on equal times. The result is null
            // when the owner has no blog.
            if (blog.ownerId == owner.id && (newest == null || blog.publishTime > newest.publishTime)) {
                newest = blog;
            }
        }
        return newest;
    }

    private static FriendCircleDetailActivity openDetail(int timelineId, int rows) throws Exception {
        FriendCircleDetailActivity activity = Robolectric.buildActivity(FriendCircleDetailActivity.class,
                new Intent().putExtra("timelineId", timelineId)).setup().get();
        // rows counts the header, so a blog of n items needs n + 1.
        waitForRows((RecyclerView) activity.findViewById(R.id.recycler_view), rows);
        return activity;
    }


    /** Scrolls the list a little at a time, as a finger does, until the card at the position is laid out; gives its view. */
    private static View scrollTo(final RecyclerView list, final int position) throws Exception {
        // The direction comes from comparing the target with the first laid-out child; a target of
        // 14 with child 0 at position 0 scrolls down by 40 pixels per poll.
        final int step = position > list.getChildAdapterPosition(list.getChildAt(0)) ? 40 : -40;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls once, and waitFor then runs the looper, so the list lays out
                // before the next check.
                boolean shown = list.findViewHolderForAdapterPosition(position) != null;
                if (!shown) {
                    list.scrollBy(0, step);
                }
                return shown;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForRows(final RecyclerView list, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The exact item count plus at least one child means the data arrived and the list
                // has laid out.
                return list.getAdapter().getItemCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    private static Callable<Boolean> rowText(final RecyclerView list, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only child 0 is read, so callers scroll to the top before waiting on it.
                return list.getChildCount() > 0 && text.equals(text(list.getChildAt(0), R.id.latest_content));
            }
        };
    }

    private static Callable<Boolean> count(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the adapter's count, which includes rows that are not laid out.
                return list.getAdapter().getCount() == count;
            }
        };
    }


    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the shown text exactly, so "" waits for an emptied view.
                return text.equals(view.getText().toString());
            }
        };
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> T first(ViewGroup root, Class<T> type) {
        // Depth-first in child order, so the first matching view in layout order wins; null if
        // there is none.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? first((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
