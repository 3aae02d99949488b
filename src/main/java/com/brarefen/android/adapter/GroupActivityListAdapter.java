/*
 * Lists group activities with name, time and address, summary, and a join or quit button chosen by
 * each row's membership flag. Button taps pass the activity id to the
 * GroupActivityOperateInterface given to its setter. The caller reports the outcome through
 * onJoinGroupActivitySuccess or onQuitGroupActivitySuccess, which change that flag on the stored
 * item and refresh, so getView swaps the button. initData replaces the list and appendData extends
 * it.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralrovan.api.group.dto.view.GroupActivityListItemView;
import com.brarefen.android.R;

import java.util.ArrayList;
import java.util.List;

public class GroupActivityListAdapter extends BaseAdapter {
    private Context mContext;
    private List<GroupActivityListItemView> activityList;
    private GroupActivityOperateInterface groupActivityOperateInterface;

    /**
     * Receives the activity id of the row whose join or quit button was tapped; the adapter
     * changes no state on the tap itself.
     */
    public interface GroupActivityOperateInterface {
        public void joinActivity(Integer activityId);
        public void quitActivity(Integer activityId);
    }


    public GroupActivityListAdapter(Context context) {
        this.mContext = context;
        this.activityList = new ArrayList<GroupActivityListItemView>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return activityList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupActivityListItemView getItem(int position) {
        return activityList.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        // Reuses convertView when given, but looks up each child by id on every call because no
        // holder is kept.
        v = (convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.list_item_group_activity, null) : convertView);
        GroupActivityListItemView activity = getItem(position);
        if (activity != null) {
            TextView activityNameTv = (TextView) v.findViewById(R.id.tv_activity_name);
            TextView timeAndAddressTv = (TextView) v.findViewById(R.id.tv_time_and_address);
            TextView activityDescTv = (TextView) v.findViewById(R.id.tv_activity_desc);
            Button joinBtn = (Button) v.findViewById(R.id.btn_join);
            Button quitBtn = (Button) v.findViewById(R.id.btn_quit);

            activityNameTv.setText(activity.getActivityName());
            // Time and address are joined by one space; for example, time "10:00" and address
            // "Hall" give "10:00 Hall".
            timeAndAddressTv.setText(activity.getActivityTime() + " " + activity.getActivityAddress());
            activityDescTv.setText(activity.getActivityDescSummary());

            final Integer activityId = activity.getActivityId();
            Boolean isActivityMember = activity.getIsActivityMember();
            // True shows only quit and false shows only join. Both setVisibility calls run in each
            // branch, so a recycled row never shows both buttons.
            if (isActivityMember != null) {
                if (isActivityMember) {
                    joinBtn.setVisibility(View.GONE);
                    quitBtn.setVisibility(View.VISIBLE);
                } else {
                    quitBtn.setVisibility(View.GONE);
                    joinBtn.setVisibility(View.VISIBLE);
                }

                // Listeners are set again on each bind and capture this row's final activityId. A
                // tap before the interface is set is ignored.
                quitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (groupActivityOperateInterface != null) {
                            groupActivityOperateInterface.quitActivity(activityId);
                        }
                    }
                });
                joinBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (groupActivityOperateInterface != null) {
                            groupActivityOperateInterface.joinActivity(activityId);
                        }
                    }
                });
            } else {
                // Membership unknown: neither button, so a reused row offers no other activity's.
                joinBtn.setVisibility(View.GONE);
                quitBtn.setVisibility(View.GONE);
            }
        }

        return v;
    }

    public void initData(List<GroupActivityListItemView> activityList) {
        if (activityList != null) {
            this.activityList = activityList;
            this.notifyDataSetChanged();
        }
    }

    public void appendData(List<GroupActivityListItemView> activityList) {
        // Adds to the list now held, which is the constructor's empty list or the one last passed
        // to initData. A null list is ignored.
        if (activityList != null) {
            this.activityList.addAll(activityList);
            this.notifyDataSetChanged();
        }
    }

    public void setGroupActivityOperateInterface(GroupActivityOperateInterface groupActivityOperateInterface) {
        this.groupActivityOperateInterface = groupActivityOperateInterface;
    }

    /**
     * Marks only the first item with a matching id as a member, then refreshes so getView shows
     * its quit button. An id with no match changes nothing but still refreshes. Each item's id
     * must be non-null, since equals is called on it.
     */
    public void onJoinGroupActivitySuccess(Integer activityId) {
        if (activityList != null) {
            for (GroupActivityListItemView item : activityList) {
                if (item != null && item.getActivityId().equals(activityId)) {
                    item.setIsActivityMember(true);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Works like onJoinGroupActivitySuccess but clears the flag, so the row shows join again.
     */
    public void onQuitGroupActivitySuccess(Integer activityId) {
        if (activityList != null) {
            for (GroupActivityListItemView item : activityList) {
                if (item != null && item.getActivityId().equals(activityId)) {
                    item.setIsActivityMember(false);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

}
