/*
 * Shows a search screen whose list first holds recent searches and popular services, then live
 * suggestions for typed text. In onCreate the views are bound, the list is built and, after 400
 * ms, GetHistorySearchAsync loads the history and popular rows into tempItems and copies them into
 * items. Typing is debounced by 500 ms. A non-empty pause starts GetServiceAndBizSearchAsync,
 * which refills items with service and business suggestions; an empty pause restores items from
 * tempItems. Picking a row or pressing search writes the text into SearchPager's static fields,
 * runs Operations.SearchAsync if it is set, and finishes the activity.
 */
package ir.velvirex.galritro_Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ListView.StickHeaderItemDecoration;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.SearchModel;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchService extends AppCompatActivity implements View.OnClickListener,View.OnFocusChangeListener{
    Handler mHandler;
    LinearLayout loadingProgress,Error;
    EditText searchEdit;
    TextView back,search,closeSearch,txtBtnSearch;
    CardView tryAgain,cardSearch;
    RecyclerView searchListView;
    SearchAdapter searchAdapter;

    /**
     * Rows the adapter reads directly by position. Each loader and the debounce runnable replace
     * its contents and then call notifyDataSetChanged, so it must only be changed on the main
     * thread.
     */
    ArrayList<SearchModel> items=new ArrayList<>();
    /**
     * Snapshot of the history and popular rows from the last successful history load, kept apart
     * from items so it can be restored when the field is emptied.
     */
    ArrayList<SearchModel> tempItems=new ArrayList<>();
    /**
     * Must run after setContentView; before that every lookup returns null and the later init
     * steps would fail.
     */
    private void findView() {
        back=findViewById(R.id.back);
        searchEdit=findViewById(R.id.search_edit);
        search=findViewById(R.id.search_icon);
        closeSearch=findViewById(R.id.close_icon);
        txtBtnSearch=findViewById(R.id._Txt_Btn_Search);
        cardSearch=findViewById(R.id.card_search);
        searchListView=findViewById(R.id.search_list_view);
        loadingProgress=findViewById(R.id.LoadingProgress);
        Error=findViewById(R.id._Linear_Error);
        tryAgain=findViewById(R.id.tryAgain);
    }

    private void initValue() {
        this.mHandler = new Handler(Looper.getMainLooper());
        back.setTypeface(Operations.styley);
        txtBtnSearch.setTypeface(Operations.sans);
        searchEdit.setTypeface(Operations.sans);
        search.setTypeface(Operations.styley);
        closeSearch.setTypeface(Operations.styley);
        back.setOnClickListener(this);
        closeSearch.setOnClickListener(this);
        cardSearch.setOnClickListener(this);
        search.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        searchEdit.setOnFocusChangeListener(this);

        // Prefills the field only when SearchPager's text differs from the placeholder string.
        // This runs before initSearchMethod adds the TextWatcher, so the prefill does not start a
        // suggestion request.
        if (!String.valueOf(SearchPager.searchText.getText()).trim().equals(getResources().getString(R.string.what_are_you_looking_for))){
            searchEdit.setText(SearchPager.searchText.getText());
            closeSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sticky-header decoration takes the adapter itself as its StickyHeaderInterface, so
     * header lookup and binding come from the adapter methods at the end of the file.
     */
    private void initSearchList(){
        searchAdapter = new SearchAdapter();
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        searchListView.setLayoutManager(linearLayoutManager);
        searchListView.setAdapter(searchAdapter);
        StickHeaderItemDecoration stickHeaderItemDecoration = new StickHeaderItemDecoration(searchAdapter);
        searchListView.addItemDecoration(stickHeaderItemDecoration);
    }

    private void initSearchMethod(){
        // A Handler built without a Looper binds to the calling thread's looper. This is the main
        // thread here because the method is called from onCreate, so the runnable can touch views.
        final Handler handler = new Handler();
        // Runs once typing has paused: searches for the text, or restores the history list when empty
        final Runnable inputFinishChecker = new Runnable() {
            public void run() {
                if(String.valueOf(searchEdit.getText()).trim().length()>0) {
                    new GetServiceAndBizSearchAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
                else {
                    // Shows a copy of the cached rows. If the history load never succeeded,
                    // tempItems is empty and the list simply empties.
                    items.clear();
                    items.addAll(tempItems);
                    searchAdapter.notifyDataSetChanged();
                }
            }
        };
        // Replaces the listener that initValue set on this view. Clearing the text fires the
        // watcher, which hides the icon and, 500 ms later, restores the history rows.
        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        // Debounce: every change cancels the pending runnable and afterTextChanged posts it again,
        // so it runs only 500 ms after the last edit. For example, typing "abc" with 200 ms gaps
        // runs it once, 500 ms after the "c".
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                handler.removeCallbacks(inputFinishChecker);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(inputFinishChecker);
                if(s.toString().trim().length()>0){
                    closeSearch.setVisibility(View.VISIBLE);
                }
                else {
                    closeSearch.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                handler.postDelayed(inputFinishChecker, 500);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_search_service);
        findView();
        initValue();
        initSearchList();
        initSearchMethod();
        getHistorySearch();
    }

    /**
     * hideError shows the loading panel before the connectivity check. When there is no
     * connection, the error panel appears after a further second, for 1400 ms in total from the
     * call. The retry button calls this method again.
     */
    private void getHistorySearch(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideError();
                if(Connectivity.isConnected(SearchService.this)){
                    new GetHistorySearchAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                }
                else {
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

    @Override
    public void onClick(View v) {
        // Back finishes with the reverse transition. The search card and the search icon share one
        // path: the trimmed text goes to SearchPager, then the screen closes.
        switch (v.getId()){
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            case R.id.card_search:
            case R.id.search_icon:
                SearchPager.searchText.setText(String.valueOf(searchEdit.getText()).trim());
                SearchPager.search=String.valueOf(searchEdit.getText()).trim();
                // An AsyncTask instance can run only once, and a second executeOnExecutor throws
                // IllegalStateException. The empty catch absorbs that, so finish still runs.
                try {
                    if (Operations.SearchAsync != null) {
                        Operations.SearchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                } catch (Exception ignored){}
                finish();
                break;
            case R.id.close_icon:
                searchEdit.setText("");
                closeSearch.setVisibility(View.INVISIBLE);
                break;
            case R.id.tryAgain:
                getHistorySearch();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.search_edit:
                if(hasFocus) search.setTextColor(getResources().getColor(R.color.themeGreenDark));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. The back click then runs finish again and applies the
        // reverse transition animation.
        super.onBackPressed();
        back.callOnClick();
    }

    /**
     * Swaps the loading panel for the error panel, which holds the retry card.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Used when a load starts: shows the loading panel and hides any earlier error.
     */
    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    /**
     * Fetches suggestions for the current text. A new instance is made on each typing pause, so
     * several may be in flight at once, and onPostExecute drops any result whose query no longer
     * matches the field.
     */
    private class GetServiceAndBizSearchAsync extends AsyncTask{
        HttpBase httpBase;
        Request request;
        Response response;
        String query;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                query = String.valueOf(searchEdit.getText()).trim();
                // The trimmed query is URL-encoded onto the suggestion endpoint.
                request = new Request.Builder()
                        .url(httpBase.apiSuggestionServicesAndBusiness+URLEncoder.encode(query, "UTF-8"))
                        .get()
                        .build();
            } catch (Exception ignored) {}
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Blocking call on the pool thread. If the request could not be built, newCall
                // throws and the catch leads to a null result.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignored){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                // Failed or empty responses, and those for text the field no longer holds, return
                // before items is cleared, so the previous list stays on screen.
                if(response== null ||  !(response.isSuccessful()) || data == null) return;
                // Drops stale replies. For example, when the reply for "ca" arrives after the
                // field already holds "cat", the list is left unchanged.
                if (!query.equals(String.valueOf(searchEdit.getText()).trim())) return;
                // Only items is cleared, and tempItems stays intact, so emptying the field can
                // still bring back the history rows.
                items.clear();
                JSONObject jsonObject = new JSONObject(String.valueOf(data));
                if(!jsonObject.isNull("services")){
                    JSONArray servicesArray = jsonObject.getJSONArray("services");
                    // A section row is added only for a non-empty array. finalRow marks the last
                    // entry so its divider is hidden. With three services the result is a header,
                    // then rows 0 to 2, and only row 2 has finalRow set.
                    if(servicesArray.length()>0){
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 0;
                        searchModel.name = getResources().getString(R.string.service);
                        searchModel.isSection = true;
                        items.add(searchModel);
                    }
                    for (int i = 0; i <servicesArray.length() ; i++) {
                        JSONObject service = servicesArray.getJSONObject(i);
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 1;
                        searchModel.name = service.getString("name");
                        searchModel.finalRow = i==servicesArray.length()-1;
                        items.add(searchModel);

                    }
                }
                // Businesses are appended after services, so the services section is always shown
                // first when both are present.
                if(!jsonObject.isNull("bizs")){
                    JSONArray bizsArray = jsonObject.getJSONArray("bizs");
                    if(bizsArray.length()>0){
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 0;
                        searchModel.name = getResources().getString(R.string.biz);
                        searchModel.isSection = true;
                        items.add(searchModel);
                    }
                    for (int i = 0; i <bizsArray.length() ; i++) {
                        JSONObject biz = bizsArray.getJSONObject(i);
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 1;
                        searchModel.name = biz.getString("name");
                        searchModel.finalRow = i==bizsArray.length()-1;
                        items.add(searchModel);

                    }
                }
                searchAdapter.notifyDataSetChanged();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Loads recent searches and popular services. Unlike the suggestion task, a failed reply shows
     * the error panel.
     */
    private class GetHistorySearchAsync extends AsyncTask{
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder()
                        .url(httpBase.apiGetHistoryAndPopularServices)
                        .get()
                        .build();
            } catch (Exception ignored) {}
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignored){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if(response== null ||  !(response.isSuccessful()) || data == null){
                    showError();
                    return;
                }
                // Both lists are rebuilt. Rows are assembled in tempItems and then copied into
                // items, so the two start out equal.
                tempItems.clear();
                items.clear();
                JSONObject jsonObject = new JSONObject(String.valueOf(data));
                if(!jsonObject.isNull("history")){
                    JSONArray historyArray = jsonObject.getJSONArray("history");
                    if(historyArray.length()>0){
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 0;
                        searchModel.name = getResources().getString(R.string.last_search);
                        searchModel.isSection = true;
                        tempItems.add(searchModel);
                    }
                    for (int i = 0; i <historyArray.length() ; i++) {
                        // History entries are plain strings, not objects, and they get icon type
                        // 1, the search icon.
                        String history = historyArray.getString(i);
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 1;
                        searchModel.name = history;
                        searchModel.finalRow = i==historyArray.length()-1;
                        tempItems.add(searchModel);
                    }
                }
                if(!jsonObject.isNull("services")){
                    JSONArray popularServicesArray = jsonObject.getJSONArray("services");
                    if(popularServicesArray.length()>0){
                        SearchModel searchModel = new SearchModel();
                        searchModel.iconType = 0;
                        searchModel.name = getResources().getString(R.string.popular_services);
                        searchModel.isSection = true;
                        tempItems.add(searchModel);
                    }
                    for (int i = 0; i <popularServicesArray.length() ; i++) {
                        String serviceName = popularServicesArray.getString(i);
                        SearchModel searchModel = new SearchModel();
                        // Icon type 2 gives popular services the empty-circle icon, which sets
                        // them apart from history rows.
                        searchModel.iconType = 2;
                        searchModel.name = serviceName;
                        searchModel.finalRow = i==popularServicesArray.length()-1;
                        tempItems.add(searchModel);
                    }
                }
                // addAll copies references into items. A later items.clear() therefore leaves
                // tempItems untouched.
                items.addAll(tempItems);
                searchAdapter.notifyDataSetChanged();
                loadingProgress.setVisibility(View.GONE);
                Error.setVisibility(View.GONE);
            } catch (Exception ignored) {
                // Any parse or resource exception shows the error panel, so the user can retry.
                showError();
            }
        }
    }

    /**
     * Reads the activity's items list directly, so a notify from the activity is enough to refresh
     * it. It also supplies the sticky-header callbacks used by StickHeaderItemDecoration.
     */
    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickHeaderItemDecoration.StickyHeaderInterface {
        private final int TYPE_ITEM = 0;
        private final int TYPE_SECTION = 1;

        @Override
        public int getItemViewType(int position) {
            // The view type follows isSection alone: section rows use the group layout and all
            // other rows use the search-row layout.
            if (!items.get(position).isSection) return TYPE_ITEM;
            else return TYPE_SECTION;

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_ITEM:
                    return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_list, parent, false));
                case TYPE_SECTION:
                    return new MyViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_list, parent, false));
                default:
                    return new MyViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_list, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    MyViewHolder myViewHolder = (MyViewHolder) holder;
                    // The text is passed through Operations.ReplaceNumEnToFa before it is shown.
                    // The same is done for section and pinned-header text.
                    myViewHolder.name.setText(Operations.ReplaceNumEnToFa(items.get(position).name));

                    // Only 1 (search icon) and 2 (circle) apply here. Section rows carry 0 but
                    // always take the TYPE_SECTION path.
                    switch (items.get(position).iconType){
                        case 1:
                            myViewHolder.icon.setText(getResources().getString(R.string.search_icon));
                            break;
                        case 2:
                            myViewHolder.icon.setText(getResources().getString(R.string.icon_circle_empty));
                            break;
                    }

                    // Hides the divider under the last row of a section. Visibility is set in both
                    // branches because recycled holders keep their previous state.
                    if(items.get(position).finalRow){
                        myViewHolder.view.setVisibility(View.INVISIBLE);
                    }
                    else {
                        myViewHolder.view.setVisibility(View.VISIBLE);
                    }
                    // The listener captures the position at bind time. Tapping a row sends its
                    // name to SearchPager, like the search button, and closes the screen.
                    myViewHolder.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SearchPager.searchText.setText(items.get(position).name);
                            SearchPager.search=items.get(position).name;
                            try {
                                if (Operations.SearchAsync != null) {
                                    Operations.SearchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                }
                            } catch (Exception ignored) {
                            }
                            finish();
                        }
                    });
                    break;
                case TYPE_SECTION:
                    MyViewHolder2 myViewHolder2 = (MyViewHolder2) holder;
                    myViewHolder2.groupName.setText(Operations.ReplaceNumEnToFa(items.get(position).name));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name,icon;
            View view;
            LinearLayout row;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.text);
                icon = itemView.findViewById(R.id.icon);
                view = itemView.findViewById(R.id.view);
                row = itemView.findViewById(R.id.root_view);
            }
        }

        public class MyViewHolder2 extends RecyclerView.ViewHolder {
            TextView groupName;

            public MyViewHolder2(@NonNull View itemView) {
                super(itemView);
                groupName = itemView.findViewById(R.id.name);
                groupName.setTypeface(Operations.sans);
            }
        }

        @Override
        public int getHeaderPositionForItem(int itemPosition) {
            int headerPosition = 0;
            int position = itemPosition;
            do {
                if (this.isHeader(position)) {
                    headerPosition = position;
                    break;
                }
                position--;
            } while (position >= 0);
            return headerPosition;
        }

        @Override
        public void bindHeaderData(View header, int headerPosition) {
            TextView name = header.findViewById(R.id.name);
            name.setTypeface(Operations.sans);
            name.setText(Operations.ReplaceNumEnToFa(items.get(headerPosition).name));
        }

        @Override
        public boolean isHeader(int itemPosition) {
            return items.get(itemPosition).isSection;
        }

        @Override
        public int getHeaderLayout(int headerPosition) {
            return R.layout.row_group_list;
        }
    }
}
