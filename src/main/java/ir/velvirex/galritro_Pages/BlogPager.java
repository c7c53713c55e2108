/*
 * Shows blog posts in a tabbed pager backed by two chained background requests. After a short
 * delay and a connectivity check, the first request loads the blog categories. Only when it
 * succeeds does the second request load the post list, and that result builds the pager adapter
 * with one Blog page per category. hideError and showError switch between the loading panel and
 * the error panel, and the retry card restarts the whole chain. The shared tabs list is handed to
 * every Blog page. One second after a tab is selected, any Tab entry whose index matches that
 * position has its ref task started.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.ViewPager.PagerSlidingTabStrip;
import ir.velvirex.galritro_Model.BlogModel;
import ir.velvirex.galritro_Model.Category;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BlogPager extends Fragment implements View.OnClickListener{
    View rootView;
    PagerSlidingTabStrip pagerSlidingTabStrip;
    LinearLayout loadingProgress;
    LinearLayout Error;
    CardView tryAgain;
    ViewPager viewPager;
    public BlogViewPagerAdapter adapter;
    /**
     * Shared with the adapter by reference, so clearing or refilling it changes the pages the
     * adapter reports. It is filled in reverse of the server order, with the -1 category last.
     */
    List<Category> items = new ArrayList<>();

    LinearLayout mTabsLinearLayout;
    private Handler mHandler;
    /**
     * Posts from the second request. Only the page whose category id is -1 receives them, through
     * its arguments.
     */
    ArrayList<BlogModel> allBlogs = new ArrayList<>();

    /**
     * Handed by reference to every Blog page. onPageSelected scans it for entries whose index
     * equals the selected position. Each successful category response clears it.
     */
    ArrayList<Tab> tabs = new ArrayList<>();

    /**
     * Created when the fragment is constructed. Only the tab-selection debounce through
     * refRunnable uses it.
     */
    Handler handler = new Handler();
    Runnable refRunnable;

    /**
     * Copied from the list response and passed to the -1 page along with allBlogs. It stays false
     * until a list response has been parsed.
     */
    boolean hasMore = false;
    @SuppressLint("ValidFragment")
    public BlogPager() {
    }

    private void findViews() {
        pagerSlidingTabStrip = rootView.findViewById(R.id.slidingTabStrip_1);
        viewPager = rootView.findViewById(R.id.viewPager_1);
        loadingProgress = rootView.findViewById(R.id.LoadingProgress);
        Error = rootView.findViewById(R.id._Linear_Error);
        tryAgain = rootView.findViewById(R.id.tryAgain);

    }

    private void initValue() {
        // Bound to the main looper so that the delayed panel hiding after the list loads runs on
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        tryAgain.setOnClickListener(this);

    }

    private void initPagerSlidingTabStrip(){
        // The strip's first child is treated as the row of tab views. Code below casts its
        // children to TextView to recolour and pad them.
        mTabsLinearLayout = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
        pagerSlidingTabStrip.setIndicatorColor(Color.parseColor("#2c908e"));
        pagerSlidingTabStrip.setTypeface(Operations.sans_light,Typeface.NORMAL);
        pagerSlidingTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen._13cdp));
        pagerSlidingTabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen._2cdp));
        pagerSlidingTabStrip.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen._2cdp));
        pagerSlidingTabStrip.setTextColor(Color.parseColor("#ededed"));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once per fragment instance. When the fragment's view is recreated, the
        // same rootView is returned and the categories are not fetched again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.blog_pager,container,false);

            findViews();
            initValue();
            initPagerSlidingTabStrip();
            getBlogPagerInfo();
        }
        return rootView;
    }

    private void getBlogPagerInfo() {
        // Waits 400 ms before checking connectivity. When offline, the loading panel shows for one
        // second and is then replaced by the error panel, so a retry tap still gives visible
        // feedback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    // Starts the chain: categories first, then GetBlogListAsync from this task's
                    // onPostExecute.
                    new GetBlogPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    hideError();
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
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tryAgain) {
            getBlogPagerInfo();
        }
    }

    /**
     * onPreExecute builds the request on the UI thread, and doInBackground returns the body string
     * or null. onPostExecute reads the shared response field: null means the call itself failed,
     * while an unsuccessful status means the server answered with an error.
     */
    private class GetBlogPagerAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder()
                        .url(httpBase.apiGetBlogCategories)
                        .get()
                        .build();
                hideError();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Any exception returns null, which onPostExecute turns into the error panel.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                // Only unsuccessful responses are closed here; OkHttp's string() already consumes
                // and closes a successful body.
                response.close();
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {
                if (response != null) {
                    if (response.isSuccessful() && object != null) {

                        JSONObject jsonObject = new JSONObject(String.valueOf(object));
                        tabs.clear();
                        if (!jsonObject.isNull("items")) {
                            items.clear();
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Inserting at index 0 reverses the server order. Items [A, B, C]
                                // become [C, B, A], and the appended -1 category then gives [C, B,
                                // A, -1].
                                items.add(0, new Category(jsonArray.getJSONObject(i)));
                            }
                            // Id -1 is the marker getItem uses to pass allBlogs and hasMore to
                            // this page.
                            items.add(new Category(-1, "همه"));
                            ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(final int position) {
                                    pagerSlidingTabStrip.setTextColor(Color.parseColor("#ededed"));
                                    pagerSlidingTabStrip.setTypeface(Operations.sans_light, Typeface.NORMAL);
                                    // First resets every tab to the normal colour and font, then
                                    // highlights only the selected one.
                                    TextView tabText = (TextView) mTabsLinearLayout.getChildAt(position);
                                    tabText.setTextColor(Color.parseColor("#f8f8f8"));
                                    tabText.setTypeface(Operations.sans_medium);
                                    // Debounce: a newer selection within one second cancels the
                                    // pending run, so a fast swipe across several tabs only starts
                                    // the tasks for the last one.
                                    if (refRunnable != null)
                                        handler.removeCallbacks(refRunnable);
                                    refRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Every Tab whose index matches has its task started;
                                            // exceptions from starting it are swallowed.
                                            for (int i = 0; i < tabs.size(); i++) {
                                                if (position == tabs.get(i).index) {
                                                    try {
                                                        tabs.get(i).ref.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                                    } catch (Exception e) {
                                                    }
                                                }


                                            }
                                        }
                                    };
                                    handler.postDelayed(refRunnable, 1000);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            };
                            pagerSlidingTabStrip.setOnPageChangeListener(onPageChangeListener);
                        }
                        // Runs even when the response had no items; the adapter is then built from
                        // whatever items already holds.
                        new GetBlogListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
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
     * Follows the same request pattern as GetBlogPagerAsync, for the post list with both arguments
     * -1. Its success is what builds the adapter and hides both panels.
     */
    private class GetBlogListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder()
                        .url(httpBase.apiGetBlogList(-1, -1))
                        .get()
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {
                if (response != null) {
                    if (response.isSuccessful() && object != null) {

                        JSONObject jsonObject = new JSONObject(String.valueOf(object));

                        allBlogs.clear();
                        // getBoolean throws if hasMore is missing, which lands in the catch and
                        // shows the error panel.
                        hasMore = jsonObject.getBoolean("hasMore");
                        GsonBuilder builder = new GsonBuilder();
                        // Only BlogModel fields marked with @Expose are filled from the JSON.
                        builder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = builder.create();
                        allBlogs.addAll((Collection<? extends BlogModel>) gson.fromJson(jsonObject.getJSONArray("items").toString(), new TypeToken<ArrayList<BlogModel>>() {
                        }.getType()));
                        adapter = new BlogViewPagerAdapter(getChildFragmentManager(), items);
                        viewPager.setAdapter(adapter);
                        pagerSlidingTabStrip.setViewPager(viewPager);
                        // Opens on the last tab, which is the -1 category appended earlier. With
                        // three server categories that is position 3. The last tab's text is
                        // highlighted directly below to match.
                        viewPager.setCurrentItem(items.size() - 1);
                        // A limit equal to the page count keeps every Blog page alive while
                        // switching tabs.
                        viewPager.setOffscreenPageLimit(items.size());
                        TextView tabText = (TextView) mTabsLinearLayout.getChildAt(mTabsLinearLayout.getChildCount() - 1);
                        tabText.setTextColor(Color.parseColor("#f8f8f8"));
                        tabText.setTypeface(Operations.sans_medium);
                        for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
                            ((TextView) mTabsLinearLayout.getChildAt(i)).setGravity(Gravity.BOTTOM);
                            ((TextView) mTabsLinearLayout.getChildAt(i)).setPadding((int) getResources().getDimension(R.dimen._20cdp), (int) getResources().getDimension(R.dimen._3cdp), (int) getResources().getDimension(R.dimen._20cdp), (int) getResources().getDimension(R.dimen._3cdp));
                        }

                        // Both panels are hidden 500 ms later, on the main looper.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.setVisibility(View.GONE);
                                Error.setVisibility(View.GONE);
                            }
                        }, 500);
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
     * Pages come straight from the shared categories list, one per entry, titled by category name.
     */
    private class BlogViewPagerAdapter extends FragmentStatePagerAdapter {
        List<Category> categoryList;

        public BlogViewPagerAdapter(FragmentManager fragmentManager, List<Category> items) {
            super(fragmentManager);
            categoryList = items;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return categoryList.get(position).getName();
        }

        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets its category id, the shared tabs list and its position; only the -1
            // page also gets arguments.
            Blog blog = new Blog(categoryList.get(position).getId(), tabs, position);
            if (categoryList.get(position).getId() == -1 ) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasMore", hasMore);
                bundle.putParcelableArrayList("allBlogs", allBlogs);
                blog.setArguments(bundle);
            }
            return blog;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }
    }

    /**
     * Leaves only the error panel visible; hideError does the reverse and shows the spinner.
     */
    private void showError(){

        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }
    private void hideError(){
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }
}
