/*
 * Binds a list of ScheduledPosts to cards in a RecyclerView, showing the caption, cover image,
 * time and a status label with a tint. Tapping a card opens an action dialog. Edit and reschedule
 * store the post's id, caption, time and caption flag in default preferences, then start
 * CaptionAndTime with request code 2. Delete runs SendDELETERequest, which on success reports to
 * CleverTap, sets a "deleted" preference and brings ScheduleActivity to the front. The
 * preferences, editor and click-time fields are shared by every holder and by the task.
 */
package io.pridaza.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import io.pridaza.android.models.ScheduledPosts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adapter for the scheduled posts recycler view.
 */
class CardViewAdapter extends RecyclerView.Adapter {

    //Values reported to CleverTap
    private CleverTapAPI cleverTapApi;
    /**
     * Number of stored accounts. It is read in SendDELETERequest.onPreExecute and used after a
     * successful delete both to collect the "Uname_" keys and to report Number_Accounts.
     */
    private int userListSize;
    /**
     * Name of the account selected by the "DisplayAcc" index. It is captured before the request
     * runs and sent with the delete event.
     */
    private String username;
    private boolean isPro;

    /**
     * Shared by every holder's click handler and by SendDELETERequest. Each of them reassigns it
     * from preferences.edit() before writing.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    // Log Tag
    private static final String TAG_ID = "CardViewAdapter";
    //Setting up click handlers
    private long lastClickTime = 0;

    /**
     * When true, cards offer the single reschedule action instead of edit and delete. It is set
     * only in the constructor, so it holds for the adapter's whole lifetime.
     */
    private boolean showReschedule;
    //we are not going to make any changes to the posts List
    private ArrayList<ScheduledPosts> posts;
    /**
     * Used as the Intent source and for startActivityForResult, so the results of edit and
     * reschedule come back to this activity with request code 2.
     */
    private Activity activity;

    // Server connection strings and variables
    private String baseUrl;
    private String deleteUrl;

    /**
     * Builds the delete endpoint by appending "/svc/posts/delete" to the server_url string
     * resource. The list is kept by reference, so getItemCount follows whatever the caller's list
     * holds.
     */
    CardViewAdapter(ArrayList<ScheduledPosts> posts, Activity activity, boolean showReschedule) {
        this.posts = posts;
        this.activity = activity;
        this.showReschedule = showReschedule;
        baseUrl = activity.getString(R.string.server_url);
        deleteUrl = baseUrl + "/svc/posts/delete";
    }

