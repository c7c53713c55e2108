/*
 * Shows a paged list of wallet transactions of kind 2, along with the current balance, a
 * pull-to-refresh gesture, an error panel with a retry button and a scroll-to-top button. Each
 * time the view is requested, and each time the fragment is shown again after being hidden,
 * `getGiftTransactions` waits briefly and checks connectivity. It then runs
 * `GetGiftTransactionsAsync`, which replaces `items` with the first page. Scrolling near the end
 * runs `LoadMoreGiftTransactionsAsync`, which appends the next page. The scroll listener and both
 * tasks share `items`, `adapter.hasMore` and `lastItemPosition`, and they change them only on the
 * main thread.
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

public class Gift extends Fragment implements View.OnClickListener {

    /**
     * Kept across `onCreateView` calls, so the layout is inflated and its listeners are attached
     * only once per fragment instance.
     */
    View view;
    RecyclerView recyclerView;
    /**
     * The list the adapter renders. Both tasks change it in place and then call
     * `notifyDataSetChanged`, so the adapter is never given a new list.
     */
    ArrayList<WalletTransaction> items = new ArrayList<>();
    HistoryAdapter adapter;
    LinearLayout loadingProgress, linearCharge, toolbarCharge;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView txtEmptyList, txtScrollUp, balanceValue;
    /**
     * The first two values are refreshed on every scroll event. `lastItemPosition` holds the list
     * size at the last paging trigger, and 0 means paging may fire again.
     */
    int lastPosition = 0, firstPosition = 0, lastItemPosition = 0;
    LinearLayout Error;
    CardView tryAgain;

    /**
     * Must run after `view` is inflated, because every lookup searches that layout.
     */
    private void findView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        linearCharge = view.findViewById(R.id.linear);
        balanceValue = view.findViewById(R.id.balanceVal);
        txtScrollUp = view.findViewById(R.id.txtScrollUp);
        txtEmptyList = view.findViewById(R.id.txtEmptyList);
        toolbarCharge = view.findViewById(R.id.toolbar_charge);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        loadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
    }

    private void initValue() {

        txtScrollUp.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        // A pull reloads the first page. The task reads `isRefreshing()` so that it skips the
        // full-screen loading panel while the swipe spinner is already showing.
        swipeRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGiftTransactions();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.themeGreenDark);

        // The charge row stays hidden on this screen.
        linearCharge.setVisibility(View.GONE);
    }

    private void initList() {
        adapter = new HistoryAdapter(getActivity(), items);

        final LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        // Handles two jobs on each scroll: it toggles the scroll-up button and starts paging.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                lastPosition = layoutManager.findLastVisibleItemPosition();
                firstPosition = layoutManager.findFirstVisibleItemPosition();

                // A positive `dy` means scrolling down. The button appears once the first visible
                // row passes 5, for example at row 6, and only if it is hidden.
                if (dy > 0) {
                    if (firstPosition > 5 && txtScrollUp.getVisibility() == View.GONE) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        txtScrollUp.setAnimation(animation);
                        txtScrollUp.setVisibility(View.VISIBLE);
                    }

                    // Paging starts only within the last 5 rows, while the server reports more,
                    // and past the last trigger point. Example: 20 items and lastPosition 16 (16 >
                    // 15) starts a load and sets lastItemPosition to 20. Rows 16 to 19 then start
                    // nothing more until the list has grown, or that load failed.
                    if (lastPosition > items.size() - 5 && adapter.hasMore && lastPosition > lastItemPosition) {

                        // Records the current size, so that later scroll events in the same tail
                        // cannot start a second load before this one grows the list.
                        lastItemPosition = items.size();

                        // Uses the thread pool so the load runs beside other `AsyncTask`s instead
                        // of waiting in the default serial queue.
                        new LoadMoreGiftTransactionsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }

                } else {
                    // An upward or zero scroll hides the button below row 5. At exactly row 5
                    // neither branch changes it, so the button does not flicker at the threshold.
                    if (firstPosition < 5 && txtScrollUp.getVisibility() == View.VISIBLE) {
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the fragment's view is created again, the same `view` is returned, so `findView`,
        // `initValue` and `initList` do not run twice.
        if (view == null) {
            view = inflater.inflate(R.layout.wallet_or_gift, container, false);

            findView();
            initValue();
            initList();
        }

        // Runs on every view creation, including reuse, so the list is reloaded whenever the
        // fragment is displayed.
        getGiftTransactions();

        return view;
    }

    /**
     * Waits 400 ms before checking connectivity. When offline, it waits another 1000 ms and then
     * shows the error panel instead of starting a request.
     */
    private void getGiftTransactions() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetGiftTransactionsAsync(swipeRefreshLayout.isRefreshing()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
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
        switch (v.getId()) {
            case R.id.tryAgain:
                getGiftTransactions();

                break;
            case R.id.txtScrollUp:
                // First jumps close to the top, to row 10 when there are more than 20 items and to
                // row 5 otherwise, so the smooth scroll that follows only animates a short
                // distance. With 50 items it jumps to row 10 and then glides to row 0.
                recyclerView.scrollToPosition(items.size() > 20 ? 10 : 5);
                recyclerView.smoothScrollToPosition(0);

                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads whenever a hide/show transaction makes this fragment visible again.
        if (!hidden) {
            getGiftTransactions();
        }
    }

    /**
     * Loads the first page and replaces the whole list with it. It is started from
     * `getGiftTransactions`, with the refresh state taken at start time.
     */
    private class GetGiftTransactionsAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        boolean isSwipeRefresh;

        public GetGiftTransactionsAsync(boolean isSwipeRefresh) {
            this.isSwipeRefresh = isSwipeRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                httpBase = new HttpBase();

                // The second argument is -1 here, while the paging task passes the last loaded
                // item's id.
                request = new Request.Builder()
                        .url(httpBase.apiGetWalletOrGift(2, -1))
                        .get()
                        .build();

                // When a swipe is in progress, the error panel and loading spinner are left as
                // they are.
                if (!isSwipeRefresh) {
                    hideError();
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // A blocking call made off the main thread. On success the whole body is read as a
                // string. Otherwise the response is closed and null is returned, and an exception
                // also yields null.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();

            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            try {
                if (response != null) {
                    // Needs both a successful status and a body. A null response, which comes from
                    // a network or setup failure, reaches the outer `else`, and both paths show
                    // the error panel.
                    if (response.isSuccessful() && o != null) {

                        // The toolbar first appears only after a successful load.
                        toolbarCharge.setVisibility(View.VISIBLE);

                        JSONObject jsonObject = new JSONObject(String.valueOf(o));

                        // Clears the paging marker and the list together, because this is a full
                        // reload and the old rows and marker no longer apply.
                        lastItemPosition = 0;
                        items.clear();
                        // If `hasMore` or `items` is missing, the JSON getter throws and the catch
                        // below shows the error panel.
                        adapter.hasMore = jsonObject.getBoolean("hasMore");
                        JSONArray array = jsonObject.getJSONArray("items");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            WalletTransaction walletTransaction = new WalletTransaction();

                            // Each field is copied only when its key is present and not JSON null.
                            // `isNull` is true for absent keys too, so such fields keep the
                            // `WalletTransaction` defaults.
                            if (!object.isNull("id"))
                                walletTransaction.id = object.getInt("id");

                            if (!object.isNull("title"))
                                walletTransaction.title = object.getString("title");

                            if (!object.isNull("createDate"))
                                walletTransaction.createDate = object.getString("createDate");

                            if (!object.isNull("amount"))
                                walletTransaction.amount = object.getInt("amount");

                            if (!object.isNull("description"))
                                walletTransaction.description = object.getString("description");

                            items.add(walletTransaction);
                        }

                        adapter.notifyDataSetChanged();

                        // With zero items the list is swapped for the empty-list message.
                        if (items.isEmpty()) {
                            txtEmptyList.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            txtEmptyList.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        // The balance string resource is filled with the decimal-formatted charge
                        // and parsed as HTML. Its first 8 characters are coloured `gray_2` and the
                        // rest black, so the formatted text must be at least 8 characters long.
                        if (!jsonObject.isNull("currentCharge")) {
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(String.format(getResources().getString(R.string.balance), Operations.decimalFormat(String.valueOf(jsonObject.getLong("currentCharge"))))));
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_2)), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 8, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            balanceValue.setText(spannableStringBuilder);
                        }

                        loadingProgress.setVisibility(View.GONE);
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

            // Runs after every outcome, so the swipe spinner never stays on.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Appends the next page to `items` without clearing it. It is started only by the scroll
     * listener after `lastItemPosition` has been set.
     */
    private class LoadMoreGiftTransactionsAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                httpBase = new HttpBase();

                // Reads the last element, so it needs a non-empty list. If this throws, the
                // exception is swallowed and no request is built.
                request = new Request.Builder()
                        .url(httpBase.apiGetWalletOrGift(2, items.get(items.size() - 1).id))
                        .get()
                        .build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();

            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            try {
                // When the list did not grow (a failed or empty page), lastItemPosition goes back
                // to 0 below, so the next scroll asks again.
                if (response != null && response.isSuccessful() && o != null) {
                    JSONObject jsonObject = new JSONObject(String.valueOf(o));

                    // A false value stops the scroll listener from starting any more pages.
                    adapter.hasMore = jsonObject.getBoolean("hasMore");
                    JSONArray array = jsonObject.getJSONArray("items");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        WalletTransaction walletTransaction = new WalletTransaction();

                        if (!object.isNull("id"))
                            walletTransaction.id = object.getInt("id");

                        if (!object.isNull("title"))
                            walletTransaction.title = object.getString("title");

                        if (!object.isNull("createDate"))
                            walletTransaction.createDate = object.getString("createDate");

                        if (!object.isNull("amount"))
                            walletTransaction.amount = object.getInt("amount");

                        if (!object.isNull("description"))
                            walletTransaction.description = object.getString("description");

                        items.add(walletTransaction);
                    }

                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ignored) {
            }
            if (items.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }

    /**
     * Resets to a failed state: it empties the list, disables paging, stops the swipe spinner,
     * hides the loading panel and shows the error panel with its retry button.
     */
    private void showError() {
        items.clear();
        adapter.notifyDataSetChanged();
        adapter.hasMore = false;
        swipeRefreshLayout.setRefreshing(false);
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Called before a non-swipe load. It shows the loading panel and hides the error panel.
     */
    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }
}
