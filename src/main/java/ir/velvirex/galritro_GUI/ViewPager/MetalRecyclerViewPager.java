/*
 * Lays out cards in a horizontal RecyclerView that snaps one card at a time. The view reads
 * itemMargin from its XML attributes, uses it as the left and right padding, and hands it to the
 * adapter in setAdapter. The adapter turns it into each card's width when it binds a holder.
 * Binding needs every item layout to contain a view with id root_layout.
 */
package ir.velvirex.galritro_GUI.ViewPager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;

/**
 * Horizontal card pager on a RecyclerView: one card snaps to the centre while the neighbouring
 * cards show itemMargin wide at both sides (attr itemMargin, the list's side padding). Takes only
 * a MetalAdapter, whose cards are itemWidth = screen width - 2 * itemMargin wide.
 */
public class MetalRecyclerViewPager extends RecyclerView {
    private final int itemMargin;

    public MetalRecyclerViewPager(@NonNull Context context) {
        this(context, null);
    }

    public MetalRecyclerViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MetalRecyclerViewPager);
        itemMargin = a.getDimensionPixelSize(R.styleable.MetalRecyclerViewPager_itemMargin, 0);
        a.recycle();
        setPadding(itemMargin, getPaddingTop(), itemMargin, getPaddingBottom());
        // Without this the padding area would be clipped and the neighbouring cards would not
        // show.
        setClipToPadding(false);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Any adapter that is not a MetalAdapter fails this cast with ClassCastException; null
        // detaches without touching the margin.
        if (adapter != null) {
            ((MetalAdapter<?>) adapter).setItemMargin(itemMargin);
        }
        super.setAdapter(adapter);
    }

    public static abstract class MetalAdapter<VH extends MetalViewHolder> extends RecyclerView.Adapter<VH> {
        private final DisplayMetrics metrics;
        protected int itemWidth;
        protected int itemMargin;

        public MetalAdapter(Activity activity, @NonNull DisplayMetrics metrics) {
            this.metrics = metrics;
            itemWidth = metrics.widthPixels;
        }

        void setItemMargin(int itemMargin) {
            this.itemMargin = itemMargin;
            // E.g. widthPixels 1080 and itemMargin 60 give cards 960 wide, so a centred card
            // leaves 60 on each side for its neighbours.
            itemWidth = metrics.widthPixels - 2 * itemMargin;
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ViewGroup.LayoutParams params = holder.rootLayout.getLayoutParams();
            // A freshly inflated view that was never added to a parent may have no layout params
            // yet.
            if (params == null) {
                params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Set on every bind because holders are recycled; a subclass that overrides this
            // method must call super to keep the width.
            params.width = itemWidth;
            holder.rootLayout.setLayoutParams(params);
        }
    }

    public static abstract class MetalViewHolder extends RecyclerView.ViewHolder {
        public final View rootLayout;

        public MetalViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root_layout);
        }
    }
}
