/*
 * Shows a swipeable full-screen gallery of the portfolio entries passed in the launching intent,
 * lets the user like or unlike the entry on screen through a JSON POST, and shares the current
 * picture with its text. The pager adapter inflates one zoomable page per entry and loads its
 * image with Glide, while the page change listener keeps the position field and the caption, like
 * count and like icon in step. A like tap shows a blocking dialog, then runs the Favourite task,
 * whose result updates the list entry in place and refreshes the labels. Sharing reuses
 * requestImage with no target views, which downloads the bitmap, writes it to a file and opens a
 * chooser.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.ViewPager.CustomViewPager;
import ir.velvirex.galritro_Model.ModelPortfolio;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImage extends Activity implements View.OnClickListener{
    private TextView back, txtShare, txtLike, txtLikeCount, txtDetails;
    private CustomViewPager viewPager;
    private ArrayList<ModelPortfolio> arrayPortfolio;

    /**
     * Index into arrayPortfolio of the page on screen; it comes from the intent and then from each
     * onPageSelected, and the like and share taps read it.
     */
    private int position = 0;


    String shareText;

    /**
     * Looks views up in the inflated layout, so it must run after setContentView and before
     * initValue, which uses them.
     */
    public void findView(){
        back = findViewById(R.id.back);
        viewPager = findViewById(R.id.viewPager);
        txtLike = findViewById(R.id.txtLike);
        txtLikeCount = findViewById(R.id.txtLikeCount);
        txtShare = findViewById(R.id.txtShare);
        txtDetails = findViewById(R.id._Txt_Details);
        imgPofo = findViewById(R.id.imgPofo);
        txtDetails.setTypeface(Operations.sans_light);
    }

    private void initValue(){
        position = getIntent().getIntExtra("position", 0);
        shareText = getIntent().getStringExtra("shareText");
        // The list must be present before the adapter below is set, because getCount calls size()
        // on it.
        arrayPortfolio = getIntent().getParcelableArrayListExtra("arrayPortfolio");
        displayMetrics = getResources().getDisplayMetrics();

        viewPager.setAdapter(new CustomPagerAdapter(FullScreenImage.this));

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, so the outer field is named explicitly.
                FullScreenImage.this.position = position;
                updateView(FullScreenImage.this.position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.setCurrentItem(position);
        viewPager.setBackground(new ColorDrawable(Color.TRANSPARENT));
        // Calls the listener by hand so the labels are filled on start; when the start index is 0,
        // which is already current, the pager reports no selection change.
        onPageChangeListener.onPageSelected(viewPager.getCurrentItem());
        back.setTypeface(Operations.styley);
        txtShare.setTypeface(Operations.styley);
        txtLike.setTypeface(Operations.styley);
        txtLikeCount.setTypeface(Operations.sans);
        txtDetails.setTypeface(Operations.sans);
        // All three views share this activity's onClick, which dispatches on the view id.
        back.setOnClickListener(this);
        txtShare.setOnClickListener(this);
        txtLike.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_showportfilo);
        findView();
        initValue();
        // The dialog is built once here and then only shown or dismissed by setEnabledViews.
        initDialogFavorite();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                // Set right after finish so the closing uses the back animations.
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            case R.id.txtLike:
                setFavourite(position);
                break;
            case R.id.txtShare:
                try {
                    // Passing null views selects the share branch of requestImage; any exception,
                    // such as an index outside the list, is swallowed and nothing is shared.
                    requestImage(FullScreenImage.this, arrayPortfolio.get(position), null, null, null, null);
                } catch (Exception ignore) {
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same click path, so it gets the same exit
        // animation.
        back.callOnClick();
    }


    /**
     * Reads the outer arrayPortfolio directly, one page per entry, so the list must not be
     * replaced without notifying the pager.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayPortfolio.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // The default PagerAdapter answer is POSITION_UNCHANGED, so existing pages are kept
            // when the data set changes.
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so identity comparison
            // is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Not attached on inflate because the page is added to the container explicitly before
            // returning.
            View itemView = mLayoutInflater.inflate(R.layout.full_screen, container, false);

            ImageView imageViewFullScreen = itemView.findViewById(R.id.ImageviewFullScreenImage);
            LinearLayout progressLayout = itemView.findViewById(R.id.LinearLayoutProgressLoadImage);
            TextView progressText = itemView.findViewById(R.id.TitrProgressLoadImage);
            ProgressBar progressBar = itemView.findViewById(R.id.ProgressLoadImage);
            progressText.setTypeface(Operations.sans);

            itemView.setBackground(new ColorDrawable(getResources().getColor(R.color.DialogBackground)));
            // The progress views stay until Glide's onResourceReady hides them; a failed load
            // leaves them on screen.
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            requestImage(FullScreenImage.this, arrayPortfolio.get(position), imageViewFullScreen, progressLayout, progressText, progressBar);

            // Attaches pinch and double-tap zoom to the plain ImageView, fitted to the center at
            // first.
            final PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageViewFullScreen);
            photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoViewAttacher.setZoomable(true);
            photoViewAttacher.update();
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view instantiateItem returned; the cast relies on the page layout's
            // root being a FrameLayout.
            container.removeView((FrameLayout) object);
        }
    }


    /**
     * Shown while a like request runs; whether it is showing also serves as the guard against a
     * second request.
     */
    Dialog dialogSend;
    DisplayMetrics displayMetrics;
    PhotoView imgPofo;

    /**
     * Builds a "sending" dialog with a title and spinner, no icon or button, which a touch outside
     * cannot close.
     */
    private void initDialogFavorite() {
        dialogSend = new Dialog(FullScreenImage.this);
        dialogSend.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSend.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSend.setContentView(R.layout.dialog_send_information);
        final TextView txtTitr = dialogSend.findViewById(R.id.titr), txtIcon = dialogSend.findViewById(R.id.icon),
                txtButton = dialogSend.findViewById(R.id.button);
        CardView buttonLinear = dialogSend.findViewById(R.id.buttonLinear);
        final ProgressBar progressBar = dialogSend.findViewById(R.id.Progress);
        dialogSend.setCanceledOnTouchOutside(false);
        txtTitr.setPadding((int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp));
        txtTitr.setTypeface(Operations.sans_fa);

        progressBar.setVisibility(View.VISIBLE);

        txtIcon.setVisibility(View.GONE);
        buttonLinear.setVisibility(View.GONE);

        txtButton.setText(getResources().getString(R.string.close));
        txtTitr.setText(getResources().getString(R.string.sending));
    }

    /**
     * The flag is inverted: false shows the blocking dialog, true dismisses it; nothing happens
     * before the dialog exists.
     */
    private void setEnabledViews(boolean enable) {
        if (dialogSend == null)
            return;

        if (!enable) {
            dialogSend.show();
        } else {
            dialogSend.dismiss();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void setFavourite(final int position) {
        // The blocking dialog appears 400 ms after the tap and the request starts 500 ms after
        // that. A tap queued before the dialog showed finds it showing and sends nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogSend != null && dialogSend.isShowing())
                    return;
                // Offline, the dialog is dismissed and an error dialog shown instead of sending.
                if (Connectivity.isConnected(FullScreenImage.this)) {
                    setEnabledViews(false);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Runs on the thread pool so it does not wait behind other AsyncTasks
                            // on the serial executor.
                            new Favourite(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    }, 500);

                    Operations.hideKeyboard(FullScreenImage.this);
                } else {
                    setEnabledViews(true);
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), FullScreenImage.this);
                }
            }
        }, 400);
    }

    /**
     * onPreExecute builds the request on the main thread, doInBackground sends it, and
     * onPostExecute applies the answer to the entry that was tapped, since position is fixed when
     * the task is made.
     */
    @SuppressLint("StaticFieldLeak")
    private class Favourite extends AsyncTask {
        int position;
        Response response;
        HttpBase httpBase;
        Request request;

        public Favourite(int pos) {
            position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            httpBase = new HttpBase();
            JSONObject params = new JSONObject();

            try {
                params.put("id", arrayPortfolio.get(position).id);
                // Sends the opposite of the current state, so one endpoint toggles both ways: an
                // entry with isLiked false sends add true.
                params.put("add", !arrayPortfolio.get(position).isLiked);

                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, params.toString());

                request = new Request.Builder().url(httpBase.apiLike).post(body).build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            try {
                // execute blocks until the server answers, which is why it runs in the background;
                // the response is kept in a field for onPostExecute.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    // The body is read here, off the main thread, since reading it consumes the
                    // network stream.
                    return response.body().string();
                }
            } catch (Exception e) {
                // Any failure yields null; response may still be set if the failure came while
                // reading the body.
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, whatever the outcome.
            setEnabledViews(true);

            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        JSONObject resultData = new JSONObject(result.toString());

                        // The count comes from the server's likeCount key, but the liked flag is
                        // flipped locally; a missing key throws and reaches the error dialog
                        // below.
                        arrayPortfolio.get(position).likeCount = resultData.getInt("likeCount");
                        arrayPortfolio.get(position).isLiked = !arrayPortfolio.get(position).isLiked;

                        updateView(position);
                        try {
                            // Reruns the shared portfolio task so other screens pick up the
                            // change; an AsyncTask that has already run throws on a second
                            // execute, and the catch swallows that.
                            if (Operations.PortfolioAsync != null)
                                Operations.PortfolioAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        } catch (Exception ignore) {
                        }

                    } else {
                        // Reached on a non-success status or a null body.
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), FullScreenImage.this);
                    }
                } else {
                    // Reached when no response was received at all.
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), FullScreenImage.this);
                }
            } catch (JSONException e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), FullScreenImage.this);
            }
        }
    }


    /**
     * Fills the caption, the like count passed through Operations.ReplaceNumEnToFa, and the like
     * icon glyph, blue when liked and white otherwise.
     */
    private void updateView(int position) {
        txtDetails.setText(arrayPortfolio.get(position).description);
        txtLikeCount.setText(Operations.ReplaceNumEnToFa(String.valueOf(arrayPortfolio.get(position).likeCount)));

        txtLike.setText(arrayPortfolio.get(position).isLiked ? getResources().getString(R.string.icon_like) :
                getResources().getString(R.string.icon_un_like));
        txtLike.setTextColor(arrayPortfolio.get(position).isLiked ? getResources().getColor(R.color.colorRatingBlue) :
                getResources().getColor(R.color.white));
    }

    // With an image view the picture is shown in the pager; without one it is shared instead
    private void requestImage(final Context context, ModelPortfolio modelPortfolio, final ImageView imageView, final LinearLayout linearLayout
            , final TextView textView, final ProgressBar progressBar) {
        // Skips the memory cache, asks Glide for a 500 by 500 target size and gives the visible
        // page's load high priority.
        if (imageView != null) {
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .override(500, 500)
                    .priority(Priority.HIGH);
            GlideApp.with(context).load(modelPortfolio.image).apply(options).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    // Returning false lets Glide handle the failure its usual way; the progress
                    // views remain.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Once loaded, the image fills its parent; the params type assumes that parent
                    // is a RelativeLayout.
                    imageView.setLayoutParams(params);

                    linearLayout.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide still set the drawable into the view.
                    return false;
                }
            }).into(imageView);
        } else {

            // Bypasses both memory and disk cache, so each share downloads the image again.
            GlideApp.with(context).asBitmap().load(modelPortfolio.image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {

                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                    // Scale to the screen width, keeping the aspect ratio
                    int scaleWidth = getResources().getDisplayMetrics().widthPixels;
                    // For a 1080-pixel-wide screen and a 2000 by 1500 bitmap, the height is 1080
                    // times 0.75, which is 810.
                    int scaleHeight = (int) (scaleWidth * ((double) bitmap.getHeight() / bitmap.getWidth()));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);

                    // The same file name is used every time, so each share overwrites the last one
                    // in the app's own pictures directory.
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share.png");

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // PNG is lossless, so Android ignores the quality value.
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception ignore) {
                    }

                    // The authority must match a FileProvider declared for this package with that
                    // suffix, otherwise getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(FullScreenImage.this, getApplicationContext().getPackageName() + ".provider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Grants access to every activity that answers ACTION_SEND; the query runs
                    // before the type is set, so it matches on the action alone.
                    for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    shareIntent.setType("image/*");
                    // The text is a newline, the description, a newline and shareText; without a
                    // description only a newline and shareText are sent.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, modelPortfolio.description != null ? "\n" + modelPortfolio.description + "\n" + shareText : "\n" + shareText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareText)));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }
}
