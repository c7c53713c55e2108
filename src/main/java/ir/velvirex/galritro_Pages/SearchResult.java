/*
 * Shows a scrolling list of salon search results. The list comes either from salons passed in the
 * fragment's arguments or from a search request sent to the server. onCreateView builds the view
 * once, reads the search box bounds from shared preferences and wires up the list. When
 * serviceTypeId is not -1, it adds a Tab holding an unstarted GetSearchInfoAsync to the shared
 * tabs list instead of running a search itself. GetSearchInfoAsync replaces allSalons with the
 * first page, and the scroll listener starts LoadMoreSearchInfoAsync to append the page after the
 * last salon's rowId; both tasks read their filter values from SearchPager's static fields.
 * Failures go through showError, which shows a full-screen error when no rows are shown and a
 * retry dialog otherwise.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.velvirex.R;
import ir.velvirex.galritro_Adapter.SalonAdapter;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SearchResult extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * A value of -1 marks a page that shows only the salons passed in its arguments and starts no
     * search from onCreateView; any other value is sent with every search request.
     */
    int serviceTypeId;
    TextView searchErrorText, searchErrorDescription;
    View rootView;
    RecyclerView searchListView;
    DisplayMetrics displayMetrics;
    LinearLayout ErrorSearch, Error;
    CardView tryAgain;
    ir.velvirex.galritro_GUI.RefreshLayout.SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bounding coordinates kept as strings, read once in initValue and passed unchanged into each
     * search URL.
     */
    String northLongitude, northLatitude, southLongitude, southLatitude;
    /**
     * SalonAdapter is built around this same list, so the tasks only clear and append to it and
     * then notify the adapter; it must not be reassigned after initSearchResultList.
     */
    ArrayList<Salon> allSalons = new ArrayList<>();
    SalonAdapter salonAdapter;
    /**
     * Kept in step with salonAdapter.hasMore; every place that sets one sets the other from the
     * same JSON field.
     */
    boolean hasMore = false;
    int lastPosition = 0;
    /**
     * List size at the moment the last load-more was started, or 0 when none is pending.
     */
    int lastItemPosition = 0;
    // Empty, not null, for a page the system recreates through the no-argument constructor.
    ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Index stored in the Tab that onCreateView adds to tabs.
     */
    int position;

    HttpBase httpBase;

    /**
     * Leaves serviceTypeId at 0, so onCreateView takes the Tab path, not the -1 path.
     */
    public SearchResult() {
    }

    @SuppressLint("ValidFragment")
    public SearchResult(int serviceTypeId, ArrayList<Tab> tabs, int position) {
        this.serviceTypeId = serviceTypeId;
        this.tabs = tabs;
        this.position = position;
    }

    private void findView() {
        searchErrorText = rootView.findViewById(R.id.error_text_search);
        searchErrorDescription = rootView.findViewById(R.id.error_description_search);
        ErrorSearch = rootView.findViewById(R.id.error_search);
        tryAgain = rootView.findViewById(R.id.tryAgain);
        Error = rootView.findViewById(R.id._Linear_Error);
        searchListView = rootView.findViewById(R.id.search_list_view);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
    }

    private void initValue() {

        // When arguments exist, they supply the starting salons and the paging flag, replacing the
        // empty list.
        if (getArguments() != null) {
            allSalons = getArguments().getParcelableArrayList("allSalons");
            hasMore = getArguments().getBoolean("hasMore");
        }


        // Each bound falls back to the matching Operations default when no value has been saved.
        SharedPreferences sharedPreferences = Operations.getSharedPreferences();
        southLatitude = sharedPreferences.getString("southLatitude", Operations.southLatitude);
        southLongitude = sharedPreferences.getString("southLongitude", Operations.southLongitude);
        northLatitude = sharedPreferences.getString("northLatitude", Operations.northLatitude);
        northLongitude = sharedPreferences.getString("northLongitude", Operations.northLongitude);


        displayMetrics = getResources().getDisplayMetrics();

        searchErrorText.setTypeface(Operations.sans_medium);
        searchErrorDescription.setTypeface(Operations.sans);

        // Pull-to-refresh and the try-again button both end in getSearchInfo.
        swipeRefreshLayout.setColorSchemeResources(R.color.themeColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        tryAgain.setOnClickListener(this);
    }

    /**
     * Must run after initValue, because the adapter is built around whatever allSalons holds at
     * that point.
     */
    private void initSearchResultList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        searchListView.setLayoutManager(layoutManager);
        salonAdapter = new SalonAdapter(allSalons, getActivity());
        salonAdapter.hasMore = hasMore;
        searchListView.setAdapter(salonAdapter);
        searchListView.setNestedScrollingEnabled(false);

        searchListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastPosition = layoutManager.findLastVisibleItemPosition();
                // Load the next page when scrolling down near the end of the list, once per page
                if (dy > 0 && lastPosition > (allSalons.size() - 5) && hasMore) {
                    // Guards against firing once per scroll event: lastItemPosition becomes the
                    // current size, so with 20 salons the load fires at lastPosition 16, and no
                    // further load fires until the list grows past 20 or that load fails.
                    if (lastPosition > lastItemPosition) {
                        lastItemPosition = allSalons.size();
                        new LoadMoreSearchInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView is kept across view recreation, so setup and Tab registration run once per
        // fragment instance, and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_fragment, container, false);
            findView();
            initValue();
            initSearchResultList();
            // In the -1 mode, whether the list or the no-results view is shown depends only on the
            // salons from the arguments.
            if (serviceTypeId == -1) {
                if (allSalons.isEmpty()) {
                    searchListView.setVisibility(View.GONE);
                    ErrorSearch.setVisibility(View.VISIBLE);
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    ErrorSearch.setVisibility(View.GONE);
                }
            } else {
                // The task is created but not executed here; whoever reads tabs and matches this
                // page's index is left to start the first search.
                Tab tab = new Tab();
                tab.ref = new GetSearchInfoAsync();
                tab.index = position;
                tabs.add(tab);
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }


    /**
     * Waits 400 ms, then checks connectivity. When online, it runs a fresh GetSearchInfoAsync.
     * When offline, it shows the spinner through hideError and shows the offline error after
     * another second, so the message appears about 1.4 s after the request.
     */
    private void getSearchInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetSearchInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    hideError();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError(getResources().getString(R.string.offline_error));
                        }
                    }, 1000);
                }

            }
        }, 400);
    }

    /**
     * Appends without clearing. If one item fails to parse, the exception propagates and the items
     * before it stay added.
     */
    private void fillSalonList(JSONArray items) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            allSalons.add(new Salon(items.getJSONObject(i)));
        }
    }

    /**
     * Also disables pull-to-refresh, so from this state only the tryAgain button can start a new
     * search; hideError enables it again.
     */
    private void showFullScreenError() {
        ErrorSearch.setVisibility(View.GONE);
        searchListView.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * With an empty list, the full-screen error replaces the content; with, say, 12 rows shown, a
     * dialog appears and the rows stay visible.
     */
    private void showError(String errorMessage) {
        if (allSalons.isEmpty())
            showFullScreenError();
        else
            showErrorDialog(errorMessage);
    }

    /**
     * Acts as the loading state: it clears every error view and turns the spinner on. Both the
     * first-page task and the offline path in getSearchInfo call it.
     */
    private void hideError() {
        ErrorSearch.setVisibility(View.GONE);
        searchListView.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Uses the dialog_delete_item layout. The ok text retries through getSearchInfo, the cancel
     * area only dismisses, and touching outside does not dismiss. The spinner is stopped once the
     * dialog is shown.
     */
    private void showErrorDialog(String errorMessage) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);
        final RelativeLayout cancelButton = dialog.findViewById(R.id.cancelbut);
        TextView ok = dialog.findViewById(R.id.ok);
        TextView cancel = dialog.findViewById(R.id.cancel);
        TextView icon = dialog.findViewById(R.id.icon);
        TextView messageText = dialog.findViewById(R.id.titr_Paeein);
        icon.setTypeface(Operations.styley);
        messageText.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        cancel.setTypeface(Operations.sans_medium);
        icon.setText(getResources().getString(R.string.icon_error_connection));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen._40cdp));
        messageText.setText(errorMessage);
        ok.setText(this.getResources().getString(R.string.try_again));
        cancel.setText(this.getResources().getString(R.string.cancel));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getSearchInfo();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // Replaces the window's default background with a transparent one, so only the layout's
        // own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onRefresh() {
        getSearchInfo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tryAgain) {
            getSearchInfo();
        }
    }

    /**
     * Loads the first page of results, passing an empty string where LoadMoreSearchInfoAsync
     * passes a row id, and then replaces the whole list.
     */
    private class GetSearchInfoAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                httpBase = new HttpBase();
                // The request is built on the main thread before the background work. If building
                // it throws, the exception is dropped and hideError is skipped.
                request = new Request.Builder().url(httpBase.apiGetSearchByParameters(
                        SearchPager.startTime,
                        SearchPager.endTime,
                        SearchPager.time,
                        SearchPager.clientType,
                        serviceTypeId,
                        SearchPager.search,
                        southLatitude,
                        southLongitude,
                        northLatitude,
                        northLongitude,
                        false, "")).get().build();
                hideError();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The body is read on the worker thread; the result is null for an unsuccessful
                // status or any exception, so onPostExecute checks both response and result.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        // The list is cleared only after a successful response, so a failed
                        // refresh keeps the rows already shown. A reply that fails to parse
                        // after this leaves the list emptied, and the catch redraws it.
                        allSalons.clear();
                        lastItemPosition = 0;
                        // A missing hasMore key throws into the catch below. A null items field
                        // leaves the list empty, which then shows the no-results view.
                        JSONObject jObj = new JSONObject(String.valueOf(result));
                        hasMore = jObj.getBoolean("hasMore");
                        salonAdapter.hasMore = jObj.getBoolean("hasMore");
                        if (!jObj.isNull("items")) {
                            JSONArray items = jObj.getJSONArray("items");
                            fillSalonList(items);
                        }
                        salonAdapter.notifyDataSetChanged();
                        // An empty but successful reply shows the no-results view, not the
                        // connection error.
                        if (allSalons.isEmpty()) {
                            searchListView.setVisibility(View.GONE);
                            ErrorSearch.setVisibility(View.VISIBLE);
                        } else {
                            searchListView.setVisibility(View.VISIBLE);
                            ErrorSearch.setVisibility(View.GONE);
                        }
                    } else {
                        showError(getResources().getString(R.string.connection_error));
                    }
                } else {
                    showError(getResources().getString(R.string.connection_error));
                }

            } catch (Exception ignored) {
                // If the list was already cleared when parsing failed, showError finds it empty
                // and picks the full-screen error.
                salonAdapter.notifyDataSetChanged();
                showError(getResources().getString(R.string.connection_error));
            }
            // The spinner is stopped on every path, including after showError.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Appends the next page to the list without clearing it. Only the scroll listener starts it,
     * after setting lastItemPosition.
     */
    private class LoadMoreSearchInfoAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                httpBase = new HttpBase();
                // The last argument is the rowId of the current last salon; with 20 salons, that
                // is allSalons.get(19).rowId. An empty list makes this throw into the catch,
                // leaving request unset.
                request = new Request.Builder().url(httpBase.apiGetSearchByParameters(
                        SearchPager.startTime,
                        SearchPager.endTime,
                        SearchPager.time,
                        SearchPager.clientType,
                        serviceTypeId,
                        SearchPager.search,
                        southLatitude,
                        southLongitude,
                        northLatitude,
                        northLongitude,
                        false,
                        allSalons.get(allSalons.size() - 1).rowId)).get().build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Any failure here, including an unset request, leaves the result null, which
                // onPostExecute treats as no change.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Load-more failures are silent: the list and hasMore stay as they were and no error
            // is shown. The paging mark goes back to 0, so the next scroll asks again.
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        JSONObject jObj = new JSONObject(String.valueOf(result));
                        hasMore = jObj.getBoolean("hasMore");
                        salonAdapter.hasMore = jObj.getBoolean("hasMore");
                        // Taken before appending, so the insert range covers only the new rows; 20
                        // rows before and 10 added gives notifyItemRangeInserted(20, 10).
                        int oldSize = allSalons.size();
                        if (!jObj.isNull("items")) {
                            JSONArray items = jObj.getJSONArray("items");
                            fillSalonList(items);
                        }
                        salonAdapter.notifyItemRangeInserted(oldSize, allSalons.size() - oldSize);
                    }
                }
            } catch (Exception ignored) {
            }
            // After a success that grows the list from 20 to 30, 30 is above the mark of 20, so
            // the mark is kept. A failure, or an empty page, leaves the size at 20, equal to the
            // mark, so it is reset.
            if (allSalons.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }
}
