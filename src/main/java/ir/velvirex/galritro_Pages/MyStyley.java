/*
 * Shows a favourites page. After a 400 ms delay, GetFavouriteInfoAsync fetches special offers,
 * favourite salons and a first appointment, then fills the shared salon lists and binds either
 * adapters or empty placeholders. Removing a favourite runs removeFavoriteDialog, then
 * setFavourite, then the Favourite task; on success it deletes the entry from salonListFavorite,
 * which FavouriteAdapter reads directly. appointmentId and appointmentStatus from the last load
 * feed the broadcast receiver and checkStatusAsync, which reload the page only once isLoadPage is
 * set. The receiver is registered in onResume and unregistered in onPause, so it listens only
 * while the fragment is resumed.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import ir.velvirex.R;
import ir.velvirex.galritro_Adapter.SalonAdapter;
import ir.velvirex.galritro_GUI.Appointment.CustomAppointment;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.ViewPager.MetalRecyclerViewPager;
import ir.velvirex.galritro_Model.Appointment;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding all page state in fields that are filled by the async tasks below and read back
 * by the adapter, the dialogs and the receiver.
 */
@SuppressLint("ValidFragment")
public class MyStyley extends Fragment implements View.OnClickListener {
    View rootView;
    TextView titleIcon, titleText;
    CardView tryAgain;
    ViewGroup container;
    NestedScrollView scrollView;
    /**
     * Assigned only when a load returns a non-empty favourites list; Favourite.onPostExecute calls
     * notifyDataSetChanged on it after a removal.
     */
    MetalRecyclerViewPager.MetalAdapter favouriteAdapter;
    SalonAdapter salonAdapter;
    LinearLayout Error, loadingProgress, linearFirstAppointment;
    Dialog dialogSend;
    CustomAppointment customAppointment;
    /**
     * Both lists are cleared and refilled on every load, so a reload replaces their contents
     * rather than appending to them.
     */
    ArrayList<Salon> salonListFavorite = new ArrayList<>(), salonListSpecialOffers = new ArrayList<>();
    RecyclerView suggestionListView;
    DisplayMetrics displayMetrics;
    MetalRecyclerViewPager metalRecyclerViewPager;
    View emptyFavorite, emptySocial;
    /**
     * Values from the most recent first appointment; they keep the int default 0 until a response
     * carries them, and the receiver and checkStatusAsync read them.
     */
    int appointmentId, appointmentStatus;
    /**
     * Rebuilt on each checkStatusAsync call so it holds only the current appointment.
     */
    ArrayList<Appointment> appointments = new ArrayList<>();
    /**
     * Set only after a fully parsed successful load; until then the receiver and onResume skip
     * their reloads.
     */
    boolean isLoadPage = false;

    /**
     * Fragments are re-created through this public no-argument constructor, so state must come
     * from fields and not from constructor arguments.
     */
    @SuppressLint("ValidFragment")
    public MyStyley() {
        // Required empty public constructor
    }

    /**
     * Must run after rootView is inflated; each view field stays null until this method is called.
     */
    private void findView() {
        titleIcon = rootView.findViewById(R.id.title_icon);
        titleText = rootView.findViewById(R.id.title_text);
        metalRecyclerViewPager = rootView.findViewById(R.id.viewPager);
        suggestionListView = rootView.findViewById(R.id.listView);
        scrollView = rootView.findViewById(R.id.scrollView);
        Error = rootView.findViewById(R.id._Linear_Error);
        loadingProgress = rootView.findViewById(R.id.LoadingProgress);
        tryAgain = rootView.findViewById(R.id.tryAgain);
        customAppointment = rootView.findViewById(R.id.customAppointment);
        linearFirstAppointment = rootView.findViewById(R.id.linear_first_appointment);
        emptyFavorite = rootView.findViewById(R.id.emptyFavorite);
        emptySocial = rootView.findViewById(R.id.emptySocial);
    }

