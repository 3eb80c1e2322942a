/*
 * Shows the cached haters list for the displayed account and writes it back when the view goes
 * away. onCreateView reads the Gson JSON stored under hatersArray_ plus the account id and hands
 * the list to a RowsInflateAdapter together with the saved token. As the user scrolls to a 50-row
 * boundary, it raises the adapter's pageMultiplier. onDestroyView saves adapter.getItems() under
 * the same key, but only when the adapter reports dataChanged.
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

public class HatersFragment extends Fragment {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    LinearLayout noDataLayout;
    private List<InfoModel> haters;
    private RowsInflateAdapter adapter;
    /**
     * Resolved the same way as in FragmentActivity: id_ plus the DisplayAcc index.
     */
    private String accountId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment4, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        int displayAcc = prefs.getInt("DisplayAcc", 0);
        accountId = prefs.getString("id_" + displayAcc, null);
        ListView hatersList = (ListView) view.findViewById(R.id.haterslist);
        noDataLayout = (LinearLayout) view.findViewById(R.id.noData4);
        Gson g = new Gson();
        Type type = new TypeToken<List<InfoModel>>(){}.getType();
        String hatersArray = prefs.getString("hatersArray_" + accountId, null);
        // Gson returns null for a null string, so haters is null when nothing is saved yet.
        haters = g.fromJson(hatersArray, type);

        // The null check runs first, so haters.size() is never reached for a missing entry; an
        // empty saved list also shows the no-data layout.
        if (hatersArray != null && haters.size() != 0 ) {

            String SavedDisplayToken = prefs.getString("SavedDisplayToken", null);

            adapter = new RowsInflateAdapter(container.getContext(), R.layout.rows, haters, SavedDisplayToken);

            hatersList.setAdapter(adapter);
            /* Allow to expand adapter when scrolling the list setup inside the onCreateView method */
            hatersList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.d("Haters Fragment", "firstVisibleItem: " +  firstVisibleItem );
                    Log.d("Haters Fragment", "visibleItemCount: " +  visibleItemCount);
                    Log.d("Haters Fragment", "totalItemCount: " + totalItemCount);

                    // Raises pageMultiplier when the last visible position reaches pageMultiplier
                    // times 50 and the list still holds at least that many rows. With
                    // pageMultiplier 1, a first visible item of 45 and 5 visible items reach 50,
                    // and with 120 haters the multiplier becomes 2.
                    if( (firstVisibleItem + visibleItemCount) == (adapter.pageMultiplier * 50) && (adapter.pageMultiplier * 50) <= haters.size()) {
                        adapter.pageMultiplier++;
                    }
                }
            });
        } else {
            hatersList.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }

        return view;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();

        Log.i("Haters Fragment", "onDestroyView called");
        /* update haters list by getting the new list from adapter.getItems() and replacing the old one */
        if (haters != null && haters.size() != 0) {
            Log.d("Haters Fragment", "hlist check: " + haters);

            if (adapter.dataChanged) {
                Log.d("Haters Fragment", "updated haters list:" + adapter.getItems());
                Log.d("Haters Fragment", "accId check: " + accountId);
                String hatersJson = new Gson().toJson(adapter.getItems());
                // Same key as the read in onCreateView, so the next time this tab is shown it
                // loads the edited list.
                editor.putString("hatersArray_" + accountId, hatersJson);
                editor.apply();
            }
        }

    }

}
