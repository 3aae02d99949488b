/*
 * Lists the members of a group activity with avatar, nickname and a one-line info text built from
 * country name and specialized subject. initData replaces the list by reference, and a null list
 * is ignored.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.group.dto.view.GroupActivityMemberView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupActivityMemberListAdapter extends BaseAdapter {
    private Context mContext;
    private List<GroupActivityMemberView> memberList;

    public GroupActivityMemberListAdapter(Context context) {
        this.mContext = context;
        this.memberList = new ArrayList<GroupActivityMemberView>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return memberList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupActivityMemberView getItem(int position) {
        return memberList.get(position);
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
        // Reuses convertView when given. Every field is set on each bind, so a recycled row keeps
        // nothing from its last member.
        v = (convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.list_item_group_activity_member, null) : convertView);
        GroupActivityMemberView member = getItem(position);
        if (member != null) {
            ImageView userheadIv = (ImageView) v.findViewById(R.id.iv_head);
            TextView nicknameTv = (TextView) v.findViewById(R.id.tv_nickname);
            TextView infoTv = (TextView) v.findViewById(R.id.tv_info);

            String userheadUrl = member.getUserHead();
            // A null avatar URL shows the bundled default head; any other URL goes to the shared
            // image loader.
            if (userheadUrl != null) {
                ImageLoader.getInstance().displayImage(userheadUrl, userheadIv, ImageLoaderUtil.getDisplayImageOptions());
            } else {
                userheadIv.setImageResource(R.drawable.default_head);
            }

            nicknameTv.setText(member.getNickname());

            // Country and subject are joined by a space only when both are non-empty. Country
            // "Peru" and subject "Biology" give "Peru Biology", the subject alone gives "Biology",
            // and neither gives an empty string.
            String info = "";
            if (member.getCountryName() != null && !member.getCountryName().equals("")) {
                info = info + member.getCountryName();
            }
            if (member.getSpecializedSubject() != null && !member.getSpecializedSubject().equals("")) {
                if (info != null && !info.equals("")) {
                    info = info + " " + member.getSpecializedSubject();
                } else {
                    info = info + member.getSpecializedSubject();
                }
            }

            infoTv.setText(info);
        }

        return v;
    }

    public void initData(List<GroupActivityMemberView> memberList) {
        if (memberList != null) {
            this.memberList = memberList;
            this.notifyDataSetChanged();
        }
    }

}
