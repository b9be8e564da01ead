/*
 * Shows the user's own content in a bottom-sheet dialog with a back button, a title and a tabbed
 * ViewPager backed by ContentPagerAdapter. onCreateView builds the pager, calls setupTabs to
 * replace each tab with an icon view, attaches TabColorListener to recolor icons on selection, and
 * selects tab 0. The order matters: setupWithViewPager must create the tabs before setupTabs runs,
 * and the listener needs the custom views. A show listener then installs SheetStateCallback on the
 * sheet's behavior.
 */
package com.welderex.usercontent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.welderex.content.ContentPagerAdapter;
import com.welderex.utils.AppLog;
import com.live.hootout.R;

public class UserContentFragment extends BottomSheetDialogFragment {


    /**
     * TabLayout and ViewPager
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView userNameView;
    /**
     * String resources shown as icon text, read by setupTabs at each tab's position, so there must
     * be at least as many entries as the adapter has pages.
     */
    private int[] tabIcons = {
            R.string.icon_all_content,
            R.string.icon_heart,
            R.string.icon_info_circled
    };
    private TextView backButton;


    /**
     * The arguments bundle is set but stays empty.
     */
    public static UserContentFragment newInstance() {
        UserContentFragment userContentFragment = new UserContentFragment();

        Bundle args = new Bundle();

        userContentFragment.setArguments(args);
        return userContentFragment;
    }

    public UserContentFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.verbose("FRAGMENT_LIFECYCLE",
                "onCreateDialog()");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the window animation style before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetWindowAnimation;

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_content, container, false);


        backButton = v.findViewById(R.id.btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        userNameView = v.findViewById(R.id.tv_user_name);
        userNameView.setText(getResources().getString(R.string.my_content));

        final RelativeLayout tab_layout_and_tab_selection_item = v.findViewById(R.id.rl_tablayout);
        /**
         * Tablayout and ViewPager set up
         */
        tabLayout = v.findViewById(R.id.tablayout_options);
        viewPager = v.findViewById(R.id.vp_viewpager);
        viewPager.setAdapter(new ContentPagerAdapter(getChildFragmentManager()));
        // Creates one tab per adapter page and discards earlier tabs, so setupTabs must come after
        // this.
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();

        tabLayout.addOnTabSelectedListener(new TabColorListener());

        viewPager.setCurrentItem(0);
        // If tab 0 is already selected, select() reports a reselection, which TabColorListener
        // also colors red.
        selectTab(0);


        // The design_bottom_sheet view and its behavior can be looked up only once the dialog is
        // shown.
        requireDialog().setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setBottomSheetCallback(new SheetStateCallback(this, behavior));
        });
        return v;
    }

    /**
     * Two of the callbacks color the icon welderex_red and one colors it gray_divider. Each expects
     * a tvIconText inside the tab's view.
     */
    private class TabColorListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            TextView iconView = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);
            iconView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.welderex_red));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            TextView iconView = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);
            iconView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.gray_divider));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            TextView iconView = (TextView) tab.getCustomView().findViewById(R.id.tvIconText);
            iconView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.welderex_red));
        }
    }

    /**
     * Inflating with a null root ignores the layout params of custom_tab's root. The padding
     * values are in pixels, not dp.
     */
    private void setupTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
            TextView tabOne = (TextView) relativeLayout.findViewById(R.id.tvIconText);
            tabOne.setText(getResources().getString(tabIcons[i]));
            tabOne.setPadding(5, 0, 5, 0);
            tabLayout.getTabAt(i).setCustomView(relativeLayout);
        }
    }


    /**
     * getTabAt returns null for an index outside the tab range; the only call passes 0.
     */
    private void selectTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        View customView = tab.getCustomView();
        // The view may be null; the tab is still selected either way.
        if (null != customView) {
            customView.setSelected(true);
        }
        tab.select();
    }

}
