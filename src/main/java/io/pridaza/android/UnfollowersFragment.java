/*
 * Shows the stored unfollower list of the displayed account and writes it back when the list
 * adapter reports changes. onCreateView reads a JSON array of InfoModel from that account's
 * unfollowersArray_ preference and hands it to RowsInflateAdapter with the saved token. As the
 * user scrolls to the end of each 50-row page, it raises the adapter's page count. onDestroyView
 * stores the adapter's current items under the same key when dataChanged is set.
 */
package io.pridaza.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pridaza.android.models.InfoModel;

import java.lang.reflect.Type;
import java.util.List;

public class UnfollowersFragment extends Fragment {
    private List<InfoModel> unfollowers;
    private RowsInflateAdapter adapter;
    private String accountId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    LinearLayout noDataLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment2, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());
        int displayAcc = prefs.getInt("DisplayAcc", 0);
        // accountId fixes the preference key for both the read below and the write in
        // onDestroyView, so both touch the same account even if DisplayAcc changes in between.
        accountId = prefs.getString("id_"+displayAcc, null);

        ListView listView = (ListView) rootView.findViewById(R.id.unfollowerslist);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.noData2);
        Gson gson = new Gson();
        Type type = new TypeToken<List<InfoModel>>() {
        }.getType();

        String prefsUnfolUsers = prefs.getString("unfollowersArray_" + accountId, null);
        // Gson returns null for a null string, so the raw string's null check below must come
        // first, before size is called.
        unfollowers = gson.fromJson(prefsUnfolUsers, type);

        if (prefsUnfolUsers!= null && unfollowers.size() != 0) {
            String token = prefs.getString("SavedDisplayToken", null);
            adapter = new RowsInflateAdapter(container.getContext(), R.layout.rows, unfollowers, token);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.d("Unfollowers Fragment", "firstVisibleItem: "+firstVisibleItem );
                    Log.d("Unfollowers Fragment", "visibleItemCount: "+visibleItemCount );
                    Log.d("Unfollowers Fragment", "totalItemCount: "+totalItemCount );

                    // Load the next page of 50 rows once the end of the current one is reached
                    if (firstVisibleItem + visibleItemCount == adapter.pageMultiplier*50 &&
                            adapter.pageMultiplier*50 <= unfollowers.size()){

                        // Worked example with 120 items: while pageMultiplier is 1, reaching row
                        // 50 (first 40 plus 10 visible) raises it to 2. At row 100 it becomes 3.
                        // At 150 the size test fails, so it stops growing.
                        ++adapter.pageMultiplier;
                    }
                }
            });
        }else{
            // An absent or empty list hides the list and shows the empty-state layout; adapter
            // then stays null.
            listView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefsEditor = prefs.edit();

        Log.i("Unfollowers Fragment", "onDestroyView called");
        // A non-null, non-empty list means the raw string was present and the adapter was created,
        // so reading dataChanged here is guarded by this check.
        if (unfollowers != null && unfollowers.size() != 0) {
            Log.d("Unfollowers Fragment", "unlist check: " + unfollowers);
            if(adapter.dataChanged){
                Log.d("Unfollowers Fragment", "updated unfollow list:" + adapter.getItems());
                Log.d("Unfollowers Fragment", "accId check: " + accountId);
                Gson gson = new Gson();
                // Serializes adapter.getItems() rather than the unfollowers field, so what gets
                // stored is the adapter's current item list.
                String json = gson.toJson(adapter.getItems());
                prefsEditor.putString("unfollowersArray_" + accountId, json);
                prefsEditor.apply();
            }
        }
    }
}
