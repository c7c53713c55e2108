/*
 * Shows the user's wallet balance and transaction list, loaded from an HTTP API in pages.
 * getWalletTransactions waits briefly, checks connectivity, then runs GetWalletTransactionsAsync,
 * which replaces the shared items list, the adapter's hasMore flag and the balance text, or shows
 * the error panel on any failure. Scrolling near the end of the list starts
 * LoadMoreWalletTransactionsAsync, which appends the page requested after the last loaded item's
 * id. lastItemPosition stops a second page load from starting at the same list length. Both tasks
 * touch items and views only in onPreExecute and onPostExecute, which run on the main thread.
 */
package ir.velvirex.galritro_Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_Adapter.HistoryAdapter;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.RefreshLayout.SwipeRefreshLayout;
import ir.velvirex.galritro_Model.WalletTransaction;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wallet extends Fragment implements View.OnClickListener {
    /**
     * Inflated layout, kept across onCreateView calls.
     */
    View view;
    RecyclerView        recyclerView;
    HistoryAdapter adapter;
    /**
     * HistoryAdapter receives this same list object, so every reload or page changes it in place
     * and then notifies the adapter.
     */
    ArrayList<WalletTransaction> items=new ArrayList<>();
    TextView txtScrollUp, txtEmptyList, balanceValue;
    LinearLayout toolbarCharge, linearCharge;
    /**
     * lastItemPosition holds the list size at which the last page load began, or 0 when a load may
     * start at any position.
     */
    int lastPosition = 0, firstPosition = 0, lastItemPosition = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout loadingProgress,Error;
    CardView tryAgain;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout, listeners and adapter are built only on the first call; later calls return
        // the cached view.
        if(view==null){
            view = inflater.inflate(R.layout.wallet_or_gift,container,false);
            findView();
            initValue();
            initList();
        }

        // Runs on every call, including when the cached view is returned again, so the data
        // reloads each time the view is requested.
        getWalletTransactions();
        return view;
    }

    private void findView() {
        recyclerView=view.findViewById(R.id.recyclerView);
        linearCharge= view.findViewById(R.id.linear_charge);
        balanceValue= view.findViewById(R.id.balanceVal );
        txtScrollUp= view.findViewById(R.id.txtScrollUp);
        txtEmptyList= view.findViewById(R.id.txtEmptyList);
        toolbarCharge=view.findViewById(R.id.toolbar_charge);
        swipeRefreshLayout= view.findViewById(R.id.swipeRefreshLayout);
        loadingProgress= view.findViewById(R.id.LoadingProgress);
        Error= view.findViewById(R.id._Linear_Error);
        tryAgain= view.findViewById(R.id.tryAgain);
    }

    private void initValue() {
        txtScrollUp.setOnClickListener(this);
        linearCharge.setOnClickListener(this);
        tryAgain.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the same loader; because the layout is refreshing by
                // then, the task skips hideError and the spinner stands in for the loading panel.
                getWalletTransactions();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.themeGreenDark);
    }

    private void initList() {
        adapter=new HistoryAdapter(getActivity(),items);
        final LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastPosition = layoutManager.findLastVisibleItemPosition();
                firstPosition = layoutManager.findFirstVisibleItemPosition();

                if(dy>0) {
                    // The scroll-up button appears when scrolling down with the first visible row
                    // past 5 and hides when scrolling up below 5; at exactly 5 it keeps its
                    // current state.
                    if (firstPosition > 5 && txtScrollUp.getVisibility()==View.GONE) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        txtScrollUp.setAnimation(animation);
                        txtScrollUp.setVisibility(View.VISIBLE);
                    }
                    // Paging starts when the last visible row is within the final 5 rows. For
                    // example, with 20 items, a last visible position of 16 passes because 16 >
                    // 15. lastItemPosition then becomes 20, so further scroll events cannot start
                    // another load until a row past 20 is visible. A full reload, or a page that
                    // added nothing, resets it to 0.
                    if (lastPosition > items.size() - 5 && adapter.hasMore && lastPosition > lastItemPosition) {
                        lastItemPosition = items.size();
                        new LoadMoreWalletTransactionsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                }else {
                    if (firstPosition < 5 && txtScrollUp.getVisibility()==View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        txtScrollUp.setAnimation(animation);
                        txtScrollUp.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void getWalletTransactions() {
        // The Handler is created on the calling thread, the main thread here, and the check runs
        // 400 ms later; with no connection the error panel shows a further 1000 ms on, so about
        // 1.4 s after the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    // The refresh state is read when the delayed runnable runs, not when
                    // getWalletTransactions was called.
                    new GetWalletTransactionsAsync(swipeRefreshLayout.isRefreshing()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    },1000);
                }
            }
        }, 400);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtScrollUp:
                // Jumping close to the top first keeps the smooth scroll short: with 30 items the
                // list jumps to row 10 and then animates up to row 0; with 15 items it jumps to
                // row 5.
                if (items.size() > 20) {
                    recyclerView.scrollToPosition(10);
                } else {
                    recyclerView.scrollToPosition(5);
                }
                recyclerView.smoothScrollToPosition(0);
                break;

            case R.id.linear_charge:
                // Requires the parent fragment to be WalletAndGift; its saved container is handed
                // to Operations.addFragment to place WalletCharge.
                Operations.addFragment(getParentFragment(),new WalletCharge(),((WalletAndGift)getParentFragment()).container,Operations.WalletCharge,null);
                break;

            case R.id.tryAgain:
                getWalletTransactions();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // WalletAndGift.refresh also calls this directly, so showing the tab again or resuming the
        // parent reloads the list.
        if (!hidden) {
            getWalletTransactions();
        }
    }

    /**
     * Clearing the list and setting hasMore to false keeps the scroll listener from starting page
     * loads while the error panel is up.
     */
    private void showError() {
        items.clear();
        adapter.notifyDataSetChanged();
        adapter.hasMore=false;
        swipeRefreshLayout.setRefreshing(false);
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Only called before a reload that is not a swipe, so the loading panel replaces the error
     * panel until onPostExecute hides it.
     */
    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    /**
     * Loads the first page and the balance. If building the request throws, request stays null,
     * the call in doInBackground fails inside its catch and returns null, response stays null, and
     * onPostExecute shows the error panel.
     */
    private class GetWalletTransactionsAsync extends AsyncTask {
        boolean isSwipeRefresh;
        Request   request;
        Response  response;
        HttpBase  httpBase;

        public GetWalletTransactionsAsync(boolean isSwipeRefresh){
            this.isSwipeRefresh=isSwipeRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase =new HttpBase();
                // The first page passes -1 as the second argument; later pages pass the last
                // item's id instead.
                request=new Request.Builder().url(httpBase.apiGetWalletOrGift(1,-1)).get().build();
                if (!isSwipeRefresh) {
                    hideError();
                }
            } catch (Exception e) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Runs off the main thread; a successful body is returned as a String, and any
                // other response is closed and null is returned.
                response= httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    // Both checks are needed: o is also null when reading the body threw after a
                    // successful status.
                    if (response.isSuccessful() && o != null) {
                        toolbarCharge.setVisibility(View.VISIBLE);
                        JSONObject result=new JSONObject(String.valueOf(o));

                        // Resetting before the clear lets the scroll listener page again from the
                        // start of the new list.
                        lastItemPosition=0;
                        items.clear();
                        // getBoolean and getJSONArray throw if their keys are missing or of the
                        // wrong type, and the catch below turns that into the error panel.
                        adapter.hasMore=result.getBoolean("hasMore");
                        JSONArray jsonArray=result.getJSONArray("items");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject object=jsonArray.getJSONObject(i);
                            WalletTransaction model=new WalletTransaction();

                            // Fields that are null or absent keep WalletTransaction's default
                            // values.
                            if (!object.isNull("id")) {
                                model.id = object.getInt("id");
                            }
                            if (!object.isNull("title")) {
                                model.title = object.getString("title");
                            }
                            if (!object.isNull("createDate")) {
                                model.createDate = object.getString("createDate");
                            }
                            if (!object.isNull("amount")) {
                                model.amount = object.getInt("amount");
                            }
                            if (!object.isNull("description")) {
                                model.description = object.getString("description");
                            }
                            items.add(model);
                        }

                        adapter.notifyDataSetChanged();
                        // An empty first page swaps the list for the empty-list message.
                        if(items.isEmpty()) {
                            txtEmptyList.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }else {
                            txtEmptyList.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        if (!result.isNull("currentCharge")) {
                            // currentCharge is read as a long, formatted by
                            // Operations.decimalFormat, placed into the balance string resource
                            // and parsed as HTML; a null currentCharge leaves the previous balance
                            // text unchanged.
                            Spannable spannable = new SpannableStringBuilder(Html.fromHtml(String.format(getResources().getString(R.string.balance), Operations.decimalFormat(String.valueOf(result.getLong("currentCharge"))))));
                            // The first 8 characters are tinted gray and the rest black; if the
                            // text is shorter than 8 characters, setSpan throws and the catch
                            // shows the error panel.
                            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_2)), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 8, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            balanceValue.setText(spannable);
                        }

                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    }else{
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
            // Runs on every outcome, so the pull-to-refresh spinner always stops.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loads the page after the last loaded item and appends it to items. With an empty list,
     * items.get(-1) throws in onPreExecute, request stays null, and the task ends in the silent
     * failure path.
     */
    private class LoadMoreWalletTransactionsAsync extends AsyncTask {
        Request   request;
        Response  response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase =new HttpBase();
                request=new Request.Builder().url(httpBase.apiGetWalletOrGift(1,items.get(items.size()-1).id)).get().build();
            } catch (Exception e) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response= httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // A failed page load is silent: the list and hasMore keep their previous values
                // and no error view is shown; lastItemPosition goes back to 0 below.
                if (response != null && response.isSuccessful() && o!=null) {
                    JSONObject result=new JSONObject(String.valueOf(o));
                    adapter.hasMore=result.getBoolean("hasMore");

                    JSONArray jsonArray=result.getJSONArray("items");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject object=jsonArray.getJSONObject(i);
                        WalletTransaction model=new WalletTransaction();

                        if (!object.isNull("id")) {
                            model.id = object.getInt("id");
                        }
                        if (!object.isNull("title")) {
                            model.title = object.getString("title");
                        }
                        if (!object.isNull("createDate")) {
                            model.createDate = object.getString("createDate");
                        }
                        if (!object.isNull("amount")) {
                            model.amount = object.getInt("amount");
                        }
                        if (!object.isNull("description")) {
                            model.description = object.getString("description");
                        }
                        items.add(model);
                    }
                    // The whole list is redrawn, although only rows at the end were added.
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
            // A page that failed or added nothing is asked for again on the next scroll.
            if (items.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }
}
