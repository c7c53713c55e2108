/*
 * Shows the user's appointments in two lists, past and upcoming, each backed by a Model and read
 * by its own RecyclerView Adapter. onCreateView wires the views once and calls getList, which
 * after a short delay starts GetListAppointment. That task clears and refills both models, then
 * setData refreshes the adapters and toggles the more buttons, the empty state and the section
 * visibility. Tapping a more button runs GetListMoreAppointment with the last row's rowId and
 * appends the next page to one model. After each full load a five-minute timer reveals a pulsing
 * refresh bar. A "refresh_appointment" broadcast, received only while the fragment is resumed,
 * reloads the lists once a first load has succeeded.
 */
package ir.velvirex.galritro_Pages;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.Span.CustomTypeFaceSpan;
import ir.velvirex.galritro_Model.Appointment;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is also the click listener for the more, refresh and try-again controls. The tasks
 * and adapters are inner classes that read and write its fields, so they work on this instance's
 * views and models.
 */
public class Appointments extends Fragment implements View.OnClickListener {
    View rootView;
    TextView title;
    RecyclerView recyclerFuture;
    RecyclerView recyclerOld;
    TextView more;
    TextView more_icon;
    TextView morePast;
    TextView moreIconPast;
    Adapter adapterFuture;
    Adapter adapterOld;
    LinearLayout linear_more_old;
    LinearLayout linear_more_future;
    LinearLayout oldLoading;
    LinearLayout futureLoading;
    LinearLayout loadingProgress;
    CardView tryAgain;
    LinearLayout lnrError;
    /**
     * The models are created with the fragment and then reused. A full load clears them in place
     * and load-more appends to them, so each adapter keeps reading the same list object.
     */
    Model modelOld = new Model();
    Model modelFuture = new Model();
    LinearLayout lnrOld;
    LinearLayout lnrFuture;
    LinearLayout appointmentEmpty;
    int id;
    ViewGroup container;
    /**
     * This stays false until a full load succeeds. The broadcast receiver checks it, so a refresh
     * broadcast that arrives before the first successful load does nothing.
     */
    boolean isLoadPage = false;
    NestedScrollView scrollView;
    /**
     * The receiver is registered in onResume and unregistered in onPause, so broadcasts reach the
     * fragment only while it is resumed.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLoadPage) {
                getList();
            }
        }
    };
    TextView refresh;
    LinearLayout linearRefresh;
    ValueAnimator colorAnimation;
    /**
     * This is kept as a field because the color animation adds spans to it and sets it on the
     * refresh view again on every frame.
     */
    SpannableStringBuilder refreshText;
    /**
     * One handler instance drives the refresh timer, so removeCallbacks in a full load can cancel
     * the pending reveal before a new one is posted.
     */
    Handler handler = new Handler();
    /**
     * This runs minute minutes after a successful full load. It shows the refresh bar, then starts
     * the color pulse 500 ms later on a separate handler, but only if the animation has been
     * built.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            linearRefresh.setVisibility(View.VISIBLE);
            if (colorAnimation != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        colorAnimation.start();
                    }
                }, 500);
            }
        }
    };
    /**
     * The refresh delay in minutes. The timer is posted for minute * 60 * 1000 ms, which is 300000
     * ms for the value 5.
     */
    int minute = 5;

    /**
     * This must run first after inflation, because every other init method, the tasks and setData
     * use these fields.
     */
    private void findView() {
        title = rootView.findViewById(R.id.title_text);
        recyclerFuture = rootView.findViewById(R.id.future_listView);
        recyclerOld = rootView.findViewById(R.id.past_listView);
        more = rootView.findViewById(R.id.more);
        more_icon = rootView.findViewById(R.id.more_icon);
        morePast = rootView.findViewById(R.id.more_past);
        moreIconPast = rootView.findViewById(R.id.more_icon_past);
        linear_more_future = rootView.findViewById(R.id.linear_more_future);
        futureLoading = rootView.findViewById(R.id.future_loading);
        linear_more_old = rootView.findViewById(R.id.linear_more_old);
        oldLoading = rootView.findViewById(R.id.old_loading);
        loadingProgress = rootView.findViewById(R.id.LoadingProgress);
        lnrError = rootView.findViewById(R.id._Linear_Error);
        tryAgain = rootView.findViewById(R.id.tryAgain);
        lnrOld = rootView.findViewById(R.id.lnrOld);
        lnrFuture = rootView.findViewById(R.id.lnrFuture);
        appointmentEmpty = rootView.findViewById(R.id.appointment_empty);
        scrollView = rootView.findViewById(R.id.scrollView);
        refresh = rootView.findViewById(R.id.refresh);
        linearRefresh = rootView.findViewById(R.id.linear_refresh);
    }

