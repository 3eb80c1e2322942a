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

/**
 * Shows the stored fans list (fansArray_) for the displayed account. If rows changed,
 * the list is written back to prefs when the view is destroyed.
 */
public class FansFragment extends Fragment {
    private List<InfoModel> fans;
    private RowsInflateAdapter adapter;
    private String accountId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    LinearLayout noDataLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment3, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());
        int displayAcc = prefs.getInt("DisplayAcc", 0);
        accountId = prefs.getString("id_" + displayAcc, null);

        ListView listView = (ListView) rootView.findViewById(R.id.fanslist);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.noData3);
        Type type = new TypeToken<List<InfoModel>>() {
        }.getType();

        String prefsFans = prefs.getString("fansArray_" + accountId, null);
        // Gson returns null for null input, so the string is checked before size().
        fans = new Gson().fromJson(prefsFans, type);

        if (prefsFans != null && fans.size() != 0) {
            String token = prefs.getString("SavedDisplayToken", null);
            adapter = new RowsInflateAdapter(container.getContext(), R.layout.rows, fans, token);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page of 50 rows once the end of the current one is reached
                    if (firstVisibleItem + visibleItemCount == adapter.pageMultiplier * 50 &&
                            adapter.pageMultiplier * 50 <= fans.size()) {
                        ++adapter.pageMultiplier;
                    }
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("Fans Fragment", "onDestroyView called");
        // Prefs are rewritten only if the adapter reports a change.
        if (fans != null && fans.size() != 0 && adapter.dataChanged) {
            prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            prefsEditor.putString("fansArray_" + accountId, new Gson().toJson(adapter.getItems()));
            prefsEditor.apply();
        }
    }
}