    /**
     * Holds one card's views and the post currently bound to it. bindViewHolder replaces post on
     * each rebind, so the click listener, which is set only once here, acts on the post now shown.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView captionView;
        ImageView coverImage;
        ImageView tintView;
        TextView dateTimeView;
        TextView statusView;
        ScheduledPosts post;

        CardViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            captionView = (TextView) itemView.findViewById(R.id.captionTextView);
            coverImage = (ImageView) itemView.findViewById(R.id.coverImageView);
            tintView = (ImageView) itemView.findViewById(R.id.testTint);
            dateTimeView = (TextView) itemView.findViewById(R.id.DateandTime);
            statusView = (TextView) itemView.findViewById(R.id.statusView);

            // Dialog item positions map to the switch cases below: 0 edits and 1 deletes in the
            // first array, and 0 reschedules in the second.
            final String[] options = {"Edit Post", "Delete Post"};
            final String[] optionsResched = {"Reschedule Post"};

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //Debouncing the double tap issue
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();

                        // Preferences are fetched from the tapped view's context on each accepted
                        // tap and stored in the shared adapter field.
                        preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                        editor = preferences.edit();

                        final AlertDialog.Builder alert;
                        alert = new AlertDialog.Builder(v.getContext());

                        if (!showReschedule) {                                                      // normal posts and drafts clicks
                            alert.setTitle("Action").setItems(options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:                                                     // edit post
                                            Log.i(TAG_ID, "Edit was picked");
                                            // These keys are what the caption screen restores:
                                            // with getSaveCaptionFlag true, CaptionFragment
                                            // prefills its box from "caption".
                                            editor.putInt("post_id", post.getId());
                                            editor.putString("caption", post.getCaption());
                                            editor.putLong("DateInMili", post.getDateInMillis());
                                            editor.putBoolean("getSaveCaptionFlag", true);
                                            editor.apply();
                                            Intent editIntent = new Intent(activity, CaptionAndTime.class);
                                            editIntent.putExtra("EditFlag", true);
                                            editIntent.putExtra("ImagePath", post.getImagePath());
                                            activity.startActivityForResult(editIntent, 2);         //edit flag =2
                                            break;
                                        case 1:                                                     // delete post
                                            Log.i(TAG_ID, "Delete was picked");
                                            // The delete runs off the UI thread, and its result is
                                            // handled in onPostExecute.
                                            new SendDELETERequest().execute(post.getId());
                                            break;
                                        default:
                                            Log.i(TAG_ID, "Canceled?");
                                            break;
                                    }
                                }
                            });
                            alert.show();
                        } else {                                                                    // failed history posts clicks
                            alert.setTitle("Action").setItems(optionsResched, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:                                                     // reschedule post
                                            Log.d(TAG_ID, "Rescheduled");
                                            editor.putInt("post_id", post.getId());
                                            editor.putString("caption", post.getCaption());
                                            editor.putLong("DateInMili", post.getDateInMillis());
                                            editor.putBoolean("getSaveCaptionFlag", true);
                                            editor.apply();
                                            Intent rescheduleIntent = new Intent(activity, CaptionAndTime.class);
                                            rescheduleIntent.putExtra("EditFlag", true);
                                            // Apart from this extra, the reschedule path matches
                                            // the edit path: it stores the same preference keys
                                            // and uses the same request code, 2.
                                            rescheduleIntent.putExtra("RescheduleFlag", true);
                                            rescheduleIntent.putExtra("ImagePath", post.getImagePath());
                                            activity.startActivityForResult(rescheduleIntent, 2);
                                            break;
                                        default:
                                            Log.d(TAG_ID, "Canceled?");
                                            break;
                                    }
                                }
                            });
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reflects the list as it is now. Entries the owner adds or removes appear on screen only
        // after the RecyclerView is notified.
        return posts.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder is a CardViewHolder whatever the viewType, which is what lets
        // onBindViewHolder cast without a check.
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CardViewHolder) holder, position);
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.posts_card_items, parent, false);
        CardViewHolder cvh = new CardViewHolder(v);
        return cvh;
    }

    /**
     * Sets every field of the holder for the post at this position, including the status
     * decoration, because holders are reused for other posts as the list scrolls.
     */
    public void bindViewHolder(CardViewHolder holder, int position) {
        ScheduledPosts post = posts.get(position);

        holder.captionView.setText(post.getCaption());

        // Images are cached in memory and on disk, so scrolling back to a card reuses the loaded
        // bitmap instead of loading post.getImagePath() again.
        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        // use ImageViewAware to preserve actual size of image
        ImageViewAware imageViewAware = new ImageViewAware(holder.coverImage, false);
        ImageLoader.getInstance().displayImage(post.getImagePath(), imageViewAware, displayOptions);

        // The pattern gives the abbreviated month, a two-digit day and 12-hour time with an AM/PM
        // marker, using the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd h:mm a");
        String date = simpleDateFormat.format(new Date(post.getDateInMillis()));
        holder.dateTimeView.setText(date);

        // give the current post to the cardviewholder
        holder.post = post;

        // Statuses 2 to 6 have a text and a tint. Any other value clears both, since a recycled
        // holder still shows those of the post it held before.
        switch (post.getStatus()) {
            case 2:                                                         // POSTING
                holder.statusView.setText(R.string.posting);
                // View.setForeground is available from API 23 (M) on. Older devices instead show
                // the tint through the separate tintView that sits over the cover.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(new ColorDrawable(0x59999900));
                } else {
                    holder.tintView.setVisibility(View.VISIBLE);
                    holder.tintView.setBackground(new ColorDrawable(0x59999900));
                }
                break;
            case 3:                                                         // POSTED
                holder.statusView.setText(R.string.posted);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(new ColorDrawable(0x59008900));
                } else {
                    holder.tintView.setVisibility(View.VISIBLE);
                    holder.tintView.setBackground(new ColorDrawable(0x59008900));
                }
                break;
            case 4:                                                         // FAILED (unknown error)
                holder.statusView.setText(R.string.failed_unknown);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(new ColorDrawable(0x59890000));
                } else {
                    holder.tintView.setVisibility(View.VISIBLE);
                    holder.tintView.setBackground(new ColorDrawable(0x59890000));
                }
                break;
            case 5:                                                         // FAILED (incorrect user and password)
                holder.statusView.setText(R.string.failed_user_pass);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(new ColorDrawable(0x59890000));
                } else {
                    holder.tintView.setVisibility(View.VISIBLE);
                    holder.tintView.setBackground(new ColorDrawable(0x59890000));
                }
                break;
            case 6:                                                         // FAILED (error in logging into ig)
                holder.statusView.setText(R.string.failed_login_err);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(new ColorDrawable(0x59890000));
                } else {
                    holder.tintView.setVisibility(View.VISIBLE);
                    holder.tintView.setBackground(new ColorDrawable(0x59890000));
                }
                break;
            default:
                holder.statusView.setText("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.coverImage.setForeground(null);
                } else {
                    // Below API 23 the tint lives on tintView, so hiding it clears the tint. From
                    // API 23 on, this switch never changes tintView's visibility.
                    holder.tintView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /*---------------------------------
     | Cleaning/deleting work on posts |
     -----------------------------------*/

    private class SendDELETERequest extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Runs on the UI thread before the request. It reads the displayed account's index from
         * "DisplayAcc" and keeps that account's name, the account count and the pro status in
         * adapter fields for onPostExecute. With DisplayAcc 1 it reads "id_1" and "Uname_1", then
         * "is_Pro_" followed by that id.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This also replaces the adapter's preferences field, which doInBackground then reads
            // for the token.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

            String userId = preferences.getString("id_" + preferences.getInt("DisplayAcc", 0),null);
            userListSize = preferences.getInt("User_list_size", 0);
            username = preferences.getString("Uname_" + preferences.getInt("DisplayAcc", 0),null);

            isPro = preferences.getBoolean("is_Pro_" + userId, false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.i(TAG_ID, "sendDeleteRequest Task called");

            try {
                // Only the first argument is used; the one execute call above passes a single post
                // id.
                int postId = params[0];
                URL url = new URL(deleteUrl);
                String token = preferences.getString("SavedDisplayToken", null);
                Log.d(TAG_ID, "check token present: " + (token != null));
                Log.d(TAG_ID, "check id " + postId);

                // Sending the delete request to the backend
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();

                // Send post data parameters
                FormBody formBody = new FormBody.Builder()
                        .add("token", token)
                        .add("id", String.valueOf(postId))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response;
                // An IOException from execute ends the task with false. This includes a connect or
                // read that exceeds the 15 s or 25 s limits set above.
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    Log.e(TAG_ID, "sendDeleteRequest Task: socket timeout");
                    e.printStackTrace();
                    return false;
                }

                if (response == null) {
                    throw new IOException(" Response is empty ");
                } else {
                    Log.i(TAG_ID, "delete request was sent!");
                    Log.d(TAG_ID, "Checking response: " + response.body().toString());
                    // The body is closed before returning so that the connection is released.
                    // Success means an HTTP status from 200 to 299.
                    response.body().close();
                    return response.isSuccessful();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If an exception happened, false will be returned
            return false;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);

            // false covers every failure path of doInBackground, including non-2xx responses. It
            // only shows a toast and leaves the list and preferences unchanged.
            if (!response) {
                Toast.makeText(activity.getApplicationContext(),
                        "Could not delete your post. Try again later.",
                        Toast.LENGTH_SHORT).show();
            } else {
                editor = preferences.edit();

                // For clevertap
                try {
                    // cleverTapApi is an adapter field, so if getInstance throws, the field keeps
                    // whatever an earlier delete set. It stays null if no call has succeeded, and
                    // the reports below are then skipped.
                    cleverTapApi = CleverTapAPI.getInstance(activity.getApplicationContext());
                }catch (CleverTapMetaDataNotFoundException e) {
                    Log.e(TAG_ID, "haven’t specified your CleverTapAccount ID and/or the Account Token in your AndroidManifest.xml");
                }
                catch (CleverTapPermissionsNotSatisfied e) {
                    Log.e(TAG_ID, "haven’t requested the required permissions in your AndroidManifest.xml");
                }

                ArrayList<String> usernames = new ArrayList<>();

                // Rebuilds the full username list from "Uname_0" up to "Uname_" plus (userListSize
                // minus one). With 3 accounts that is three keys, and a missing key adds a null
                // entry.
                for (int count = 0; count < userListSize; count++) {
                    usernames.add(preferences.getString("Uname_" + count,null));
                }
                if (cleverTapApi != null) {
                    cleverTapApi.profile.setMultiValuesForKey("usernames", usernames);
                }

                Log.d(TAG_ID, "number of accounts: " + userListSize);
                Log.d(TAG_ID, "username: " + username);
                Log.d(TAG_ID, "is Pro: " + isPro);

                // For Clevertap events
                final HashMap<String, Object> props = new HashMap<>();
                props.put("Number_Accounts", userListSize);
                props.put("Is_Pro", isPro);
                props.put("Username",username);
                if (cleverTapApi != null) {
                    cleverTapApi.event.push("Deleted Post", props);
                }

                // The flag is applied before ScheduleActivity is started, so the in-memory value
                // is already true when that activity runs.
                editor.putBoolean("deleted", true);
                editor.apply();
                Intent intent = new Intent(activity, ScheduleActivity.class);
                // REORDER_TO_FRONT brings an existing ScheduleActivity in the task to the front
                // instead of creating a second one. A new instance is created only if none exists.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
            }
        }
    }
}
