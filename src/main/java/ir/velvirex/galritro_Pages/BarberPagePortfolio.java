/*
 * Shows a salon's portfolio as a vertical list of image cards loaded from a JSON endpoint keyed by
 * the hosting BarberPage's salonId. onCreateView builds the view once and wires the widgets, the
 * adapter and a blocking "sending" dialog; if a tabs list was given, it appends a Tab holding a
 * fresh fetch task for other code to run. Within this fragment the fetch is otherwise started only
 * by the retry button, through getPortfolioList. The fetch task fills arrayPortfolio, which every
 * row binding reads. Row taps open the full-screen viewer, share the image, or toggle a like
 * through a POST task that updates the same list entry.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.GlideApp.Transform;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.ModelPortfolio;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also acts as the click listener for its own retry button.
 */
public class BarberPagePortfolio extends Fragment implements View.OnClickListener {

//    region Variable

    View view;
    RecyclerView portfolioList;
    public RecyclerView.Adapter portfolioAdapter;
    /**
     * Shared list: the fetch task clears and refills it, the adapter reads it by position,
     * Favourite updates entries in place, and gotoFullScreenImage passes it whole to the viewer.
     */
    ArrayList<ModelPortfolio> arrayPortfolio = new ArrayList<>();

    LinearLayout LoadingProgress;
    LinearLayout Error;
    CardView tryAgain;
    /**
     * Non-cancelable progress dialog shown while a like request is in flight; setEnabledViews
     * shows and dismisses it.
     */
    Dialog dialogSend;

    LinearLayout portfolioEmpty;

    /**
     * Text from the server appended to every share message; it keeps its last value when a
     * response omits it.
     */
    String shareText;


    /**
     * Null when the empty constructor is used, and then no Tab is registered.
     */
    ArrayList<Tab> tabs;
//    endregion

    @SuppressLint("ValidFragment")
    public BarberPagePortfolio(ArrayList<Tab> tabs) {
        this.tabs = tabs;
    }

    public BarberPagePortfolio() {
    }

    /**
     * Must run after view is inflated, because every lookup goes through it.
     */
    private void findView() {
        portfolioList = view.findViewById(R.id._rc_portfolio);
        LoadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
        portfolioEmpty = view.findViewById(R.id.portfolio_empty);
    }

    private void initValue() {
        tryAgain.setOnClickListener(this);
    }

    /**
     * Nested scrolling is turned off so the list scrolls together with its scrolling parent
     * instead of on its own.
     */
    private void initRecycler() {
        portfolioAdapter = new PortfolioAdapter();

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        portfolioList.setLayoutManager(manager);
        portfolioList.setAdapter(portfolioAdapter);
        ViewCompat.setNestedScrollingEnabled(portfolioList, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is cached, so later calls return the same view and do not inflate it, wire it
        // or register a Tab again.
        if (view == null) {
            view = inflater.inflate(R.layout.barber_page_portfolio, container, false);
            findView();
            initValue();
            initRecycler();
            initDialogSend();

            // The Tab stores a new, unexecuted fetch task at index 0.
            if (tabs!=null) {
                Tab newTab  = new Tab();
                newTab.index = 0;
                newTab.ref = new GetPortfolioListAsync();
                tabs.add(newTab);
            }
        }

        return view;
    }

    /**
     * Neither helper touches the empty panel or the list, so their visibility stays as the last
     * fetch left it.
     */
    private void showLoading() {
        LoadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);

    }

    private void showError() {
        Error.setVisibility(View.VISIBLE);
        LoadingProgress.setVisibility(View.GONE);
    }

    /**
     * Uses getActivity, so it needs the fragment to be attached.
     */
    private void initDialogSend() {
        dialogSend = new Dialog(getActivity());
        dialogSend.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to come before setContentView, which the next line relies on.
        dialogSend.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSend.setContentView(R.layout.dialog_send_information);
        final TextView titr = dialogSend.findViewById(R.id.titr);
        TextView icon = dialogSend.findViewById(R.id.icon);
        TextView button = dialogSend.findViewById(R.id.button);

        CardView buttonLinear = dialogSend.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialogSend.findViewById(R.id.Progress);

        // Outside taps cannot close it; only setEnabledViews(true) dismisses it.
        dialogSend.setCanceledOnTouchOutside(false);

        titr.setPadding(
                ((int) getResources().getDimension(R.dimen._7cdp)),
                ((int) getResources().getDimension(R.dimen._7cdp)),
                ((int) getResources().getDimension(R.dimen._7cdp)),
                ((int) getResources().getDimension(R.dimen._7cdp))
        );
        // Progress bar shown, icon and button container hidden, so the dialog reads only as a
        // sending indicator.
        progress.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        buttonLinear.setVisibility(View.GONE);
        button.setText(getResources().getString(R.string.close));
        titr.setText(getResources().getString(R.string.sending));

    }

//    region Get Portfolio List

