/*
 * Binds each stored account to a swipeable list row and keeps a set of indexed SharedPreferences
 * keys in step with that list. Every bind reads DisplayAcc to mark the displayed row with its
 * indicator and lock its swipe. Tapping a row's surface stores that row as displayed and leaves
 * the screen, either back to the caller or on to AnalyticsActivity. Tapping the revealed bottom
 * view deletes the row from the token list, the account fields and the unfollow counts, each
 * stored as a size key plus keys suffixed 0 to size-1, and then recreates the activity.
 */
package io.pridaza.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParsePush;

import io.pridaza.android.models.AccountsModel;

import java.util.ArrayList;
import java.util.List;

class UserInflateAdapter extends ArraySwipeAdapter {

    /**
     * The same list handed to the superclass; getView indexes it by row position, so positions
     * must line up with the stored key indices.
     */
    private List<AccountsModel> accounts;
    private Activity activity;
    /**
     * Written to SavedDisplayToken on a bind only while that key is absent; a surface click
     * replaces the saved value with the row's own T_list_ token.
     */
    private String displayToken;
    /**
     * Empty result handed back with RESULT_OK when the screen was opened from Analytics.
     */
    private Intent resultIntent;
    private LayoutInflater inflater;
    private int layoutResId;
    private Intent analyticsIntent;
    /**
     * Reassigned on each bind and in the click and removal paths; the private helpers read and
     * write through these shared fields, so they rely on an earlier assignment.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set by saveTokenList to the list left after a removal; the remove handler reads it right
     * after removeTokenAt to find the new DisplayAcc index.
     */
    private List<String> tokenList;
    /**
     * Shared by both click handlers on every row, so any accepted tap blocks all taps on all rows
     * for the next 1000 ms.
     */
    private long lastClickTime = 0;

