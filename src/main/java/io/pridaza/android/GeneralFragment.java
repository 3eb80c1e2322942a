/*
 * Settings tab with four links. Two replace the contents of SettingsFragmentContainer with
 * AlertsFragment or MemberFragment, one opens FAQLinkActivity and one opens the Smooch
 * conversation screen. All four listeners share lastClickTime, so a tap on any of them blocks
 * every other tap for one second.
 */
package io.pridaza.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.smooch.ui.ConversationActivity;

public class GeneralFragment extends Fragment {

	/**
	 * Milliseconds from SystemClock.elapsedRealtime, which keeps counting through deep sleep and
	 * does not change with the wall clock.
	 */
	private long lastClickTime = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.general_tab_fragment, container, false);

		// Created once per view and captured by both fragment-switching listeners.
		final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		LinearLayout switchToAlerts = (LinearLayout) v.findViewById(R.id.switchToAlerts);
		LinearLayout switchToMember = (LinearLayout) v.findViewById(R.id.switchToMember);

		TextView linkFAQ = (TextView) v.findViewById(R.id.linkFAQ);
		TextView linkSmooch = (TextView) v.findViewById(R.id.linkSmooch);

		switchToAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps within 1000 ms of the last accepted one are dropped; after an accepted tap
				// at 5000 ms, a tap at 5600 is ignored and one at 6100 goes through.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				AlertsFragment alertsFragment = new AlertsFragment();
				transaction.replace(R.id.SettingsFragmentContainer, alertsFragment);
				transaction.commit();
			}
		});

		switchToMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				MemberFragment memberFragment = new MemberFragment();
				transaction.replace(R.id.SettingsFragmentContainer, memberFragment);
				transaction.commit();
			}
		});

		linkFAQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent faqIntent = new Intent(getActivity(), FAQLinkActivity.class);
				startActivity(faqIntent);
			}
		});

		linkSmooch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				// Opens the Smooch chat using this fragment's context.
				ConversationActivity.show(getContext());
			}
		});

		return v;
	}
	
}