    public void getPortfolioList() {

        // Waits 400 ms, then checks connectivity. When offline, the loading panel shows at 400 ms
        // and the error panel at 1400 ms, so a retry gives visible feedback.
        final Handler handlerGetPortfolio = new Handler();
        handlerGetPortfolio.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (Connectivity.isConnected(getActivity())) {
                    // The thread-pool executor lets this task run alongside other AsyncTasks
                    // instead of queuing on the default serial executor.
                    new GetPortfolioListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                } else {
                    showLoading();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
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
     * Raw AsyncTask: onPreExecute builds the request on the main thread, doInBackground runs the
     * blocking call, and onPostExecute parses the result and updates the UI.
     */
    private class GetPortfolioListAsync extends AsyncTask {

        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            httpBase = new HttpBase();
            // The URL is apiPortfolioList with the salon id appended; for salonId 12 the suffix is
            // "12". This cast requires the host activity to be a BarberPage.
            int salonId = ((BarberPage)getActivity()).salonId;
            request = new Request.Builder()
                    .url(httpBase.apiPortfolioList + salonId)
                    .get()
                    .build();

            showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // If the call throws, response stays null; onPostExecute uses this to tell a
                // failed call from a non-success reply.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read here, on the background thread.
                    return response.body().string();
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // No response, a non-success status, a null body or malformed JSON all end on the
                // error panel.
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(o.toString());
                        if (!jsonObject.isNull("shareText")) {
                            shareText = jsonObject.getString("shareText");
                        }
                        // A missing "items" array throws before the clear below, so the previous
                        // list stays in place.
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        // Clearing before the refill makes a repeat fetch replace the items
                        // instead of adding to them.
                        arrayPortfolio.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            ModelPortfolio modelPortfolio = new ModelPortfolio();
                            // A field that is absent or JSON null keeps the ModelPortfolio
                            // default.
                            if (!jsonObject.isNull("id")) {
                                modelPortfolio.id = jsonObject.getInt("id");
                            }
                            if (!jsonObject.isNull("description")) {
                                modelPortfolio.description = jsonObject.getString("description");
                            }
                            if (!jsonObject.isNull("image")) {
                                modelPortfolio.image = jsonObject.getString("image");
                            }
                            if (!jsonObject.isNull("likeCount")) {
                                modelPortfolio.likeCount = jsonObject.getInt("likeCount");
                            }
                            if (!jsonObject.isNull("isLiked")) {
                                modelPortfolio.isLiked = jsonObject.getBoolean("isLiked");
                            }
                            arrayPortfolio.add(modelPortfolio);
                        }
                        portfolioAdapter.notifyDataSetChanged();

                        // With zero items, the empty panel replaces the list.
                        if (arrayPortfolio.isEmpty()) {
                            portfolioEmpty.setVisibility(View.VISIBLE);
                            portfolioList.setVisibility(View.GONE);
                        } else {
                            portfolioEmpty.setVisibility(View.GONE);
                            portfolioList.setVisibility(View.VISIBLE);
                        }
                        // An AsyncTask instance can be executed only once, so a fresh, unexecuted
                        // task is stored for the next run.
                        Operations.PortfolioAsync = new GetPortfolioListAsync();
                        LoadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (JSONException e) {
                showError();
            }
        }
    }

    /**
     * enabled=false shows the sending dialog and true dismisses it; nothing happens if the dialog
     * was never created.
     */
    private void setEnabledViews(boolean enabled) {
        if (dialogSend==null){
            return;
        }
        if (!enabled) {
            dialogSend.show();
        } else {
            dialogSend.dismiss();
        }
    }

