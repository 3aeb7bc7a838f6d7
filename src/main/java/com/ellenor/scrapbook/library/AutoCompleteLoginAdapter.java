package com.ellenor.scrapbook.library;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * Suggestions come from the local database. getCount and getItem read mData, which each filter
 * pass replaces when it publishes its results, not the ArrayAdapter's own list.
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
                    ArrayList<Login> data = new ArrayList<Login>();
                        try {
                            // A database failure leaves data as the empty list created just
                            // above, so the filter reports zero results.
                            data = db.getLoginDetails(constraint.toString());
                        }catch (Exception e) {}
                    filterResults.values = data;
                    filterResults.count = data.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // With no results the data is marked invalid rather than changed, so stale rows
                // are not kept. mData changes here, on the UI thread, not in performFiltering.
                if(results!=null && results.values != null)
                    mData = (ArrayList<Login>) results.values;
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
