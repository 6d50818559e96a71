/*
 * Wraps a horizontal row of tabs in a scroll view and keeps it in step with a ViewPager.
 * setViewPager builds one tab per adapter page and registers a listener on the pager. The pager's
 * scroll callbacks pass a page index and a fraction to the strip, which redraws the indicator
 * between two tabs. Selecting a page re-highlights the tabs and posts a scroll that centres the
 * chosen one. Tabs are built only inside setViewPager, so the pager needs its adapter before that
 * call. The colorizer is read at every draw, so changing it only needs an invalidate.
 */
package ru.selnevia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip of tabs for a {@link ViewPager}: one text tab per page, titled by the
 * adapter's getPageTitle. A tap selects the page; the indicator under the selected tab follows the
 * pager, coloured by the {@link TabColorizer} (white by default).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Receives the tab under the indicator; during a swipe this becomes the next tab once the
     * indicator is at least halfway to it.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int TAB_PADDING_DP = 16;
    private static final int INDICATOR_HEIGHT_DP = 3;
    /**
     * Opacity for every tab except the selected one, which gets full opacity in selectTab.
     */
    private static final float UNSELECTED_TAB_ALPHA = 0.7f;

    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the width when they fit, and scroll when they do not.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The strip reads this field in onDraw, so the colour change needs a redraw.
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        // Drops the tabs of any earlier pager; a null pager leaves an empty strip.
        mTabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new PageListener());

        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs; the calls below then find no child at any
        // index, so nothing is drawn or scrolled.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Each click listener keeps its own copy of the index.
            final int position = i;
            TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with fillViewport shares spare width equally when the tabs fit;
            // wrap_content width lets them scroll when they do not.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // The indicator and the highlight start on the pager's current page, with no offset.
        mTabStrip.setPosition(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        int padding = dp(TAB_PADDING_DP);
        tab.setPadding(padding, padding, padding, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setTextColor(Color.WHITE);
        tab.setSingleLine(true);
        TypedValue background = new TypedValue();
        // Uses the theme's pressed-state background only when it resolves to a resource; otherwise
        // the tab has no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            tab.setBackgroundResource(background.resourceId);
        }
        return tab;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density
        // 1.5 gives 4.5 + 0.5, which is 5 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void selectTab(final int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_TAB_ALPHA);
        }
        // Posted so that the tabs have been laid out before scrolling to the selected one.
        post(new Runnable() {
            @Override
            public void run() {
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Takes the scroll x that centres the tab. For example, a tab at left 300 with
                    // width 100 in a 400-wide view gives 300 − 150 = 150. HorizontalScrollView
                    // clamps the target, so tabs near either end stay at the edge.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });
    }

    /**
     * Remembers the scroll state, so onPageSelected knows whether onPageScrolled is already moving
     * the indicator.
     */
    private class PageListener implements ViewPager.OnPageChangeListener {

        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left, and the offset is how far, from 0 up to below 1,
            // the pager has moved towards the next page.
            mTabStrip.setPosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // While the user drags, onPageScrolled moves the indicator; otherwise it jumps here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.setPosition(position, 0f);
            }
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * The row of tabs; draws the indicator under the tab at the current (fractional) position.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private TabColorizer mColorizer;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw when it has no background; without this line the indicator
            // would never be painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // Rounded to the nearest pixel, as in dp().
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        }

        void setPosition(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // mPosition can point past the last tab, for example when there are no tabs; then
            // nothing is drawn.
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            int colorPosition = mPosition;
            View next = getChildAt(mPosition + 1);
            if (mOffset > 0f && next != null) {
                // Blends the edges linearly towards the next tab; offset 0.25 between lefts 0 and
                // 200 gives 50.
                left = (int) (mOffset * next.getLeft() + (1f - mOffset) * left);
                right = (int) (mOffset * next.getRight() + (1f - mOffset) * right);
                if (mOffset >= 0.5f) {
                    colorPosition = mPosition + 1;
                }
            }
            mPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(colorPosition) : Color.WHITE);
            // A bar of mIndicatorHeight along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
        }
    }
}