    /**
     * position is the adapter position captured when the row was bound. Tapping at 0 ms shows the
     * dialog at 400 ms and starts the request at 900 ms.
     */
    private void setFavourite(final int position) {

        final Handler handlerSetFavourite = new Handler();
        handlerSetFavourite.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (Connectivity.isConnected(getActivity())) {
                    setEnabledViews(false);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Favourite(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    }, 500);
                    Operations.hideKeyboard(getActivity());
                } else {
                    // Offline: any open dialog is dismissed and an offline error dialog is shown
                    // instead.
                    setEnabledViews(true);
                    Operations.showErrorDialog(
                            getResources().getString(R.string.offline_error),
                            getResources().getString(R.string.icon_error_connection),
                            getActivity()
                    );

                }
            }
        }, 400);
    }

    /**
     * Sends a like toggle for one list entry and applies the server's new count to that entry.
     */
    private class Favourite extends AsyncTask {

        int position;
        HttpBase httpBase;
        Request request;
        Response response;

        public Favourite(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            httpBase = new HttpBase();

            JSONObject jsonObject = new JSONObject();
            try {
                // The body is {"id": item id, "add": opposite of isLiked}. An unliked item sends
                // add=true, a liked one add=false.
                jsonObject.put("id", arrayPortfolio.get(position).id);
                jsonObject.put("add", !arrayPortfolio.get(position).isLiked);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                request = new Request.Builder()
                        .url(httpBase.apiLike)
                        .post(body)
                        .build();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                // Same pattern as the fetch: an exception leaves response null and the method
                // returns null.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The dialog is dismissed first, whatever the outcome.
            setEnabledViews(true);

            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(o.toString());

                        // The count comes from the server, and isLiked is flipped locally. For
                        // example, unliked with 3 likes plus a reply of 4 gives liked with 4.
                        arrayPortfolio.get(position).likeCount = jsonObject.getInt("likeCount");
                        arrayPortfolio.get(position).isLiked = !arrayPortfolio.get(position).isLiked;
                        // Rebinds every row, which refreshes the icon, its color and the count.
                        portfolioAdapter.notifyDataSetChanged();

                        LoadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else {
                        // Failures show an error dialog and leave the list and its panels
                        // unchanged.
                        Operations.showErrorDialog(
                                getResources().getString(R.string.connection_error),
                                getResources().getString(R.string.icon_error_connection),
                                getActivity()
                        );

                    }
                } else {
                    Operations.showErrorDialog(
                            getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection),
                            getActivity()
                    );

                }
            } catch (JSONException e) {
                Operations.showErrorDialog(
                        getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection),
                        getActivity()
                );

            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only the retry button is registered with this listener.
        if (v.getId() == R.id.tryAgain) {
            getPortfolioList();
        }
    }

    /**
     * A non-null imageView loads the picture into that view; null means the share flow.
     */
    private void requestImage(Context context, final ModelPortfolio modelPortfolio, ImageView imageView) {
        if (imageView != null) {
            // Decoded at most 500x500 and transformed for the content width, which is screen width
            // minus _30cdp. For a 1080 px screen and a 60 px dimension that is 1020.
            RequestOptions requestOptions = new RequestOptions()
                    .skipMemoryCache(true)
                    .transform(
                            new Transform((int) (getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen._30cdp)))
                    )
                    .override(500, 500)
                    .priority(Priority.HIGH)
                    ;

            GlideApp.with(context)
                    .asBitmap()
                    .load(modelPortfolio.image)
                    .apply(requestOptions)
                    .into(imageView);


        } else {
            // No target view: load the image, save it scaled and open the share chooser
            GlideApp.with(context)
                    .asBitmap()
                    .load(modelPortfolio.image)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                              // The height keeps the source aspect ratio. With a content width of
                              // 1020 and an 800x600 source, the height is 1020 × 0.75 = 765.
                              @Override
                              public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                  int newWidth = (int) (getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen._30cdp));
                                  int newHeight = (int) ((double) newWidth * ((double) (resource.getHeight()) / (double) (resource.getWidth())));
                                  {
                                      // A fixed file name in the app's external Pictures
                                      // directory, overwritten by each share.
                                      File path = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share.png");
                                      try {

                                          // An exception while writing is ignored, and the chooser
                                          // still opens with whatever file is at this path. The
                                          // quality value 85 has no effect on PNG, which is
                                          // lossless.
                                          FileOutputStream save = new FileOutputStream(path);
                                          Bitmap scaled = Bitmap.createScaledBitmap(resource, newWidth, newHeight, false);
                                          scaled.compress(Bitmap.CompressFormat.PNG, 85, save);
                                          save.flush();
                                          save.close();

                                      } catch (Exception e) {
                                      }
                                      // The authority is the package name plus ".provider" and
                                      // must match a FileProvider declared with that authority.
                                      Uri photoURI = FileProvider.getUriForFile(getActivity(),
                                              getActivity().getApplicationContext().getPackageName() + ".provider",
                                              path);
                                      final Intent intent = new Intent(Intent.ACTION_SEND);
                                      List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                      // Let every possible share target read the saved file
                                      for (ResolveInfo resolveInfo : resInfoList) {
                                          String packageName = resolveInfo.activityInfo.packageName;
                                          getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                      }

                                      intent.setType("image/*");
                                      // With a description the text is "\n" + description + "\n" +
                                      // shareText; without one it is "\n" + shareText.
                                      String text = "";
                                      if (modelPortfolio.description != null) {
                                          text = "\n" + modelPortfolio.description + "\n";
                                          text += shareText;
                                      } else {
                                          text = "\n" + shareText;
                                      }
                                      intent.putExtra(Intent.EXTRA_TEXT, text);
                                      intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                      startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareText)));
                                  }
                              }

                              // Nothing to release, because the bitmap is used only inside
                              // onResourceReady.
                              @Override
                              public void onLoadCleared(@Nullable Drawable placeholder) {

                              }
                          }
                    );
        }
    }
