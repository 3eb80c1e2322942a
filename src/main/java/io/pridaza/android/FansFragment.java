/*
 * AdmirersFragment bound to fragment3's list and no-data views and to the fansArray_ prefs key.
 */
package io.pridaza.android;

/**
 * Shows the stored fans list (fansArray_) for the displayed account, as AdmirersFragment does.
 */
public class FansFragment extends AdmirersFragment {

    public FansFragment() {
        super(R.layout.fragment3, R.id.fanslist, R.id.noData3, "fansArray_");
    }
}
