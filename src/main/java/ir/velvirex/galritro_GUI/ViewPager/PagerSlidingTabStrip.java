/*
 * Keeps a row of tab titles in step with a ViewPager. setViewPager registers pageListener and
 * builds the tabs. During a drag the listener stores the page and fraction in currentPosition and
 * currentOffset, scrolls the row so that point is centred, and invalidates. onDraw then draws the
 * underline and a bar blended between the current tab and the next. Each pager callback is also
 * passed on to the listener set through setOnPageChangeListener.
 */
package ir.velvirex.galritro_GUI.ViewPager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ir.velvirex.R;

/**
 * Scrollable row of tab titles over a ViewPager, with a bar under the selected tab that slides
 * along while the pages are dragged and a thin line along the whole bottom. Child 0 is the
 * LinearLayout holding one TextView a page (titles from the adapter's getPageTitle), in page
 * order, laid out left to right. Tapping a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean shouldExpand;
    private final int tabPadding;
    private int indicatorColor, underlineColor;
    private int indicatorHeight, underlineHeight;
    private int textColor = 0xFF666666;
    private float textSize;
    private Typeface typeface;
    private int typefaceStyle = Typeface.NORMAL;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Page at the left of the pager's view and how far (0 to 1) it has moved toward the next one;
     * written by pageListener, read by onDraw.
     */
    private int currentPosition;
    private float currentOffset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            if (delegate != null) delegate.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once the pager settles, the state is reset from getCurrentItem with offset 0, so the
            // bar rests exactly under the selected tab whatever the last scroll callback reported.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentOffset = 0;
                scrollToTab(currentPosition, 0);
                invalidate();
            }
            if (delegate != null) delegate.onPageScrollStateChanged(state);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab container to the strip's width when the tabs are narrower, which lets
        // shouldExpand spread them evenly.
        setFillViewport(true);
        // HorizontalScrollView, as a ViewGroup, skips onDraw unless this is cleared, and the bars
        // are drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        // Keeps tab 0 on the left even under a right-to-left locale, so page order matches the
        // left-to-right child positions used by scrollToTab and onDraw.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_tabStripIndicatorColor, 0xFF666666);
        underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_tabStripUnderlineColor, 0x1A000000);
        // Defaults are scaled by density: 24dp tab padding here, and 3dp indicator, 1dp underline
        // and 12sp text below.
        tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tabStripTabPadding, (int) (24 * density));
        shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_tabStripShouldExpand, false);
        a.recycle();
        indicatorHeight = (int) (3 * density);
        underlineHeight = (int) density;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        // Needs a non-null pager, since notifyDataSetChanged reads its adapter; an adapter set
        // later shows no tabs until notifyDataSetChanged is called again.
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With shouldExpand every tab gets weight 1 and an equal share of the width; otherwise
            // each tab is as wide as its title plus padding.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        updateTabStyles();
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        // Tabs have no size until the next layout pass, so scrolling to the current tab waits
        // until after it, and the page is read again in case it changed meanwhile.
        post(new Runnable() {
            @Override
            public void run() {
                currentPosition = PagerSlidingTabStrip.this.pager.getCurrentItem();
                scrollToTab(currentPosition, 0);
                invalidate();
            }
        });
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTypeface(typeface, typefaceStyle);
            tab.setTextColor(textColor);
        }
    }

    /** Scrolls so the tab at position (moved offset of the way to the next) sits in the middle. */
    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) return;
        View next = tabsContainer.getChildAt(position + 1);
        float left = tab.getLeft(), width = tab.getWidth();
        // Blends position and width toward the next tab: with tab left 100 width 80, next left 180
        // width 120 and offset 0.5, left becomes 140 and width 100.
        if (next != null && offset > 0) {
            left += offset * (next.getLeft() - tab.getLeft());
            width += offset * (next.getWidth() - tab.getWidth());
        }
        // Left edge minus half the free space centres that span; on a 400-wide strip the example
        // gives scrollTo(-10), which HorizontalScrollView clamps to 0.
        scrollTo((int) (left - (getWidth() - width) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline spans the whole container, so it stays under every tab while the row
        // scrolls.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) return;
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentOffset > 0) {
            // Both edges are blended: at offset 0.25 from a tab spanning 0-100 toward one spanning
            // 100-250, the bar spans 25 to 137.5.
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    /**
     * Takes pixels, unlike the 12sp default converted in the constructor.
     */
    public void setTextSize(int px) {
        textSize = px;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        typefaceStyle = style;
        updateTabStyles();
    }
}
