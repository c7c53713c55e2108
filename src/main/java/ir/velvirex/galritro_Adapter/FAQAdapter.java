/*
 * Shows FAQ groups as expandable rows, each opening into its list of child questions, using the
 * advrecyclerview expandable item adapter. Groups and children both inflate row_faq_list. Group
 * rows show the group text and a rotating indicator; child rows hide the indicator, use a smaller
 * text size and resize the divider view. Group ids are their positions, child ids come from the
 * model, and the constructor turns stable ids on. Tapping a child opens its url in a web view
 * after a 200 ms delay; tapping a group toggles it when the row is enabled and clickable.
 */
package ir.velvirex.galritro_Adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.GroupFaq;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

public class FAQAdapter extends
        AbstractExpandableItemAdapter<FAQAdapter.MyGroupViewHolder, FAQAdapter.MyChildViewHolder> {
    private ArrayList<GroupFaq> items;
    private Activity activity;

    public FAQAdapter(ArrayList<GroupFaq> items, Activity activity) {
        // Stable ids let the expandable framework track rows across changes; they rely on
        // getGroupId and getChildId returning the same value for the same item.
        setHasStableIds(true);
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return items.get(groupPosition).childs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group position doubles as its id, so ids stay stable only while groups keep their
        // order.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return items.get(groupPosition).childs.get(childPosition).id;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Groups have a single view type, as do children, so every row comes from the one layout
        // each create method inflates.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_faq_list, parent, false);
        return new MyGroupViewHolder(view);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_faq_list, parent, false);
        return new MyChildViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, final int groupPosition, int viewType) {
        holder.titleGroup.setText(Operations.ReplaceNumEnToFa(items.get(groupPosition).text));

        // mark as clickable
        holder.itemView.setClickable(true);

        // The indicator animates only when the updated flag is set; other binds leave
        // its rotation as it was.
        final int expandState = holder.getExpandStateFlags();

        // set rotation animation according to the expanded state
        if ((expandState & Expandable.STATE_FLAG_IS_UPDATED) != 0) {
            final float rotateStart;
            final float rotateEnd;
            final long duration;

            // With the expanded flag set, the indicator turns to -90 degrees in 150 ms. Without it,
            // the indicator turns back to 0 in 200 ms.
            if ((expandState & Expandable.STATE_FLAG_IS_EXPANDED) != 0) {
                rotateStart = 0f;
                rotateEnd = -90f;
                duration = 150;
            } else {
                rotateStart = -90f;
                rotateEnd = 0f;
                duration = 200;
            }
            // Animates the indicator's rotation property, which is measured in degrees.
            ObjectAnimator oa = ObjectAnimator.ofFloat(holder.indicator, "rotation", rotateStart, rotateEnd);
            oa.setDuration(duration);
            oa.start();
        }

    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, final int groupPosition, final int childPosition, int viewType) {
        holder.question.setText(Operations.ReplaceNumEnToFa(items.get(groupPosition).childs.get(childPosition).text));
        // getDimension returns pixels, hence COMPLEX_UNIT_PX.
        holder.question.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen._11cdp));
        holder.indicator.setVisibility(View.INVISIBLE);
        // The divider view gets full width and a fixed height of 2 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        // Every child except the last in its group gets a right margin of _30cdp on its divider,
        // so only the last child's divider spans the full row.
        if (childPosition != items.get(groupPosition).childs.size() - 1) {
            layoutParams.setMargins(0, 0, (int) activity.getResources().getDimension(R.dimen._30cdp), 0);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }

        holder.view.setLayoutParams(layoutParams);

        holder.linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created on the calling thread, which for a click listener is the
                // main thread, so the web view load runs there 200 ms after the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Operations.LoadWebView(items.get(groupPosition).childs.get(childPosition).url,activity);
                    }
                }, 200);
            }
        });
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Rows are made clickable in onBindGroupViewHolder, so a bound group can toggle unless its
        // view has been disabled.
        if (holder.itemView.isEnabled() && holder.itemView.isClickable()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean getInitialGroupExpandedState(int groupPosition) {
        // Every group starts collapsed.
        return false;
    }

    /**
     * Brings the expandable state flag constants into reach under the short name Expandable.
     */
    private interface Expandable extends ExpandableItemConstants {

    }

    static abstract class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        MyBaseViewHolder(View v) {
            super(v);
        }
    }

    static class MyGroupViewHolder extends MyBaseViewHolder {
        View view;
        TextView indicator, titleGroup;

        MyGroupViewHolder(View itemView) {
            super(itemView);
            titleGroup = itemView.findViewById(R.id.text);
            view = itemView.findViewById(R.id.view);
            indicator = itemView.findViewById(R.id.indicator);
        }
    }

    static class MyChildViewHolder extends MyBaseViewHolder {
        View view;
        TextView question, indicator;
        LinearLayout linear;

        MyChildViewHolder(View itemView) {
            super(itemView);
            linear = itemView.findViewById(R.id.linear);
            question = itemView.findViewById(R.id.text);
            view = itemView.findViewById(R.id.view);
            indicator = itemView.findViewById(R.id.indicator);
        }
    }

}
