/*
 * Runs a search screen as a fragment: three filter boxes (text, location, time), a client-type
 * spinner, and a ViewPager with one result tab per category returned by the server. On first view
 * creation it binds views, resets the static filter fields, and 400 ms later starts
 * GetSearchPagerAsync if the device is connected. That task runs in three steps: it first syncs
 * each filter box and close button with the static filter state and builds the request, then
 * fetches on a pool thread, then parses the JSON and rebuilds the tab adapter. The public static
 * filter fields are readable and writable from other classes and survive this instance. Close
 * buttons, the spinner and the retry card each clear or change a filter and run a fresh task.
 */
package ir.velvirex.galritro_Pages;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Calendar.GalritroCalendar;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.ViewPager.PagerSlidingTabStrip;
import ir.velvirex.galritro_Model.Category;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default constructor only; the fragment keeps no constructor arguments and takes its state from
 * the static filter fields and shared preferences.
 */
@SuppressLint("ValidFragment")
public class SearchPager extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Cached so onCreateView inflates and wires the layout only once, even when the view is
     * requested again.
     */
    View rootView;
    /**
     * Categories shown as tabs; after a successful load the last entry is always the id -1
     * category that holds every salon.
     */
    List<Category> items = new ArrayList<>();
    LinearLayout loadingProgress, Error;
    RelativeLayout linearSearch, searchLocation, selectTime;
    Spinner spinner;
    LinearLayout mTabsLinearLayout;
    public PagerSlidingTabStrip pagerSlidingTabStrip;
    public ViewPager viewPager;
    /**
     * Free-text filter; empty means no text filter, and a non-blank value shows the close button
     * in onPreExecute.
     */
    public static String search = "";
    /**
     * Static so the views can be reached without an instance; findViews reassigns them whenever a
     * layout is inflated.
     */
    public static TextView searchText, locationText, timeText;
    TextView searchIcon, locationIcon, timeIcon, closeSearch, closeLocation, closeTime;
    public SearchViewPagerAdapter adapter;
    /**
     * Salons from the response's items array, handed only to the id -1 tab through its arguments.
     */
    ArrayList<Salon> allSalons = new ArrayList<>();
    /**
     * Filter start; when not empty, onClick reads its first eight characters as year, month and
     * day digits.
     */
    public static String startTime = "";
    public static String endTime = "";
    /**
     * -1 means no time filter; onPreExecute resets it to -1 whenever startTime is blank.
     */
    public static int time = -1;
    /**
     * Spinner position used as the client-type filter, -1 until the user makes a real selection.
     */
    public static int clientType = -1;
    SharedPreferences prefs;
    GradientDrawable boxSearchDrawable;
    CardView tryAgain;
    ValueAnimator colorAnimation;
    /**
     * Shared with every SearchResult page through its constructor and cleared on each successful
     * response; onPageSelected scans it for entries whose index matches the selected page.
     */
    ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Bound to the looper of the thread that creates the fragment; used with refRunnable to
     * debounce the per-tab refresh.
     */
    Handler handler = new Handler();
    Runnable refRunnable;
    /**
     * Main-thread handler created in initValue and used to delay hiding the loading view after
     * results arrive.
     */
    private Handler mHandler;
    /**
     * Counts spinner callbacks so the first one can be told apart from user choices.
     */
    int selectionCount = 0;
    /**
     * Copied from the last response and passed to the id -1 tab.
     */
    boolean hasMore = false;

    @SuppressLint("ValidFragment")
    public SearchPager() {

    }

    /**
     * Must run right after inflation and before initValue, which uses every view bound here.
     */
    private void findViews() {
        searchIcon = rootView.findViewById(R.id.search_icon);
        searchText = rootView.findViewById(R.id.search_text);
        closeSearch = rootView.findViewById(R.id.close_search);
        locationIcon = rootView.findViewById(R.id.location_icon);
        locationText = rootView.findViewById(R.id.location_text);
        closeLocation = rootView.findViewById(R.id.close_location);
        timeIcon = rootView.findViewById(R.id.time_icon);
        timeText = rootView.findViewById(R.id.time_text);
        closeTime = rootView.findViewById(R.id.close_time);
        loadingProgress = rootView.findViewById(R.id.LoadingProgress);
        Error = rootView.findViewById(R.id._Linear_Error);
        tryAgain = rootView.findViewById(R.id.tryAgain);
        linearSearch = rootView.findViewById(R.id.linear_search);
        searchLocation = rootView.findViewById(R.id.linear_location);
        selectTime = rootView.findViewById(R.id.linear_time);
        spinner = rootView.findViewById(R.id.spnGender);
        pagerSlidingTabStrip = rootView.findViewById(R.id.slidingTabStrip_1);
        viewPager = rootView.findViewById(R.id.viewPager_1);
    }

    /**
     * Styles the filter views, attaches listeners, and resets every static filter so a new view
     * always starts unfiltered.
     */
    private void initValue() {
        locationIcon.setTypeface(Operations.styley);
        searchIcon.setTypeface(Operations.styley);
        timeIcon.setTypeface(Operations.styley);

        searchText.setTypeface(Operations.sans);
        locationText.setTypeface(Operations.sans);
        timeText.setTypeface(Operations.sans);
        // Created here, not at field time, so postDelayed work from onPostExecute always runs on
        // the main thread.
        mHandler = new Handler(Looper.getMainLooper());

        spinner.setAdapter(new CustomArrayAdapter(getActivity(), R.layout.my_spinner, Arrays.asList(getResources().getStringArray(R.array.arrayGender))));


        linearSearch.setOnClickListener(this);
        searchLocation.setOnClickListener(this);
        selectTime.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        spinner.setOnItemSelectedListener(this);

        // Clears the date SearchTime would preselect, matching the emptied startTime.
        GalritroCalendar.currentDate = null;
        startTime = "";
        endTime = "";
        time = -1;
        clientType = -1;
        search = "";
        prefs = Operations.getSharedPreferences();
        // Kept as a field because initColorAnimation changes its stroke color later; the fill is
        // transparent and only the border shows.
        boxSearchDrawable = new GradientDrawable();
        boxSearchDrawable.setShape(GradientDrawable.RECTANGLE);
        boxSearchDrawable.setStroke(2, getResources().getColor(R.color.box_search_color));
        boxSearchDrawable.setCornerRadius(getResources().getDimension(R.dimen._5cdp));
        boxSearchDrawable.setColor(getResources().getColor(R.color.transparent));
        searchLocation.setBackground(boxSearchDrawable);
    }

    /**
     * The strip's first child is the row holding the tab TextViews, kept so a tab can be styled by
     * its index.
     */
    private void initPagerSlidingTabStrip() {
        mTabsLinearLayout = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
        pagerSlidingTabStrip.setIndicatorColor(Color.parseColor("#2c908e"));
        pagerSlidingTabStrip.setTypeface(Operations.sans_light, Typeface.NORMAL);
        pagerSlidingTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen._13cdp));
        pagerSlidingTabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen._2cdp));
        pagerSlidingTabStrip.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen._2cdp));
        pagerSlidingTabStrip.setTextColor(Color.parseColor("#ededed"));
    }

    /**
     * Pulses the location box border and icon between the box color and theme green. With 300 ms,
     * 5 repeats and REVERSE mode there are six passes, or 1.8 s in total, and the sixth pass runs
     * backward, so it ends on the box color.
     */
    private void initColorAnimation() {
        int colorFrom = getResources().getColor(R.color.box_search_color);
        int colorTo = getResources().getColor(R.color.themeGreen);
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300);
        colorAnimation.setRepeatCount(5);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                boxSearchDrawable.setStroke(2, (int) animator.getAnimatedValue());
                locationIcon.setTextColor((int) animator.getAnimatedValue());
            }

        });
    }

    /**
     * The setup steps run only while rootView is null, so a returning view keeps its tabs and
     * listeners and triggers no new fetch.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search, container, false);
            findViews();
            initValue();
            initPagerSlidingTabStrip();
            initColorAnimation();
            getSearchPagerInfo();
        }
        return rootView;
    }

    /**
     * Starts a load after a 400 ms delay; when offline it shows the loading view for one second
     * and then the error view, so retry always gives visible feedback.
     */
    private void getSearchPagerInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity()))
                    new GetSearchPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else {
                    // Despite its name, hideError shows the loading indicator and hides the error
                    // view.
                    hideError();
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

    /**
     * The three filter boxes each open their own screen with the same slide animations; the retry
     * card runs the same path as the first load.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_search:
                Intent intent = new Intent(getActivity(), SearchService.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.linear_location:
                Intent mapIntent = new Intent(getActivity(), SearchLocation.class);
                startActivity(mapIntent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.linear_time:
                // Hands the current start date to the calendar, e.g. "12345678" becomes 1234, 56,
                // 78; a non-empty startTime shorter than eight characters would make substring
                // throw.
                if (!startTime.equals(""))
                    GalritroCalendar.currentDate = new Operations.YearMonthDate(Integer.parseInt(startTime.substring(0, 4)), Integer.parseInt(startTime.substring(4, 6)), Integer.parseInt(startTime.substring(6, 8)));
                else
                    GalritroCalendar.currentDate = null;
                Intent timeIntent = new Intent(getActivity(), SearchTime.class);
                startActivity(timeIntent);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.tryAgain:
                getSearchPagerInfo();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The first call comes from the spinner's initial selection and is skipped
        selectionCount++;
        // Later selections store the spinner position as clientType and reload every tab with it.
        if (selectionCount > 1) {
            clientType = position;
            new GetSearchPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Builds one SearchResult page per category in the list it was given; a new adapter is made
     * for each response.
     */
    private class SearchViewPagerAdapter extends FragmentStatePagerAdapter {

        List<Category> categoryList;

        public SearchViewPagerAdapter(FragmentManager manager, List<Category> categoryList) {
            super(manager);
            this.categoryList = categoryList;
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
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as changed makes the ViewPager drop and recreate all pages
            // whenever the adapter is notified.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its category id, the shared tabs list and its position; only the id
            // -1 page also receives the salon list and hasMore.
            Fragment fragment = new SearchResult(categoryList.get(position).getId(), tabs, position);
            if (categoryList.get(position).getId() == -1) {
                Bundle data = new Bundle();
                data.putBoolean("hasMore", hasMore);
                data.putParcelableArrayList("allSalons", allSalons);
                fragment.setArguments(data);
            }
            return fragment;
        }
    }

    /**
     * One instance runs only once, so every reload creates a new one. Its response field carries
     * the HTTP status from doInBackground to onPostExecute.
     */
    private class GetSearchPagerAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        /**
         * Runs on the main thread before the fetch. It matches each filter box's text, color and
         * close button to the static filters, then builds the GET URL. Any exception is swallowed,
         * leaving request null; the fetch then fails, response stays null, and onPostExecute shows
         * the error view.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (!String.valueOf(search).trim().equals("")) {
                    closeSearch.setVisibility(View.VISIBLE);
                    // Clearing the text filter restores the placeholder and reloads, and the next
                    // onPreExecute then hides this button.
                    closeSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchText.setText(getResources().getString(R.string.what_are_you_looking_for));
                            searchText.setTextColor(getResources().getColor(R.color.search_text_color));
                            search = "";
                            new GetSearchPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    });
                    searchText.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    closeSearch.setVisibility(View.GONE);
                    searchText.setText(getResources().getString(R.string.what_are_you_looking_for));
                    searchText.setTextColor(getResources().getColor(R.color.search_text_color));
                }
                if (!String.valueOf(startTime).trim().equals("")) {
                    closeTime.setVisibility(View.VISIBLE);
                    // Clearing the time filter empties both bounds, time and the calendar date
                    // together, so no stale date stays behind.
                    closeTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timeText.setText(getResources().getString(R.string.when));
                            timeText.setTextColor(getResources().getColor(R.color.search_text_color));
                            startTime = "";
                            endTime = "";
                            time = -1;
                            GalritroCalendar.currentDate = null;
                            new GetSearchPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    });
                    timeText.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    closeTime.setVisibility(View.GONE);
                    timeText.setText(getResources().getString(R.string.when));
                    time = -1;
                    timeText.setTextColor(getResources().getColor(R.color.search_text_color));
                }
                // The location label follows Operations.checkLocationDefault; the close button
                // below then depends only on whether that label differs from the placeholder.
                if (Operations.checkLocationDefault()) {
                    locationText.setText(getResources().getString(R.string.where));
                } else {
                    locationText.setText(getResources().getString(R.string.search_within_the_desired_range));
                }
                if (!String.valueOf(locationText.getText()).equals(getResources().getString(R.string.where))) {
                    closeLocation.setVisibility(View.VISIBLE);
                    closeLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            locationText.setText(getResources().getString(R.string.where));
                            locationText.setTextColor(getResources().getColor(R.color.search_text_color));
                            // Writes the default area back to preferences so the reload below
                            // reads the default bounding box.
                            setDefaultForLocation();
                            new GetSearchPagerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    });
                    locationText.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    closeLocation.setVisibility(View.GONE);
                    locationText.setTextColor(getResources().getColor(R.color.search_text_color));
                }
                httpBase = new HttpBase();
                // The bounding box comes from preferences, falling back to the Operations defaults
                // when a key is absent.
                request = new Request.Builder()
                        .url(httpBase.apiGetSearchByParameters(startTime, endTime, time, clientType, -1, search,
                                prefs.getString("southLatitude", Operations.southLatitude),
                                prefs.getString("southLongitude", Operations.southLongitude),
                                prefs.getString("northLatitude", Operations.northLatitude),
                                prefs.getString("northLongitude", Operations.northLongitude), true,""))
                        .get()
                        .build();
                hideError();
            } catch (Exception ignored) {
            }
        }

        /**
         * Returns the body text only for a successful status; otherwise it closes the response and
         * returns null. Exceptions also return null, and in that case response may still be null.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
                response.close();

            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Example: serviceTypes [A, B, C] are each inserted at index 0, giving [C, B, A], then the
         * id -1 category is appended, giving [C, B, A, -1]. The pager opens on index 3 with an
         * offscreen limit of 4, so every page stays alive. Any failure, including a missing
         * hasMore key, goes to showError.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        JSONObject obj = new JSONObject(String.valueOf(result));
                        // getBoolean throws when the key is missing, and the catch below turns
                        // that into the error view.
                        hasMore = obj.getBoolean("hasMore");
                        tabs.clear();
                        if (!obj.isNull("items")) {
                            JSONArray array = obj.getJSONArray("items");
                            fillSalonList(array);
                        }
                        if (!obj.isNull("serviceTypes")) {
                            JSONArray array = obj.getJSONArray("serviceTypes");
                            // Cleared only when serviceTypes is present; otherwise the previous
                            // categories are reused for the new adapter.
                            items.clear();
                            for (int i = 0; i < array.length(); i++) {
                                items.add(0, new Category(array.getJSONObject(i)));
                            }
                            items.add(new Category(-1, "همه"));
                            ViewPager.OnPageChangeListener pageListener =
                                    new ViewPager.OnPageChangeListener() {

                                        @Override
                                        public void onPageSelected(final int position) {
                                            pagerSlidingTabStrip.setTextColor(Color.parseColor("#ededed"));
                                            pagerSlidingTabStrip.setTypeface(Operations.sans_light, Typeface.NORMAL);
                                            // Resets every tab to the light style, then highlights
                                            // the chosen one by indexing the strip's tab row with
                                            // the page position.
                                            TextView selectedTab = (TextView) mTabsLinearLayout.getChildAt(position);
                                            selectedTab.setTextColor(Color.parseColor("#f8f8f8"));
                                            selectedTab.setTypeface(Operations.sans_medium);
                                            // Cancels any pending refresh, so quick swipes trigger
                                            // only the refresh for the page the user stays on for
                                            // one second.
                                            if (refRunnable != null)
                                                handler.removeCallbacks(refRunnable);
                                            refRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (int i = 0; i < tabs.size(); i++) {
                                                        if (position == tabs.get(i).index) {
                                                            try {
                                                                // An AsyncTask can run only once, so starting one
                                                                // again throws; the catch keeps the loop going over
                                                                // the other matching entries.
                                                                tabs.get(i).ref.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    }
                                                }
                                            };
                                            handler.postDelayed(refRunnable, 1000);
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int arg0) {

                                        }

                                        @Override
                                        public void onPageScrolled(int arg0, float arg1, int arg2) {

                                        }
                                    };
                            pagerSlidingTabStrip.setOnPageChangeListener(pageListener);
                        }

                        adapter = new SearchViewPagerAdapter(getChildFragmentManager(), items);
                        viewPager.setAdapter(adapter);
                        pagerSlidingTabStrip.setViewPager(viewPager);
                        // Opens on the last tab, which is always the id -1 category, and the lines
                        // below highlight that same tab.
                        viewPager.setCurrentItem(items.size() - 1);
                        viewPager.setOffscreenPageLimit(items.size());
                        TextView selectedTab = (TextView) mTabsLinearLayout.getChildAt(mTabsLinearLayout.getChildCount() - 1);
                        selectedTab.setTextColor(Color.parseColor("#f8f8f8"));
                        selectedTab.setTypeface(Operations.sans_medium);
                        // The 500 ms delay keeps the loading view up while the new pages lay out.
                        // The border pulse then runs only when no location filter is set.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.setVisibility(View.GONE);
                                Error.setVisibility(View.GONE);
                                if (String.valueOf(locationText.getText()).equals(getResources().getString(R.string.where)))
                                    colorAnimation.start();
                            }
                        }, 500);
                    } else showError();
                } else
                    showError();
            } catch (Exception e) {
                showError();
            }
            // Placed after the try so it runs on success and on every error path, always leaving a
            // new, unexecuted task in Operations.SearchAsync.
            Operations.SearchAsync = new GetSearchPagerAsync();
        }

    }

    /**
     * Spinner adapter that inflates a new row on every call and ignores convertView.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {

        private List<String> objects;
        private Context context;

        CustomArrayAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.context = context;
        }

        /**
         * Dropdown rows use a plain layout with only the label.
         */
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.my_item_spinner, parent, false);
            TextView label = row.findViewById(R.id.text);
            label.setTypeface(Operations.sans);
            label.setText(objects.get(position));
            return row;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * The closed spinner shows an icon, and its label is grey at position 0 and green
         * otherwise, so a chosen filter stands out like the other boxes.
         */
        View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.my_spinner, parent, false);
            TextView label = row.findViewById(R.id.text);
            TextView icon = row.findViewById(R.id.icon);
            label.setTypeface(Operations.sans);
            icon.setTypeface(Operations.styley);
            if (position == 0)
                label.setTextColor(getResources().getColor(R.color.search_text_color));
            else label.setTextColor(getResources().getColor(R.color.themeGreen));
            label.setText(objects.get(position));

            return row;
        }
    }

    /**
     * Shows the error view with the retry card and hides the loading indicator.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    /**
     * Refills allSalons in place; a malformed entry throws partway, leaving the list partly
     * filled, and the caller's catch shows the error view.
     */
    private void fillSalonList(JSONArray array) throws Exception {
        allSalons.clear();
        for (int i = 0; i < array.length(); i++) {
            allSalons.add(new Salon(array.getJSONObject(i)));
        }
    }

    /**
     * Restores the default bounding box, center and zoom in preferences; the next request builder
     * reads these same keys.
     */
    private void setDefaultForLocation() {
        Operations.getSharedPreferences().edit().putString("southLatitude", Operations.southLatitude).apply();
        Operations.getSharedPreferences().edit().putString("southLongitude", Operations.southLongitude).apply();
        Operations.getSharedPreferences().edit().putString("northLatitude", Operations.northLatitude).apply();
        Operations.getSharedPreferences().edit().putString("northLongitude", Operations.northLongitude).apply();
        Operations.getSharedPreferences().edit().putString("latitude", Operations.latitude).apply();
        Operations.getSharedPreferences().edit().putString("longitude", Operations.longitude).apply();
        Operations.getSharedPreferences().edit().putString("zoom", Operations.zoom).apply();
    }

}
