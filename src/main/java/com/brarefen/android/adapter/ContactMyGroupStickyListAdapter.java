/*
 * Shows the user's contact groups in a sticky-header list, with one header per first character of
 * the group name, an exit button on each row and a name filter. initData sets both the shown list
 * and the full list. The Filter from getFilter builds matching copies from the full list and
 * publishes them as the shown list. onQuitGroup removes a group from both lists. Taps on an exit
 * button go to the listener given to setMyGroupListItemEventListener, which must be set before the
 * first tap.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovan.api.contact.dto.view.ContactGroupListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactMyGroupStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {
    private LayoutInflater inflater;
    private Context context;
    private List<ContactGroupListItemView> groupList;
    /**
     * groupList is what the list shows and allGroupList is the unfiltered source. After initData
     * both point at the same list, until a filter publishes its own list.
     */
    private List<ContactGroupListItemView> allGroupList;

    /**
     * Callback for the exit button; it receives the group id of the tapped row and nothing else.
     */
    public interface MyGroupListItemEventListener {
        public void onExitBtnClick(Integer groupId);
    }

    private MyGroupListItemEventListener myGroupListItemEventListener;

    /**
     * Starts with two separate empty lists, so getCount is 0 and any filter yields nothing until
     * initData is called.
     */
    public ContactMyGroupStickyListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        groupList = new ArrayList<ContactGroupListItemView>();
        allGroupList = new ArrayList<ContactGroupListItemView>();
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public ContactGroupListItemView getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when filtering or onQuitGroup shifts the
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row inflates the layout and caches its four child views in a ViewHolder; a
        // recycled row takes the holder stored as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_contact_group, parent, false);
            holder.groupImgIv = (ImageView) convertView.findViewById(R.id.iv_group_img);
            holder.groupNameTv = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.groupDescTv = (TextView) convertView.findViewById(R.id.tv_group_desc);
            holder.exitBtn = (Button) convertView.findViewById(R.id.btn_exit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactGroupListItemView curGroup = getItem(position);
        // Every row shows the same drawable; only the name, description and exit button vary.
        holder.groupImgIv.setImageResource(R.drawable.ic_group);
        holder.groupNameTv.setText(curGroup.getGroupName());
        holder.groupDescTv.setText(curGroup.getGroupDesc());
        // The button is hidden when the type code is 1, or when the type code is 0 and the creator
        // is the user id read from shared preferences. A null user id, creator id or type code
        // keeps it visible. Example: type 0, creator 7, current user 7 hides it; creator 8 shows
        // it.
        Integer curUserId = SharedPreferencesUtil.getInt(context, "SP_KEY_USER_ID");
        if (curUserId != null && curGroup.getCreatorUserId() != null && curGroup.getGroupTypeCode() != null
                && ((curGroup.getGroupTypeCode().equals(0) && curGroup.getCreatorUserId().equals(curUserId))
                || curGroup.getGroupTypeCode().equals(1))) {
            holder.exitBtn.setVisibility(View.GONE);
        } else {
            // recycled rows may have the button hidden from an earlier group
            holder.exitBtn.setVisibility(View.VISIBLE);
        }
        // A new listener is set on every bind, so a recycled button reports this row's group id.
        // curGroup is final so the anonymous class can capture it. The listener field is called
        // without a null check, so it must be set first.
        holder.exitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myGroupListItemEventListener.onExitBtnClick(curGroup.getGroupId());
            }

        });
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header_contact_list, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text is the first character of the group name, so every name must be non-null
        // and non-empty.
        ContactGroupListItemView curGroup = getItem(position);
        String headerText = "" + curGroup.getGroupName().subSequence(0,
                1).charAt(0);
        holder.text.setText(headerText);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the first character as a number, so rows that share it share a header: "Alpha"
        // and "Apple" both give 65. The match is case-sensitive, so "apple" gets its own header
        // (97). The sticky list groups only consecutive rows, so the data should be ordered by
        // that character.
        return getItem(position).getGroupName().subSequence(0, 1).charAt(0);
    }

    /**
     * Caches the header's text view, so a recycled header skips findViewById.
     */
    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        ImageView groupImgIv;
        TextView groupNameTv;
        TextView groupDescTv;
        Button exitBtn;
    }

    /**
     * Keeps the given list by reference as both the shown list and the full list. A null argument
     * is ignored and the previous data stays.
     */
    public void initData(List<ContactGroupListItemView> groupList) {
        if (groupList != null) {
            this.groupList = groupList;
            this.allGroupList = groupList;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering. It replaces only the shown list
                // and leaves allGroupList whole for later filters.
                groupList = (List<ContactGroupListItemView>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                // Runs on the Filter's worker thread. It matches a case-insensitive substring of
                // the group name: constraint "ab" matches "Lab Team". A null or empty constraint
                // returns allGroupList itself, not a copy, which brings back the unfiltered view.
                if (constraint != null && constraint.length() > 0) {
                    List<ContactGroupListItemView> filterList = new ArrayList<ContactGroupListItemView>();
                    for (int i = 0; i < allGroupList.size(); i++) {
                        if (allGroupList.get(i).getGroupName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            ContactGroupListItemView curGroup = allGroupList.get(i);
                            // Filtered rows are new objects; creator id and type code are copied
                            // too, as getView reads both for the exit button.
                            ContactGroupListItemView groupItem = new ContactGroupListItemView();
                            groupItem.setCreatorUserId(curGroup.getCreatorUserId());
                            groupItem.setGroupTypeCode(curGroup.getGroupTypeCode());
                            groupItem.setGroupDesc(curGroup.getGroupDesc());
                            groupItem.setGroupId(curGroup.getGroupId());
                            groupItem.setGroupName(curGroup.getGroupName());
                            groupItem.setGroupType(curGroup.getGroupType());
                            groupItem.setJoinTime(curGroup.getJoinTime());
                            filterList.add(groupItem);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = allGroupList.size();
                    results.values = allGroupList;
                }
                return results;
            }
        };
        return filter;
    }

    public void setMyGroupListItemEventListener(MyGroupListItemEventListener myGroupListItemEventListener) {
        this.myGroupListItemEventListener = myGroupListItemEventListener;
    }

    /**
     * Removes every item whose id equals groupId, from the shown list and from the full list; a
     * null id does nothing.
     */
    public void onQuitGroup(Integer groupId) {
        // Both lists are walked because a filtered groupList holds copies, not allGroupList's
        // objects. When both fields point at the same list, the second pass finds nothing left.
        // Iterator.remove avoids a ConcurrentModificationException during the loop.
        if (groupId != null && groupList != null) {
            for (List<ContactGroupListItemView> list : Arrays.asList(groupList, allGroupList)) {
                Iterator<ContactGroupListItemView> it = list.iterator();
                while (it.hasNext()) {
                    ContactGroupListItemView item = it.next();
                    if (item != null && item.getGroupId() != null && item.getGroupId().equals(groupId)) {
                        it.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

}