    /**
     * Sets the fonts, registers this fragment as click listener for the four controls, and builds
     * the styled refresh label.
     */
    private void initValue() {
        title.setTypeface(Operations.sans_medium);
        more.setTypeface(Operations.sans);
        morePast.setTypeface(Operations.sans);
        more_icon.setTypeface(Operations.styley);
        moreIconPast.setTypeface(Operations.styley);
        linear_more_old.setOnClickListener(this);
        linear_more_future.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        linearRefresh.setOnClickListener(this);
        String str = getResources().getString(R.string.icon_refresh) + " " + getResources().getString(R.string.refresh);
        // A leading character is prepended, so the icon lands at index 1 and the label starts at
        // index 2. The span ranges below assume the icon string is one character long.
        refreshText = new SpannableStringBuilder("ا" + str);
        // The prepended character alone is colored white, apart from the icon and text that follow
        // it.
        refreshText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        refreshText.setSpan(new CustomTypeFaceSpan("", Operations.styley), 1, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        refreshText.setSpan(new CustomTypeFaceSpan("", Operations.sans), 2, refreshText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Sets the base color for the icon and text, from index 1 to the end. The color animation
        // later adds spans over this same range.
        refreshText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), 1, refreshText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        refreshText.setSpan(new RelativeSizeSpan(1.1f), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        refresh.setText(refreshText);
    }

    /**
     * Each pass takes 300 ms, and 11 repeats make 12 passes, 3600 ms in all, alternating forward
     * and back. With REVERSE mode an even pass count ends on colorFrom, so the label finishes in
     * its normal textColor.
     */
    private void initColorAnimation() {
        int colorFrom = getResources().getColor(R.color.textColor);
        int colorTo = getResources().getColor(R.color.themeGreen);
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300);
        colorAnimation.setRepeatCount(11);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame adds a new ForegroundColorSpan with the interpolated ARGB value from
                // index 1 to the end, then sets the builder on the TextView again so the new color
                // is drawn.
                refreshText.setSpan(new ForegroundColorSpan((int) animator.getAnimatedValue()), 1, refreshText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                refresh.setText(refreshText);
            }

        });
    }

    private void initOldList() {
        adapterOld = new Adapter(true);
        recyclerOld.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerOld.setItemAnimator(new DefaultItemAnimator());
        recyclerOld.setAdapter(adapterOld);
    }

    private void initFutureList() {
        adapterFuture = new Adapter(false);
        recyclerFuture.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerFuture.setItemAnimator(new DefaultItemAnimator());
        recyclerFuture.setAdapter(adapterFuture);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is cached across view recreation, so inflation, setup and the first getList run
        // only once per fragment instance. The order matters: views are found before they are
        // styled, the animation exists before the timer can start it, and both adapters exist
        // before getList can reach setData.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.appointments, container, false);
            this.container = container;
            findView();
            initValue();
            initColorAnimation();
            initOldList();
            initFutureList();
            getList();
        }

        return rootView;
    }

    /**
     * showLoading and showError only switch between the full-page spinner and the error panel.
     * They never touch the list views.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        lnrError.setVisibility(View.GONE);
    }

    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        lnrError.setVisibility(View.VISIBLE);
    }

    /**
     * Waits 400 ms, then checks connectivity. When online, it starts GetListAppointment on the
     * thread pool, so it can run alongside a load-more task. When offline, it shows the spinner
     * for 1000 ms and then the error panel with its try-again card.
     */
    private void getList() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetListAppointment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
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

    /**
     * When offline, this shows a dialog instead of the error panel, so the lists already on screen
     * stay in place.
     */
    private void getListMore(boolean isOld, String startId) {
        if (Connectivity.isConnected(getActivity())) {
            new GetListMoreAppointment(isOld, startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else
            Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
    }

    /**
     * Reloads both lists in full. onPreExecute builds the GET request and shows the spinner on the
     * main thread, doInBackground makes the call, and onPostExecute parses the body and updates
     * the views back on the main thread.
     */
    private class GetListAppointment extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiListAppointment).get().build();
                showLoading();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The call runs synchronously on the background thread. The response is kept in a
                // field so onPostExecute can tell whether the call completed and whether it
                // succeeded.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // Reading the body as a string consumes it. Only this successful path returns
                    // a non-null result.
                    return response.body().string();
                }
                // A non-2xx response is closed here and null is returned. onPostExecute then sees
                // isSuccessful as false and shows the error panel.
                response.close();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // response stays null when execute threw or the request was never built. That case
                // also leads to the error panel.
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        // Both models are emptied and their hasMore flags reset before parsing.
                        // The result therefore replaces any pages that load-more added, instead of
                        // appending to them.
                        modelOld.appointments.clear();
                        modelOld.hasMore = false;
                        modelFuture.appointments.clear();
                        modelFuture.hasMore = false;
                        // The expected body is an object with "old" and "future" members, each
                        // holding an "items" array and a "hasMore" boolean. Each item holds an
                        // "appointment" object with the scheduling fields, plus its own
                        // "description" and "rowId". A missing key or wrong type throws
                        // JSONException, which ends in showError.
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        ////////////////////////////////////////////// old
                        {
                            JSONObject jsonObjectOld = jsonObject.getJSONObject("old");
                            JSONArray jsonArray = jsonObjectOld.getJSONArray("items");
                            Appointment model;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("appointment");
                                model = new Appointment();
                                model.id = jsonObject2.getInt("id");
                                model.startTime = jsonObject2.getString("startTime");
                                model.endTime = jsonObject2.getString("endTime");
                                model.dayOfYear = jsonObject2.getInt("dayOfYear");
                                model.status = jsonObject2.getInt("status");
                                model.serviceName = jsonObject2.getString("serviceName");
                                model.staffName = jsonObject2.getString("staffName");
                                model.bizName = jsonObject2.getString("bizName");
                                model.description = jsonObject1.getString("description");
                                // rowId is the cursor for load-more: onClick sends the rowId of
                                // the last item in a list as the starting point of the next page.
                                model.rowId = jsonObject1.getString("rowId");
                                modelOld.appointments.add(model);
                            }
                            modelOld.hasMore = jsonObjectOld.getBoolean("hasMore");
                        }
                        ///////////////////////////////////////////// future
                        {
                            JSONObject jsonObjectFuture = jsonObject.getJSONObject("future");
                            JSONArray jsonArray = jsonObjectFuture.getJSONArray("items");
                            Appointment model;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("appointment");
                                model = new Appointment();
                                model.id = jsonObject2.getInt("id");
                                model.startTime = jsonObject2.getString("startTime");
                                model.endTime = jsonObject2.getString("endTime");
                                model.dayOfYear = jsonObject2.getInt("dayOfYear");
                                model.status = jsonObject2.getInt("status");
                                model.serviceName = jsonObject2.getString("serviceName");
                                model.staffName = jsonObject2.getString("staffName");
                                model.bizName = jsonObject2.getString("bizName");
                                model.description = jsonObject1.getString("description");
                                model.rowId = jsonObject1.getString("rowId");
                                modelFuture.appointments.add(model);
                            }
                            modelFuture.hasMore = jsonObjectFuture.getBoolean("hasMore");
                        }
                        setData();
                        // The page is marked as loaded only after setData has run. From then on
                        // the broadcast receiver can trigger reloads.
                        isLoadPage = true;
                        // Hides the refresh bar and restarts the timer. Removing callbacks first
                        // keeps only one pending reveal, so each reload pushes it back to five
                        // minutes after the latest success.
                        linearRefresh.setVisibility(View.GONE);
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, minute * 60 * 1000);
                    } else
                        showError();
                } else
                    showError();
            } catch (Exception e) {
                showError();
            }
        }
    }

    /**
     * Fetches the next page of one list, chosen by isOld, starting from startId, and appends it to
     * the matching model.
     */
    private class GetListMoreAppointment extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;
        boolean isOld;
        String startId;

        public GetListMoreAppointment(boolean isOld, String startId) {
            this.isOld = isOld;
            this.startId = startId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // The query pairs are appended directly to apiListMoreAppointment. For isOld true
                // and startId "r9" the suffix is old=true&startId=r9. showLoadMore then swaps that
                // section's more button for its spinner.
                request = new Request.Builder().url(httpBase.apiListMoreAppointment + "old=" + isOld + "&startId=" + startId).get().build();
                showLoadMore(isOld, true);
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
            // The more button is restored before parsing, so it comes back even when the request
            // fails. setData below hides it again if hasMore comes back false.
            showLoadMore(isOld, false);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        // A page body is one object with "items" and "hasMore", and its items have
                        // the same shape as those in the full list.
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        Appointment model;
                        if (isOld) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("appointment");
                                model = new Appointment();
                                model.id = jsonObject2.getInt("id");
                                model.startTime = jsonObject2.getString("startTime");
                                model.endTime = jsonObject2.getString("endTime");
                                model.dayOfYear = jsonObject2.getInt("dayOfYear");
                                model.status = jsonObject2.getInt("status");
                                model.serviceName = jsonObject2.getString("serviceName");
                                model.staffName = jsonObject2.getString("staffName");
                                model.bizName = jsonObject2.getString("bizName");
                                model.description = jsonObject1.getString("description");
                                model.rowId = jsonObject1.getString("rowId");
                                modelOld.appointments.add(model);
                            }
                            // Only the chosen model grows and gets a new hasMore value. The other
                            // list is left as it was.
                            modelOld.hasMore = jsonObject.getBoolean("hasMore");
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("appointment");
                                model = new Appointment();
                                model.id = jsonObject2.getInt("id");
                                model.startTime = jsonObject2.getString("startTime");
                                model.endTime = jsonObject2.getString("endTime");
                                model.dayOfYear = jsonObject2.getInt("dayOfYear");
                                model.status = jsonObject2.getInt("status");
                                model.serviceName = jsonObject2.getString("serviceName");
                                model.staffName = jsonObject2.getString("staffName");
                                model.bizName = jsonObject2.getString("bizName");
                                model.description = jsonObject1.getString("description");
                                model.rowId = jsonObject1.getString("rowId");
                                modelFuture.appointments.add(model);
                            }
                            modelFuture.hasMore = jsonObject.getBoolean("hasMore");
                        }
                        // setData calls notifyDataSetChanged on both adapters, so both lists are
                        // redrawn even though only one changed.
                        setData();
                    } else
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                getResources().getString(R.string.icon_error_connection), getActivity());
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), getActivity());
            } catch (Exception e) {
                // Any failure here, parse errors included, shows a dialog rather than the error
                // panel. The lists loaded so far stay visible.
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * One adapter class serves both lists. fromOld selects whether it reads modelOld or
     * modelFuture, and it holds no copy of the data.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        Model listModel;
        boolean fromOld;

        public Adapter(boolean fromOld) {
            this.fromOld = fromOld;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_appointment_list, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            // fromOld is fixed per adapter, so listModel always points to the same model for a
            // given adapter.
            if (fromOld)
                listModel = modelOld;
            else
                listModel = modelFuture;

            // getStatusBackAndTextColor returns color resources indexed by role, and index 1 is
            // used here as the status text color.
            holder.status.setText(Operations.getStatusName(listModel.appointments.get(position).status, getActivity()));
            holder.status.setTextColor(getResources().getColor(Operations.getStatusBackAndTextColor(listModel.appointments.get(position).status)[1]));
            // dayOfYear is converted by Operations.getDayValues into a date, whose day number and
            // month fill the day and month views.
            Operations.YearMonthDate yearMonthDate = Operations.getDayValues(listModel.appointments.get(position).dayOfYear);
            holder.name.setText(Operations.ReplaceNumEnToFa(listModel.appointments.get(position).bizName));
            holder.hour.setText(Operations.ReplaceNumEnToFa(listModel.appointments.get(position).startTime));
            holder.day.setText(Operations.ReplaceNumEnToFa(String.valueOf(yearMonthDate.getDate())));
            holder.month.setText(Operations.getMonthName(yearMonthDate.getMonth()));
            holder.description.setText(Operations.ReplaceNumEnToFa(listModel.appointments.get(position).description));
            // The listener captures the bound position. A tap opens AppointmentDetails with the
            // appointment's id under the "id" extra and plays the enter/exit transition.
            holder.lnrRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AppointmentDetails.class);
                    intent.putExtra("id", listModel.appointments.get(position).id);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });
        }

        @Override
        public int getItemCount() {
            if (fromOld) {
                return modelOld.appointments.size();
            } else
                return modelFuture.appointments.size();
        }

        /**
         * Caches the row's child views once per inflated row, so binding does not look them up
         * again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout lnrRoot;
            TextView status;
            TextView name;
            TextView day;
            TextView month;
            TextView hour;
            TextView description;
            TextView more_icon;
            View view;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                lnrRoot = itemView.findViewById(R.id.lnrRoot);
                name = itemView.findViewById(R.id.name);
                day = itemView.findViewById(R.id.day);
                month = itemView.findViewById(R.id.month);
                hour = itemView.findViewById(R.id.hour);
                status = itemView.findViewById(R.id.status);
                description = itemView.findViewById(R.id.description);
                more_icon = itemView.findViewById(R.id.more_icon);
                view = itemView.findViewById(R.id.div_view);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Load-more passes the rowId of the last loaded item in that list as its starting point,
        // and setData shows the more buttons only when hasMore is true. The refresh bar and the
        // try-again card both run a full reload through getList.
        switch (view.getId()) {
            case R.id.linear_more_future:
                getListMore(false, modelFuture.appointments.get(modelFuture.appointments.size() - 1).rowId);
                break;
            case R.id.linear_more_old:
                getListMore(true, modelOld.appointments.get(modelOld.appointments.size() - 1).rowId);
                break;
            case R.id.linear_refresh:
                getList();
                break;
            case R.id.tryAgain:
                getList();
                break;
        }
    }

    /**
     * Swaps one section between its more button and its loading spinner. isOld picks the section
     * and isShow picks the direction.
     */
    private void showLoadMore(boolean isOld, boolean isShow) {
        if (isOld) {
            if (isShow) {
                oldLoading.setVisibility(View.VISIBLE);
                linear_more_old.setVisibility(View.GONE);
            } else {
                oldLoading.setVisibility(View.GONE);
                linear_more_old.setVisibility(View.VISIBLE);
            }
        } else {
            if (isShow) {
                futureLoading.setVisibility(View.VISIBLE);
                linear_more_future.setVisibility(View.GONE);
            } else {
                futureLoading.setVisibility(View.GONE);
                linear_more_future.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread after either task has parsed successfully. It recomputes all
     * list-related visibility from the two models, so the screen matches whatever they now hold.
     */
    private void setData() {
        adapterOld.notifyDataSetChanged();
        adapterFuture.notifyDataSetChanged();
        if (modelFuture.hasMore)
            linear_more_future.setVisibility(View.VISIBLE);
        else
            linear_more_future.setVisibility(View.GONE);
        if (modelOld.hasMore)
            linear_more_old.setVisibility(View.VISIBLE);
        else
            linear_more_old.setVisibility(View.GONE);

        // When both lists are empty, the whole scroll view is replaced by the empty-state panel.
        if (modelOld.appointments.isEmpty() && modelFuture.appointments.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            appointmentEmpty.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            appointmentEmpty.setVisibility(View.GONE);
        }

        // The past section gets a top margin of the _40cdp dimension only when the upcoming
        // section is shown above it. With no upcoming items it sits flush at the top.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!modelFuture.appointments.isEmpty()) {
            lnrFuture.setVisibility(View.VISIBLE);
            params.setMargins(0, (int) getResources().getDimension(R.dimen._40cdp), 0, 0);
        } else {
            lnrFuture.setVisibility(View.GONE);
            params.setMargins(0, 0, 0, 0);
        }
        lnrOld.setLayoutParams(params);
        if (!modelOld.appointments.isEmpty())
            lnrOld.setVisibility(View.VISIBLE);
        else
            lnrOld.setVisibility(View.GONE);

        // Clears the full-page spinner and the error panel on every successful path, including
        // after a load-more.
        loadingProgress.setVisibility(View.GONE);
        lnrError.setVisibility(View.GONE);
    }


    /*-----------------------------------* Model *-------------------------------------------*/
    private class Model {
        /**
         * The server's hasMore value for the latest page of this list, which decides whether
         * setData shows the list's more button.
         */
        boolean hasMore;
        /**
         * The list the adapter reads. It is filled only in the tasks' onPostExecute, so all
         * changes happen on the main thread.
         */
        ArrayList<Appointment> appointments = new ArrayList<>();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only between
        // those two calls.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("refresh_appointment"));
    }
}
