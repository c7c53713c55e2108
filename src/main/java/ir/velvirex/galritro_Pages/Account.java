/*
 * Runs the account screen: it inflates a profile header and an eight-row settings list, loads the
 * user's profile from the server, and lets the user replace or delete the profile picture, check
 * for updates, share the app and log out. Server calls go through OkHttp, either inside AsyncTask
 * subclasses or on plain threads, and their results come back on the UI thread, where they switch
 * the spinner and error panel or open and close one of two progress dialogs. A new picture travels
 * from a camera or gallery pick, through a square UCrop crop into one shared file, and then into a
 * multipart upload that reports its percent as it goes. The notification and support-message
 * badges are refreshed on resume, when the fragment is shown again, and when either of two
 * broadcasts arrives. The two receivers for those broadcasts are unregistered in onPause.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import eightbitlab.com.blurview.BlurView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.CountingRequestBody;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Setting;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so a single onClick switch handles the backdrop, the
 * picker buttons, the avatar, the edit icon, the retry card and the log-out row by view id. The
 * list rows get separate listeners inside ProfAdapter.
 */
public class Account extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView. findView and initProfileList read from it, so they only
     * work after inflation.
     */
    View view;
    RecyclerView rcvProfile;
    /**
     * Kept as a field so the badge fetchers can call notifyDataSetChanged after they change a
     * row's count.
     */
    RecyclerView.Adapter profileAdapter;
    /**
     * txtEdit's text doubles as state. It holds the trash icon while a server picture is shown and
     * the edit icon otherwise, and onClick decides between deleting and picking by comparing that
     * text.
     */
    TextView txtFName, camera, gallery, cancel, txtEdit;
    /**
     * Backdrop behind the camera/gallery panel. cameraOrGallery makes it visible, and tapping it
     * slides the panel away and hides it again.
     */
    BlurView blurView;
    /**
     * Error and loadingProgress are the two halves of the profile-load state. showError and
     * hideError always set them opposite to each other, so exactly one is visible after either
     * call.
     */
    LinearLayout linearBlur, Error, loadingProgress, logOut;
    /**
     * Parent passed to onCreateView. It is both the source the backdrop blurs and the host into
     * which Operations.addFragment places every child screen opened from this one.
     */
    ViewGroup container;
    /**
     * Shared picture file. It is the crop output, the crop input for camera shots and the upload
     * source, so each new pick overwrites the previous one.
     */
    File file;
    CircleImageView imgProfile;
    /**
     * dialogSendingFile shows the upload percent. dialogSendInformation is a plain spinner for the
     * delete and update-check requests. Both are built once in onCreateView and afterwards are
     * only shown or dismissed.
     */
    Dialog dialogSendingFile, dialogSendInformation;
    /**
     * progressBar and percent live inside dialogSendingFile. setEnabledViews(false) resets them to
     * zero and UploadImageAsync.onProgressUpdate advances them.
     */
    ProgressBar progressBar;
    TextView percent;
    CardView tryAgain;
    /**
     * Settings rows in display order. Each row's count feeds the badge, and the adapter reads this
     * list directly on every bind.
     */
    List<Setting> settings = new ArrayList<>();
    /**
     * Both texts are filled from the profile response and stay null until that request succeeds.
     * The share row and the contact list use them as they are at that moment.
     */
    String shareText, shareSmsText;
    BroadcastReceiver broadcastReceiver, messageCountReceiver;

    /**
     * Request codes for startActivityForResult. UCrop.REQUEST_CROP arrives through the same
     * onActivityResult switch, so these values must stay distinct from it.
     */
    public static final int REQUEST_GALLERY = 2000, REQUEST_CAMERA = 2200;
    /**
     * Permission request codes use their own number space. onRequestPermissionsResult maps each
     * code back to the action that was waiting for that permission.
     */
    private static final int PERMISSION_REQUEST_CONTACT = 1;
    private static final int PERMISSION_REQUEST_FROM_CAMERA = 2;
    private static final int PERMISSION_REQUEST_FROM_GALLERY = 3;

    /**
     * Set from the optional "status" argument. A value of 1 opens the wallet screen and 2 starts
     * the support activity right after creation; -1 or any other value does neither.
     */
    int status = -1;

    /**
     * Both receivers are created once, here, so the same instances registered in onResume and
     * onHiddenChanged are the ones onPause unregisters.
     */
    public Account() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A "show_notification_number" broadcast re-fetches the notification badge count
                // from the server.
                getNumberNotifications();
            }
        };
        messageCountReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // An "update_message_count" broadcast re-fetches the support-message badge count.
                getMessageCounts();
            }
        };

    }


    /**
     * Binds every view field from the inflated layout. Any later method that touches these fields
     * depends on this call having run first in onCreateView.
     */
    public void findView() {
        rcvProfile = view.findViewById(R.id.rcvPrifile);
        txtFName = view.findViewById(R.id.txtFName);
        camera = view.findViewById(R.id.camera);
        gallery = view.findViewById(R.id.gallery);
        cancel = view.findViewById(R.id.cancel);
        linearBlur = view.findViewById(R.id.linearBlur);
        blurView = view.findViewById(R.id.blurView);
        imgProfile = view.findViewById(R.id.imgProfile);
        txtEdit = view.findViewById(R.id.txtEdit);
        Error = view.findViewById(R.id._Linear_Error);
        loadingProgress = view.findViewById(R.id.LoadingProgress);
        tryAgain = view.findViewById(R.id.tryAgain);
        logOut = view.findViewById(R.id.log_out);
    }

    private void initValue() {
        // The header starts with the local avatar tinted in the placeholder colour. A successful
        // image load clears the tint, and RemoveImageAsync puts it back.
        imgProfile.setImageResource(R.drawable.avatar);
        imgProfile.setColorFilter(getResources().getColor(R.color.first_appointment_back_ground));
        // The fragment is the shared listener, and onClick tells the sources apart by id. The
        // avatar keeps this listener only until a server picture has loaded.
        imgProfile.setOnClickListener(this);
        txtEdit.setOnClickListener(this);
        blurView.setOnClickListener(this);
        gallery.setOnClickListener(this);
        camera.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        logOut.setOnClickListener(this);
        // Arguments are optional, so status stays -1 when the fragment was created without a
        // bundle or without the key.
        if (getArguments() != null) {
            status = getArguments().getInt("status", -1);
        }
        // The file sits in the app's external Pictures folder under the fixed name picture.jpg,
        // which is why successive picks replace one another.
        file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
    }

    private void setBlurView() {
        // Blurs whatever the container draws behind the backdrop. A radius of 1 gives only a
        // slight blur.
        blurView.setupWith(container)
                .setBlurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .setBlurRadius(1f)
                .setHasFixedTransformationMatrix(false);
    }

    /**
     * Rebuilds the eight rows from scratch, and clearing first keeps repeated calls from
     * duplicating them. The order is an invariant: ProfAdapter's click switch maps positions 0 to
     * 7 to actions in exactly this order, while the badge code finds its rows by icon string
     * instead.
     */
    public void fillProfileList() {

        settings.clear();
        Setting profileDetails = new Setting();
        profileDetails.name = getResources().getString(R.string.profile_details);
        profileDetails.icon = getResources().getString(R.string.icon_profile_detail);
        settings.add(profileDetails);
        Setting walletAndGift = new Setting();
        walletAndGift.name = getResources().getString(R.string.wallet_and_gif);
        walletAndGift.icon = getResources().getString(R.string.icon_wallet);
        settings.add(walletAndGift);
        Setting comments = new Setting();
        comments.name = getResources().getString(R.string.comments);
        comments.icon = getResources().getString(R.string.icon_comments);
        settings.add(comments);
        Setting notifications = new Setting();
        notifications.name = getResources().getString(R.string.title_notification);
        notifications.icon = getResources().getString(R.string.icon_notify);
        settings.add(notifications);
        Setting textShare = new Setting();
        textShare.name = getResources().getString(R.string.text_share);
        textShare.icon = getResources().getString(R.string.icon_text_share);
        settings.add(textShare);
        Setting shareToContacts = new Setting();
        shareToContacts.name = getResources().getString(R.string.text_share_tocontacts);
        shareToContacts.icon = getResources().getString(R.string.icon_text_share_to_contacts);
        settings.add(shareToContacts);
        Setting support = new Setting();
        support.name = getResources().getString(R.string.title_support);
        support.icon = getResources().getString(R.string.icon_support);
        settings.add(support);
        Setting update = new Setting();
        update.name = getResources().getString(R.string.update);
        update.icon = getResources().getString(R.string.icon_update);
        settings.add(update);
    }


    /**
     * The adapter does not copy settings, so count changes appear as soon as notifyDataSetChanged
     * is called.
     */
    private void initProfileList() {
        profileAdapter = new ProfAdapter();
        RecyclerView.LayoutManager manager = new LinearLayoutManager(view.getContext());
        rcvProfile.setLayoutManager(manager);
        rcvProfile.setAdapter(profileAdapter);
    }

    /**
     * Builds the upload progress dialog once. Its percent label and bar are stored in fields so
     * onProgressUpdate can reach them from the task.
     */
    private void initDialogSendFile() {
        dialogSendingFile = new Dialog(getActivity());
        dialogSendingFile.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendingFile.setContentView(R.layout.dialog_send_file);

        TextView txtTitr = dialogSendingFile.findViewById(R.id.titr);
        TextView txtIcon = dialogSendingFile.findViewById(R.id.icon);
        ProgressBar progress = dialogSendingFile.findViewById(R.id.Progress);
        percent = dialogSendingFile.findViewById(R.id.percent);
        progressBar = dialogSendingFile.findViewById(R.id.progress2);

        // The spinner is turned on and the icon slot off, so the dialog reads as work in progress
        // rather than a result.
        progress.setVisibility(View.VISIBLE);
        txtIcon.setVisibility(View.GONE);
        txtTitr.setTypeface(Operations.sans);
        percent.setTypeface(Operations.sans);
        txtIcon.setTypeface(Operations.styley);
        txtTitr.setText(getResources().getString(R.string.sending_image));

        // Swallows all keys so the back button cannot close the dialog
        dialogSendingFile.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                    }
                }
                return true;
            }
        });
        int pad = (int) getResources().getDimension(R.dimen._7cdp);
        txtTitr.setPadding(pad, pad, pad, pad);
        // SRC_IN keeps the shape of the bar's drawable and replaces only its colour with the theme
        // green.
        progressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.themeGreenDark), PorterDuff.Mode.SRC_IN);
        // Outside touches are ignored and back keys are consumed, so only setEnabledViews(true)
        // closes this dialog.
        dialogSendingFile.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the dialog layout's own background
        // visible.
        dialogSendingFile.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Builds the spinner dialog used while the picture delete and the update check run. Only
     * showDialogSendInformation(false), called from those tasks' onPostExecute, closes it.
     */
    private void initDialogSendInformation() {
        dialogSendInformation = new Dialog(getActivity());
        dialogSendInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendInformation.setContentView(R.layout.dialog_send_information);

        TextView txtTitr = dialogSendInformation.findViewById(R.id.titr);
        TextView txtIcon = dialogSendInformation.findViewById(R.id.icon);
        TextView button = dialogSendInformation.findViewById(R.id.button);
        CardView buttonLin = dialogSendInformation.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialogSendInformation.findViewById(R.id.Progress);
        progress.setVisibility(View.VISIBLE);
        txtIcon.setVisibility(View.GONE);
        txtTitr.setTypeface(Operations.sans);
        txtIcon.setTypeface(Operations.styley);
        button.setTypeface(Operations.sans);
        button.setText(getResources().getString(R.string.close));
        txtTitr.setText(getResources().getString(R.string.sending_details));

        // Swallows all keys so the back button cannot close the dialog
        dialogSendInformation.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                    }
                }
                return true;
            }
        });
        // Hiding the close button leaves the dialog with no control of its own to dismiss it.
        buttonLin.setVisibility(View.GONE);
        int pad = (int) getResources().getDimension(R.dimen._7cdp);
        txtTitr.setPadding(pad, pad, pad, pad);
        dialogSendInformation.setCanceledOnTouchOutside(false);
        dialogSendInformation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        view = inflater.inflate(R.layout.account, container, false);

        // Stored before setBlurView, which uses it as the blur source, and before any row can use
        // it to host a child fragment.
        this.container = container;
        // Order matters here. Views are bound before initValue sets listeners, rows are filled
        // before the adapter is attached, and both dialogs exist before any request could try to
        // show them.
        findView();
        initValue();
        setBlurView();
        fillProfileList();
        initProfileList();
        initDialogSendFile();
        initDialogSendInformation();
        getProfileInfo();
        // Handles the status argument. The support activity starts 400 ms later, after this screen
        // has appeared.
        switch (status) {
            case 1:
                goToWalletAndGift();
                break;
            case 2:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Support is opened as an activity rather than a child fragment, so it
                        // uses startActivity with the shared enter/exit transition.
                        startActivity(new Intent(getActivity(), Support.class));
                        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                }, 400L);
                break;

        }

        return view;
    }

    /**
     * Waits 400 ms, then either starts the profile load or, when offline, shows the spinner for
     * one second before switching to the error panel with its retry card.
     */
    private void getProfileInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    // Runs on the thread pool executor, so it does not wait behind other
                    // AsyncTasks on the default serial executor.
                    new GetProfileInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    // hideError shows the spinner, and showError replaces it a second later. Each
                    // offline retry therefore gives visible feedback instead of leaving the error
                    // panel unchanged.
                    hideError();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    }, 1000L);
                }

            }
        }, 400L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the backdrop slides the picker panel down. When the animation ends, the
            // backdrop is hidden and made transparent, so it stops covering the screen and
            // catching touches.
            case R.id.blurView:
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blurView.setVisibility(View.GONE);
                        blurView.setAlpha(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // fillAfter keeps the panel at the animation's end position instead of jumping
                // back once the animation finishes.
                animation.setFillAfter(true);
                linearBlur.startAnimation(animation);
                break;
            case R.id.camera:
                // Without camera permission, only the request is sent. The camera opens later from
                // onRequestPermissionsResult if the user grants it.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_FROM_CAMERA);
                    break;
                }
                Operations.goToCameraActivity(this, REQUEST_CAMERA);
                break;
            case R.id.gallery:
                // Only the write permission is checked, although both storage permissions are
                // requested. The result handler reads grantResults[0], which is the write
                // permission.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_FROM_GALLERY);
                    break;
                }
                intentGallery();
                break;
            // The avatar opens the picker only while it still has this listener. A loaded server
            // picture removes the listener.
            case R.id.imgProfile:
                cameraOrGallery();
                break;
            case R.id.log_out:
                // The log-out confirmation reuses the delete-item dialog layout with its own
                // message and yes/no texts.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete_item);
                RelativeLayout cancelBtn = dialog.findViewById(R.id.cancelbut);
                TextView okDialog = dialog.findViewById(R.id.ok);
                TextView cancelDialog = dialog.findViewById(R.id.cancel);

                TextView txtIcon = dialog.findViewById(R.id.icon);
                txtIcon.setTypeface(Operations.styley);
                TextView messageText = dialog.findViewById(R.id.titr_Paeein);
                messageText.setTypeface(Operations.sans);
                okDialog.setTypeface(Operations.sans_medium);
                cancelDialog.setTypeface(Operations.sans_medium);
                messageText.setText(getResources().getString(R.string.are_you_sure_you_want_to_log_out));
                okDialog.setText(getResources().getString(R.string.yes));
                cancelDialog.setText(getResources().getString(R.string.no));
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                okDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed first, and the log-out work runs 100 ms later on
                        // the main thread.
                        dialog.dismiss();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If the stored login flag is already false, nothing is sent,
                                // cleared or navigated.
                                if (!Operations.getSharedPreferences().getBoolean("isLogin", false)) {
                                    return;
                                }

                                try {
                                    final HttpBase httpBase = new HttpBase();
                                    // The request body is built before the stored names are
                                    // cleared. userName takes the current "user1" value, which the
                                    // editor below then blanks out.
                                    final JSONObject mainObject = new JSONObject();
                                    mainObject.put("add", false);
                                    mainObject.put("userName", Operations.getSharedPreferences().getString("user1", ""));
                                    mainObject.put("isUser", true);

                                    // Clears both user fields, the access token and the login
                                    // flag. apply writes to disk in the background but updates the
                                    // in-memory preferences at once, so later reads already see
                                    // the logged-out state.
                                    SharedPreferences.Editor editor = Operations.getSharedPreferences().edit();
                                    editor.putString("user1", "");
                                    editor.putString("user2", "");
                                    editor.putString("access_token", "");
                                    editor.putBoolean("isLogin", false);
                                    editor.apply();

                                    // Unregisters this device's token on the server
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            try {
                                                // This callback can fire after the switch to Intro
                                                // below has started. The JSON object is final so the
                                                // callback can still add playerId to it.
                                                String deviceToken = instanceIdResult.getToken();
                                                mainObject.put("playerId", deviceToken);
                                                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mainObject.toString());
                                                final Request request = new Request.Builder().url(httpBase.apiPlayerId).post(body).build();
                                                // The OkHttp call is synchronous, so it gets its own
                                                // thread. The response is closed at once because
                                                // nothing reads it, and any failure is dropped.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            httpBase.mClient.newCall(request).execute().close();
                                                        } catch (Exception x) {

                                                        }
                                                    }
                                                }).start();
                                            } catch (Exception ignore) {

                                            }
                                        }
                                    });

                                    // finishAffinity finishes this activity and the activities
                                    // below it in the task that share its affinity, leaving Intro
                                    // on screen.
                                    Intent intent = new Intent(getActivity(), Intro.class);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                                    getActivity().finishAffinity();
                                } catch (Exception ignored) {

                                }
                            }
                        }, 100L);
                    }
                });
                // The dialog cannot be closed by touching outside it, only by yes or by the cancel
                // area.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case R.id.tryAgain:
                // Retry repeats the same delayed, connectivity-checked load, including the spinner
                // switch.
                getProfileInfo();
                break;
            case R.id.txtEdit:
                // The trash glyph means a server picture is shown, so a tap offers deletion. Any
                // other text makes txtEdit behave like the avatar and open the picker.
                if (String.valueOf(txtEdit.getText()).equals(getResources().getString(R.string.icon_trash))) {
                    showDialogDelete();
                    break;
                }
                cameraOrGallery();
                break;
        }
    }

    /**
     * Shows the error panel with its retry card in place of the spinner.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of showError: spinner visible, error panel hidden.
     */
    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before deleting the server picture. On yes it waits 200 ms, checks
     * connectivity, shows the spinner dialog and runs RemoveImageAsync, whose onPostExecute closes
     * the dialog again.
     */
    private void showDialogDelete() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);
        RelativeLayout cancelBtn = dialog.findViewById(R.id.cancelbut);
        TextView okDialog = dialog.findViewById(R.id.ok);
        TextView cancelDialog = dialog.findViewById(R.id.cancel);

        TextView txtIcon = dialog.findViewById(R.id.icon);
        txtIcon.setTypeface(Operations.styley);
        TextView messageText = dialog.findViewById(R.id.titr_Paeein);
        messageText.setTypeface(Operations.sans);
        okDialog.setTypeface(Operations.sans_medium);
        cancelDialog.setTypeface(Operations.sans_medium);
        messageText.setText(getResources().getString(R.string.are_you_sure_you_want_to_delete_the_picture));
        okDialog.setText(getResources().getString(R.string.yes));
        cancelDialog.setText(getResources().getString(R.string.no));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Connectivity.isConnected(getActivity())) {
                            showDialogSendInformation(true);
                            new RemoveImageAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        }
                    }
                }, 200L);

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Handles the three-step picture flow. Gallery and camera results are handed to UCrop, and the
     * crop result starts the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GALLERY:
                // A gallery result can come back without a URI. Only a non-null URI is cropped
                // into file.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    // Square crop, at most 1200 by 1200 pixels, saved as a JPEG at quality 100
                    // with the crop grid hidden.
                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarTitle(getResources().getString(R.string.edit_picture));
                    options.setShowCropGrid(false);
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    UCrop.of(data.getData(), Uri.fromFile(file))
                            .withOptions(options)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(1200, 1200)
                            .start(getActivity(), this, UCrop.REQUEST_CROP);
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarTitle(getResources().getString(R.string.edit_picture));
                    options.setShowCropGrid(false);
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    // Source and destination are the same file, so the crop overwrites that
                    // picture in place.
                    UCrop.of(Uri.fromFile(file), Uri.fromFile(file))
                            .withOptions(options)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(1200, 1200)
                            .start(getActivity(), this, UCrop.REQUEST_CROP);
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // Runs 200 ms after the crop result. It first hides the picker panel through
                    // the backdrop's own click handler, and only then checks size and network.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blurView.callOnClick();
                            // Uploads are limited to 5 MB
                            if (file.length() / 1024 > 5120) {
                                // Integer division rounds down. A file of 5,243,000 bytes gives
                                // 5120 KB and passes, while 5,244,000 bytes gives 5121 KB and ends
                                // here with the toast.
                                Toast.makeText(getActivity(), Operations.ReplaceNumEnToFa(getResources().getString(R.string.the_size_of_your_photo_should_be_less_than_5_megabytes)), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (Connectivity.isConnected(getActivity())) {
                                // Shows the percent dialog reset to zero before the upload starts.
                                // UploadImageAsync closes it through setEnabledViews(true).
                                setEnabledViews(false);
                                new UploadImageAsync(file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            } else {
                                Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                            }

                        }
                    }, 200L);

                } else if (resultCode == UCrop.RESULT_ERROR) {
                    UCrop.getError(data);
                }
                break;
        }
    }

    /**
     * Opens the picker panel. The backdrop is made visible and opaque, then the panel slides up.
     * Posting to the panel defers this to the UI message queue.
     */
    private void cameraOrGallery() {
        linearBlur.post(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                animation.setFillAfter(true);
                blurView.setVisibility(View.VISIBLE);
                blurView.setAlpha(1);
                linearBlur.startAnimation(animation);
            }
        });

    }

    /**
     * Below API 23 permissions are granted at install time, so the contact list opens directly. On
     * newer versions it opens only if READ_CONTACTS is already granted; otherwise the permission
     * is requested.
     */
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
                }
            } else {
                gotoContactsFrag();
            }
        } else {
            gotoContactsFrag();
        }
    }

    /**
     * Each code resumes the action that asked for it: contact list, camera or gallery. An empty
     * grantResults array, which the platform sends when the request is interrupted, counts as a
     * denial and shows the matching toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoContactsFrag();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.text_wrong_contacts), Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_REQUEST_FROM_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Operations.goToCameraActivity(this, REQUEST_CAMERA);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.text_wrong_camera), Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_REQUEST_FROM_GALLERY:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intentGallery();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.text_wrong_gallery), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Requests any image type through ACTION_GET_CONTENT, wrapped in a chooser with the title
     * literal given here. The pick returns under REQUEST_GALLERY.
     */
    private void intentGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "انتخاب تصویر"), REQUEST_GALLERY);
    }

    /**
     * Passes shareSmsText to the contact list. It is null until the profile request has set it.
     */
    private void gotoContactsFrag() {
        Bundle bundle = new Bundle();
        bundle.putString("shareSmsText", shareSmsText);
        Operations.addFragment(this, new ContactList(), container, Operations.ContactList, bundle);
    }

    /**
     * Opens a plain-text share sheet with shareText from the profile response. Before that
     * response arrives, shareText is null.
     */
    private void shareWithText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shareText)));
    }


    /**
     * Binds settings rows by position. It keeps no data of its own and reads the outer list on
     * every bind.
     */
    public class ProfAdapter extends RecyclerView.Adapter<ProfAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            holder.txtIcon.setText(settings.get(position).icon);
            holder.txtSettings.setText(settings.get(position).name);

            // Only the notification and support rows show a counter badge
            if (settings.get(position).icon.equals(getResources().getString(R.string.icon_notify)) || settings.get(position).icon.equals(getResources().getString(R.string.icon_support))) {
                // A count of 0 hides the badge. A positive count is shown after conversion by
                // Operations.ReplaceNumEnToFa.
                if (settings.get(position).count > 0) {
                    holder.notificationNumber.setVisibility(View.VISIBLE);
                    holder.notificationNumber.setText(Operations.ReplaceNumEnToFa(String.valueOf(settings.get(position).count)));
                } else {
                    holder.notificationNumber.setVisibility(View.GONE);
                }
            } else {
                // Row views are recycled, so the badge must be hidden explicitly on every other
                // row, or a previously bound badge would remain.
                holder.notificationNumber.setVisibility(View.GONE);
            }

            // The listener captures the position at bind time. The switch below depends on the row
            // order set in fillProfileList, so adding or moving a row there requires the same
            // change here.
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (position) {
                        case 0:
                            Operations.addFragment(Account.this, new AccountDetails(), container, Operations.AccountDetails, null);
                            break;
                        case 1:
                            Operations.addFragment(Account.this, new WalletAndGift(), container, Operations.WalletAndGift, null);
                            break;
                        case 2:
                            Operations.addFragment(Account.this, new AccountReviews(), container, Operations.AccountReviews, null);
                            break;
                        case 3:
                            Operations.addFragment(Account.this, new Notifications(), container, Operations.Notifications, null);
                            break;
                        case 4:
                            shareWithText();
                            break;
                        case 5:
                            askForContactPermission();
                            break;
                        case 6:
                            Operations.addFragment(Account.this, new SupportAndFAQ(), container, Operations.SupportAndFAQ, null);
                            break;
                        case 7:
                            if (Connectivity.isConnected(getActivity())) {
                                try {
                                    // The spinner appears first, and CheckUpdates.onPostExecute
                                    // closes it.
                                    showDialogSendInformation(true);
                                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                    int version;
                                    // From API 28, versionCode is deprecated in favour of
                                    // getLongVersionCode. The cast keeps only the low 32 bits,
                                    // which matches the value for any version code below 2^31.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                        version = (int) pInfo.getLongVersionCode();
                                    else
                                        version = pInfo.versionCode;
                                    new CheckUpdates(version).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                } catch (Exception ignore) {
                                }
                            } else {
                                Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return settings.size();
        }

        /**
         * Caches the row's text, icon, arrow and badge views, and keeps the whole row as parent so
         * the click listener covers all of it.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView txtSettings, txtIcon, txtArrow, notificationNumber;
            View parent;

            public MyViewHolder(View itemView) {
                super(itemView);
                txtSettings = itemView.findViewById(R.id._Txt_Text);
                txtIcon = itemView.findViewById(R.id._Txt_Icon);
                txtArrow = itemView.findViewById(R.id._Txt_Arrow);
                notificationNumber = itemView.findViewById(R.id.notification_number);
                parent = itemView;
            }
        }
    }


    /**
     * Loads the profile with a GET to apiProfileInfo and fills the header. The request is built on
     * the UI thread, executed in the background, and read back in onPostExecute through the shared
     * response field.
     */
    private class GetProfileInfoAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiProfileInfo).get().build();
                // Switches to the spinner as the load begins, which also covers the retry path.
                hideError();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String result = null;
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                    return result;
                }
                response.close();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // A null response, a failed status and an unparsable body all end the same way, in
                // the error panel with its retry card.
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject mainObject = new JSONObject(String.valueOf(o));
                        // isNull is true for a missing key and for a JSON null, so each field is
                        // applied only when the server actually sent it.
                        if (!mainObject.isNull("imageUrl")) {
                            // Both Glide caches are skipped, so each load fetches the image again
                            // from the URL. The local avatar stands in while loading and on
                            // failure.
                            GlideApp.with(getActivity())
                                    .load(mainObject.getString("imageUrl"))
                                    .placeholder(R.drawable.avatar)
                                    .error(R.drawable.avatar)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // Once a real picture shows, the edit icon becomes the
                                            // trash icon and the avatar stops opening the picker,
                                            // which switches onClick's txtEdit branch to deletion.
                                            // The tint is cleared only while the fragment is still
                                            // attached.
                                            txtEdit.setText(getResources().getString(R.string.icon_trash));
                                            imgProfile.setOnClickListener(null);
                                            if (isAdded())
                                                imgProfile.setColorFilter(getResources().getColor(R.color.transparent));
                                            // Returning false lets Glide put the drawable into
                                            // imgProfile as usual.
                                            return false;
                                        }
                                    })
                                    .into(imgProfile);
                        }

                        if (!mainObject.isNull("fullName")) {
                            txtFName.setText(mainObject.getString("fullName"));
                        }

                        if (!mainObject.isNull("shareSmsText")) {
                            shareSmsText = mainObject.getString("shareSmsText");
                        }
                        if (!mainObject.isNull("shareText")) {
                            shareText = mainObject.getString("shareText");
                        }

                        // After a successful load, a fresh, unstarted task is stored in the shared
                        // Operations.AccountAsync field.
                        Operations.AccountAsync = new GetProfileInfoAsync();
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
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
     * Sends the installed version code to apiCheckUpdates. It then shows either a dialog described
     * by the server or an up-to-date notice through Operations.showErrorDialog.
     */
    private class CheckUpdates extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;
        int version = 0;

        public CheckUpdates(int version) {
            this.version = version;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiCheckUpdates(version)).get().build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String result = null;
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                    return result;
                }
                response.close();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The spinner closes first, before any outcome dialog is built.
            showDialogSendInformation(false);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject mainObject = new JSONObject(String.valueOf(o));
                        // A present "message" object means the server has something to show. Its
                        // absence means the installed version is current.
                        if (!mainObject.isNull("message")) {
                            final JSONObject jsonObject = mainObject.getJSONObject("message");

                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_message);

                            TextView txt_message_text = dialog.findViewById(R.id.message_text);
                            TextView txt_icon = dialog.findViewById(R.id.icon);
                            LinearLayout linear_button = dialog.findViewById(R.id.button_linear);

                            txt_icon.setVisibility(View.VISIBLE);
                            txt_message_text.setTypeface(Operations.sans);
                            txt_message_text.setText(jsonObject.getString("text"));
                            txt_icon.setText(getResources().getString(R.string.icon_attention));
                            txt_icon.setTypeface(Operations.styley);

                            // isCancelable controls both back-key and outside-touch dismissal. If
                            // the key is missing, getBoolean throws and the flow ends in the
                            // connection-error dialog.
                            dialog.setCancelable(jsonObject.getBoolean("isCancelable"));
                            dialog.setCanceledOnTouchOutside(jsonObject.getBoolean("isCancelable"));

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // "button" is read with getString and then parsed again, so the server
                            // may send it either as a JSON array or as a string holding one.
                            final JSONArray buttons = new JSONArray(jsonObject.getString("button"));
                            // Only "center", "right" and "left" change the alignment; any other
                            // value keeps the layout's default. A missing "gravity" key throws and
                            // leads to the connection-error dialog.
                            switch (jsonObject.getString("gravity")) {
                                case "center":
                                    txt_message_text.setGravity(Gravity.CENTER);
                                    break;
                                case "right":
                                    txt_message_text.setGravity(Gravity.RIGHT);
                                    break;
                                case "left":
                                    txt_message_text.setGravity(Gravity.LEFT);
                                    break;
                            }
                            // Clears any buttons from the layout before adding one card per server
                            // entry.
                            linear_button.removeAllViews();
                            // Each entry becomes a themed CardView with 5-unit margins around a
                            // white, padded text label. Cards are added in array order.
                            for (int i = 0; i < buttons.length(); i++) {
                                final JSONObject button = buttons.getJSONObject(i);
                                final CardView cardView = new CardView(getActivity());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp));
                                cardView.setLayoutParams(lp);
                                cardView.setCardElevation(getResources().getDimensionPixelOffset(R.dimen._1cdp));
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.themeColor));

                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                final TextView txt_button = new TextView(getActivity());
                                txt_button.setTypeface(Operations.sans_medium);
                                txt_button.setLayoutParams(lp2);
                                txt_button.setPadding(getResources().getDimensionPixelOffset(R.dimen._17cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._17cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp));
                                txt_button.setTextColor(getResources().getColor(R.color.white));
                                txt_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._11cdp));
                                txt_button.setText(button.getString("name"));
                                // Button types: 1 open link, 2 open in Telegram if installed, 3 open store page, 4 close, 5 exit app
                                txt_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // A type outside 1 to 5 does nothing and the dialog
                                            // stays open. A missing type or target throws
                                            // JSONException, which is ignored, so that tap also
                                            // does nothing.
                                            switch (button.getInt("type")) {
                                                case 1:
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // FLAG_ACTIVITY_NEW_TASK lets the handling app open
                                                    // in its own task.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.setData(Uri.parse(button.getString("target")));
                                                    startActivity(intent);
                                                    dialog.dismiss();
                                                    break;
                                                case 2:
                                                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent2.setData(Uri.parse(button.getString("target")));
                                                    // If the package named here is installed, the intent
                                                    // is pinned to it. Otherwise any app that handles
                                                    // the URI may take it.
                                                    if (Operations.isAppAvailable(getActivity().getApplicationContext(), "org.telegram.messenger")) {
                                                        intent2.setPackage("org.telegram.messenger");
                                                    }
                                                    startActivity(intent2);
                                                    dialog.dismiss();
                                                    break;
                                                case 3:
                                                    Intent intent3 = new Intent(Intent.ACTION_VIEW);
                                                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    // For this type, target holds an application id,
                                                    // which is appended to the market details URI.
                                                    intent3.setData(Uri.parse("market://details?id=" + button.getString("target")));
                                                    startActivity(intent3);
                                                    dialog.dismiss();
                                                    break;
                                                case 4:
                                                    dialog.dismiss();
                                                    break;
                                                case 5:
                                                    // Closes the whole task instead of just the dialog.
                                                    getActivity().finishAffinity();
                                                    break;
                                            }
                                        } catch (JSONException ignore) {

                                        }
                                    }
                                });
                                cardView.addView(txt_button);
                                linear_button.addView(cardView);
                            }
                            dialog.show();
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.your_version_is_up_to_date), getResources().getString(R.string.icon_confirm), getActivity());
                        }
                    } else {
                        // A failed status, a missing response and a malformed body all lead to the
                        // same connection-error dialog.
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * Uploads file as a multipart form part named "image" to apiProfilePhoto. It publishes percent
     * progress while OkHttp writes the body, and puts the returned URL into the avatar.
     */
    private class UploadImageAsync extends AsyncTask<Integer, Integer, String> {
        HttpBase httpBase;
        Request request;
        Response response;
        /**
         * Holds the file given at construction and shadows the outer field of the same name.
         */
        File file;

        public UploadImageAsync(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Only the client holder is created here. The request itself is built in
                // doInBackground.
                httpBase = new HttpBase();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            try {
                final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
                // The JPEG part streams from file when the request is written. Wrapping the whole
                // multipart body in CountingRequestBody reports bytes as they go out.
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPEG, file);
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image", "image.jpg", requestBody)
                        .build();
                CountingRequestBody countingBody = new CountingRequestBody(body, new CountingRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        // Percent of the whole multipart body: 250,000 of 1,000,000 bytes gives
                        // 25.0, published as 25. A negative ratio, or NaN when both values are 0,
                        // fails the >= 0 test and is not published.
                        float progress = bytesWritten * 100.0F / contentLength;
                        if (progress >= 0)
                            publishProgress(Math.round(progress));
                    }
                });
                request = new Request.Builder().url(httpBase.apiProfilePhoto).post(countingBody).build();
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                }
                // The body string has already been read, so closing here releases the connection
                // for both a successful and a failed status.
                response.close();
            } catch (Exception ignored) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog closes whatever the outcome, before the result is examined.
            setEnabledViews(true);
            try {
                if (response != null) {
                    if (response.isSuccessful() && s != null) {
                        JSONObject mainObject = new JSONObject(String.valueOf(s));
                        // A successful response without a "url" value is treated like a failure
                        // and shows the connection-error dialog.
                        if (!mainObject.isNull("url")) {
                            GlideApp.with(getActivity())
                                    .load(mainObject.getString("url"))
                                    .placeholder(R.drawable.avatar)
                                    .error(R.drawable.avatar)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // Same state switch as after the profile load: trash
                                            // icon, no avatar listener, no tint.
                                            txtEdit.setText(getResources().getString(R.string.icon_trash));
                                            imgProfile.setOnClickListener(null);
                                            imgProfile.setColorFilter(getResources().getColor(R.color.transparent));
                                            return false;
                                        }
                                    })
                                    .into(imgProfile);
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        }
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. values[0] is the rounded percent from the counting listener;
            // 25 is shown as the converted digits followed by a percent sign, and the bar moves to
            // 25.
            percent.setText(Operations.ReplaceNumEnToFa(String.valueOf(values[0])) + "%");
            progressBar.setProgress(values[0]);
        }
    }

    /**
     * Deletes the server picture with a DELETE that carries an empty form body to the same
     * apiProfilePhoto URL used for uploads, then resets the avatar locally.
     */
    private class RemoveImageAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                RequestBody body = new FormBody.Builder()
                        .build();
                request = new Request.Builder().url(httpBase.apiProfilePhoto).delete(body).build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String result = null;
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                    return result;
                }
                response.close();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            showDialogSendInformation(false);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        // On success the local avatar replaces the picture, txtEdit goes back to
                        // the edit icon, and the avatar's listener and tint are restored. This
                        // puts onClick back into picker mode.
                        GlideApp.with(getActivity())
                                .load(R.drawable.avatar)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imgProfile);
                        txtEdit.setText(getResources().getString(R.string.icon_edit));
                        imgProfile.setOnClickListener(Account.this);
                        imgProfile.setColorFilter(getResources().getColor(R.color.first_appointment_back_ground));
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * false resets the bar and label to zero and shows the upload dialog; true dismisses it. No
     * views are enabled or disabled; only the dialog changes.
     */
    private void setEnabledViews(boolean b) {
        if (b) {
            dialogSendingFile.dismiss();
        } else {
            progressBar.setProgress(0);
            percent.setText(Operations.ReplaceNumEnToFa("0%"));
            dialogSendingFile.show();
        }
    }

    /**
     * Called with true by the delete and update-check starters, and with false from those tasks'
     * onPostExecute.
     */
    private void showDialogSendInformation(boolean show) {
        if (show) {
            dialogSendInformation.show();
        } else {
            dialogSendInformation.dismiss();
        }
    }

    /**
     * Fetches the notification count on a plain thread and writes it into the row with the notify
     * icon. The change goes through runOnUiThread because settings and the adapter are used on the
     * main thread.
     */
    private void getNumberNotifications() {
        if (Connectivity.isConnected(getActivity()))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final HttpBase httpBase = new HttpBase();
                        final Request request = new Request.Builder().url(httpBase.apiNotificationCount).get().build();
                        Response response = httpBase.mClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            final JSONObject mainObject = new JSONObject(String.valueOf(response.body().string()));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // A missing or null count leaves the badge as it was.
                                        if (mainObject.isNull("count"))
                                            return;

                                        // Rows are matched by icon string rather than position,
                                        // and only the first match is changed.
                                        for (int i = 0; i < settings.size(); i++) {
                                            if (settings.get(i).icon.equals(getResources().getString(R.string.icon_notify))) {
                                                settings.get(i).count = mainObject.getInt("count");
                                                profileAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                        }
                    } catch (Exception ignored) {

                    }
                }
            }).start();
    }

    /**
     * Same pattern as getNumberNotifications, but against apiGetMessageCount and the row with the
     * support icon.
     */
    private void getMessageCounts() {
        if (Connectivity.isConnected(getActivity()))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final HttpBase httpBase = new HttpBase();
                        final Request request = new Request.Builder().url(httpBase.apiGetMessageCount).get().build();
                        Response response = httpBase.mClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            final JSONObject mainObject = new JSONObject(String.valueOf(response.body().string()));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        if (mainObject.isNull("count"))
                                            return;

                                        for (int i = 0; i < settings.size(); i++) {
                                            if (settings.get(i).icon.equals(getResources().getString(R.string.icon_support))) {
                                                settings.get(i).count = mainObject.getInt("count");
                                                profileAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                        }
                    } catch (Exception ignored) {

                    }
                }
            }).start();
    }

    /**
     * Same navigation as the wallet row, used when status is 1.
     */
    private void goToWalletAndGift() {
        Operations.addFragment(this, new WalletAndGift(), container, Operations.WalletAndGift, null);
    }

    /**
     * When the fragment becomes visible again, it refreshes both badges and registers both
     * receivers 400 ms later. Hiding does nothing here; the receivers are unregistered only in
     * onPause.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hidden) {
                    try {
                        getNumberNotifications();
                        getMessageCounts();
                        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("show_notification_number"));
                        getActivity().registerReceiver(messageCountReceiver, new IntentFilter("update_message_count"));
                    } catch (Exception ignore) {
                    }
                }
            }
        }, 400L);

    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onPause comes before the delayed registration has run. The
        // catch absorbs that.
        super.onPause();
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
            getActivity().unregisterReceiver(messageCountReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResume() {
        // After a 400 ms delay, the badges are refreshed and the receivers registered. If the
        // fragment has detached by then, getActivity can be null, and the catch absorbs the
        // resulting exception.
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getNumberNotifications();
                    getMessageCounts();
                    getActivity().registerReceiver(broadcastReceiver, new IntentFilter("show_notification_number"));
                    getActivity().registerReceiver(messageCountReceiver, new IntentFilter("update_message_count"));
                } catch (Exception ignore) {
                }
            }
        }, 400L);

    }
}
