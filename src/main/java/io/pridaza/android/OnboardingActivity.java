/*
 * Runs a three-page intro pager and then opens Login. The activity keeps currentPage in step with
 * the pager and the three indicator images, and shows the finish button instead of the next button
 * on the last page. Both skip and finish start Login and close this activity. SectionsPagerAdapter
 * creates one PlaceholderFragment per page, with a section number one above the page index. Each
 * fragment picks its title, description, label, background image and GIF from parallel arrays by
 * that number minus one.
 */
package io.pridaza.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OnboardingActivity extends AppCompatActivity {

    CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        nextButton = (ImageButton) findViewById(R.id.intro_btn_next);
        Button skipButton = (Button) findViewById(R.id.intro_btn_skip);
        finishButton = (Button) findViewById(R.id.intro_btn_finish);
        ImageView zero = (ImageView) findViewById(R.id.intro_indicator_0);
        ImageView one = (ImageView) findViewById(R.id.intro_indicator_1);
        ImageView two = (ImageView) findViewById(R.id.intro_indicator_2);
        rootLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        // Order matters: indicators[i] marks page i in updateIndicators.
        indicators = new ImageView[]{zero, one, two};


        // Configure the view pager to use pagerAdapter and start on the current page.
        pager = (ViewPager) findViewById(R.id.container);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            // currentPage is 0 at this point, so the pager opens on the first page.
            pager.setCurrentItem(currentPage);
        }

        // Set initial indicator style.
        updateIndicators(currentPage);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {

                // Swipes also update currentPage, so the next button continues from whatever page
                // the user swiped to.
                currentPage = pos;
                updateIndicators(currentPage);

                // Show the finish button instead of the next button on the last page.
                nextButton.setVisibility(pos == 2 ? View.GONE : View.VISIBLE);
                finishButton.setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next is hidden on page 2, so taps only happen on pages 0 and 1 and currentPage
                // reaches at most 2.
                currentPage++;
                pager.setCurrentItem(currentPage, true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip and finish do the same thing; finish() removes this activity so back does
                // not return to the intro.
                Intent intent = new Intent(OnboardingActivity.this, Login.class);
                startActivity(intent);
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnboardingActivity.this, Login.class);
                startActivity(intent);
                finish();

            }
        });



    }

    private ViewPager pager;
    private ImageView[] indicators;
    private ImageButton nextButton;
    private Button finishButton;
    /**
     * Package-private and shared by the page listener, the next button and updateIndicators.
     */
    int currentPage = 0;




    /**
     * Gives the selected drawable to the indicator at position and the unselected one to all
     * others; for example, position 1 marks only the middle indicator.
     */
    void updateIndicators(int position) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Page index 0 to 2 becomes section number 1 to 3.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {

            // Fixed page count; the indicators, the pos == 2 checks and the fragment arrays all
            // assume three pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 2 returns null.
            String title = null;
            switch (position) {
                case 0:
                    title = "SECTION 1";
                    break;
                case 1:
                    title = "SECTION 2";
                    break;
                case 2:
                    title = "SECTION 3";
                    break;
            }
            return title;
        }
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";


        ImageView centerImage;
        GifImageView videoView;
        /**
         * Parallel arrays indexed by section number minus one, with entry 0 for the first page. A
         * 0 here passes 0 to setBackgroundResource, which removes the background, so only the
         * first page shows an image.
         */
        int[] images = {
                R.mipmap.pridaza_logo,
                0,
                0
        };

        int[] gifs = {
                R.raw.welcome_g,
                R.raw.analytics_g,
                R.raw.scheduling_g
        };

        /**
         * Empty strings leave the title and description blank on the first page, and the empty
         * image_labels leave pages two and three without a label.
         */
        String[] titles={
                "",
                "KNOW YOUR AUDIENCE",
                "ALWAYS STAY ACTIVE",
        };

        String descriptions[] = {
                "",
                "Simple analytics to help you understand your followers",
                "Schedule posts in advance and let us handle the rest"
        };

        String image_labels[] = {
                "Scheduling And Analytics For Instagram",
                "",
                ""
        };

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the fragment manager
            // restores when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        /**
         * Saved in onSaveInstanceState and read back on recreation; 0 for a fresh fragment.
         */
        private int position;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);


            System.out.println("finding video: " +  R.id.videoView);

            TextView title_label = (TextView) rootView.findViewById(R.id.title_label);
            title_label.setText(titles[getArguments().getInt(ARG_SECTION_NUMBER) - 1]);
            System.out.println("arg numbers test: " + ( getArguments().getInt(ARG_SECTION_NUMBER) -1));
            // Index 2 is the third page, whose title gets the Schedule_Post_Page_color color.
            if (getArguments().getInt(ARG_SECTION_NUMBER) -1 == 2) {
                title_label.setTextColor(ContextCompat.getColor(getContext(),R.color.Schedule_Post_Page_color));
            }

            TextView image_label = (TextView) rootView.findViewById(R.id.image_label);
            image_label.setText(image_labels[getArguments().getInt(ARG_SECTION_NUMBER) -1]);

            TextView section_label = (TextView) rootView.findViewById(R.id.section_label);
            section_label.setText(descriptions[getArguments().getInt(ARG_SECTION_NUMBER) -1]);

            centerImage = (ImageView) rootView.findViewById(R.id.center_img);
            centerImage.setBackgroundResource(images[getArguments().getInt(ARG_SECTION_NUMBER) -1]);

            if (savedInstanceState != null) {
                position = savedInstanceState.getInt("position");

            } else {
                position = 0;
            }

            videoView = (GifImageView) rootView.findViewById(R.id.videoView);
            videoView.setImageResource(gifs[getArguments().getInt(ARG_SECTION_NUMBER)-1]);
            MediaController mediaController = new MediaController(getContext());
            // The cast assumes the view's drawable is a GifDrawable and throws ClassCastException
            // otherwise.
            mediaController.setMediaPlayer((GifDrawable) videoView.getDrawable());
            mediaController.setAnchorView(videoView);

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores position so the savedInstanceState branch in onCreateView can restore it.
            outState.putInt("position", position);
        }

    }

}
