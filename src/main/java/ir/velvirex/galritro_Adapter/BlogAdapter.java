/*
 * Shows blog posts in a RecyclerView, with one extra footer row after the last post. getItemCount
 * reports items.size() + 1. getItemViewType gives that last position type 1 (loading layout) while
 * hasMore is true, type 2 (empty layout) otherwise, and every other position type 0.
 * onCreateViewHolder picks the layout from that type. onBindViewHolder fills only type-0 rows: the
 * title passed through Operations.ReplaceNumEnToFa, a two-colored date and category line, a
 * rounded image loaded by Glide, and a click that opens a web view for the post.
 */
package ir.velvirex.galritro_Adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.GlideApp.GlideRequest;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.BlogModel;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class BlogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    ArrayList<BlogModel> items;
    /**
     * Picks the footer layout and is read on every getItemViewType call, so a change shows only
     * once RecyclerView asks for the footer's view type again, such as after a notify call by
     * whoever owns this adapter.
     */
    public boolean hasMore;

    public BlogAdapter(Activity activity, ArrayList<BlogModel> items) {
        this.activity = activity;
        this.items = items;
        this.hasMore = false;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index items.size(), one past the last post; with an empty list it is
        // position 0 and the only row.
        if (position == items.size()) {
            if (this.hasMore) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(activity).inflate(R.layout.row_blog_list, parent, false);
                return new MyViewHolder(view);
            case 1:
                view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_view, parent, false);
                return new MyViewHolderLoading(view);
            case 2:
                view = LayoutInflater.from(activity).inflate(R.layout.layout_empty_view, parent, false);
                return new MyViewHolderEmpty(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            MyViewHolder row = (MyViewHolder) holder;
            row.txtTitle.setText(Operations.ReplaceNumEnToFa(items.get(position).listTitle));

            SpannableStringBuilder builder = new SpannableStringBuilder(items.get(position).updateDateStr + "   |   " + items.get(position).category);
            // The first color covers the date plus five separator characters (three spaces, the
            // bar and one space); for a 10-character date that is indices 0 to 15, and the second
            // color runs from 15 to the end, covering the last two spaces and the category.
            builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.row_blog_time)), 0, items.get(position).updateDateStr.length() + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.row_blog_group)), items.get(position).updateDateStr.length() + 5, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.timeCategory.setText(builder);

            // The corner radius is a dimension resource in pixels, truncated to int, with margin 0
            // and all four corners rounded.
            RoundedCornersTransformation transformation = new RoundedCornersTransformation((int) activity.getResources().getDimension(R.dimen._4cdp), 0, RoundedCornersTransformation.CornerType.ALL);

            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .centerCrop()
                    .transform(transformation)
                    .priority(Priority.HIGH);

            // The bundled avatar drawable is loaded with the same options and passed as the
            // thumbnail, so it shows with the same crop and corners until the remote thumbnail
            // arrives.
            GlideRequest<Drawable> thumbnailRequest = GlideApp.with(row.image.getContext())
                    .load(R.drawable.avatar_blog)
                    .apply(options);

            GlideApp.with(row.image.getContext())
                    .load(items.get(position).thumbnail)
                    .apply(options)
                    .thumbnail(thumbnailRequest)
                    .into(row.image);

            row.cardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is apiBlogDesc from a new HttpBase with the post id appended as
                    // text.
                    Operations.LoadWebView(new HttpBase().apiBlogDesc + items.get(position).id,activity);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, timeCategory;
        ImageView image;
        CardView cardItem;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            // These ids must exist in row_blog_list; time_group receives the date and category
            // line built in onBindViewHolder.
            txtTitle = itemView.findViewById(R.id.txtTitle);
            image = itemView.findViewById(R.id.image);
            timeCategory = itemView.findViewById(R.id.time_group);
            cardItem = itemView.findViewById(R.id.card);
        }
    }

    public class MyViewHolderEmpty extends RecyclerView.ViewHolder {
        public MyViewHolderEmpty(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class MyViewHolderLoading extends RecyclerView.ViewHolder {
        public MyViewHolderLoading(@NonNull View itemView) {
            super(itemView);
        }
    }

}
