/*
 * Shows a three-page swipeable membership pitch with a row of indicator dots under it. onCreate
 * builds the adapter, finds the three dot views, wires the trial button to a notice, then attaches
 * the pager and marks the dot for page 0. SectionsPagerAdapter turns each zero-based position into
 * a one-based section number for PlaceholderFragment. PlaceholderFragment subtracts one again to
 * index its image, title and subtitle arrays. Page changes come back through onPageSelected into
 * currentPage and updateIndicators.
 */
package io.pridaza.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Three-page membership pager. Each page has one indicator dot, and currentPage always holds the
 * position of the page the dots show as selected.
 */
public class SubscribeActivity extends AppCompatActivity {
    /**
     * Starts at 0, so the pager opens on the first page and the first dot is green before any
     * swipe.
     */
    int currentPage = 0;
    private ImageView[] indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Array order is page order: index i must be the dot for pager position i, because
        // updateIndicators compares i directly with the position.
        indicators = new ImageView[] {
                (ImageView)findViewById(R.id.sub_indicator_0),
                (ImageView)findViewById(R.id.sub_indicator_1),
                (ImageView)findViewById(R.id.sub_indicator_2),
        };

        TextView startTrialText = (TextView)findViewById(R.id.startTrial);
        startTrialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the trial text starts nothing; every tap only shows this short notice.
                Toast.makeText(getApplicationContext(), "Unavailable at this time",
                        Toast.LENGTH_SHORT).show();
            }
        });

        ViewPager mViewPager = (ViewPager) findViewById(R.id.sub_viewPager);
        // Both pager blocks are guarded against a layout without the pager view. The dots are set
        // either way, so with no pager the first dot simply stays selected.
        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(currentPage);
        }
        // Called directly because the listener is only attached below, so setting the current item
        // above fires no onPageSelected that could mark the dots.
        updateIndicators(currentPage);
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    updateIndicators(currentPage);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Marks exactly one dot green and resets the rest; a position outside 0..2 leaves every dot
     * unselected. For example, position 1 gives unselected, green, unselected.
     */
    void updateIndicators(int position) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_green : R.drawable.indicator_unselected
            );
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * These three arrays are parallel and indexed by section number minus one. Section 2
         * therefore shows cans_final with ALWAYS HERE TO HELP and Get Priority.
         */
        int[] images = {
                R.drawable.member_calander,
                R.drawable.cans_final,
                R.drawable.waiting_line
        };

        String[] titles = {
                "SET YOUR POSTS FREE",
                "ALWAYS HERE TO HELP",
                "VIP ACCESS" };

        String[] subtitles = {
                "Unlimited Scheduled Posts",
                "Get Priority",
                "Get Features Before Everyone Else"
        };

        ImageView imageView;

        /**
         * Keeps the one-based section in the argument bundle rather than in a field, so the value
         * is still there when the framework recreates the fragment from its arguments.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_subscribe, container, false);
            TextView titleView = (TextView) rootView.findViewById(R.id.sub_title);
            // A section number outside 1..3 would throw ArrayIndexOutOfBoundsException here; the
            // adapter below only passes 1, 2 or 3.
            titleView.setText(titles[getArguments().getInt("section_number") - 1]);
            TextView subtitleView = (TextView) rootView.findViewById(R.id.sub_detail);
            subtitleView.setText(subtitles[getArguments().getInt("section_number") - 1]);
            imageView = (ImageView)rootView.findViewById(R.id.sub_img);
            imageView.setBackgroundResource(images[getArguments().getInt("section_number") - 1]);
            return rootView;
        }
    }

    /**
     * getCount fixes the pager at three pages, which matches the three indicator dots and the
     * three entries in each PlaceholderFragment array.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Converts the zero-based position to a one-based section. For example, position 0
            // becomes section 1, which the fragment turns back into array index 0.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            // Reached only for positions outside 0..2, which getCount never produces.
            return null;
        }
    }
}