//    endregion

    public class PortfolioAdapter extends RecyclerView.Adapter<PortfolioAdapter.MyViewHolder> {

        /**
         * Looks up the row widgets once per inflated row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {


            //          region Variable
            private ImageView imgPofo;
            private FrameLayout frameLayout;
            private TextView txtShare;
            private TextView txtFavNumber;
            private TextView txtDescription;
            private TextView txtLike;
            //            endregion

            public MyViewHolder(View itemView) {
                super(itemView);

                frameLayout = itemView.findViewById(R.id.frameLayout);
                imgPofo = itemView.findViewById(R.id.imgPofo);
                txtShare = itemView.findViewById(R.id.txtShare);
                txtFavNumber = itemView.findViewById(R.id.txtFavNumber);
                txtDescription = itemView.findViewById(R.id.txtDescription);
                txtLike = itemView.findViewById(R.id.txtLike);

                txtFavNumber.setTypeface(Operations.sans_light);
                // The minimum height is content width divided by Operations.ratio, so a row
                // reserves its space before the image arrives.
                imgPofo.setMinimumHeight((int) ((getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen._30cdp)) / Operations.ratio));
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.portfolio_item_layout, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

//          region Set Value

            holder.txtFavNumber.setText(Operations.ReplaceNumEnToFa(String.valueOf(arrayPortfolio.get(position).likeCount)));
            // The description passes through Operations.ReplaceNumEnToFa before display.
            holder.txtDescription.setText(Operations.ReplaceNumEnToFa(arrayPortfolio.get(position).description));
            // The like icon and its color both follow isLiked: liked uses icon_like in
            // colorRatingBlue, otherwise icon_un_like in white.
            holder.txtLike.setText(arrayPortfolio.get(position).isLiked ? getResources().getString(R.string.icon_like) : getResources().getString(R.string.icon_un_like));
            holder.txtLike.setTextColor(arrayPortfolio.get(position).isLiked ? getResources().getColor(R.color.colorRatingBlue) : getResources().getColor(R.color.white));


            // The listeners capture the bind-time position. Every list change here calls
            // notifyDataSetChanged, which rebinds the rows and so refreshes those positions.
            holder.txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing a null view selects the save-and-share branch of requestImage.
                    requestImage(holder.imgPofo.getContext(), arrayPortfolio.get(position),null);
                }
            });

            holder.frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoFullScreenImage(position);
                }
            });

            holder.txtLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFavourite(position);
                }
            });
            // The image loads last, after the text and listeners are set.
            requestImage(holder.imgPofo.getContext(), arrayPortfolio.get(position), holder.imgPofo);

//            endregion
        }

        @Override
        public int getItemCount() {
            // Zero until the first successful fetch, so the list starts blank.
            return arrayPortfolio.size();
        }
    }

    /**
     * Sends the tapped position, shareText and the whole list; putParcelableArrayListExtra
     * requires ModelPortfolio to be Parcelable.
     */
    private void gotoFullScreenImage(int position) {
        Intent intent = new Intent(getActivity(), FullScreenImage.class);
        intent.putExtra("position", position);
        intent.putExtra("shareText", shareText);
        intent.putParcelableArrayListExtra("arrayPortfolio", arrayPortfolio);
        getActivity().startActivity(intent);
        // Replaces the default activity transition with the enter and exit animations.
        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
