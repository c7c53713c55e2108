/*
 * Shows a salon's rating summary and a paged list of its customer reviews inside a fragment.
 * onCreateView inflates the layout once, wires the views and both adapters, and, when a tab list
 * was given, appends a Tab holding an unstarted GetReviewListAsync. getReviewList starts
 * GetReviewListAsync, which fetches the first page and fills the star breakdown, the header texts,
 * the review list, hasMore and the send-comment box. Scrolling down near the end starts
 * LoadMoreReviewAsync, which uses the last loaded review's id to fetch the next page and appends
 * it. The two tasks and both adapters share the reviews, scorePoints, hasMore, lastItemPosition
 * and commentCount fields.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Review;
import ir.velvirex.galritro_Model.ScorePoint;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarberPageReviews extends Fragment implements View.OnClickListener
{
    /**
     * Root view kept across onCreateView calls, so the views, adapters and loaded data are built
     * once and reused.
     */
    View view;
    /**
     * Star rows read by ScoreAdapter, ordered 5 down to 1; cleared on every successful first-page
     * load.
     */
    List<ScorePoint> scorePoints = new ArrayList<>();
    private TextView txtClientReview;
    private TextView txtScoreReview;
    SimpleRatingBar score;
    private RecyclerView scoreList;
    private RecyclerView reviewList;
    private RecyclerView.Adapter reviewAdapter;
    private RecyclerView.Adapter scoreAdapter;
    private ArrayList<Review> reviews = new ArrayList<>();
    /**
     * The server's hasMore flag; it decides whether the list footer is a loading row or an empty
     * row, and it gates load-more. showError resets it to false.
     */
    boolean hasMore=false;
    int lastPosition=0;
    int firstPosition=0;
    /**
     * Value of reviews.size() when the last load-more started; a new page is asked for only once
     * the last visible position passes it, so one page is not requested twice.
     */
    int lastItemPosition=0;
    LinearLayout LoadingProgress;
    LinearLayout Error;
    CardView tryAgain;
    /**
     * Total rating count from the server, used as the denominator for the star bar percentages; it
     * keeps its old value when a reply has no "rates".
     */
    int commentCount;
    LinearLayout linearSendComment;
    CardView sendComment;
    /**
     * Caller's list; this fragment appends one Tab to it on first inflate.
     */
    ArrayList<Tab> tabs;
    TextView txtScrollUp;

    /**
     * Public no-argument constructor that Fragment needs for re-creation; tabs stays null then, so
     * no Tab is registered.
     */
    public BarberPageReviews(){}
    /**
     * The list is kept by reference, so the Tab added in onCreateView lands in the caller's own
     * list.
     */
    @SuppressLint("ValidFragment")
    public BarberPageReviews(ArrayList<Tab> tabs)
    {
        this.tabs =tabs;
    }
    /**
     * Must run after view is inflated; every later method relies on these fields being bound.
     */
    private void findView()
    {
        txtClientReview = view.findViewById(R.id._Txt_Client_Review);
        txtScoreReview = view.findViewById(R.id._Txt_Score_Review);
        score = view.findViewById(R.id.score);
        scoreList = view.findViewById(R.id._Score_Recycler);
        reviewList = view.findViewById(R.id._rc_Reviews);
        LoadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
        linearSendComment = view.findViewById(R.id.linear_send_comment);
        sendComment = view.findViewById(R.id.send_comment);
        txtScrollUp = view.findViewById(R.id.txtScrollUp);
    }
    /**
     * This fragment is the click listener for the retry card and the scroll-up label; onClick
     * tells them apart by id.
     */
    private void initValue()
    {
        txtScoreReview.setTypeface(Operations.sans_bold);
        txtClientReview.setTypeface(Operations.sans_light);
        tryAgain.setOnClickListener(this);
        txtScrollUp.setOnClickListener(this);
    }
    /**
     * Sets up the review list and its scroll listener, which drives both the scroll-up label and
     * paging.
     */
    private void initReviewList()
    {
        reviewAdapter = new ReviewAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        reviewList.setLayoutManager(linearLayoutManager);
        reviewList.setAdapter(reviewAdapter);
        reviewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // dy > 0 is a downward scroll through the content; dy of zero or less goes to the
                // else branch.
                if(dy>0)
                {
                    if(firstPosition>5)
                    {
                        // The animation runs only when visibility actually changes, so repeated
                        // scroll events do not restart it.
                        if(txtScrollUp.getVisibility()==View.GONE)
                        {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                            txtScrollUp.setAnimation(animation);
                            txtScrollUp.setVisibility(View.VISIBLE);
                        }
                    }
                    // Starts paging once the last visible row is within five of the end. Example:
                    // 20 reviews and last visible 16 passes 16 > 15; with lastItemPosition 0 it is
                    // set to 20 and a page is requested. Later scrolls reach at most 20, the
                    // footer's position, so 20 > 20 stops a repeat. After the page adds 20 more,
                    // 36 > 35 and 36 > 20 start the next one. With an empty list the last position
                    // is 0, so the 0 > 0 check blocks LoadMoreReviewAsync from reading a missing
                    // last review.
                    if(lastPosition>(reviews.size()-5) && hasMore)
                    {
                        if(lastPosition>lastItemPosition)
                        {
                            lastItemPosition=reviews.size();
                            Log.e( "loadMore: ", String.valueOf(lastPosition) );
                            // The thread pool executor lets this task run beside other AsyncTasks
                            // instead of queuing behind them.
                            new LoadMoreReviewAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                        }
                    }
                }
                else
                {
                    // Hides the label once scrolling up brings the first visible row under 5.
                    if(firstPosition<5)
                    {
                        if(txtScrollUp.getVisibility()==View.VISIBLE)
                        {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                            txtScrollUp.setAnimation(animation);
                            txtScrollUp.setVisibility(View.GONE);
                        }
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
     * Disabling nested scrolling keeps the short score list from taking part in scrolling with a
     * scrolling parent.
     */
    private void initScoreList()
    {
        scoreAdapter = new ScoreAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        scoreList.setLayoutManager(linearLayoutManager);
        scoreList.setAdapter(scoreAdapter);
        ViewCompat.setNestedScrollingEnabled(scoreList,false);
    }
    /**
     * The view == null check makes a second call return the same view, so the Tab is registered
     * only once. Inflating starts no request by itself.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (view==null)
        {
            view=inflater.inflate(R.layout.barber_page_reviews, container, false);
            findView();
            initValue();
            initReviewList();
            initScoreList();
            if (tabs!=null)
            {
                // An AsyncTask instance can run only once, so the tab gets its own unstarted
                // GetReviewListAsync.
                Tab tab = new Tab();
                tab.index=1;
                tab.ref = new GetReviewListAsync();
                tabs.add(tab);
            }
        }
        return view;
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tryAgain:
                getReviewList();
                break;
            case R.id.txtScrollUp:
                // Jumps close to the top first so the animated scroll covers only a few rows.
                // Example: from row 80 with 50 reviews it jumps to 10 and then animates 10 rows
                // up.
                if(reviews.size()>20)
                {
                    reviewList.scrollToPosition(10);
                }
                else
                {
                    reviewList.scrollToPosition(5);
                }
                reviewList.smoothScrollToPosition(0);
                break;
        }
    }
    /**
     * Waits 400 ms, then starts the first-page load if connected. When offline it shows the
     * loading state and switches to the error view 1000 ms later. The Handler runs the callbacks
     * on the calling thread's looper.
     */
    public void getReviewList()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Connectivity.isConnected(getActivity()))
                {
                    new GetReviewListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                }
                else
                {
                    showLoading();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    },1000);
                }
            }
        },400);
    }
    /**
     * Loads the first page of reviews and the rating summary, replacing whatever was shown.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetReviewListAsync extends AsyncTask
    {
        Response response;
        HttpBase httpBase;
        Request request;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            httpBase = new HttpBase();
            // The host activity must be a BarberPage; its salonId picks the salon.
            int salonId = ((BarberPage)getActivity()).salonId;
            // LoadMoreReviewAsync passes the id of the last loaded review here; this first-page
            // request passes -1 instead.
            request = new Request.Builder().url(httpBase.apiGetSalonComments(salonId,-1)).get().build();
            showLoading();
        }
        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                // Blocking call on the background thread. The body is read here so no network
                // reading happens on the UI thread. A non-2xx reply is closed and gives null, and
                // so does any exception.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                {
                    return response.body().string();
                }
                else
                {
                    response.close();
                    return null;
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }
        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);
            // The page was left before the reply came: there is nothing to show it on.
            if (!isAdded())
                return;
            try
            {
                // A null response means the call threw before a reply came. A null response, a
                // non-success status, a null body and a JSONException each end in showError.
                if (response!=null)
                {
                    if (response.isSuccessful())
                    {
                        if(o!=null)
                        {
                            JSONObject jsonObject= new JSONObject(o.toString());
                            // Cleared even when "rates" is absent, which leaves the bars empty
                            // while the header texts keep their old values.
                            scorePoints.clear();
                            if(!jsonObject.isNull("rates"))
                            {
                                JSONObject rates = jsonObject.getJSONObject("rates");
                                // Added from 5 stars down, so the top row of the score list is
                                // five stars.
                                scorePoints.add(new ScorePoint(5,rates.getInt("rate5Count")));
                                scorePoints.add(new ScorePoint(4,rates.getInt("rate4Count")));
                                scorePoints.add(new ScorePoint(3,rates.getInt("rate3Count")));
                                scorePoints.add(new ScorePoint(2,rates.getInt("rate2Count")));
                                scorePoints.add(new ScorePoint(1,rates.getInt("rate1Count")));
                                txtScoreReview.setText(Operations.ReplaceNumEnToFa(String.valueOf(rates.getDouble("rate"))));
                                // The double goes through its string form into a float, for
                                // example 4.5 to "4.5" to 4.5f.
                                score.setRating(Float.parseFloat(String.valueOf(rates.getDouble("rate"))));
                                commentCount = rates.getInt("rateCount");
                                if(commentCount>0)
                                {
                                    // The count is put into the customer_comments format string,
                                    // and the result is parsed as HTML.
                                    txtClientReview.setText(Html.fromHtml(String.format(getResources().getString(R.string.customer_comments),Operations.ReplaceNumEnToFa(String.valueOf(commentCount)))));
                                }
                                else
                                {
                                    txtClientReview.setText(getResources().getString(R.string.there_is_no_comments));
                                }
                            }
                            scoreAdapter.notifyDataSetChanged();
                            // Resetting lastItemPosition with the list lets the paging check start
                            // fresh for the new first page.
                            reviews.clear();
                            lastItemPosition=0;
                            // A missing "hasMore" throws JSONException and ends in showError,
                            // after the score rows were already updated.
                            hasMore= jsonObject.getBoolean("hasMore");
                            if(!jsonObject.isNull("items"))
                            {
                                JSONArray jsonArray=jsonObject.getJSONArray("items");
                                for (int i=0;i<jsonArray.length();i++)
                                {
                                    JSONObject reviewJson = jsonArray.getJSONObject(i);
                                    Review review = new Review();
                                    // Each field is optional; keys that are missing or null leave
                                    // the Review defaults.
                                    if(!reviewJson.isNull("id"))
                                    {
                                        review.id=reviewJson.getInt("id");
                                    }
                                    if(!reviewJson.isNull("name"))
                                    {
                                        review.name=reviewJson.getString("name");
                                    }
                                    if(!reviewJson.isNull("image"))
                                    {
                                        review.imageUrl=reviewJson.getString("image");
                                    }
                                    if(!reviewJson.isNull("rate"))
                                    {
                                        review.score= Float.parseFloat(String.valueOf(reviewJson.getDouble("rate")));
                                    }
                                    if(!reviewJson.isNull("date"))
                                    {
                                        review.date=reviewJson.getString("date");
                                    }
                                    if(!reviewJson.isNull("content"))
                                    {
                                        review.comment=reviewJson.getString("content");
                                    }
                                    if(!reviewJson.isNull("entityId"))
                                    {
                                        review.entityId=reviewJson.getString("entityId");
                                    }
                                    reviews.add(review);
                                }
                            }

                            reviewAdapter.notifyDataSetChanged();
                            // A true "hasComment" hides the send-comment box; false or absent
                            // shows it.
                            if(!jsonObject.isNull("hasComment"))
                            {
                                if(jsonObject.getBoolean("hasComment"))
                                {
                                    linearSendComment.setVisibility(View.GONE);
                                }
                                else
                                {
                                    linearSendComment.setVisibility(View.VISIBLE);

                                }
                            }
                            else
                            {
                                linearSendComment.setVisibility(View.VISIBLE);
                            }
                            // The listener is replaced on each successful load and captures this
                            // reply, so the logo sent to SendComment comes from the latest
                            // response. Any failure while starting the activity is swallowed.
                            sendComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        Intent intent = new Intent(getActivity(),SendComment.class);
                                        intent.putExtra("salonId",((BarberPage)getActivity()).salonId);
                                        // The salon name is read from the host activity's
                                        // R.id.name TextView.
                                        intent.putExtra("salonName",String.valueOf(((TextView)getActivity().findViewById(R.id.name)).getText()));
                                        if(!jsonObject.isNull("logo"))
                                        {
                                            intent.putExtra("logo",jsonObject.getString("logo"));
                                        }
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                                    }
                                    catch (Exception e)
                                    {}
                                }
                            });
                            // After each successful load the static Operations.ReviewAsync gets a
                            // fresh unstarted task, since a task instance can be executed only
                            // once.
                            Operations.ReviewAsync = new GetReviewListAsync();
                            LoadingProgress.setVisibility(View.GONE);
                            Error.setVisibility(View.GONE);
                        }
                        else
                        {
                            showError();
                        }
                    }
                    else
                    {
                        showError();
                    }
                }
                else
                {
                    showError();
                }
            }
            catch (JSONException e)
            {
                showError();
            }
        }
    }
    /**
     * Fetches the page after the last loaded review and appends it. No loading view is shown; the
     * footer row plays that part.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMoreReviewAsync extends AsyncTask
    {
        Response response;
        HttpBase httpBase;
        Request request;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            httpBase = new HttpBase();
            int salonId = ((BarberPage)getActivity()).salonId;
            // The last review's id is the page cursor; the paging check in onScrolled keeps
            // reviews non-empty here.
            request = new Request.Builder().url(httpBase.apiGetSalonComments(salonId,reviews.get(reviews.size()-1).id)).get().build();
        }
        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                {
                    return response.body().string();
                }
                else
                {
                    response.close();
                    return null;
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }
        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);
            try
            {
                if (response!=null)
                {
                    if (response.isSuccessful())
                    {
                        if(o!=null)
                        {
                            JSONObject jsonObject= new JSONObject(o.toString());
                            // hasMore is updated before the rows are appended, so a false value
                            // turns the footer into the empty row on the next notify.
                            hasMore= jsonObject.getBoolean("hasMore");
                            if(!jsonObject.isNull("items"))
                            {
                                JSONArray jsonArray=jsonObject.getJSONArray("items");
                                for (int i=0;i<jsonArray.length();i++)
                                {
                                    JSONObject reviewJson = jsonArray.getJSONObject(i);
                                    Review review = new Review();
                                    if(!reviewJson.isNull("id"))
                                    {
                                        review.id=reviewJson.getInt("id");
                                    }
                                    if(!reviewJson.isNull("name"))
                                    {
                                        review.name=reviewJson.getString("name");
                                    }
                                    if(!reviewJson.isNull("image"))
                                    {
                                        review.imageUrl=reviewJson.getString("image");
                                    }
                                    if(!reviewJson.isNull("rate"))
                                    {
                                        review.score= Float.parseFloat(String.valueOf(reviewJson.getDouble("rate")));
                                    }
                                    if(!reviewJson.isNull("date"))
                                    {
                                        review.date=reviewJson.getString("date");
                                    }
                                    if(!reviewJson.isNull("content"))
                                    {
                                        review.comment=reviewJson.getString("content");
                                    }
                                    if(!reviewJson.isNull("entityId"))
                                    {
                                        review.entityId=reviewJson.getString("entityId");
                                    }
                                    reviews.add(review);
                                }
                            }
                            reviewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            catch (JSONException e)
            {
            }
            // A page that failed or added nothing is asked for again on the next scroll.
            if (reviews.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }
    /**
     * Adds one footer row at position reviews.size(): a loading row while hasMore is true, an
     * empty row otherwise. With no reviews and hasMore false the list holds only the empty row.
     */
    public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final int TYPE_REVIEW = 0;
        private static final int TYPE_LOADING = 1;
        private static final int TYPE_EMPTY = 2;
        @Override
        public int getItemViewType(int position)
        {

            if(position==reviews.size())
            {
                if (hasMore)
                {
                    return TYPE_LOADING;
                }
                else
                {
                    return TYPE_EMPTY;
                }
            }
            else
            {
                return TYPE_REVIEW;
            }
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = null;
            // getItemViewType returns only these three types.
            switch (viewType)
            {
                case TYPE_REVIEW: {
                    view = LayoutInflater.from( getActivity() ).inflate(R.layout.review_item_layout, parent, false);
                    return new MyViewHolder(view);
                }
                case TYPE_LOADING: {
                    view= LayoutInflater.from(getActivity()).inflate(R.layout.layout_loading_view, parent, false);
                    return new MyViewHolderLoading(view);
                }
                case TYPE_EMPTY: {
                    view= LayoutInflater.from(getActivity()).inflate(R.layout.layout_empty_view, parent, false);
                    return new MyViewHolderEmpty(view);
                }
            }
            return null;
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            // Only review rows (TYPE_REVIEW) are bound. The footer rows have nothing to fill.
            if(getItemViewType(position)==TYPE_REVIEW)
            {
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                if(reviews.get(position).name!=null && !reviews.get(position).name.equals(""))
                {
                    myViewHolder.clientName.setText( Operations.ReplaceNumEnToFa(reviews.get(position).name));
                }
                else
                {
                    myViewHolder.clientName.setText( getResources().getString(R.string.unknown));
                }
                // The avatar drawable is shown while the image loads and when loading fails.
                GlideApp.with(myViewHolder.imgClient.getContext()).load(reviews.get(position).imageUrl).error(R.drawable.avatar).placeholder(R.drawable.avatar).into(myViewHolder.imgClient);
                myViewHolder.score.setRating(reviews.get(position).score);
                // Any exception while formatting the date is ignored, leaving the holder's
                // previous text in place.
                try
                {
                    myViewHolder.reviewDate.setText( Operations.ReplaceNumEnToFa(reviews.get(position).date));
                }
                catch (Exception e)
                {
                }
                myViewHolder.txtReview.setText( Operations.ReplaceNumEnToFa(reviews.get(position).comment));
            }
        }
        @Override
        public int getItemCount() {
            // One row per review plus the footer row.
            return reviews.size()+1;
        }
        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            CircleImageView imgClient;
            SimpleRatingBar score;
            TextView reviewDate;
            TextView clientName;
            TextView txtReview;
            LinearLayout linearReview;

            public MyViewHolder(View itemView)
            {
                super(itemView);
                imgClient = itemView.findViewById( R.id._Img_Client);
                score = itemView.findViewById( R.id._Barber_Rating);
                reviewDate = itemView.findViewById( R.id._Txt_Review_Date);
                clientName = itemView.findViewById( R.id._Txt_Client_Name);
                txtReview = itemView.findViewById( R.id._Txt_Review);
                linearReview = itemView.findViewById(R.id._Linear_Review);
            }
        }
        public class MyViewHolderLoading extends RecyclerView.ViewHolder
        {
            public MyViewHolderLoading(@NonNull View itemView)
            {
                super(itemView);
            }
        }
        public class MyViewHolderEmpty extends RecyclerView.ViewHolder
        {
            public MyViewHolderEmpty(@NonNull View itemView)
            {
                super(itemView);
            }
        }
    }
    /**
     * One row per entry in scorePoints, showing the star value, its count and a bar for its share
     * of commentCount.
     */
    public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.MyViewHolder>
    {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_item_layout,parent,false);
            return new MyViewHolder( view);
        }
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position)
        {
            holder.score.setText(Operations.ReplaceNumEnToFa(String.valueOf(scorePoints.get(position).score)));
            holder.scoreCount.setText(Operations.ReplaceNumEnToFa(String.valueOf(scorePoints.get(position).number)));
            // Tints the bar's progress drawable green on every bind.
            holder.progress.getProgressDrawable().setColorFilter(getResources().getColor( R.color.themeGreenDark ), PorterDuff.Mode.SRC_IN);
            // A zero commentCount leaves the bar at 0, so there is no division by zero. Otherwise
            // float division is truncated, for example 3 of 12 gives 25 and 1 of 3 gives 33.
            if(commentCount>0)
            {
                int percent=(int)((((float)scorePoints.get(position).number/commentCount)*100));
                holder.progress.setProgress( percent);
            }
            else
            {
                holder.progress.setProgress( 0);
            }
        }
        @Override
        public int getItemCount() {
            return scorePoints.size();
        }
        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            TextView scoreCount;
            ProgressBar progress;
            TextView txtStar;
            TextView score;
            /**
             * Fonts are set once per holder, not on every bind.
             */
            public MyViewHolder(View itemView)
            {
                super(itemView);
                scoreCount = itemView.findViewById( R.id._Txt_Pnumbers);
                progress = itemView.findViewById( R.id.progress);
                txtStar = itemView.findViewById( R.id._Txt_Star);
                score = itemView.findViewById( R.id._Txt_Score_Number);
                txtStar.setTypeface(Operations.styley);
                scoreCount.setTypeface(Operations.sans);
                score.setTypeface(Operations.sans);
            }
        }
    }
    /**
     * Shows the page-level loading view and hides the error view.
     */
    private void showLoading()
    {
        LoadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }
    /**
     * Empties the review list and sets hasMore to false, so only the empty footer remains and
     * paging stops. scorePoints and the header texts are left as they were.
     */
    private void showError()
    {
        reviews.clear();
        reviewAdapter.notifyDataSetChanged();
        hasMore = false;
        Error.setVisibility(View.VISIBLE);
        LoadingProgress.setVisibility(View.GONE);
    }
}
