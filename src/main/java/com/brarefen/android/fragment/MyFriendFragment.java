/*
 * Shows the signed-in user's contacts as three alternative sticky-header lists: mutual friends,
 * users they follow, and users who follow them. Only one list is visible at a time. Each loader
 * shows a progress dialog, sends an authenticated asynchronous request and turns the outcome into
 * a Message for the shared handler. The handler then swaps the visible layout, fills the matching
 * adapter and points the search box at it. Follow and unfollow actions start from adapter buttons,
 * go through a confirmation dialog, post to the server and, on success, reload the list they came
 * from. onCreateView must run before any handler message arrives, because the handler uses the
 * views it builds.
 */
package com.brarefen.android.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.UserListItemView;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.adapter.ContactBeAttentionStickyListAdapter;
import com.brarefen.android.adapter.ContactMyAttentionStickyListAdapter;
import com.brarefen.android.adapter.ContactMyFriendStickyListAdapter;
import com.brarefen.android.listener.OnAttentionButtonClickListener;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment registers itself as a query listener, but the listener that actually filters is the
 * anonymous one installed later in onCreateView.
 */
public class MyFriendFragment extends Fragment implements SearchView.OnQueryTextListener {
    
    protected static final String TAG = "MyFriendFragment";
    
    /**
     * Codes for handler messages' what field. Each value is distinct, so exactly one branch of the
     * handler's if-chain runs. LIST_*_SUCCESS messages carry the loaded List in obj and the *_FAIL
     * messages carry the server's error text. MSG_SERVER_ERROR carries nothing and covers both
     * network failures and non-2xx responses.
     */
    private static final int MSG_SERVER_ERROR = 0;
    private static final int MSG_LIST_MY_FRIEND_SUCCESS = 1;
    private static final int MSG_LIST_MY_ATTENTION_SUCCESS = 2;
    private static final int MSG_LIST_BE_ATTENTION_SUCCESS = 3;
    private static final int MSG_LIST_MY_FRIEND_FAIL = 4;
    private static final int MSG_LIST_MY_ATTENTION_FAIL = 5;
    private static final int MSG_LIST_BE_ATTENTION_FAIL = 6;
    /**
     * Follow and unfollow success messages carry the returned UserListItemView in obj, but the
     * handler does not read it; it only shows a toast and reloads a list.
     */
    private static final int MSG_FOLLOW_SUCCESS = 7;
    private static final int MSG_FOLLOW_FAIL = 8;
    private static final int MSG_UNFOLLOW_SUCCESS = 9;
    /**
     * The UNFOLLOW_FRIEND codes come from doRemoveFriend and the plain UNFOLLOW codes from
     * doRemoveAttention. Both requests hit the same endpoint, so the split only decides which list
     * is reloaded afterwards.
     */
    private static final int MSG_UNFOLLOW_FRIEND_SUCCESS = 10;
    private static final int MSG_UNFOLLOW_FRIEND_FAIL = 11;
    private static final int MSG_UNFOLLOW_FAIL = 12;
    
    /**
     * Loading, following and unfollowing each keep their own dialog, so a callback dismisses only
     * the dialog of its own request.
     */
    private ProgressDialog addAttentionProgressDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog removeAttentionProgressDialog;

    private SearchView searchView;
    /**
     * Adapter that search text is sent to. It is null until the first list load succeeds, and the
     * handler replaces it with whichever adapter it last filled, so searching filters the list
     * currently on screen.
     */
    private Filterable filterable;
    
    /**
     * Each of the three sections pairs a container view, used only to switch visibility, with its
     * sticky list and that list's adapter.
     */
    private View myFriendLayout;
    private StickyListHeadersListView myFriendStickyList;
    private ContactMyFriendStickyListAdapter myFriendStickyListAdapter;
    
    private View myAttentionLayout;
    private StickyListHeadersListView myAttentionStickyList;
    private ContactMyAttentionStickyListAdapter myAttentionStickyListAdapter;
    
