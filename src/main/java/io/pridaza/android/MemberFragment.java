/*
 * Settings tab that shows whether the displayed account is a member, offers a matching button, and
 * links to the General and Alerts tabs. Membership comes from the is_Pro_ preference for the
 * account's id. Members get a red unsubscribe button that only shows a toast; others get a green
 * subscribe button that opens SubscribeActivity. The two tab links share one lastClickTime and
 * replace the contents of SettingsFragmentContainer.
 */
package io.pridaza.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MemberFragment extends Fragment {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
	Button subscribeButton;
	private long lastClickTime = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.member_tab_fragment, container, false);
		// Loaded from assets each time the view is created and applied to the button in both
		// branches.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Nunito-Light.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();


        int displayAcc =  prefs.getInt("DisplayAcc", 0);
        String acc_id = prefs.getString("id_" + displayAcc, null);
        // The default is false, so a missing entry, or a null id that makes the key is_Pro_null,
        // leads to the subscribe path.
        boolean isPro = prefs.getBoolean("is_Pro_" + acc_id, false);
        // One transaction per view, captured by both tab-switching listeners below.
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        TextView memberText = (TextView) v.findViewById(R.id.memberText);

        LinearLayout buttonSubscribeLayout = (LinearLayout) v.findViewById(R.id.buttonSubscribeLayout);
        subscribeButton = (Button) v.findViewById(R.id.buttonSubscribe);

        if (isPro) {
            memberText.setText(R.string.you_member);
            /* set up unsubscribe button */
            subscribeButton.setTypeface(tf);
            subscribeButton.setText(R.string.unsubscribe_btn_text);
            subscribeButton.setBackgroundResource(R.drawable.red_unsubscribe_button);

            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No request is made; the tap only shows a short toast.
                    Toast.makeText(MemberFragment.this.getContext(), "Unavailable at the moment", Toast.LENGTH_SHORT).show();
                }
            });

        }  else {
            memberText.setText(R.string.you_not_member);
            /* set up subscribe button */
            subscribeButton.setTypeface(tf);
            subscribeButton.setText(R.string.subscribe_btn_text);
            subscribeButton.setBackgroundResource(R.drawable.green_subscribe_button);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hosting activity is the context for the intent.
                    Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                    startActivity(intent);
                }
            });
        }


        LinearLayout switchToGeneral = (LinearLayout) v.findViewById(R.id.switchToGeneral);
        LinearLayout switchToAlerts = (LinearLayout) v.findViewById(R.id.switchToAlerts);

        switchToGeneral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps within 1000 ms of the last accepted tap on either link are dropped; after
				// an accepted tap at 2000 ms, a tap at 2900 is ignored and one at 3100 goes
				// through.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				GeneralFragment generalFragment = new GeneralFragment();
				transaction.replace(R.id.SettingsFragmentContainer, generalFragment);
				transaction.commit();
			}
		});

        switchToAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				AlertsFragment alertsFragment = new AlertsFragment();
				transaction.replace(R.id.SettingsFragmentContainer, alertsFragment);
				transaction.commit();
			}
		});
		
		return v;
	}
	
}
