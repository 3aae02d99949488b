/*
 * Lists countries for a spinner, showing each one's getCnName value in a single text view. Data
 * arrives only through initData, which swaps in the caller's list and refreshes.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovan.api.dto.view.CountryView;
import com.brarefen.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {
    private Context mContext;
    private List<CountryView> countryList;


    public CountryAdapter(Context context) {
        this.mContext = context;
        this.countryList = new ArrayList<CountryView>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return countryList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CountryView getItem(int position) {
        return countryList.get(position);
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
        View view;

        // A new row is inflated on every call and convertView is never reused, so no earlier
        // country's text can stay behind; each row costs one inflation.
        view = LayoutInflater.from(mContext).inflate(R.layout.spinner_list_item_country, null);
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(countryList.get(position).getCnName());
        }
        return view;
    }

    public void initData(List<CountryView> countryList) {
        // A null list is ignored and the previous countries stay shown; any other list is kept by
        // reference, not copied.
        if (countryList != null) {
            this.countryList = countryList;
            this.notifyDataSetChanged();
        }
    }
}
