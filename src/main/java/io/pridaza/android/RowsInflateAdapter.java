/*
 * Binds a list of account rows, each with a profile image, a username, a name and a follow button,
 * and shows them fifty at a time as pageMultiplier grows. Tapping a row asks whether to open the
 * account in the Instagram app, and falls back to a browser or the store listing. Tapping the
 * button flips the row's following flag at once, redraws and rebinds the button, sets dataChanged
 * and sends the change to the server on a background task, which shows a toast only if the request
 * fails. One lastClickTime is shared by row taps and button taps, so any two taps within a second
 * count as one.
 */
package io.pridaza.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.pridaza.android.models.InfoModel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class RowsInflateAdapter extends ArrayAdapter {
    /**
     * This is the same list passed to the ArrayAdapter superclass, so follow toggles write into
     * its entries and getItems hands out that same list.
     */
    private List<InfoModel> items;
    private int layoutResId;
    /**
     * Sent as the token form field with every follow or unfollow request.
     */
    private String token;
    private LayoutInflater inflater;
    /**
     * Holds the elapsed-realtime of the last accepted tap, shared by every row and button of this
     * adapter; taps within 1000 ms of it are ignored.
     */
    private long lastClickTime = 0;
    /**
     * Sets how many 50-row pages getCount exposes: 1 shows at most 50 rows and 2 at most 100.
     */
    int pageMultiplier = 1;
    /**
     * Becomes true after any follow toggle; nothing in this class sets it back to false.
     */
    boolean dataChanged = false;

    RowsInflateAdapter(Context context, int layoutResourceId, List<InfoModel> items, String token) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.layoutResId = layoutResourceId;
        this.token = token;
        // The inflater is fetched once here and reused for every row that getView inflates.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when the list offers one, so only the rows first put on
        // screen are inflated.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
        }
        final ProgressBar progressBar = convertView.findViewById(R.id.progressBar);
        ImageView imageView = convertView.findViewById(R.id.activeimage);
        // The progress bar shows while the image loads and hides on success, failure or cancel
        // alike.
        ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
            }
        });
        final TextView usernameView = convertView.findViewById(R.id.activeusername);
        usernameView.setText(items.get(position).getUsername());
        final TextView nameView = convertView.findViewById(R.id.activename);
        nameView.setText(items.get(position).getName());

        final Button angry_btn = convertView.findViewById(R.id.angry_btn);

        // Captured for the button listeners, which send it as the account id.
        final String accountId = items.get(position).getId();
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A tap within one second of any earlier accepted tap in this adapter, on a row or
                // on a button, is dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                AlertDialog.Builder viewBuilder = new AlertDialog.Builder(getContext());
                viewBuilder.setTitle(usernameView.getText());

                viewBuilder.setMessage("View on Instagram")
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A launch intent exists only when the Instagram app is installed;
                                // without one, the store listing for that package is opened
                                // instead.
                                if (view.getContext().getApplicationContext().getPackageManager()
                                        .getLaunchIntentForPackage("com.instagram.android") != null) {
                                    // The _u path form is aimed at the app package, and if no
                                    // activity there resolves it, the plain profile address is
                                    // handed to any handler for that address.
                                    Uri uri = Uri.parse("http://instagram.com/_u/" +
                                            usernameView.getText());
                                    Intent viewIntent =
                                            new Intent(Intent.ACTION_VIEW, uri);

                                    viewIntent.setPackage("com.instagram.android");
                                    // NEW_TASK is set because the activity is started from the
                                    // application context rather than from an activity.
                                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (canResolveIntent(getContext(), viewIntent)) {
                                        view.getContext()
                                                .getApplicationContext()
                                                .startActivity(viewIntent);
                                    } else {
                                        view.getContext()
                                                .getApplicationContext()
                                                .startActivity(
                                                new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("http://instagram.com/" +
                                                                usernameView.getText()))
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.parse("market://details?id=com" +
                                            ".instagram.android"));
                                    view.getContext().getApplicationContext().startActivity(intent);
                                }
                            }
                        }).show();

            }
        });

        // Runs on every bind, so a recycled view's button takes the state and listener of the row
        // now shown.
        bindFollowAction(items.get(position).getFollowing(), angry_btn, position, accountId);

        return convertView;
    }

    @Override
    public int getCount() {
        // Caps the rows at pageMultiplier * 50. For example, with 120 items, a multiplier of 1
        // gives 50 and 2 gives 100, while 3 gives 120 because 150 exceeds the list size.
        if (pageMultiplier * 50 > items.size()) {
            return items.size();
        }
        else {
            return pageMultiplier * 50;
        }
    }

    /**
     * Returns true when at least one activity matches the intent in the default category, so
     * startActivity has a handler to go to.
     */
    private boolean canResolveIntent(Context context, Intent checkIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public List<InfoModel> getItems() {
        return items;
    }

    /**
     * true means the account is followed, so the button offers Unfollow in red; false offers
     * Follow in blue. A null value fails on unboxing.
     */
    private void updateFollowButton(Boolean following, final Button angry_btn) {
        if (following) {
            angry_btn.setBackgroundResource(R.drawable.buttonunfollowcolor);
            angry_btn.setText(R.string.unfollow);
            angry_btn.setTextColor(Color.parseColor("#db404a"));
        }
        else {
            angry_btn.setBackgroundResource(R.drawable.buttonfollowcolor);
            angry_btn.setText(R.string.follow);
            angry_btn.setTextColor(Color.parseColor("#4090DB"));
        }
    }

    /**
     * Draws the button for the current state, then sets a listener that moves it to the opposite
     * state. After each tap it calls itself again so that the next tap goes back the other way.
     * For example, with following true a tap sends unfollow and leaves a listener that will send
     * follow.
     */
    private void bindFollowAction(Boolean following, final Button angry_btn, final int position, final String id) {
        Log.d("4 lists adapter", "do you follow this account: " + following);
        updateFollowButton(following, angry_btn);

        if (following) {
            angry_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // The model and the button are changed before the request is sent, and the
                    // request's result does not change them back.
                    items.get(position).setFollowing(false);
                    updateFollowButton(items.get(position).getFollowing(), angry_btn);

                    // The parameters are the account id and the endpoint action, read as
                    // strings[0] and strings[1] in requestFollowChange.
                    new Follow_Unfollow_Func().execute(new String[] {id, "unfollow"});
                    bindFollowAction(items.get(position).getFollowing(), angry_btn, position, id);

                    dataChanged = true;
                }
            });
        }
        else {
            angry_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    items.get(position).setFollowing(true);
                    updateFollowButton(items.get(position).getFollowing(), angry_btn);

                    new Follow_Unfollow_Func().execute(new String[] {id, "follow"});
                    bindFollowAction(items.get(position).getFollowing(), angry_btn, position, id);

                    dataChanged = true;
                }
            });
        }
    }

    /**
     * Runs requestFollowChange off the main thread and passes its Boolean result to
     * showErrorIfFailed on the main thread.
     */
    private class Follow_Unfollow_Func extends AsyncTask {  // AsyncTask class that will be done in the background
        @Override
        protected Object doInBackground(Object[] params) {
            return requestFollowChange((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showErrorIfFailed((Boolean) result);
        }

        protected Boolean requestFollowChange(String...strings) {
            Log.d("4 lists adapter", "Follow/Unfollow Task: param 1: " + strings[0]);
            Log.d("4 lists adapter", "Follow/Unfollow Task: param 2: " + strings[1]);
            // Builds the endpoint from the server_url string, then /svc/, then the action, so an
            // action of follow ends the path in /svc/follow.
            String toUrl = getContext().getString(R.string.server_url) + "/svc/" + strings[1];
            URL url;
            Response response;
            Boolean success = false;
            try {
                url = new URL(toUrl);
                // A new client with a 15 s connect timeout and a 25 s read timeout is built for
                // each request.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();
                // Posts the session token and the account id as form fields.
                FormBody formData = new FormBody.Builder()
                        .add("token", token)
                        .add("id", strings[0])
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formData)
                        .build();
                // A network failure or timeout returns false here, without reaching the outer
                // handlers.
                try {
                    response = client.newCall(request).execute();
                }
                catch (IOException streamException) {
                    Log.e("4 lists adapter", "Follow/Unfollow Task: socket timeout");
                    streamException.printStackTrace();
                    return success;
                }
                if (response == null) {
                    throw new IOException(" Response is empty ");
                }
                Log.i("4 lists adapter", "follow/unfollow request was sent!");
                Log.d("4 lists adapter", "Checking response: " + response.body().toString());
                // Closing the body releases the connection, and only the HTTP status decides the
                // result, so any 2xx code counts as success.
                response.body().close();
                success = response.isSuccessful();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Stays false unless a response with a 2xx status arrived.
            return success;
        }

        protected void showErrorIfFailed(Boolean result) {
            super.onPostExecute(result);
            // A false result from any of the failure paths above shows a short toast, while
            // success shows nothing.
            if (!result) {
                Toast.makeText(getContext(),
                        "Could not follow/unfollow, try again later", Toast
                        .LENGTH_SHORT).show();
            }
        }
    }
}
