/*
 * Shows salon cards in a RecyclerView and opens a salon's page when its card is tapped. Each card
 * shows the salon's name, local address, a comment count built from a formatted string resource, a
 * star rating, and a photo loaded by Glide whose placeholder depends on whether the salon has a
 * url. The constructor reads the screen's display metrics once, and every card holder uses them to
 * size its photo. The footer row after the last salon switches between loading and empty layouts
 * through hasMore.
 */
package ir.velvirex.galritro_Adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.galritro_Pages.BarberPage;

import java.util.ArrayList;

/**
 * Salon cards followed by one footer row: TYPE_LOADING while hasMore is true, the TYPE_EMPTY view
 * otherwise. getItemCount always adds that footer.
 */
public class SalonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<Salon> salons;
    Activity activity;
    /**
     * Read once in the constructor; MyView, an inner class, uses its widthPixels for each photo's
     * height.
     */
    DisplayMetrics displayMetrics;
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_LOADING = 1;
    private final static int TYPE_EMPTY = 2;
    /**
     * Picks the footer layout; a change shows only once RecyclerView asks for the footer's view
     * type again, such as after a notify call.
     */
    public boolean hasMore;

    public SalonAdapter(ArrayList<Salon> salons, Activity activity) {
        this.salons = salons;
        this.activity = activity;
        this.displayMetrics = activity.getResources().getDisplayMetrics();

        this.hasMore = false;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == salons.size()) {
            if (this.hasMore) {
                return TYPE_LOADING;
            } else {
                return TYPE_EMPTY;
            }
        } else {
            return TYPE_ITEM;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType){
            case TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_suggestion_item, parent , false);
                return new MyView(view);
            case TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_loading_view, parent , false);
                return new MyViewHolderLoading(view);
            case TYPE_EMPTY:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty_view_2, parent , false);
                return new MyViewHolderEmpty(view);
        }
        // Reached only for a view type other than the three constants, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            MyView row = (MyView) holder;
            row.address.setText(Operations.ReplaceNumEnToFa(salons.get(position).salonAddress.local_address));
            row.name.setText(Operations.ReplaceNumEnToFa(salons.get(position).salonAddress.name));
            // The views count, after ReplaceNumEnToFa, fills the resource's format argument, and
            // the result is parsed as HTML so markup in the string resource takes effect.
            row.commentCount.setText(Html.fromHtml(String.format(activity.getResources().getString(R.string.comments_with_parameter),
                    Operations.ReplaceNumEnToFa(String.valueOf(salons.get(position).pointView.views)))));

            row.rate.setRating(salons.get(position).pointView.stars);

            RequestOptions options;
            // A salon with a url uses the photo-box placeholder for both loading and failure,
            // while one without uses the default photo; Glide is given the url either way, so a
            // null url ends on the default photo.
            if (salons.get(position).url != null) {
                options = new RequestOptions()
                        .placeholder(R.drawable.box_photo_place_holder)
                        .error(R.drawable.box_photo_place_holder)
                        .skipMemoryCache(true)
                        .priority(Priority.HIGH);
            } else {
                options = new RequestOptions()
                        .placeholder(R.drawable.default_photo)
                        .error(R.drawable.default_photo)
                        .skipMemoryCache(true)
                        .priority(Priority.HIGH);
            }
            GlideApp.with(row.image.getContext())
                    .load(salons.get(position).url)
                    .apply(options)
                    .into(row.image);

            row.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BarberPage.class);
                    // BarberPage receives the salon only by its id, under the key salonId.
                    intent.putExtra("salonId", salons.get(position).id);
                    activity.startActivity(intent);
                    // The transition override must follow startActivity to apply to this launch.
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return salons.size() + 1;
    }

    public class MyView extends RecyclerView.ViewHolder {
        TextView name, commentCount, address;
        SimpleRatingBar rate;
        RelativeLayout.LayoutParams lp;
        ImageView image;
        LinearLayout linearLayout;

        public MyView(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            commentCount = view.findViewById(R.id.comment_count);
            address = view.findViewById(R.id.address);
            rate = view.findViewById(R.id.rate);
            image = view.findViewById(R.id.image);
            linearLayout = view.findViewById(R.id.root_layout);
            // Typefaces are set once per holder, not on every bind, since recycled holders keep
            // them.
            name.setTypeface(Operations.sans);
            address.setTypeface(Operations.sans);
            commentCount.setTypeface(Operations.sans);
            // Photo height is the screen width divided by Operations.ratio, truncated to int; a
            // 1080-pixel-wide screen with a ratio of 2 would give 540 pixels. FIT_XY then
            // stretches the image to fill that box regardless of its own aspect.
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (displayMetrics.widthPixels / Operations.ratio));
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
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
