package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import ir.velvirex.R;
import ir.velvirex.galritro_Adapter.BlogAdapter;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.BlogModel;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;
import java.util.Collection;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One page of BlogPager: the posts of one category. The "all" page (id -1) shows the posts
 * BlogPager passed in its arguments; every other page registers its first load in tabs, and
 * BlogPager runs it a second after the page is selected.
 */
@SuppressLint("ValidFragment")
public class Blog extends Fragment implements View.OnClickListener {
    int categoryId;
    View rootView;
    RecyclerView blogList;
    TextView blogEmpty;
    LinearLayout LoadingProgress, Error;
    CardView tryAgain;
    ArrayList<BlogModel> allBlogs = new ArrayList<>();
    BlogAdapter blogAdapter;
    boolean hasMore = false;
    int lastPosition = 0;
    int lastItemPosition = 0;
    ArrayList<Tab> tabs;
    int position;

    public Blog() {
    }

    @SuppressLint("ValidFragment")
    public Blog(int categoryId, ArrayList<Tab> tabs, int position) {
        this.categoryId = categoryId;
        this.tabs = tabs;
        this.position = position;
    }

    private void findView() {
        blogList = rootView.findViewById(R.id.blog_list);
        blogEmpty = rootView.findViewById(R.id.blog_empty);
        LoadingProgress = rootView.findViewById(R.id.LoadingProgress);
        Error = rootView.findViewById(R.id._Linear_Error);
        tryAgain = rootView.findViewById(R.id.tryAgain);
    }

    private void initValue() {
        // Only the "all" page gets arguments. The posts are copied, so paging here does not grow
        // BlogPager's own list.
        if (getArguments() != null) {
            allBlogs.addAll(getArguments().<BlogModel>getParcelableArrayList("allBlogs"));
            hasMore = getArguments().getBoolean("hasMore");
        }
        blogEmpty.setTypeface(Operations.sans);
        tryAgain.setOnClickListener(this);
    }

    private void initBlogList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        blogList.setLayoutManager(layoutManager);
        // The adapter holds this same list and shows a loading footer while hasMore is true.
        blogAdapter = new BlogAdapter(getActivity(), allBlogs);
        blogAdapter.hasMore = hasMore;
        blogList.setAdapter(blogAdapter);
        blogList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastPosition = layoutManager.findLastVisibleItemPosition();
                // Same once-per-page guard as SearchResult: no further load fires until the list
                // grows past the size it had when the last one fired.
                if (dy > 0 && lastPosition > (allBlogs.size() - 5) && hasMore) {
                    if (lastPosition > lastItemPosition) {
                        lastItemPosition = allBlogs.size();
                        new LoadMoreBlogListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept, so setup and tab registration run once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.blog, container, false);
            findView();
            initValue();
            initBlogList();
            if (categoryId == -1) {
                showList();
            } else {
                // The loading view stays up until BlogPager runs this task on selection.
                Tab tab = new Tab();
                tab.ref = new GetBlogListAsync();
                tab.index = position;
                tabs.add(tab);
            }
        }
        return rootView;
    }

    private void getBlogList() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetBlogListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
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
        if (v.getId() == R.id.tryAgain) {
            getBlogList();
        }
    }

    private void showList() {
        LoadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.GONE);
        blogEmpty.setVisibility(allBlogs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showLoading() {
        LoadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    private void showError() {
        LoadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Reads "hasMore" (required) and appends "items" the way BlogPager does, through Gson with only
     * the @Expose fields.
     */
    private void fillBlogList(JSONObject jObj) throws Exception {
        hasMore = jObj.getBoolean("hasMore");
        blogAdapter.hasMore = hasMore;
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        allBlogs.addAll((Collection<? extends BlogModel>) gson.fromJson(jObj.getJSONArray("items").toString(), new TypeToken<ArrayList<BlogModel>>() {
        }.getType()));
    }

    private class GetBlogListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiGetBlogList(-1, categoryId)).get().build();
                showLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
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
                if (response != null && response.isSuccessful() && result != null) {
                    JSONObject jObj = new JSONObject(String.valueOf(result));
                    allBlogs.clear();
                    lastItemPosition = 0;
                    fillBlogList(jObj);
                    blogAdapter.notifyDataSetChanged();
                    showList();
                } else {
                    showError();
                }
            } catch (Exception ignored) {
                showError();
            }
        }
    }

    /**
     * Appends the page after the last post shown. Failures are silent, as in SearchResult.
     */
    private class LoadMoreBlogListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiGetBlogList(allBlogs.get(allBlogs.size() - 1).id, categoryId)).get().build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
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
                if (response != null && response.isSuccessful() && result != null) {
                    fillBlogList(new JSONObject(String.valueOf(result)));
                    // A full refresh also rebinds the footer, which switches to the empty row
                    // once hasMore turns false.
                    blogAdapter.notifyDataSetChanged();
                }
            } catch (Exception ignored) {
            }
            // A page that failed or added nothing is asked for again on the next scroll.
            if (allBlogs.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }
}
