/*
 * Shared setup and polling helpers for the contacts tests. newGroup, newActivity and user write
 * directly into the shared server state and take their ids from its counter, so names built from
 * ids are unique. The wait helpers are conditions polled through waitFor. adapterOf and row reach
 * the adapter and the bound row views that the tests click.
 */
package com.brarefen.android;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.ServerState;

/** Groups and activities as an operator or other people would have made them, and row helpers. */
abstract class ContactsTestBase extends AppTestBase {

    /** A group of the given type with the given members, created by creator (may be null). */
    static ServerState.Group newGroup(ServerState.User creator, int typeCode, ServerState.User... members) {
        // Ids come from the state's shared counter, so the default name and description are unique
        // across everything the server holds.
        ServerState.Group group = new ServerState.Group();
        group.id = server.state.nextId();
        group.name = "Group " + group.id;
        group.desc = "About " + group.id;
        // A null creator stays null; otherwise the creator's id is stored.
        group.creatorUserId = creator == null ? null : creator.id;
        group.typeCode = typeCode;
        // Each member is stored against the time it joined. Duplicate members collapse to one map
        // entry.
        for (ServerState.User member : members) {
            group.members.put(member.id, System.currentTimeMillis());
        }
        // The member entries are written before the group becomes reachable through the groups
        // map.
        synchronized (server.state) {
            server.state.groups.put(group.id, group);
        }
        return group;
    }

    static ServerState.GroupActivity newActivity(ServerState.Group group, ServerState.User creator,
            ServerState.User... members) {
        ServerState.GroupActivity activity = new ServerState.GroupActivity();
        activity.id = server.state.nextId();
        activity.groupId = group.id;
        activity.name = "Walk " + activity.id;
        // A fixed time string, so every activity shows the same time.
        activity.time = "2030-1-5 9:7";
        activity.address = "Park";
        activity.desc = "A walk in the park";
        activity.creatorUserId = creator.id;
        activity.createTime = System.currentTimeMillis();
        for (ServerState.User member : members) {
            activity.memberIds.add(member.id);
        }
        group.activities.add(activity);
        return activity;
    }

    static ServerState.User user(String nickName) throws Exception {
        // "139" plus nanoTime gives each call its own mobile number; the password is always
        // "secret".
        return newUser(nickName, "139" + System.nanoTime());
    }

    static void waitForCount(final Adapter adapter, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs an exact match, so a list that passes through the count on its way past
                // fails the wait only if it ends elsewhere within the timeout.
                return adapter.getCount() == count;
            }
        });
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitForText(final TextView view, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }

    /** The list's own adapter inside a pull-to-refresh list. */
    static Adapter adapterOf(PullToRefreshListView list) {
        // The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter; unwrapping it
        // gives positions without header rows.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** The view the adapter binds for a row, with its listeners. */
    static View row(Adapter adapter, int position) {
        // Passing a null convertView makes the adapter bind a fresh view from its current data,
        // never attached to the screen; clicks on it still reach the listeners the adapter set.
        return adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** Presses the positive button of the latest alert dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
