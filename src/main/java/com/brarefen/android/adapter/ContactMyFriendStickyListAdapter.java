/*
 * Adapts contact users for a sticky-header list, placing rows under a header of each nickname's
 * first character and narrowing them with a text filter. contactUsers backs every row, header and
 * count, and allContactUsers is the pool the filter searches; initData sets both to one list, and
 * a published filter result changes only contactUsers. Each row shows an avatar and nickname, and
 * its button gives that contact user's id to the listener's onRemoveAttention.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.listener.OnAttentionButtonClickListener;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactMyFriendStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

    private static final String TAG = null;

    private LayoutInflater inflater;

    /**
     * Shown rows; positions passed to every adapter method index this list, so its order fixes row
     * order and header grouping.
     */
    private List<ContactUserListItemView> contactUsers;

    /**
     * Unfiltered pool that each filter pass scans, letting a changed constraint restore rows that
     * an earlier one left out.
     */
    private List<ContactUserListItemView> allContactUsers;

    private Context context;

    private OnAttentionButtonClickListener listener;

    public ContactMyFriendStickyListAdapter(Context context, OnAttentionButtonClickListener listener){
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        contactUsers = new ArrayList<ContactUserListItemView>();
        allContactUsers = new ArrayList<ContactUserListItemView>();
    }

    @Override
    public int getCount() {
        return contactUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return contactUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder pattern: child views are found once on inflation and kept in the row's tag
        // for later rebinds.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_my_friend, parent, false);

            holder.headImageView = (ImageView)convertView.findViewById(R.id.iv_head);
            holder.nicknameTextView = (TextView)convertView.findViewById(R.id.tv_nickname);
            holder.attentionButton = (Button)convertView.findViewById(R.id.attention_button);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactUserListItemView curContactUser = contactUsers.get(position);
        String userHeadUrl = curContactUser.getContactUserHead();
        // A null URL shows the default drawable, which also overwrites any avatar a recycled row
        // still holds.
        if(userHeadUrl != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(userHeadUrl, holder.headImageView, ImageLoaderUtil.getDisplayImageOptions());
        } else {
            holder.headImageView.setImageResource(R.drawable.default_head);
        }
        holder.nicknameTextView.setText(curContactUser.getContactUserNickname());

        // A fresh listener per bind ensures a reused button refers to this row's position, not the
        // one it had before.
        holder.attentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id comes from contactUsers when clicked, so it reflects whichever list the
                // latest filter result put in place.
                Integer beAttentionUserId = contactUsers.get(position).getContactUserId();
                listener.onRemoveAttention(beAttentionUserId);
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

        // set header text as first char in name
        String headerText;
        // Null nicknames get blank header text, agreeing with the 0 id getHeaderId returns for
        // them.
        if(contactUsers.get(position).getContactUserNickname() == null) {
            headerText = "";
        } else {
            // With the nickname "Leo", subSequence(0, 1) is "L", its charAt(0) is 'L', and the
            // header shows "L".
            headerText = "" + contactUsers.get(position).getContactUserNickname().subSequence(0, 1).charAt(0);
        }
        holder.text.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // return the first character of the nickname as ID because this is what
        // headers are based upon
        return contactUsers.get(position).getContactUserNickname() == null ? 0 : contactUsers.get(position).getContactUserNickname().subSequence(0, 1).charAt(0);
    }

    public void initData(List<ContactUserListItemView> contactUserList){
        this.contactUsers = contactUserList;
        this.allContactUsers = contactUserList;
        notifyDataSetChanged();
    }

    /**
     * Adds to allContactUsers, which contactUsers is too unless a non-empty filter is active; the
     * added items then show once the filter changes or is cleared.
     */
    public void appendData(List<ContactUserListItemView> contactUserList){
        if(contactUsers != null){
            allContactUsers.addAll(contactUserList);
            notifyDataSetChanged();
        }
    }

    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        ImageView headImageView;
        TextView nicknameTextView;
        Button attentionButton;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty constraint returns allContactUsers itself, so erasing the search
                // text shows every row again.
                if (null != constraint && constraint.length() > 0) {
                    ArrayList<ContactUserListItemView> filterList = new ArrayList<ContactUserListItemView>();

                    for (int i = 0; i < allContactUsers.size(); i++) {
                        // Both strings are uppercased before the substring test, so "eo" matches
                        // "Leo" as "LEO" contains "EO"; null nicknames never match.
                        if (allContactUsers.get(i).getContactUserNickname() != null
                                && (allContactUsers.get(i).getContactUserNickname()).toUpperCase().contains(constraint.toString().toUpperCase())) {
                            ContactUserListItemView curContactUser = allContactUsers.get(i);
                            // Each match is rebuilt from its getters into a new item, so the
                            // filtered list holds objects apart from those in allContactUsers.
                            ContactUserListItemView contactUser = new ContactUserListItemView();
                            contactUser.setContactUserCountry(curContactUser.getContactUserCountry());
                            contactUser.setContactUserHead(curContactUser.getContactUserHead());
                            contactUser.setContactUseremail(curContactUser.getContactUseremail());
                            contactUser.setContactUserId(curContactUser.getContactUserId());
                            contactUser.setContactUserMobile(curContactUser.getContactUserMobile());
                            contactUser.setContactUserNickname(curContactUser.getContactUserNickname());
                            contactUser.setUserId(curContactUser.getUserId());
                            filterList.add(contactUser);
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = allContactUsers.size();
                    results.values = allContactUsers;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the field and notifying makes getCount, getView and the header methods
                // use the filtered list until the next filter or initData.
                contactUsers = (List<ContactUserListItemView>) results.values;
                notifyDataSetChanged();
            }
        };

        return filter;
    }
}
