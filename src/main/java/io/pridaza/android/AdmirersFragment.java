/*
 * Reads one JSON-encoded follower list of the displayed account from prefs, shows it through
 * RowsInflateAdapter, and saves the adapter's rows back when the view goes away. The prefs key is
 * the constructor's key plus the account id, so each account keeps its own copy. onCreateView sets
 * people, adapter and accountId, which onDestroyView reads later. The no-data layout replaces the
 * list when nothing is stored or the stored list is empty.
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

/**
 * Shows a stored follower list of the displayed account: the top followers (activeArray_), or
 * the list that a subclass names. If rows changed,
 * the list is written back to prefs when the view is destroyed.
 */
public class AdmirersFragment extends Fragment {
    /**
     * Layout, list view, no-data view and key prefix are fixed per subclass through the
     * package-private constructor.
     */
    private final int layoutId;
    private final int listId;
    private final int noDataId;
    private final String key;
    private List<InfoModel> people;
    private RowsInflateAdapter adapter;
    private String accountId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    LinearLayout noDataLayout;

    public AdmirersFragment() {
        this(R.layout.fragment1, R.id.admirerslist, R.id.noData1, "activeArray_");
    }

    AdmirersFragment(int layoutId, int listId, int noDataId, String key) {
        this.layoutId = layoutId;
        this.listId = listId;
        this.noDataId = noDataId;
        this.key = key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(layoutId, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(container.getContext());
        // DisplayAcc is the shown account's index in the indexed prefs lists, 0 by default.
        // id_<index> gives that account's id, or null if none is stored, in which case the key
        // ends in the text "null".
        int displayAcc = prefs.getInt("DisplayAcc", 0);
        accountId = prefs.getString("id_" + displayAcc, null);

        ListView listView = (ListView) rootView.findViewById(listId);
        noDataLayout = (LinearLayout) rootView.findViewById(noDataId);
        Type type = new TypeToken<List<InfoModel>>() {
        }.getType();

        String prefsList = prefs.getString(key + accountId, null);
        // Gson returns null for null input, so the string is checked before size().
        people = new Gson().fromJson(prefsList, type);

        if (prefsList != null && people.size() != 0) {
            String token = prefs.getString("SavedDisplayToken", null);
            adapter = new RowsInflateAdapter(container.getContext(), R.layout.rows, people, token);
            listView.setAdapter(adapter);

            // With 120 people and adapter.pageMultiplier at 1, scrolling until first visible plus
            // visible count equals 50 raises it to 2, and reaching 100 raises it to 3. It never
            // passes 3, since 3 * 50 = 150 exceeds 120.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page of 50 rows once the end of the current one is reached
                    if (firstVisibleItem + visibleItemCount == adapter.pageMultiplier * 50 &&
                            adapter.pageMultiplier * 50 <= people.size()) {
                        ++adapter.pageMultiplier;
                    }
                }
            });
        } else {
            // Either nothing is stored or the stored list is empty. adapter stays null in this
            // branch.
            listView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("List Fragment", key + " onDestroyView called");
        // Prefs are rewritten only if the adapter reports a change.
        if (people != null && people.size() != 0 && adapter.dataChanged) {
            prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // adapter.getItems() is serialized rather than people, so the saved JSON is the rows
            // the adapter holds now, under the same key it was read from.
            prefsEditor.putString(key + accountId, new Gson().toJson(adapter.getItems()));
            prefsEditor.apply();
        }
    }
}
