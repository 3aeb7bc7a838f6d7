/*
 * Supplies autocomplete suggestions by sending the typed text to a user search and turning each
 * string in the reply's "user" array into a User. The Filter runs performFiltering off the UI
 * thread, then publishResults replaces mData on the UI thread. getCount and getItem read mData,
 * not the ArrayAdapter's own list, so that list has no effect on what is shown.
 */
package com.ellenor.scrapbook.library;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteUserAdapter extends ArrayAdapter<User> implements Filterable {
    /**
     * Starts empty, so getCount returns 0 before the first filter pass; it is replaced whole and
     * never edited in place.
     */
    private ArrayList<User> mData = new ArrayList<User>();
    private UserFunctions userFunctions = new UserFunctions(getContext());

    public AutoCompleteUserAdapter(Context context,int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public User getItem(int position) {
        // Only the empty case is guarded, by returning null; a non-empty list still needs a
        // position below its size.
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
                // No search runs when the text is null or a substring of "yahoo", "gmail" or
                // "hotmail": typing "gm", or just "a", leaves an empty FilterResults, and so does
                // the empty string, which all three contain.
                if(constraint != null && !"yahoo".contains(constraint) && !"gmail".contains(constraint) && !"hotmail".contains(constraint)){
                    ArrayList<User> data = new ArrayList<User>();
                        // Any failure, including a missing reply, is swallowed; data then holds
                        // the users added before it, possibly none.
                        try {
                            JSONArray friends;
                            JSONObject json_user = userFunctions.searchUsers(constraint.toString());

                            if(json_user.has("user")) {
                                friends = json_user.getJSONArray("user");
                                if (friends != null)
                                {
                                   for (int i = 0; i < friends.length(); i++){
                                        // Each array entry is read as a string and becomes the
                                        // second User argument, with an empty first argument.
                                        User user = new User("", friends.getString(i));
                                        data.add(user);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    filterResults.values = data;
                    filterResults.count = data.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // mData changes here, on the UI thread, not in performFiltering.
                if(results!=null && results.values != null)
                    mData = (ArrayList<User>) results.values;
                // A skipped search leaves values null and count 0, so mData keeps its old rows
                // while the list is invalidated.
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
