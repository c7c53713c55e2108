/*
 * A single Runnable, cycle, is the whole auto-advance loop: it moves the pager one page and
 * reposts itself, and the other paths only remove or repost it. scheduleCycle removes any pending
 * copy before posting, so attaching, setDuration and lifting a finger never stack extra timers.
 * The slides list is shared by the adapter, the runnable and addSlider, which also keeps the
 * indicator's dot count in step.
 */
package ir.velvirex.galritro_GUI.ImageSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import ir.velvirex.galritro_GUI.ImageSlider.Indicators.PagerIndicator;
import ir.velvirex.galritro_GUI.ImageSlider.SliderTypes.BaseSliderView;
import ir.velvirex.galritro_GUI.ImageSlider.Transformers.BaseTransformer;
import ir.velvirex.galritro_GUI.ImageSlider.Tricks.ViewPagerEx;

/**
 * Image slider: a pager of slides with a row of dots at the bottom. It moves to the next slide
 * every duration ms (4 s unless setDuration), wrapping from the last to the first, until
 * stopAutoCycle. A touch holds the timer; it starts over when the finger is lifted.
 */
public class SliderLayout extends RelativeLayout {
    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    /**
     * Backs both the adapter and the cycle; addSlider is the only place it changes, and it never
     * shrinks.
     */
    private final ArrayList<BaseSliderView> slides = new ArrayList<>();
    /**
     * Once stopAutoCycle clears this, nothing here sets it back, so attaching, touching and
     * setDuration stop restarting the timer.
     */
    private boolean autoCycle = true;
    private long duration = 4000;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = slides.size();
            // With zero or one slide there is nothing to move to, but the timer keeps reposting.
            // With 3 slides, page 2 wraps to (2+1)%3 = 0.
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            // duration is read on each repost, so a changed value applies from the next step.
            postDelayed(this, duration);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context);
        // The adapter reads slides directly, so it must be told through notifyDataSetChanged
        // whenever the list changes.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Identity comparison: the object returned from instantiateItem is the slide's
                // view itself.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = slides.get(position).getView();
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new PagerIndicator(context);
        indicator.setViewPager(pager);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        params.bottomMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
        addView(indicator, params);
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        slides.add(slider);
        // getAdapter returns the adapter set in the constructor, so it is not null here.
        pager.getAdapter().notifyDataSetChanged();
        indicator.setCount(slides.size());
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Restarts the wait, so the next slide comes duration ms after this call.
        if (autoCycle) {
            scheduleCycle();
        }
    }

    public void stopAutoCycle() {
        autoCycle = false;
        removeCallbacks(cycle);
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setIndicatorVisibility(visibility);
    }

    public void setPagerTransformer(boolean reverseDrawingOrder, BaseTransformer transformer) {
        pager.setPageTransformer(reverseDrawingOrder, transformer);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    private void scheduleCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, duration);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (autoCycle) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Pressing down cancels the pending step so the slide does not move under the
                // finger; up or cancel then waits a full duration again.
                removeCallbacks(cycle);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                scheduleCycle();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) {
            scheduleCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching so the self-reposting runnable stops while the view is off the
        // window.
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