    UserInflateAdapter(String displayToken, Activity activity, Context context, int layoutResId, List<AccountsModel> accounts) {
        super(context, layoutResId, accounts);
        this.displayToken = displayToken;
        this.activity = activity;
        this.accounts = accounts;
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final AccountsModel oneAccount;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        prefsEditor = prefs.edit();
        // turn off onboarding bool in prefs
        prefsEditor.putBoolean("onboarding", false);
        // save current DisplayToken
        if (prefs.getString("SavedDisplayToken", null) == null) {
            prefsEditor.putString("SavedDisplayToken", displayToken);
        }
        prefsEditor.apply();

        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }
        resultIntent = new Intent();
        // CLEAR_TASK together with NEW_TASK starts AnalyticsActivity in a fresh task, clearing the
        // activities that were under it.
        analyticsIntent = new Intent(activity, AnalyticsActivity.class);
        analyticsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        analyticsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipelayout);
        // Swipe is re-enabled on every bind because a recycled row may come from the displayed
        // account, which disables it further down.
        swipeLayout.setSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        final TextView accIndicator = (TextView) view.findViewById(R.id.accIndicator);
        // set indicators to false by default
        accIndicator.setVisibility(View.INVISIBLE);
        final ProgressBar progBar = (ProgressBar) view.findViewById(R.id.progBar);
        oneAccount = accounts.get(i);
        ImageView accountImage = (ImageView) view.findViewById(R.id.accountimage);
        // The spinner shows while the picture loads and is hidden on failure, completion or
        // cancel, so it does not stay up once the load has ended.
        ImageLoader.getInstance().displayImage(oneAccount.getPicture(), accountImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                progBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                progBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                progBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                progBar.setVisibility(View.GONE);
            }
        });
        TextView accountUsername = (TextView) view.findViewById(R.id.accountusername);
        accountUsername.setText(oneAccount.getUsername());
        TextView accountFullname = (TextView) view.findViewById(R.id.accountname);
        accountFullname.setText(oneAccount.getFullName());

        // Open/Close trick
        final boolean[] swipedOpen = new boolean[1];
        // PullOut with a left drag edge slides bottom_wrapper in from the left; right swipe is
        // off, so this is the only way to reveal the remove control.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int status, int dragEdge) {
            }

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // swipedOpen is a one-element array so this anonymous listener can change a flag
                // that the layout listener below also reads.
                swipedOpen[0] = true;
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                swipedOpen[0] = false;
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }
        });

        // the currently displayed account shows the indicator and can't be swiped (removed)
        if (prefs.getInt("DisplayAcc", 0) == i) {
            // Example: with DisplayAcc 0, which is also its value when unset, row 0 shows the
            // indicator and cannot be swiped, so the displayed account cannot be removed from
            // here.
            swipeLayout.setSwipeEnabled(false);
            accIndicator.setVisibility(View.VISIBLE);
        }

        // A recycled row view drops the listener of its previous bind, kept in its tag
        ViewTreeObserver.OnGlobalLayoutListener closeOnLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout of the row's tree, so an open row snaps shut without
                // animation on the next layout pass.
                if (swipedOpen[0]) {
                    swipeLayout.close(false); // close swipe
                }
            }
        };
        // The tag must be read before setTag overwrites it, otherwise the old listener could no
        // longer be found and removed.
        swipeLayout.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) swipeLayout.getTag());
        swipeLayout.setTag(closeOnLayout);
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(closeOnLayout);

        // on click, select this account as displayed, set bool for token change and save prefs;
        // return to Analytics if started from there, otherwise open Analytics after onboarding
        swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // threshold for clicks, to prevent double-triggering clicks
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    prefsEditor = prefs.edit();
                    System.out.println("checking onboarding bool: " + prefs.getBoolean("onboarding", false));
                    // Position i becomes the displayed account and the token stored at T_list_i
                    // becomes SavedDisplayToken, both written in one apply together with
                    // TokenChanged.
                    prefsEditor.putInt("DisplayAcc", i);
                    prefsEditor.putString("SavedDisplayToken", prefs.getString("T_list_" + i, null));
                    prefsEditor.putBoolean("TokenChanged", true);
                    Log.d("AccSelect/swipeClick", "display position index: " + i + "and display token: " + displayToken);
                    prefsEditor.apply();
                    // StartedFromAnalytics comes from the intent that opened the activity; when it
                    // is absent the default false sends the flow on to AnalyticsActivity.
                    boolean analyticsRoute = activity.getIntent().getBooleanExtra("StartedFromAnalytics", false);
                    if (analyticsRoute) {
                        Log.d("AccSelect UsersAdapter", "Started from Analytics boolean: " + analyticsRoute);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        activity.finish();
                    } else {
                        Log.d("AccSelect UsersAdapter", "Started from Analytics boolean: " + analyticsRoute + " which means it's from Onboarding");
                        prefsEditor.apply();
                        activity.startActivity(analyticsIntent);
                        activity.finish();
                    }
                }
            }
        });
        // remove acc logic: threshold and remove from prefs, after that refresh activity
        if (swipeLayout.getCurrentBottomView() != null) {
            swipeLayout.getCurrentBottomView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        prefsEditor = prefs.edit();
                        Toast.makeText(getContext(), "Removed ", Toast.LENGTH_SHORT)
                                .show();
                        // Order matters: removeTokenAt sets tokenList, which the DisplayAcc lookup
                        // below reads, and removeAccount must read id_i before its save shifts
                        // later accounts down.
                        removeTokenAt(i); // remove this user's token from prefs
                        removeAccount(i); // remove this account and it's unfollow size from prefs
                        // point DisplayAcc at the saved display token's index in the updated token list
                        prefsEditor.putInt("DisplayAcc", tokenList.indexOf(prefs.getString("SavedDisplayToken", null)));
                        prefsEditor.apply();
                        // The adapter's own list is not edited here; the activity is recreated
                        // instead.
                        activity.recreate();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Loads T_list_0..T_list_size-1, drops index pos and writes the rest back shifted down.
     * Example: size 3 [A,B,C] with pos 1 gives T_list_size 2, T_list_0 A and T_list_1 C. A pos
     * outside 0..size-1 makes remove throw IndexOutOfBoundsException.
     */
    private void removeTokenAt(int pos) {
        // remove token from saved token list
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // prepare sizes
        int tSize = prefs.getInt("T_list_size", 0);
        System.out.println("Testing remove, list size is " + tSize);
        // load the token list from prefs
        List<String> tList = loadTokenList(tSize);
        // display token list
        for (int i = 0; i < tSize; i++) {
            System.out.println("token list: " + tList.get(i));
        }
        // remove from list
        tList.remove(pos);
        // save list again, but with new size
        saveTokenList(tSize - 1, tList); // the last stored entry lies past the new size and is no longer read

    }

    /**
     * Keys that are missing come back as null entries, so the list always holds exactly size
     * elements.
     */
    private List<String> loadTokenList(int size) {
        List<String> tList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tList.add(prefs.getString("T_list_" + i, null));
        }
        return tList; // return loaded list
    }

    /**
     * Writes the size and entries 0..size-1 through one editor and one apply; keys at size and
     * above are left as they were.
     */
    private void saveTokenList(int size, List<String> tList) {
        tokenList = tList; // save the passed list
        prefsEditor = prefs.edit();
        prefsEditor.putInt("T_list_size", size); // put the saved size
        // put all token values from easily readable Token_list and put them with their correct index in SP
        for (int i = 0; i < size; i++) {
            prefsEditor.putString("T_list_" + i, tokenList.get(i));
            System.out.println("Actual new token list: " + tokenList.get(i));
        }
        prefsEditor.apply();
    }

    /**
     * Removes index pos from the account fields and the unfollow counts in parallel, so both lists
     * need User_list_size entries at matching indices. The push channel name is built from id_pos,
     * read here before saveAccounts rewrites id_pos with the next account's id.
     */
    private void removeAccount(int pos) {
        List<AccountsModel> curAccList;
        List<Integer> unfollowersSizeList;
        // get list size from prefs
        int aSize = prefs.getInt("User_list_size", 0);
        // unsubscribe from push channel
        ParsePush.unsubscribeInBackground("ig_" + prefs.getString("id_" + pos, null));
        // get the accounts and unfollows sizes of current list
        curAccList = loadAccounts(prefs, aSize);
        unfollowersSizeList = loadUnfollowCounts(aSize);
        // display below
        for (int i = 0; i < aSize; i++) {
            System.out.println("Account List: " + curAccList.get(i).getUsername());
            System.out.println("Unfollowers Num list: " + unfollowersSizeList.get(i));
        }
        // remove elements
        curAccList.remove(pos);
        unfollowersSizeList.remove(pos);
        // save all with new sizes
        saveAccounts(aSize - 1, curAccList); // new size is -1 because we removed one
        saveUnfollowCounts(aSize - 1, unfollowersSizeList); // new size is -1 because we remove one

    }

    /**
     * Takes prefs as a parameter and needs no adapter instance; each account is rebuilt from its
     * Uname_, Fname_, picture_ and id_ keys, with null for any key that is missing.
     */
    static List<AccountsModel> loadAccounts(SharedPreferences prefs, int size) {
        List<AccountsModel> aList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AccountsModel curAccount = new AccountsModel();
            curAccount.setUsername(prefs.getString("Uname_" + i, null));
            curAccount.setFullName(prefs.getString("Fname_" + i, null));
            curAccount.setPicture(prefs.getString("picture_" + i, null));
            curAccount.setId(prefs.getString("id_" + i, null));
            aList.add(curAccount);
        }
        return aList;
    }

    /**
     * As in saveTokenList, only indices below size are rewritten; the entry at the old last index
     * stays but falls outside User_list_size.
     */
    private void saveAccounts(int size, List<AccountsModel> aList) {
        prefsEditor = prefs.edit();
        // put the updated list size in prefs
        prefsEditor.putInt("User_list_size", size);
        // save all Accounts values
        for (int i = 0; i < size; i++) {
            AccountsModel savingAcc = aList.get(i);
            prefsEditor.putString("Uname_" + i, savingAcc.getUsername());
            prefsEditor.putString("Fname_" + i, savingAcc.getFullName());
            prefsEditor.putString("picture_" + i, savingAcc.getPicture());
            prefsEditor.putString("id_" + i, savingAcc.getId());
            System.out.println("actual new account list: " + savingAcc.getUsername());
        }
        prefsEditor.apply();
    }

    /**
     * Missing counts default to 0.
     */
    private List<Integer> loadUnfollowCounts(int size) {
        List<Integer> unfList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            unfList.add(prefs.getInt("Unfollow_Size_" + i, 0));
        }
        return unfList;
    }

    /**
     * Unlike the other savers this writes no size key of its own; its range follows
     * User_list_size, which saveAccounts writes.
     */
    private void saveUnfollowCounts(int size, List<Integer> unfList) {
        prefsEditor = prefs.edit();
        // save all Unfollows size values
        for (int i = 0; i < size; i++) {
            prefsEditor.putInt("Unfollow_Size_" + i, unfList.get(i));
        }
        // reset the freed slot just past the new size
        prefsEditor.putInt("Unfollow_Size_" + size, 0);
        prefsEditor.apply();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same swipe layout id for every position, matching the view that getView looks up.
        return R.id.swipelayout;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }
}
