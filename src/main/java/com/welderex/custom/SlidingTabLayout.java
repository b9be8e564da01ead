package com.welderex.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welderex.utils.AppUtils;
import com.live.hootout.R;

/**
 * Tab indicator for a {@link ViewPager} which scrolls along with the pager and marks the
 * selected tab.
 * <pre>
 * SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
 * tabs.setViewPager(pager);
 * </pre>
 */
public class SlidingTabLayout extends HorizontalScrollView {
	/**
	 * Size in sp for default tab views. It is read only while tabs are built, so set it before
	 * setViewPager.
	 */
	private int tabTextSize = 30;
	private SparseArray<String> tabTitles = new SparseArray<String>();
	private ColorStateList tabTextColor = null;
	/**
	 * Gap in pixels kept between the left edge and the selected tab. For example, 24dp at density
	 * 2.0 gives 48px.
	 */
	private int titleOffset;

	
	/**
	 * Strip holding the tab views.
	 */
	private final SlidingTabStrip mTabStrip;

	private static final int TITLE_OFFSET_DIPS = 24;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener onPageChangeListener;

	/**
	 * Set the custom {@link SlidingTabLayout.TabColorizer} to be used.
	 * 
	 * If you only require simple custmisation then you can use
	 * {@link #setSelectedIndicatorColors(int...)} to achieve similar effects.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.setCustomTabColorizer(tabColorizer);
	}
	
	/**
	 * These are read only in populateTabStrip, so changes apply at the next setViewPager. A
	 * tabViewLayoutId of 0 means the default TextView is used.
	 */
	private boolean distributeEvenly;
	private int tabViewLayoutId;
	private int tabViewTextViewId;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		mTabStrip = new SlidingTabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Brings the current page's tab into view once the layout is attached.
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Builds one tab per adapter page. With a custom layout, tabViewTextViewId must name a
	 * TextView in it, or the layout root must itself be a TextView. Otherwise tabTitleView stays
	 * null.
	 */
	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;
			
			if (tabViewLayoutId != 0) {
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, mTabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}
			
			// The selector color is applied first. A tabTextColor set through setTextColor
			// overrides it below.
			tabTitleView.setTextColor(getResources().getColorStateList(R.color.slidingtabselectorcolor));
			
			if (distributeEvenly) {
				// Zero width with weight 1 gives every tab an equal share of the strip. The cast
				// requires LinearLayout.LayoutParams.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			if(tabTextColor!=null)
			tabTitleView.setTextColor(tabTextColor);
			tabView.setOnClickListener(tabClickListener);
			// A content description is set only for positions that have an entry in tabTitles.
			String desc = tabTitles.get(i,null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}
			
			mTabStrip.addView(tabView);
			// Only the current page's tab starts out selected.
			if (i == viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			}
		}
	}
	
	

	/**
	 * Scrolls so that the tab at position, moved by extraOffset, sits titleOffset from the left.
	 * An empty strip or an out-of-range position is ignored. For example, a tab at left 300 with
	 * extraOffset 0 and titleOffset 48 scrolls to 252.
	 */
	private void scrollToTab(int position, int extraOffset) {
		int tabStripChildCount = mTabStrip.getChildCount();
		if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
			return;
		}

		View selectedChild = mTabStrip.getChildAt(position);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + extraOffset;

			// The first tab at rest gets no offset, so it scrolls to its own left edge with no
			// gap.
			if (position > 0 || extraOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Create a default view to be used for tabs. This is used when no custom tab layout is set.
	 */
	protected TextView createDefaultTabView(Context context) {

		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
		textView.setTypeface(Typeface.DEFAULT_BOLD);

		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);

		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		AppUtils.applyIconFont(textView, context);

		// Any failure here keeps the TextView's own color. populateTabStrip sets the color again
		// afterwards anyway.
		try {
			int color = getResources().getColor(R.color.welderex_red);
			textView.setTextColor(ColorStateList.valueOf(color));
		} catch (Exception e) {

		}

		return textView;
	}

	public void setCurrentItem(int item) {
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
	}

	/**
	 * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} any
	 * {@link ViewPager.OnPageChangeListener} must be set through this method, so that the layout
	 * can update its scroll position correctly.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// The pager's own listener is replaced in setViewPager. This listener receives every event
		// forwarded from there.
		this.onPageChangeListener = listener;
	}

	/**
	 * Sets the colors to be used for indicating the selected tab.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		mTabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Sets the associated view pager and builds one tab per page.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Clearing first stops repeated calls from duplicating tabs. A null pager leaves the strip
		// empty.
		mTabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(new PageChangeListener());
			populateTabStrip();
		}
	}

	/**
	 * Interface definition for a callback to be invoked when a tab is selected.
	 */
	public interface TabColorizer {

		/**
		 * @return return the color of the indicator used when {@code position} is selected.
		 */
		int getIndicatorColor(int position);
	}

	/**
	 * Maps the clicked view back to its page index by identity.
	 */
	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				if (v == mTabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Keeps the strip's indicator and scroll in step with the pager, then forwards each event to
	 * onPageChangeListener.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int scrollState;
		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {

			int tabStripChildCount = mTabStrip.getChildCount();
			
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}
			mTabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = mTabStrip.getChildAt(position);
			// Scroll follows the drag. For example, offset 0.5 on a 200px tab adds 100px.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			
			scrollToTab(position, extraOffset);

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			
			
		}

		@Override
		public void onPageSelected(int position) {
			// While the pager is dragging or settling, onPageScrolled already moves the indicator
			// and the scroll. Only a selection reported while idle is applied here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				
				mTabStrip.onViewPagerPageChanged(position, 0);
				scrollToTab(position, 0);
			}
			
			
			// Leaves exactly one tab selected.
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				mTabStrip.getChildAt(i).setSelected(position == i);  // making selectable
				
			}
			
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(position);
			}
			
		}
		
		
		
	}
	
	
	public void setDistributeEvenly(boolean distributeEvenly){
		this.distributeEvenly = distributeEvenly;
	}

	public void setTAB_VIEW_TEXT_SIZE_SP(int sIZE) {
		this.tabTextSize = sIZE;
	}

	public void setTextColor(ColorStateList colorStateList) {
		this.tabTextColor = colorStateList;
		
	}
	

	 

}
