package com.ellenor.scrapbook.library;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * Suggestions come from the local database. getCount and getItem read mData, which each filter
 * pass replaces, not the ArrayAdapter's own list.
 */
public class AutoCompleteLoginAdapter extends ArrayAdapter<Login> implements Filterable {
    private ArrayList<Login> mData = new ArrayList<Login>();
    DatabaseHandler db = new DatabaseHandler(getContext());

    public AutoCompleteLoginAdapter(Context context,int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Login getItem(int position) {
        // Returns null when there are no results, so callers must handle a null item.
        if(mData.size() > 0){
            return mData.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if(constraint != null){
                    mData = new ArrayList<Login>();
                        try {
                            // A database failure leaves mData as the empty list created just
                            // above, so the filter reports zero results.
                            mData = db.getLoginDetails(constraint.toString());
                        }catch (Exception e) {}
                    filterResults.values = mData;
                    filterResults.count = mData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // With no results the data is marked invalid rather than changed, so stale rows
                // are not kept.
                if(results!=null && results.count > 0){
                    notifyDataSetChanged();
                }else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
