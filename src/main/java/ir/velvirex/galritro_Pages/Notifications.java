/*
 * Shows the user's notifications in a paged list and opens the target of a tapped row. Creating
 * the view finds the views, wires the clicks and the list, then loads the first page after a short
 * delay. Later pages are fetched as the user scrolls near the end. The notifications list and the
 * hasMore flag are shared with the adapter, and only the two load tasks and showError change them.
 * lastItemPosition links the scroll listener to the load-more task so that one page is requested
 * at a time.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.net.Uri;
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
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.DataNotification;
import ir.velvirex.galritro_Model.Notification;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The user's notifications, opened from Account. A tap marks the row seen and opens what the push
 * of the same type and target would open (see MyFireBaseMessagingService).
 */
public class Notifications extends Fragment implements View.OnClickListener {
    /**
     * The inflated layout. Unlike Blog's rootView it is replaced on every view creation, so each
     * return to this screen starts a new first-page load.
     */
    View view;
    TextView back, notificationMessage;
    LinearLayout LoadingProgress, Error;
    CardView tryAgain;
    RecyclerView notificationList;
    /**
     * Backs the adapter directly. It survives view recreation and is emptied only when a
     * first-page load finishes or showError runs.
     */
    ArrayList<Notification> notifications = new ArrayList<>();
    NotificationAdapter notificationAdapter;
    /**
     * Set from each page's "hasMore". It enables the scroll-triggered load and decides whether the
     * footer row shows loading or empty.
     */
    boolean hasMore = false;
    /**
     * lastItemPosition holds the list size at the moment the latest load-more fired, and 0 means
     * the next qualifying scroll may fire again. lastPosition is only read inside the scroll
     * listener.
     */
    int lastPosition = 0, lastItemPosition = 0;

    private void findView() {
        back = view.findViewById(R.id.back);
        notificationMessage = view.findViewById(R.id.notification_message);
        notificationList = view.findViewById(R.id.list_notifications);
        LoadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
    }

    private void initValue() {
        notificationMessage.setTypeface(Operations.sans);
        back.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
    }

