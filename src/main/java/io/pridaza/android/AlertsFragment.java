/*
 * Inflates the Alerts tab and lets its two switch rows swap the Settings container over to
 * GeneralFragment or MemberFragment.
 */
package io.pridaza.android;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Alerts tab of Settings. It holds only the switch rows back to General and Member.
 */
public class AlertsFragment extends Fragment {

	/**
	 * Time of the last accepted tap, from SystemClock.elapsedRealtime. Starting at 0 lets the
	 * first tap through.
	 */
	private long lastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.alerts_tab_fragment, container, false);

		View.OnClickListener switchTab = new View.OnClickListener() {
			@Override
			public void onClick(View row) {
				// Taps within a second of the last accepted one are ignored. A tap 400 ms after
				// the previous one does nothing, so a double tap cannot queue two replace
				// transactions.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Fragment tab = row.getId() == R.id.switchToGeneral ? new GeneralFragment() : new MemberFragment();
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.SettingsFragmentContainer, tab).commit();
			}
		};
		v.findViewById(R.id.switchToGeneral).setOnClickListener(switchTab);
		v.findViewById(R.id.switchToMember).setOnClickListener(switchTab);
		return v;
	}
}