    private View beAttentionLayout;
    private StickyListHeadersListView beAttentionStickyList;
    private ContactBeAttentionStickyListAdapter beAttentionStickyListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_my_friend, container, false);
        // 搜索框
        searchView = (SearchView) view.findViewById(R.id.search_view);
        // Keeps the search field expanded instead of collapsed to an icon, and hides the submit
        // button, so filtering happens as the user types.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        // SearchView keeps one query listener, so this one replaces the fragment registered just
        // above. It forwards both typed and submitted text to whatever filterable currently points
        // at. Before any list has loaded, filterable is null and the text is ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                if(filterable != null) {
                    filterable.getFilter().filter(text);
                }
                // Returning false leaves SearchView's default handling in place after the filter
                // has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if(filterable != null) {
                    filterable.getFilter().filter(text);
                }
                return false;
            }
            
        });
        // 我的好友
        {
            myFriendLayout = view.findViewById(R.id.my_friend_layout);
            myFriendStickyList = (StickyListHeadersListView) view.findViewById(R.id.my_friend_sticky_list);
            // The friend list's header holds the friends button and its footer holds the other
            // two, so the buttons surround the rows in section order: friends, then following,
            // then followers.
            View myFriendHeadView = inflater.inflate(R.layout.fragment_my_friend_head, null);
            Button myFriendButton = (Button) myFriendHeadView.findViewById(R.id.my_friend_button);
            myFriendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyFriend();
                }
                
            });
            myFriendStickyList.addHeaderView(myFriendHeadView);
            View myFriendFootView = inflater.inflate(R.layout.fragment_my_friend_foot, null);
            ((Button) myFriendFootView.findViewById(R.id.my_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyAttention();
                }
                
            });
            ((Button) myFriendFootView.findViewById(R.id.be_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadBeAttention();
                }
                
            });
            myFriendStickyList.addFooterView(myFriendFootView);
            // The adapter calls back into this listener when a row's follow button is pressed;
            // only its remove action does anything here.
            myFriendStickyListAdapter = new ContactMyFriendStickyListAdapter(MyFriendFragment.this.getActivity(), getMyFriendOnAttentionButtonClickListener());
            myFriendStickyList.setAdapter(myFriendStickyListAdapter);
            // Tapping a friend opens ChatActivity with the contact's id under the "userId" extra.
            // For example, a row whose contactUserId is 42 starts a chat with extra userId=42.
            myFriendStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ContactUserListItemView item = (ContactUserListItemView) myFriendStickyList.getItemAtPosition(position);
                    // header and footer rows carry no item
                    if(item == null) {
                        return;
                    }
                    Integer contactUserId = item.getContactUserId();
                    Intent intent = new Intent(MyFriendFragment.this.getActivity(), ChatActivity.class);
                    intent.putExtra("userId", contactUserId);
                    MyFriendFragment.this.startActivity(intent);
                    
                }
                
            });
        }
        // 我的关注
        {
            myAttentionLayout = view.findViewById(R.id.my_attention_layout);
            myAttentionStickyList = (StickyListHeadersListView) view.findViewById(R.id.my_attention_sticky_list);
            // The following list's header carries the friends and following buttons, and its
            // footer carries the followers button, keeping the same section order as the friend
            // list.
            View myAttentionHeadView = inflater.inflate(R.layout.fragment_my_attention_head, null);
            ((Button) myAttentionHeadView.findViewById(R.id.my_friend_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyFriend();
                }
                
            });
            ((Button) myAttentionHeadView.findViewById(R.id.my_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyAttention();
                }
                
            });
            View myAttentionFootView = inflater.inflate(R.layout.fragment_my_attention_foot, null);
            ((Button) myAttentionFootView.findViewById(R.id.be_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadBeAttention();
                }
                
            });
            myAttentionStickyList.addHeaderView(myAttentionHeadView);
            myAttentionStickyList.addFooterView(myAttentionFootView);
            myAttentionStickyListAdapter = new ContactMyAttentionStickyListAdapter(MyFriendFragment.this.getActivity(), getMyAttentionOnAttentionButtonClickListener());
            myAttentionStickyList.setAdapter(myAttentionStickyListAdapter);
            // Rows here are one-way follows, so a tap only shows a notice that chatting requires
            // following each other; no chat is opened.
            myAttentionStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyFriendFragment.this.getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("只有互相关注成为好友后才能聊天");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                        
                    });
                    builder.show();
                }
                
            });
        }
        // 关注我的
        {
            beAttentionLayout = view.findViewById(R.id.be_attention_layout);
            beAttentionStickyList = (StickyListHeadersListView) view.findViewById(R.id.be_attention_sticky_list);
            // The followers list is the last section, so its header carries all three buttons and
            // the list gets no footer.
            View beAttentionHeadView = inflater.inflate(R.layout.fragment_be_attention_head, null);
            ((Button) beAttentionHeadView.findViewById(R.id.my_friend_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyFriend();
                }
                
            });
            ((Button) beAttentionHeadView.findViewById(R.id.my_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadMyAttention();
                }
                
            });
            ((Button) beAttentionHeadView.findViewById(R.id.be_attention_button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLoadBeAttention();
                }
                
            });
            beAttentionStickyList.addHeaderView(beAttentionHeadView);
            beAttentionStickyListAdapter = new ContactBeAttentionStickyListAdapter(MyFriendFragment.this.getActivity(), getBeAttentionOnAttentionButtonClickListener());
            beAttentionStickyList.setAdapter(beAttentionStickyListAdapter);
            // A tap on a follower shows the same mutual-follow notice as the following list
            // instead of opening a chat.
            beAttentionStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyFriendFragment.this.getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("只有相互关注成为好友后才能聊天");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                        
                    });
                    builder.show();
                }
                
            });
        }
        // The friend layout is left visible and the other two are hidden, matching the friend list
        // that onResume loads.
        myAttentionLayout.setVisibility(View.GONE);
        beAttentionLayout.setVisibility(View.GONE);
        return view;
    }
    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Network callbacks post here rather than touching views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is detached there is no activity for toasts or dialogs, so late
            // results are dropped.
            if(getActivity() == null) {
                return;
            }
            // Each list success branch follows the same three steps. It shows its own layout and
            // hides the other two, replaces its adapter's rows with the received list, and
            // retargets search at that adapter. For example, a MSG_LIST_MY_ATTENTION_SUCCESS with
            // five users shows only the following section, with five rows.
            if(msg.what == MSG_LIST_MY_FRIEND_SUCCESS) {
                myFriendLayout.setVisibility(View.VISIBLE);
                myAttentionLayout.setVisibility(View.GONE);
                beAttentionLayout.setVisibility(View.GONE);
                List<ContactUserListItemView> contactUserList = (List<ContactUserListItemView>)msg.obj;
                myFriendStickyListAdapter.initData(contactUserList);
                filterable = myFriendStickyListAdapter;
            } else if(msg.what == MSG_LIST_MY_ATTENTION_SUCCESS) {
                myAttentionLayout.setVisibility(View.VISIBLE);
                myFriendLayout.setVisibility(View.GONE);
                beAttentionLayout.setVisibility(View.GONE);
                List<ContactUserListItemView> contactUserList = (List<ContactUserListItemView>)msg.obj;
                myAttentionStickyListAdapter.initData(contactUserList);
                filterable = myAttentionStickyListAdapter;
            } else if(msg.what == MSG_LIST_BE_ATTENTION_SUCCESS) {
                beAttentionLayout.setVisibility(View.VISIBLE);
                myFriendLayout.setVisibility(View.GONE);
                myAttentionLayout.setVisibility(View.GONE);
                List<ContactUserListItemView> contactUserList = (List<ContactUserListItemView>)msg.obj;
                beAttentionStickyListAdapter.initData(contactUserList);
                filterable = beAttentionStickyListAdapter;
            } else if(msg.what == MSG_LIST_MY_FRIEND_FAIL) {
                // Failure branches show the message text the server put in its response envelope.
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_LIST_MY_ATTENTION_FAIL) {
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_LIST_BE_ATTENTION_FAIL) {
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_FOLLOW_SUCCESS) {
                Toast.makeText(MyFriendFragment.this.getActivity(), R.string.item_button_modify_success, Toast.LENGTH_SHORT).show();
                // The followed user came from the followers list, so that list is reloaded and
                // switched into view.
                doLoadBeAttention();
            } else if(msg.what == MSG_FOLLOW_FAIL) {
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_UNFOLLOW_SUCCESS) {
                Toast.makeText(MyFriendFragment.this.getActivity(), R.string.item_button_modify_success, Toast.LENGTH_SHORT).show();
                // Unfollowing from the following list reloads that list so the removed user
                // disappears.
                doLoadMyAttention();
            } else if(msg.what == MSG_UNFOLLOW_FAIL) {
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_UNFOLLOW_FRIEND_SUCCESS) {
                Toast.makeText(MyFriendFragment.this.getActivity(), R.string.item_button_modify_success, Toast.LENGTH_SHORT).show();
                // Unfollowing a friend reloads the friend list, where that user no longer appears.
                doLoadMyFriend();
            } else if(msg.what == MSG_UNFOLLOW_FRIEND_FAIL) {
                String errMsg = (String)msg.obj;
                Toast.makeText(MyFriendFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_SERVER_ERROR){
                // Network failures and non-2xx responses both end here with a generic server-error
                // toast.
                Toast.makeText(MyFriendFragment.this.getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
        
    };
    
    /**
     * These overrides stop receiving events once onCreateView installs the anonymous listener.
     * They return false, so SearchView keeps its default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String text) {
        return false;
    }
    @Override
    public boolean onQueryTextChange(String text) {
        return false;
    }
    
    /**
     * Shows a new dialog each time a list load starts. Cancelling it by the back button or an
     * outside tap only closes the dialog: the request keeps running and its result still reaches
     * the handler.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(MyFriendFragment.this.getActivity(), null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }
    
    /**
     * Checks for null, meaning never shown, and for not showing, meaning already cancelled by the
     * user, before dismissing.
     */
    private void hideProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    private void showAddAttentionProgress() {
        addAttentionProgressDialog = ProgressDialog.show(MyFriendFragment.this.getActivity(), null, "正在添加关注，请稍后");
        addAttentionProgressDialog.setCancelable(true);
        addAttentionProgressDialog.setCanceledOnTouchOutside(true);
    }
    
    private void hideAddAttentionProgress() {
        if(addAttentionProgressDialog != null && addAttentionProgressDialog.isShowing()) {
            addAttentionProgressDialog.dismiss();
        }
    }
    
    private void showRemoveAttentionProgress() {
        removeAttentionProgressDialog = ProgressDialog.show(MyFriendFragment.this.getActivity(), null, "正在取消关注，请稍后");
        removeAttentionProgressDialog.setCancelable(true);
        removeAttentionProgressDialog.setCanceledOnTouchOutside(true);
    }
    
    private void hideRemoveAttentionProgress() {
        if(removeAttentionProgressDialog != null && removeAttentionProgressDialog.isShowing()) {
            removeAttentionProgressDialog.dismiss();
        }
    }
    
    /**
     * Loads the mutual-friend list. It shows progress and sends an authenticated GET. Every
     * outcome is reported as exactly one handler message: success with the list, the server's
     * failure text, or a server error.
     */
    private void doLoadMyFriend() {
        showProgress();
        // The access token is read from shared preferences on each request, so a token saved
        // elsewhere is picked up by the next load.
        HttpUtil.asyncGetWithToken(Constants.URL_LIST_MY_FRIEND, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // Called when the request could not complete at the network level, so there is no
                // response body to parse.
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();
                // Success takes two checks: an HTTP 2xx status, then the success flag inside the
                // parsed JSON envelope. A 2xx reply with success false becomes a FAIL message
                // carrying the server's text.
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<List<ContactUserListItemView>> result = JSONUtil.toListMyContactResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        List<ContactUserListItemView> contactUserList = result.getData();
                        Message message = Message.obtain();
                        message.obj = contactUserList;
                        message.what = MSG_LIST_MY_FRIEND_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_LIST_MY_FRIEND_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    /**
     * Same flow as doLoadMyFriend against the followed-users URL with the MY_ATTENTION codes. It
     * also runs after a successful unfollow from that list.
     */
    private void doLoadMyAttention() {
        showProgress();
        HttpUtil.asyncGetWithToken(Constants.URL_LIST_MY_ATTENTION, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<List<ContactUserListItemView>> result = JSONUtil.toListMyContactResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        List<ContactUserListItemView> contactUserList = result.getData();
                        Message message = Message.obtain();
                        message.obj = contactUserList;
                        message.what = MSG_LIST_MY_ATTENTION_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_LIST_MY_ATTENTION_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    /**
     * Same flow against the followers URL with the BE_ATTENTION codes. It also runs after a
     * successful follow-back.
     */
    private void doLoadBeAttention() {
        showProgress();
        HttpUtil.asyncGetWithToken(Constants.URL_LIST_BE_ATTENTION, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<List<ContactUserListItemView>> result = JSONUtil.toListMyContactResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        List<ContactUserListItemView> contactUserList = result.getData();
                        Message message = Message.obtain();
                        message.obj = contactUserList;
                        message.what = MSG_LIST_BE_ATTENTION_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_LIST_BE_ATTENTION_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    
    /**
     * Listener for friend rows. Only removal is handled: the dialog warns that after unfollowing,
     * the user becomes a follower. Confirming calls doRemoveFriend so the friend list is the one
     * reloaded.
     */
    private OnAttentionButtonClickListener getMyFriendOnAttentionButtonClickListener() {
        return new OnAttentionButtonClickListener() {

            @Override
            public void onAddAttention(final int beAttentionUserId) {
            }

            @Override
            public void onRemoveAttention(final int beAttentionUserId) {
                // The dialog is built on demand for each tap, capturing the row's user id through
                // the final parameter.
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFriendFragment.this.getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("取消关注");
                builder.setMessage(" 取消关注后该用户将变为您的粉丝，是否继续");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRemoveFriend(beAttentionUserId);
                    }
                    
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                    
                });
                builder.show();
            }
        };
    }
    
    /**
     * Listener for followed-user rows. Only removal is handled: a confirmation dialog leads to
     * doRemoveAttention, whose success reloads the following list.
     */
    private OnAttentionButtonClickListener getMyAttentionOnAttentionButtonClickListener() {
        return new OnAttentionButtonClickListener() {

            @Override
            public void onAddAttention(final int beAttentionUserId) {
            }

            @Override
            public void onRemoveAttention(final int beAttentionUserId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFriendFragment.this.getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("取消关注");
                builder.setMessage("是否确定取消对该用户的关注");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRemoveAttention(beAttentionUserId);
                    }
                    
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                    
                });
                builder.show();
            }
            
        };
    }
    
    /**
     * Listener for follower rows. Only adding is handled: following back makes the user a friend,
     * as the dialog text says, and confirming calls doAddAttention.
     */
    private OnAttentionButtonClickListener getBeAttentionOnAttentionButtonClickListener() {
        return new OnAttentionButtonClickListener() {

            @Override
            public void onAddAttention(final int beAttentionUserId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFriendFragment.this.getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("添加关注");
                builder.setMessage("该用户即将变为您的好友，是否继续");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doAddAttention(beAttentionUserId);
                    }
                    
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                    
                });
                builder.show();
            }

            @Override
            public void onRemoveAttention(final int beAttentionUserId) {
            }
            
        };
    }
    
    /**
     * Follows a user by posting their id as "friendId" to the follow endpoint. For example,
     * confirming for user 42 sends friendId=42. On success the handler shows a toast and reloads
     * the followers list; a rejected request toasts the server's message.
     */
    private void doAddAttention(int beAttentionUserId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("friendId", String.valueOf(beAttentionUserId));
        // The parameters are built before the dialog is shown, and the dialog is dismissed first
        // in both callbacks, so it closes whatever the outcome.
        showAddAttentionProgress();
        HttpUtil.asyncPostWithToken(Constants.URL_FOLLOW_USER, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), params, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                hideAddAttentionProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideAddAttentionProgress();
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<UserListItemView> result = JSONUtil.toFollowUserResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        Message msg = Message.obtain();
                        msg.obj = result.getData();
                        msg.what = MSG_FOLLOW_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_FOLLOW_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    
    /**
     * Unfollows from the following list. It posts "friendId" to the unfollow endpoint, and success
     * reloads that list through MSG_UNFOLLOW_SUCCESS.
     */
    private void doRemoveAttention(int removeAttentionUserId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("friendId", String.valueOf(removeAttentionUserId));
        showRemoveAttentionProgress();
        HttpUtil.asyncPostWithToken(Constants.URL_UNFOLLOW_USER, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), params, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                hideRemoveAttentionProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideRemoveAttentionProgress();
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<UserListItemView> result = JSONUtil.toUnFollowUserResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        Message msg = Message.obtain();
                        msg.obj = result.getData();
                        msg.what = MSG_UNFOLLOW_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_UNFOLLOW_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    
    /**
     * Sends the same unfollow request as doRemoveAttention. It differs only in reporting the
     * UNFOLLOW_FRIEND codes, so success reloads the friend list where the action began.
     */
    private void doRemoveFriend(int removeAttentionUserId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("friendId", String.valueOf(removeAttentionUserId));
        showRemoveAttentionProgress();
        HttpUtil.asyncPostWithToken(Constants.URL_UNFOLLOW_USER, SharedPreferencesUtil.getString(MyFriendFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"), params, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                hideRemoveAttentionProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideRemoveAttentionProgress();
                if(response.isSuccessful()) {
                    com.ralrovan.common.dto.View<UserListItemView> result = JSONUtil.toUnFollowUserResponse(response.body().charStream());
                    if(result.isSuccess()) {
                        Message msg = Message.obtain();
                        msg.obj = result.getData();
                        msg.what = MSG_UNFOLLOW_FRIEND_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_UNFOLLOW_FRIEND_FAIL;
                        handler.sendMessage(message);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
            
        });
    }
    
    /**
     * Reloads the friend list every time the fragment resumes, which also switches the display
     * back to the friends section.
     */
    @Override
    public void onResume() {
        super.onResume();
        doLoadMyFriend();
    }
}
