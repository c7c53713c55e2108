/*
 * Loads a list of reviews from HttpBase.apiGetUserComments and shows them in a RecyclerView,
 * requesting further pages as the user scrolls down. onCreateView binds the views and wires the
 * listeners, then getAccountReviewList starts GetAccountReviewListAsync, which replaces the shared
 * reviews list with the first page. The scroll listener starts LoadMoreReviewListAsync, which
 * appends the next page, addressed by the last review's entityId. Both tasks, the scroll listener
 * and ReviewAdapter share the reviews list, hasMore and lastItemPosition, and change them only on
 * the main thread. The adapter draws each review plus one footer row whose layout depends on
 * hasMore.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.Span.CustomTypeFaceSpan;
import ir.velvirex.galritro_Model.Review;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class AccountReviews extends Fragment implements View.OnClickListener {
    View view;
    public TextView back;
    public TextView commentMessage;
    LinearLayout LoadingProgress;
    LinearLayout Error;
    private RecyclerView ReviewList;
    /**
     * Single list read directly by the adapter, with no copy. It is cleared and filled only in the
     * tasks' onPostExecute and in showError, all on the main thread.
     */
    private ArrayList<Review> reviews = new ArrayList<>();
    private RecyclerView.Adapter reviewAdapter;
    CardView tryAgain;
    TextView txtScrollUp;
    /**
     * Mirrors the server's hasMore flag from the latest page. It gates paging in the scroll
     * listener and picks the footer layout, and showError resets it to false.
     */
    boolean hasMore = false;
    /**
     * firstPosition and lastPosition are adapter indexes, footer included, refreshed on every
     * scroll event. lastItemPosition holds reviews.size() as it was when the last page request
     * fired, and 0 means paging is open again.
     */
    int lastPosition = 0, firstPosition = 0, lastItemPosition = 0;

    /**
     * Must run right after inflation in onCreateView, since initValue and initReviewList
     * dereference every field set here.
     */
    private void findView() {
        ReviewList = view.findViewById(R.id.list_reviews);
        back = view.findViewById(R.id.back);
        commentMessage = view.findViewById(R.id.comment_message);
        LoadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
        txtScrollUp = view.findViewById(R.id.txtScrollUp);
    }

    /**
     * The fragment is the single click listener for all three views, and onClick tells them apart
     * by id.
     */
    private void initValue() {
        back.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        txtScrollUp.setOnClickListener(this);
    }

    /**
     * The scroll listener drives two things: the scroll-to-top button and paging. Both read state
     * that the tasks update.
     */
    private void initReviewList() {
        reviewAdapter = new ReviewAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ReviewList.setLayoutManager(layoutManager);
        ReviewList.setAdapter(reviewAdapter);
        ReviewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastPosition = layoutManager.findLastVisibleItemPosition();
                firstPosition = layoutManager.findFirstVisibleItemPosition();
                // A positive dy means the list moved toward later items. The button appears only
                // once the first visible index is above 5, so at index 5 it stays hidden and at 6
                // it slides in.
                if (dy > 0) {
                    if (firstPosition > 5)
                        if(txtScrollUp.getVisibility()==View.GONE){
                            // The visibility check makes the animation play only when the state
                            // actually changes, not on every scroll event.
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                            txtScrollUp.setAnimation(animation);
                            txtScrollUp.setVisibility(View.VISIBLE);
                        }
                    // The footer row sits at index reviews.size(), so lastPosition can never
                    // exceed reviews.size(). Setting lastItemPosition to that size therefore
                    // blocks any further page request until new items arrive. With 20 reviews, the
                    // request fires once the last visible index passes 15. Later scroll events
                    // reach at most 20, which is not greater than 20. With 40 reviews, the
                    // threshold becomes 35 and the guard still holds at 20, so the next request
                    // can fire.
                    // A page that fails puts lastItemPosition back to 0.
                    if (lastPosition > reviews.size()-5 && hasMore) {
                        if(lastPosition > lastItemPosition) {
                            lastItemPosition = reviews.size();
                            Log.e("loadMore: ", String.valueOf(lastPosition));
                            // The thread pool executor lets this task run alongside any other
                            // AsyncTask instead of waiting behind it on the serial executor.
                            new LoadMoreReviewListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    }
                } else {
                    // This branch also takes dy == 0, which RecyclerView reports after a layout
                    // change. The button hides only below index 5, so index 5 itself changes
                    // nothing in either direction.
                    if (firstPosition < 5)
                        if(txtScrollUp.getVisibility()==View.VISIBLE){
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                            txtScrollUp.setAnimation(animation);
                            txtScrollUp.setVisibility(View.GONE);
                        }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

    }

    /**
     * The order matters: views are found, then listeners and the list are set up, and only then is
     * the first page requested, because the task's callbacks touch all of them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.account_reviews, container, false);
        findView();
        initValue();
        initReviewList();
        getAccountReviewList();
        return view;
    }

    /**
     * The Handler is created on the main thread, so both delayed runnables run there. When
     * offline, the loading view shows for one second before showError replaces it, so a tap on
     * tryAgain still gives visible feedback.
     */
    public void getAccountReviewList() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity()))
                    new GetAccountReviewListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else {
                    showLoading();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    }, 1000);
                }
            }
        }, 400);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. tryAgain reruns the whole first-page load, which clears and
        // replaces the list.
        switch (v.getId()) {
            case R.id.back:
                Operations.onBackPressedFragment(this);
                break;
            case R.id.tryAgain:
                getAccountReviewList();
                break;
            case R.id.txtScrollUp:
                // The list first jumps close to the top and then animates, so the smooth scroll
                // covers at most a few rows. With 25 reviews it jumps to 10 and then animates to
                // 0. With 12 reviews it jumps to 5.
                ReviewList.scrollToPosition(reviews.size() > 20 ? 10 : 5); ReviewList.smoothScrollToPosition(0);
                break;
        }
    }

    /**
     * Only the loading and error panels change here. The list keeps its current contents and
     * visibility.
     */
    private void showLoading() {
        LoadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    /**
     * Emptying the list and clearing hasMore leaves the adapter with just the footer in its empty
     * layout. lastItemPosition is not touched, and the next successful first page sets it to 0.
     */
    private void showError() {
        reviews.clear();
        reviewAdapter.notifyDataSetChanged();
        hasMore = false;
        Error.setVisibility(View.VISIBLE);
        LoadingProgress.setVisibility(View.GONE);
    }

    /**
     * Fetches the first page. response is kept as a field so onPostExecute can check it. It stays
     * null when execute threw before returning.
     */
    private class GetAccountReviewListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task builds its own HttpBase and sends the request through that object's
            // mClient.
            httpBase = new HttpBase();
            request = new Request.Builder()
                    .url(httpBase.apiGetUserComments)
                    .get()
                    .build();
            // onPreExecute runs on the main thread, so the loading panel shows before the request
            // starts.
            showLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // A blocking OkHttp call on the worker thread. On success the body text is
                // returned. On a non-success status the response is closed and null is returned.
                // Any exception is swallowed and also yields null.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
                response.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    // Both checks are needed. A successful status whose body failed to read still
                    // gives o == null and leads to the error view.
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(o.toString());
                        // The old list is cleared only after the body parses as a JSON object. If
                        // a later read throws, the catch calls showError, which clears it anyway.
                        // lastItemPosition returns to 0 so paging can start fresh.
                        reviews.clear();
                        lastItemPosition = 0;
                        // A missing hasMore key throws JSONException, and the catch below turns
                        // that into the error view.
                        hasMore = jsonObject.getBoolean("hasMore");
                        // A null or absent items array leaves the list empty, which shows
                        // commentMessage below instead of the list.
                        if (!jsonObject.isNull("items")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            // Keys that are absent or null leave that Review field at its default.
                            // A malformed item throws mid-loop, and the catch discards the whole
                            // page through showError.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                Review review = new Review();
                                if (!jObject.isNull("name"))
                                    review.name = jObject.getString("name");
                                if (!jObject.isNull("image"))
                                    review.imageUrl = jObject.getString("image");
                                if (!jObject.isNull("rate"))
                                    review.score = Float.parseFloat(String.valueOf(jObject.getDouble("rate")));
                                if (!jObject.isNull("date"))
                                    review.date = jObject.getString("date");
                                if (!jObject.isNull("content"))
                                    review.comment = jObject.getString("content");
                                if (!jObject.isNull("entityId"))
                                    review.entityId = jObject.getString("entityId");
                                if (!jObject.isNull("bizId"))
                                    review.bizId = jObject.getInt("bizId");
                                if (!jObject.isNull("id"))
                                    review.id = jObject.getInt("id");
                                if (!jObject.isNull("status"))
                                    review.status = jObject.getInt("status");
                                reviews.add(review);
                            }
                        }
                        reviewAdapter.notifyDataSetChanged();
                        // With no reviews the RecyclerView is hidden entirely, footer row
                        // included, and only the message shows.
                        if (reviews.isEmpty()) {
                            commentMessage.setVisibility(View.VISIBLE);
                            ReviewList.setVisibility(View.GONE);
                        } else {
                            commentMessage.setVisibility(View.GONE);
                            ReviewList.setVisibility(View.VISIBLE);
                        }
                        // Stores a fresh, not yet executed instance of this task in the static
                        // Operations.ReviewAsync.
                        Operations.ReviewAsync = new GetAccountReviewListAsync();
                        LoadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
        }
    }

    /**
     * Appends the next page. It never shows the loading or error panels and never clears the list.
     */
    private class LoadMoreReviewListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            // The page is addressed by appending the last review's entityId straight onto the base
            // endpoint. The scroll guard only fires with at least one review, since with an empty
            // list the footer sits at index 0, which is not greater than a lastItemPosition of 0.
            request = new Request.Builder()
                    .url(httpBase.apiGetUserComments +
                    reviews.get(reviews.size()-1).entityId)
                    .get()
                    .build();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Same request handling as the first-page task: the body text on success,
                // otherwise null with the error swallowed.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
                response.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A failed or unparsable page is dropped without showing the error view and leaves
            // hasMore unchanged. lastItemPosition then goes back to 0, so the next scroll asks
            // for this page again.
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(o.toString());
                        // hasMore is updated before the items are read. If the item loop throws,
                        // the new flag stays while only the items parsed so far remain appended.
                        hasMore = jsonObject.getBoolean("hasMore");
                        if (!jsonObject.isNull("items")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                Review review = new Review();
                                if (!jObject.isNull("name"))
                                    review.name = jObject.getString("name");
                                if (!jObject.isNull("image"))
                                    review.imageUrl = jObject.getString("image");
                                if (!jObject.isNull("rate"))
                                    review.score = Float.parseFloat(String.valueOf(jObject.getDouble("rate")));
                                if (!jObject.isNull("date"))
                                    review.date = jObject.getString("date");
                                if (!jObject.isNull("content"))
                                    review.comment = jObject.getString("content");
                                if (!jObject.isNull("entityId"))
                                    review.entityId = jObject.getString("entityId");
                                if (!jObject.isNull("bizId"))
                                    review.bizId = jObject.getInt("bizId");
                                if (!jObject.isNull("id"))
                                    review.id = jObject.getInt("id");
                                if (!jObject.isNull("status"))
                                    review.status = jObject.getInt("status");
                                reviews.add(review);
                            }
                        }
                        // This rebinds every row, including the footer, which switches to the
                        // empty layout once hasMore has turned false.
                        reviewAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            }
            // The reset also happens when a page succeeds but adds no items. With 20 reviews and
            // an empty page, 20 <= 20 sets it to 0, so if hasMore is still true the next scroll
            // down asks again.
            if (reviews.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }

    /**
     * Shows one row per review plus a single trailing footer row at index reviews.size().
     */
    public class ReviewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
        private static final int TYPE_REVIEW = 0;
        private static final int TYPE_LOADING = 1;
        private static final int TYPE_EMPTY = 2;

        @Override
        public int getItemViewType(int position) {
            // The footer shows a loading layout while more pages are expected, and an empty layout
            // otherwise.
            if(position == reviews.size()){
                if (hasMore)
                    return TYPE_LOADING;
                else
                    return TYPE_EMPTY;
            } else {
                return TYPE_REVIEW;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_REVIEW:
                    return new ReviewAdapter.MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.review_item_layout, parent, false));
                case TYPE_LOADING:
                    return new ReviewAdapter.MyViewHolderLoading(LayoutInflater.from(getActivity()).inflate(R.layout.layout_loading_view, parent, false));
                case TYPE_EMPTY:
                    return new ReviewAdapter.MyViewHolderEmpty(LayoutInflater.from(getActivity()).inflate(R.layout.layout_empty_view, parent, false));
                // getItemViewType only ever returns the three constants, so this branch is not
                // taken.
                default: return null;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only review rows are bound. The two footer layouts carry no data.
            switch (getItemViewType(position)) {
                case TYPE_REVIEW:
                    final MyViewHolder viewHolder = (MyViewHolder) holder;

                    // A null or empty name shows the unknown string. Other names go through
                    // Operations.ReplaceNumEnToFa first.
                    if (reviews.get(position).name != null && !reviews.get(position).name.equals(""))
                        viewHolder.clientName.setText(Operations.ReplaceNumEnToFa(reviews.get(position).name));
                    else
                        viewHolder.clientName.setText(getResources().getString(R.string.unknown));

                    // Glide shows the placeholder avatar while loading and the same drawable if
                    // loading fails.
                    GlideApp.with(viewHolder.imgClient.getContext())
                            .load(reviews.get(position).imageUrl)
                            .error(R.drawable.avatar_styley)
                            .placeholder(R.drawable.avatar_styley)
                            .into(viewHolder.imgClient);

                    viewHolder.score.setRating(reviews.get(position).score);

                    final SpannableStringBuilder WaitingIcon;
                    final SpannableStringBuilder RejectedIcon;
                    // Each status sets the status view differently. Status 2 sets no text and is
                    // made INVISIBLE below, so it keeps its space in the row.
                    switch (reviews.get(position).status) {
                        case 1:
                            viewHolder.status.setBackgroundColor(getResources().getColor(R.color.transparent));
                            // the leading character is painted white; the icon glyph follows at index 1
                            WaitingIcon = new SpannableStringBuilder("ا"+getResources().getString(R.string.icon_waiting) +"  "+ getResources().getString(R.string.is_waiting));
                            WaitingIcon.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            WaitingIcon.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.underline_color)), 1, WaitingIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The typeface ranges split at index 3: characters 1 and 2 use
                            // Operations.styley, and everything from 3 to the end uses
                            // Operations.sans.
                            WaitingIcon.setSpan(new CustomTypeFaceSpan("",Operations.styley), 1, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            WaitingIcon.setSpan(new CustomTypeFaceSpan("", Operations.sans), 3, WaitingIcon.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            viewHolder.status.setText(WaitingIcon);
                            viewHolder.status.setOnClickListener(null);
                            break;
                        case 2:
                            viewHolder.status.setTypeface(Operations.sans);
                            viewHolder.status.setBackgroundColor(getResources().getColor(R.color.transparent));
                            viewHolder.status.setOnClickListener(null);
                            break;
                        case 3:
                            viewHolder.status.setBackgroundColor(getResources().getColor(R.color.transparent));
                            // Built the same way as the waiting label but with the rejected
                            // strings, and the text after index 0 is coloured red_dislike.
                            RejectedIcon = new SpannableStringBuilder("ا" +getResources().getString(R.string.icon_rejected)+"  "+ getResources().getString(R.string.is_rejected));
                            RejectedIcon.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            RejectedIcon.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_dislike)), 1, RejectedIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            RejectedIcon.setSpan(new CustomTypeFaceSpan("",Operations.styley), 1, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            RejectedIcon.setSpan(new CustomTypeFaceSpan("", Operations.sans), 3, RejectedIcon.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            viewHolder.status.setText(RejectedIcon);
                            viewHolder.status.setOnClickListener(null);
                            break;
                        case 4:
                            viewHolder.status.setTypeface(Operations.sans);
                            viewHolder.status.setBackgroundColor(getResources().getColor(R.color.themeColor));
                            viewHolder.status.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.status.setText(getResources().getString(R.string.send_comment));
                            // The listener reads reviews at the position captured at bind time.
                            // Every notifyDataSetChanged rebinds the rows, which refreshes that
                            // captured position.
                            viewHolder.status.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), SendComment.class);
                                    intent.putExtra("salonId", reviews.get(position).bizId);
                                    intent.putExtra("salonName", reviews.get(position).name);
                                    // The logo extra is added only when an image URL exists, so
                                    // SendComment can tell that it is absent.
                                    if (reviews.get(position).imageUrl != null)
                                        intent.putExtra("logo", reviews.get(position).imageUrl);
                                    startActivity(intent);
                                    // Replaces the default activity transition with the enter and
                                    // exit animations.
                                    getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                                }
                            });
                            break;
                    }
                    if (reviews.get(position).status == 2)
                        viewHolder.status.setVisibility(View.INVISIBLE);
                    else
                        viewHolder.status.setVisibility(View.VISIBLE);

                    // Status 4 rows offer only the send button. Edit, text and date are cleared
                    // and hidden, and the status text uses the larger dimension. Every other
                    // status shows them and uses the smaller one.
                    if (reviews.get(position).status == 4) {
                        viewHolder.status.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._9cdp));
                        viewHolder.edit.setOnClickListener(null);
                        viewHolder.edit.setVisibility(View.GONE);
                        viewHolder.txtReview.setText("");viewHolder.txtReview.setVisibility(View.GONE);
                        viewHolder.reviewDate.setText("");viewHolder.reviewDate.setVisibility(View.GONE);
                    } else {
                        viewHolder.status.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._8cdp));
                        // Edit opens SendComment with the existing comment's id, rate and content,
                        // while the status 4 button sends bizId under salonId instead.
                        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), SendComment.class);
                                intent.putExtra("commentId", reviews.get(position).id);
                                intent.putExtra("rate", reviews.get(position).score);
                                intent.putExtra("content", reviews.get(position).comment);
                                intent.putExtra("salonName", reviews.get(position).name);
                                if (reviews.get(position).imageUrl != null)
                                    intent.putExtra("logo", reviews.get(position).imageUrl);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        });
                        viewHolder.edit.setVisibility(View.VISIBLE);
                        viewHolder.txtReview.setText(Operations.ReplaceNumEnToFa(reviews.get(position).comment));viewHolder.txtReview.setVisibility(View.VISIBLE);
                        viewHolder.reviewDate.setText(Operations.ReplaceNumEnToFa(reviews.get(position).date));viewHolder.reviewDate.setVisibility(View.VISIBLE);
                    }

                    // The divider under the last review is hidden, so none is drawn directly above
                    // the footer row.
                    if (position == reviews.size()-1)
                        viewHolder.view.setVisibility(View.GONE);
                    else
                        viewHolder.view.setVisibility(View.VISIBLE);

                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The count always includes the footer, so an empty list still reports one row.
            return (reviews.size()+1);
        }

        /**
         * The field named view is the child with id view, used as the divider, not the row root
         * passed to the constructor.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            CircleImageView imgClient;
            SimpleRatingBar score;
            TextView reviewDate , clientName;
            TextView txtReview;
            LinearLayout linearReview;
            TextView status;
            TextView edit;
            View view;

            public MyViewHolder(View view) {
                super(view);
                imgClient = view.findViewById(R.id._Img_Client);
                score = view.findViewById(R.id._Barber_Rating);
                reviewDate = view.findViewById(R.id._Txt_Review_Date);
                clientName = view.findViewById(R.id._Txt_Client_Name);
                txtReview = view.findViewById(R.id._Txt_Review);
                linearReview = view.findViewById(R.id._Linear_Review);
                this.status = view.findViewById(R.id.status);
                this.edit = view.findViewById(R.id.edit);
                this.view = view.findViewById(R.id.view);
            }
        }

        /**
         * Holder for the loading footer. It needs no fields because nothing is bound to it.
         */
        public class MyViewHolderLoading extends RecyclerView.ViewHolder {
            public MyViewHolderLoading(@NonNull View itemView) {
                super(itemView);
            }
        }

        /**
         * Holder for the footer shown when hasMore is false, likewise with nothing bound.
         */
        public class MyViewHolderEmpty extends RecyclerView.ViewHolder {
            public MyViewHolderEmpty(@NonNull View itemView) {
                super(itemView);
            }
        }

    }
}