    /**
     * displayMetrics is passed to FavouriteAdapter, which sizes pager items from it.
     */
    private void initValue() {
        displayMetrics = getResources().getDisplayMetrics();
        tryAgain.setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.favourites, container, false);
        this.container = container;
        findView();
        initValue();
        // The sending dialog is built once here and then only shown or dismissed by
        // setEnabledViews for every removal.
        initDialogSend();
        getFavouriteInfo();
        return rootView;
    }

    /**
     * Waits 400 ms, then checks connectivity. When online it starts the load on the thread-pool
     * executor instead of the default serial one. When offline it shows the spinner for 1000 ms
     * before the error panel, so a tap on retry gives visible feedback.
     */
    public void getFavouriteInfo() {
        // new Handler() binds to the calling thread's looper; every caller here runs on the main
        // thread, so the runnables run there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetFavouriteInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                } else {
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

    @Override
    public void onClick(View v) {
        // Only tryAgain gets this fragment as its listener, in initValue, so other ids fall
        // through and do nothing.
        switch (v.getId()) {
            case R.id.tryAgain:
                getFavouriteInfo();
                break;
        }
    }

    /**
     * Passes the appointment id under the "id" extra and applies the same enter/exit animations as
     * the salon page.
     */
    private void gotoAppointmentDetails(int id) {
        Intent intent = new Intent(getActivity(), AppointmentDetails.class);
        intent.putExtra("id", id);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Each element becomes a Salon. If one element is malformed the exception propagates to
     * GetFavouriteInfoAsync, which shows the error panel; the list may then be only partly filled.
     */
    private void fillSalonSpecialOffers(JSONArray jsonArray) throws Exception {
        salonListSpecialOffers.clear();
        for (int j = 0; j < jsonArray.length(); j++) {
            salonListSpecialOffers.add(new Salon(jsonArray.getJSONObject(j)));
        }
    }

    /**
     * With an empty list only the placeholder is shown and suggestionListView keeps whatever
     * adapter it had. Otherwise a new vertical adapter is bound over the shared list.
     */
    private void setSpecialOffersAdapter() {
        if (salonListSpecialOffers.isEmpty()) {
            emptySocial.setVisibility(View.VISIBLE);
        } else {
            emptySocial.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            suggestionListView.setLayoutManager(linearLayoutManager);
            salonAdapter = new SalonAdapter(salonListSpecialOffers, getActivity());
            suggestionListView.setAdapter(salonAdapter);
            // Nested scrolling is off so the list scrolls together with the outer NestedScrollView
            // instead of on its own.
            suggestionListView.setNestedScrollingEnabled(false);
        }
    }

    private void fillSalonFavorite(JSONArray jsonArray) throws Exception {
        salonListFavorite.clear();
        for (int j = 0; j < jsonArray.length(); j++) {
            salonListFavorite.add(new Salon(jsonArray.getJSONObject(j)));
        }
    }

    /**
     * A fresh FavouriteAdapter is created on each load. Because it reads salonListFavorite
     * directly, later removals only need a notify and no new adapter.
     */
    private void setFavoriteAdapter() {
        if (salonListFavorite.isEmpty()) {
            emptyFavorite.setVisibility(View.VISIBLE);
            metalRecyclerViewPager.setVisibility(View.GONE);
        } else {
            emptyFavorite.setVisibility(View.GONE);
            metalRecyclerViewPager.setVisibility(View.VISIBLE);
            favouriteAdapter = new FavouriteAdapter(getActivity(), displayMetrics);
            metalRecyclerViewPager.setAdapter(favouriteAdapter);
            // The layout manager is installed after the adapter so the scroll rule below applies
            // to the new data.
            checkForEnableFavourites();
            metalRecyclerViewPager.setEnabled(false);
        }
    }

    /**
     * Installs a horizontal LinearLayoutManager with reverseLayout true, so items start from the
     * right edge. canScrollHorizontally reads the list size on each call. Example: with 3
     * favourites swiping works; after two removals leave 1, swiping is blocked.
     */
    private void checkForEnableFavourites() {
        metalRecyclerViewPager.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true) {
            @Override
            public boolean canScrollHorizontally() {
                return salonListFavorite.size() > 1;
            }
        });
    }

    /**
     * Error panel and spinner are toggled as a pair, so exactly one of them is visible after
     * showError or hideError.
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
     * Confirmation dialog for removing the favourite at position. Yes dismisses the dialog and
     * then calls setFavourite; No only dismisses. Touching outside does not close it.
     */
    private void removeFavoriteDialog(final int position) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);
        RelativeLayout cancel = dialog.findViewById(R.id.cancelbut);
        TextView ok = dialog.findViewById(R.id.ok);
        TextView icon = dialog.findViewById(R.id.icon);
        TextView title = dialog.findViewById(R.id.titr_Paeein);
        final TextView cancelText = dialog.findViewById(R.id.cancel);
        icon.setTypeface(Operations.styley);
        title.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        cancelText.setTypeface(Operations.sans_medium);
        icon.setText(getResources().getString(R.string.icon_attention));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._40cdp));
        // The salon name is trimmed and inserted into an HTML-formatted string. position must
        // still be a valid index into salonListFavorite.
        title.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_remove_favorite), salonListFavorite.get(position).salonAddress.name.trim())));
        ok.setText(getResources().getString(R.string.yes));
        cancelText.setText(getResources().getString(R.string.no));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setFavourite(position);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Waits 400 ms, then checks connectivity. When online it shows the sending dialog and starts
     * the Favourite task 500 ms later. When offline it dismisses the dialog and shows the offline
     * error.
     */
    private void setFavourite(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    setEnabledViews(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Favourite(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                        }
                    }, 500);
                    // Runs immediately, before the delayed task starts.
                    Operations.hideKeyboard(getActivity());
                } else {
                    setEnabledViews(true);
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error),
                            getResources().getString(R.string.icon_error_connection), getActivity());
                }
            }
        }, 400);
    }

    /**
     * Progress-only dialog: the button and icon are hidden, the progress bar is visible and the
     * title reads sending. Because touches outside do not close it, the page stays blocked until
     * setEnabledViews(true).
     */
    private void initDialogSend() {
        dialogSend = new Dialog(getActivity());
        dialogSend.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSend.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSend.setContentView(R.layout.dialog_send_information);

        TextView title = dialogSend.findViewById(R.id.titr);
        TextView icon = dialogSend.findViewById(R.id.icon);
        TextView btnClose = dialogSend.findViewById(R.id.button);
        CardView button = dialogSend.findViewById(R.id.buttonLinear);
        ProgressBar progressBar = dialogSend.findViewById(R.id.Progress);

        dialogSend.setCanceledOnTouchOutside(false);
        button.setVisibility(View.GONE);
        title.setPadding((int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp));
        progressBar.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        btnClose.setText(getResources().getString(R.string.close));
        title.setText(getResources().getString(R.string.sending));
    }

    /**
     * false shows the blocking progress dialog and true dismisses it; the null check covers calls
     * made before initDialogSend has run.
     */
    private void setEnabledViews(boolean enabled) {
        if (dialogSend == null)
            return;
        if (enabled) {
            dialogSend.dismiss();
        } else {
            dialogSend.show();
        }
    }

    /**
     * Posts a removal for one favourite. The request is built in onPreExecute on the main thread,
     * so salonListFavorite is read there and not from the worker thread.
     */
    private class Favourite extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;
        int position;

        public Favourite(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            JSONObject jsonObject = new JSONObject();
            try {
                // The body is {"id": <salon id>, "add": false}. If put throws, request is left
                // null and the call in doInBackground fails into its catch.
                jsonObject.put("id", salonListFavorite.get(position).id);
                jsonObject.put("add", false);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiProfileFavorite).post(body).build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignore) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            setEnabledViews(true);
            if (response != null) {
                if (response.isSuccessful() && o != null) {
                    salonListFavorite.remove(position);
                    favouriteAdapter.notifyDataSetChanged();
                    checkForEnableFavourites();
                    if (salonListFavorite.isEmpty()) {
                        emptyFavorite.setVisibility(View.VISIBLE);
                        metalRecyclerViewPager.setVisibility(View.GONE);
                    }
                    // Posted so the scroll reset runs after the layout pass that the data change
                    // triggers.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setScrollY(0);
                        }
                    });
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), getActivity());
                }
            } else {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * Loads the whole page in one GET. onPreExecute shows the spinner before the request runs.
     */
    private class GetFavouriteInfoAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiGetFirstPageInfo).get().build();
                hideError();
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
            } catch (Exception ignore) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        // JSONObject.isNull is true both for a missing key and for an explicit
                        // null.
                        if (!jsonObject.isNull("specialOffers")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("specialOffers");
                            fillSalonSpecialOffers(jsonArray);
                            setSpecialOffersAdapter();
                        }
                        if (!jsonObject.isNull("favourites")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("favourites");
                            fillSalonFavorite(jsonArray);
                            setFavoriteAdapter();
                        }
                        // With no "firstAppointment", or no "appointment" inside it, both
                        // appointment views are hidden, and shown again when one comes. Fields
                        // that are present but null keep whatever the view showed before.
                        if (!jsonObject.isNull("firstAppointment")) {
                            JSONObject firstAppointment = jsonObject.getJSONObject("firstAppointment");
                            if (!firstAppointment.isNull("description")) {
                                customAppointment.setDescription(Operations.ReplaceNumEnToFa(firstAppointment.getString("description")));
                            }
                            if (!firstAppointment.isNull("appointment")) {
                                linearFirstAppointment.setVisibility(View.VISIBLE);
                                customAppointment.setVisibility(View.VISIBLE);
                                JSONObject appointmentJsonObject = firstAppointment.getJSONObject("appointment");
                                if (!appointmentJsonObject.isNull("id")) {
                                    // The click listener reads the appointmentId field at click
                                    // time, so it always opens the id from the latest load.
                                    appointmentId = appointmentJsonObject.getInt("id");
                                    customAppointment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            gotoAppointmentDetails(appointmentId);
                                        }
                                    });
                                }
                                if (!appointmentJsonObject.isNull("startTime")) {
                                    String strTime = Operations.ReplaceNumEnToFa(DateModel.GetStringFormatTime(appointmentJsonObject.getString("startTime")));
                                    customAppointment.setTime(strTime);
                                }
                                if (!appointmentJsonObject.isNull("status")) {
                                    appointmentStatus = appointmentJsonObject.getInt("status");
                                    customAppointment.setStatus(Operations.getStatusName(appointmentStatus, getActivity()));
                                    // The returned array is read by index: element 0 is used as
                                    // the border colour and element 1 as the status colour.
                                    customAppointment.setBorderColor(getResources().getColor(Operations.getStatusBackAndTextColor(appointmentStatus)[0]));
                                    customAppointment.setStatusColor(getResources().getColor(Operations.getStatusBackAndTextColor(appointmentStatus)[1]));
                                }
                                if (!appointmentJsonObject.isNull("dayOfYear")) {
                                    // From the returned array, element 1 is parsed as the month
                                    // number and element 2 is shown as the day. A non-numeric
                                    // month throws, which ends in the error panel.
                                    String[] dayAndMonth = DateModel.GetStringsFormatDate(appointmentJsonObject.getString("dayOfYear"));
                                    customAppointment.setMonth(Operations.getMonthName(Integer.parseInt(dayAndMonth[1])));
                                    customAppointment.setDay(Operations.ReplaceNumEnToFa(dayAndMonth[2]));
                                }
                                if (!appointmentJsonObject.isNull("bizName")) {
                                    customAppointment.setName(Operations.ReplaceNumEnToFa(appointmentJsonObject.getString("bizName")));
                                }
                            } else {
                                linearFirstAppointment.setVisibility(View.GONE);
                                customAppointment.setVisibility(View.GONE);
                            }
                        } else {
                            linearFirstAppointment.setVisibility(View.GONE);
                            customAppointment.setVisibility(View.GONE);
                        }
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.setScrollY(0);
                            }
                        });
                        // A new instance is stored because an AsyncTask can be executed only once.
                        Operations.FavouriteAsync = new GetFavouriteInfoAsync();
                        // From here on the receiver and onResume may trigger reloads.
                        isLoadPage = true;
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception ignore) {
                showError();
            }
        }
    }

    /**
     * Pager adapter over the fragment's salonListFavorite. It sizes each card from the inherited
     * itemWidth and itemMargin and wires removal and navigation for each item.
     */
    public class FavouriteAdapter extends MetalRecyclerViewPager.MetalAdapter<FavouriteAdapter.MyView> {
        public class MyView extends MetalRecyclerViewPager.MetalViewHolder {
            public TextView name, commentCount, address;
            public SimpleRatingBar rate;
            public ImageView image;
            public TextView favorite;
            View view;
            LinearLayout linearLayout;

            /**
             * Typefaces are applied once per holder, not on every bind.
             */
            public MyView(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                commentCount = view.findViewById(R.id.comment_count);
                address = view.findViewById(R.id.address);
                rate = view.findViewById(R.id.rate);
                image = view.findViewById(R.id.image);
                linearLayout = view.findViewById(R.id.root_layout);
                favorite = view.findViewById(R.id.favorite);
                name.setTypeface(Operations.sans);
                address.setTypeface(Operations.sans);
                commentCount.setTypeface(Operations.sans);
                this.view = view;
            }
        }

        public FavouriteAdapter(Activity activity, @NonNull DisplayMetrics metrics) {
            super(activity, metrics);
        }

        @NonNull
        @Override
        public MyView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pager_favourite_item, parent, false);
            return new MyView(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyView holder, final int position) {
            super.onBindViewHolder(holder, position);
            int width = 0;
            if (salonListFavorite.size() > 1) {
                width = itemWidth - (int) getResources().getDimension(R.dimen._10cdp);
            } else {
                width = itemWidth + itemMargin - (int) getResources().getDimension(R.dimen._10cdp);
            }
            int height = (int) (width / Operations.ratio);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    width,
                    height
            );
            holder.image.setLayoutParams(imageParams);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            holder.view.setLayoutParams(layoutParams);
            holder.address.setText(Operations.ReplaceNumEnToFa(salonListFavorite.get(position).salonAddress.local_address));
            holder.name.setText(Operations.ReplaceNumEnToFa(salonListFavorite.get(position).salonAddress.name));
            holder.commentCount.setText(Html.fromHtml(String.format(getResources().getString(R.string.comments_with_parameter), Operations.ReplaceNumEnToFa(String.valueOf(salonListFavorite.get(position).pointView.views)))));
            holder.rate.setRating(salonListFavorite.get(position).pointView.stars);
            // A salon with a null url gets default_photo as placeholder and error image; otherwise
            // box_photo_place_holder shows while loading or on failure. The memory cache is
            // skipped in both cases.
            RequestOptions requestOptions = salonListFavorite.get(position).url != null ? new RequestOptions()
                    .placeholder(R.drawable.box_photo_place_holder)
                    .error(R.drawable.box_photo_place_holder)
                    .skipMemoryCache(true)
                    .priority(Priority.HIGH) :
                    new RequestOptions().placeholder(R.drawable.default_photo)
                            .error(R.drawable.default_photo)
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH);
            GlideApp.with(holder.image.getContext()).load(salonListFavorite.get(position).url).apply(requestOptions).into(holder.image);
            // position is captured at bind time; notifyDataSetChanged after a removal rebinds, so
            // the listeners pick up the new positions.
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFavoriteDialog(position);
                }
            });
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the salon page with the salon id under the "salonId" extra.
                    Intent intent = new Intent(getActivity(), BarberPage.class);
                    intent.putExtra("salonId", salonListFavorite.get(position).id);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            });
        }

        @Override
        public int getItemCount() {
            return salonListFavorite.size();
        }
    }

    /**
     * Reloads the page when a broadcast names the current appointment and a load has already
     * succeeded. A missing extra defaults to -1, which matches only if appointmentId is -1.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("id", -1);
            if (id == appointmentId) {
                if (isLoadPage)
                    getFavouriteInfo();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only between resume
        // and pause.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for the refresh action and then asks the server whether the shown appointment
        // changed.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("refresh_appointment_favourites_status"));
        checkStatusAsync();
    }

    private void checkStatusAsync() {
        if (isLoadPage) {
            appointments.clear();
            Appointment appointment = new Appointment();
            appointment.id = appointmentId;
            appointment.status = appointmentStatus;
            appointments.add(appointment);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpBase httpBase = new HttpBase();
                        JSONObject jsonObject = new JSONObject();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                        // TypeToken keeps the generic ArrayList<Appointment> type so Gson
                        // serialises the list with the element type.
                        Type listType = new TypeToken<ArrayList<Appointment>>() {
                        }.getType();
                        String values = gsonBuilder.create().toJson(appointments, listType);
                        jsonObject.put("items", new JSONArray(values));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                        Request request = new Request.Builder().url(httpBase.apiCheckStatusAppointment).post(body).build();
                        Response response = httpBase.mClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            if (result != null) {
                                JSONObject answer = new JSONObject(String.valueOf(result));
                                // getBoolean throws if "changed" is missing; the outer catch
                                // swallows that and skips the reload.
                                if (answer.getBoolean("changed")) {
                                    // AsyncTask must be started from the main thread, so the
                                    // reload is posted to the main looper instead of being run
                                    // from this worker thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new GetFavouriteInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            thread.start();
        }
    }
}