    private void initNotificationList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        notificationAdapter = new NotificationAdapter();
        notificationList.setLayoutManager(layoutManager);
        notificationList.setAdapter(notificationAdapter);
        notificationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The footer makes the last adapter position equal notifications.size(). With 20
                // rows, a downward scroll showing position 16 passes 16 > 15 and fires a load,
                // setting lastItemPosition to 20. Positions up to the footer at 20 are then never
                // greater than 20, so nothing fires until the list grows.
                lastPosition = layoutManager.findLastVisibleItemPosition();
                // Same once-per-page guard as AccountReviews.
                if (dy > 0 && lastPosition > notifications.size() - 5 && hasMore) {
                    if (lastPosition > lastItemPosition) {
                        lastItemPosition = notifications.size();
                        new LoadMoreNotificationListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated on every call, so findView and the list setup rebind to fresh views each time.
        view = inflater.inflate(R.layout.notifications, container, false);
        findView();
        initValue();
        initNotificationList();
        getNotificationList();
        return view;
    }

    private void getNotificationList() {
        // The 400 ms delay is posted to the main thread. Both the task start and the offline path
        // therefore touch views from the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity()))
                    new GetNotificationListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else {
                    // Offline, the loading view is shown for one second before the error panel, so
                    // a retry tap still gives visible feedback.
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
        switch (v.getId()) {
            case R.id.back:
                Operations.onBackPressedFragment(this);
                break;
            case R.id.tryAgain:
                getNotificationList();
                break;
        }
    }

    private void showLoading() {
        LoadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    private void showError() {
        // The list is emptied and hasMore cleared, so the adapter shows only the empty footer
        // behind the error panel and the scroll listener cannot fire a load.
        notifications.clear();
        hasMore = false;
        notificationAdapter.notifyDataSetChanged();
        Error.setVisibility(View.VISIBLE);
        LoadingProgress.setVisibility(View.GONE);
    }

    /**
     * Reads "hasMore" (required) and appends "items" through Gson with only the @Expose fields.
     */
    private void fillNotificationList(JSONObject jsonObject) throws Exception {
        hasMore = jsonObject.getBoolean("hasMore");
        if (!jsonObject.isNull("items")) {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            notifications.addAll(gson.fromJson(jsonObject.getJSONArray("items").toString(), new TypeToken<ArrayList<Notification>>() {
            }.getType()));
        }
    }

    /**
     * Marks the notification seen (Operations.seenNotification then refreshes Account's badge)
     * and opens its target: type 1 an appointment ({"id":…} in value), type 2 by target (1 message
     * dialog, 2 link preferring Telegram, 3 store page of package value, 4 link), type 3 the chat.
     */
    private void openNotification(Notification notification) {
        // The local flag is set and the list refreshed, so the title switches to the regular
        // typeface at once without reloading.
        if (!notification.isVisited) {
            Operations.seenNotification(notification.id, getActivity());
            notification.isVisited = true;
            notificationAdapter.notifyDataSetChanged();
        }
        DataNotification data = notification.data;
        // A row with no data is still marked seen but opens nothing.
        if (data == null)
            return;
        Intent intent = null;
        try {
            switch (data.type) {
                case 1:
                    intent = new Intent(getActivity(), AppointmentDetails.class);
                    // value must be a JSON object with an integer "id". A malformed value throws
                    // into the catch below, and no screen opens.
                    intent.putExtra("id", new JSONObject(data.value).getInt("id"));
                    break;
                case 2:
                    switch (data.target) {
                        case 1:
                            intent = new Intent(getActivity(), DialogActivity.class);
                            intent.putExtra("message", data.content);
                            intent.putExtra("title", data.title);
                            intent.putExtra("type", 1);
                            break;
                        case 2:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.value));
                            // Without Telegram installed, the system picks the handler for the
                            // link.
                            if (Operations.isAppAvailable(getActivity(), "org.telegram.messenger"))
                                intent.setPackage("org.telegram.messenger");
                            break;
                        case 3:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data.value));
                            break;
                        case 4:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.value));
                            break;
                    }
                    break;
                case 3:
                    intent = new Intent(getActivity(), Support.class);
                    break;
            }
            // A bad value or a link no app can open is ignored, as the push path ignores it.
            if (intent != null) {
                startActivity(intent);
                // Must follow startActivity to apply the enter and exit animations to that
                // transition.
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        } catch (Exception ignored) {
        }
    }

    private class GetNotificationListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, so the loading view shows while the
            // request is in flight.
            httpBase = new HttpBase();
            request = new Request.Builder().url(httpBase.apiGetNotifications).get().build();
            showLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Any network failure leaves response null, which onPostExecute treats as an
                // error.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null && response.isSuccessful() && o != null) {
                    // Clearing before the fill makes this a full replace. Resetting
                    // lastItemPosition re-arms the scroll guard for the new list.
                    notifications.clear();
                    lastItemPosition = 0;
                    fillNotificationList(new JSONObject(o.toString()));
                    notificationAdapter.notifyDataSetChanged();
                    // The "no notifications" message appears only when a successful load returns
                    // no rows.
                    notificationMessage.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                    LoadingProgress.setVisibility(View.GONE);
                    Error.setVisibility(View.GONE);
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
        }
    }

    /**
     * Appends the page after the last notification shown ("?startId=<id>"). Failures are silent.
     */
    private class LoadMoreNotificationListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            // The last loaded notification's id is appended to the base URL, so each request
            // continues after the newest row shown.
            request = new Request.Builder().url(httpBase.apiGetNotifications + notifications.get(notifications.size() - 1).id).get().build();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null && response.isSuccessful() && o != null) {
                    // On success the new rows are appended to the existing list, and hasMore from
                    // this page can turn the footer from loading to empty.
                    fillNotificationList(new JSONObject(o.toString()));
                    notificationAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
            // A page that failed or added nothing is asked for again on the next scroll.
            if (notifications.size() <= lastItemPosition)
                lastItemPosition = 0;
        }
    }

    /**
     * Notification rows plus one footer row: loading while hasMore, empty otherwise. Unseen rows
     * have a bold title.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Example: with 3 notifications the count is 4. Positions 0 to 2 are rows (type 0),
            // and position 3 is the footer: type 1 if hasMore, otherwise type 2.
            if (position == notifications.size())
                return hasMore ? 1 : 2;
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.row_notification_list : viewType == 1 ? R.layout.layout_loading_view : R.layout.layout_empty_view;
            View v = LayoutInflater.from(getActivity()).inflate(layout, parent, false);
            // Footer rows need no fields, so an empty anonymous subclass of the abstract
            // ViewHolder is enough.
            return viewType == 0 ? new MyViewHolder(v) : new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // Footers carry no data and are left unbound.
            if (getItemViewType(position) != 0)
                return;
            MyViewHolder row = (MyViewHolder) holder;
            final Notification notification = notifications.get(position);
            // A fresh DataNotification stands in when the row has no data, so binding reads its
            // default fields instead of dereferencing null.
            DataNotification data = notification.data != null ? notification.data : new DataNotification();
            row.title.setText(Operations.ReplaceNumEnToFa(data.title));
            // Set on every bind, because recycled holders may have shown a row with a different
            // seen state.
            row.title.setTypeface(notification.isVisited ? Operations.sans : Operations.sans_medium);
            row.content.setText(Operations.ReplaceNumEnToFa(data.content));
            row.date.setText(Operations.ReplaceNumEnToFa(notification.date));
            // The listener captures this row's Notification object, not its position, so a tap
            // opens the item bound at that time.
            row.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotification(notification);
                }
            });
        }

        @Override
        public int getItemCount() {
            return notifications.size() + 1;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title, content, date;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                content = itemView.findViewById(R.id.content);
                date = itemView.findViewById(R.id.date);
                // These typefaces never change, so they are set once per holder. The title's
                // typeface is set per bind instead.
                content.setTypeface(Operations.sans);
                date.setTypeface(Operations.sans);
            }
        }
    }
}
