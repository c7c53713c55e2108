/*
 * Launch screen that decides whether and how the app opens. onCreate checks Google Play services.
 * If they are present, it subscribes to the "all" messaging topic and starts CheckMessages, which
 * sends the installed version code and the last stored message marker to the server. If they are
 * absent, a dialog offers a Play services update and closes the app once dismissed. When the reply
 * arrives, one dialog is shown per server message, and the messageCount field holds back startApp
 * until every dialog is dismissed. Request or parse failures show an error dialog that retries or
 * exits, and startApp finally opens Intro or Home after two seconds based on the stored login
 * flag.
 */
package ir.velvirex.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.galritro_Pages.Home;
import ir.velvirex.galritro_Pages.Intro;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * صفحه شروع
 * در این صفحه گوگل پلی موجود است
 * و سرویس های لازم در اجرا فراخوانی می شوند
 */
public class Splash extends AppCompatActivity {
    /**
     * Count of server message dialogs shown and not yet dismissed. It is incremented after each
     * show and decremented in each dismiss listener, and when it drops back to zero startApp runs;
     * all of this happens on the UI thread.
     */
    int messageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set layout
        setContentView(R.layout.activity_splash);

        // check google play
        if (isGooglePlayServicesAvailable(this)) {
            // Subscribing here means pushes sent to the "all" topic reach this device; it happens
            // only on the Play services branch.
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            checkMessages();
        } else {
            // Without Play services the app never reaches startApp: every way out of this dialog
            // ends in finishAffinity.
            showUpdateGooglePlayDialog();
        }
    }

    /**
     * Reads this app's own version code and hands it, with the stored last-message marker, to a
     * new CheckMessages task; also called again by the retry button of the error dialog.
     */
    private void checkMessages() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version;
            // From API 28 versionCode is superseded by getLongVersionCode, whose upper 32 bits
            // hold versionCodeMajor; the int cast keeps the lower 32 bits, which is the plain
            // version code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = (int) pInfo.getLongVersionCode();
            } else {
                version = pInfo.versionCode;
            }
            // On first run lastMessage is absent and "" is sent; the thread pool executor keeps
            // this task from queuing behind other AsyncTasks on the default serial executor.
            new CheckMessages(String.valueOf(version), Operations.getSharedPreferences().getString("lastMessage", "")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } catch (PackageManager.NameNotFoundException e) {
            // with open app delay ......
            startApp();
        }
    }

    /**
     * با 2 ثانیه تاخیر وارد برنامه اصلی
     * اگر جلسه داشت مستقیم وارد Home اگر جلسه نداشت در ابتدا Intro باز می شود
     */
    private void startApp() {
        // The Handler is created on the main thread, so the Runnable runs there after 2000 ms,
        // keeping the splash layout visible at least that long.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A missing isLogin key counts as false, so fresh installs go to Intro.
                if (Operations.getSharedPreferences().getBoolean("isLogin", false) == false) {
                    // Open login and regiser page as intro
                    startActivity(new Intent(Splash.this, Intro.class));

                    // do transaction
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    // finish activity
                    // delete object in memory
                    finish();
                } else {
                    // Open Home page
                    Intent intent = new Intent(Splash.this, Home.class);

                    // clear activity extra if launched from history
                    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                        // When the task is reopened from recents, the old launch intent still
                        // carries the earlier VIEW action and payment URI; wiping them here stops
                        // the redirect branch below from applying that old payment result again.
                        getIntent().replaceExtras(new Bundle());
                        getIntent().setAction("");
                        getIntent().setData(null);
                        getIntent().setFlags(0);
                    }

                    // redirecting to page after return user from bank gate way or others
                    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                        Uri uri = getIntent().getData();
                        if (uri != null) {
                            // Host matching differs per branch: payment.charge must match exactly
                            // and sets status 3 with subStatus 1, while any host containing
                            // payment.invoice sets status 2; for example, a URI with host
                            // payment.invoice and query ?id=42 also adds appointmentId 42.
                            if (uri.getHost().equals("payment.charge")) {
                                intent.putExtra("status", 3);
                                intent.putExtra("subStatus", 1);
                            } else if (uri.getHost().contains("payment.invoice")) {
                                String paymentId = uri.getQueryParameter("id");
                                // An empty or absent id adds no appointmentId, but status 2 is
                                // still set below.
                                if (paymentId != null && paymentId.equals("") == false)
                                    intent.putExtra("appointmentId", Integer.parseInt(paymentId));

                                intent.putExtra("status", 2);
                            }
                        }
                    }

                    // go to home page with that intent
                    startActivity(intent);

                    // do transaction
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    // finish activity
                    // delete object in memory
                    finish();
                }
            }
        }, 2000);

    }

    /**
     * Shown when the message check fails; it reuses the dialog_delete_item layout with
     * connection-error texts. The exit control closes the whole task, and try-again calls
     * checkMessages, which starts a fresh CheckMessages. Back and outside taps are disabled, so
     * the user must pick one of the two.
     */
    private void showDialogError() {
        final Dialog errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.dialog_delete_item);

        final RelativeLayout cancel = errorDialog.findViewById(R.id.cancelbut);
        TextView ok = errorDialog.findViewById(R.id.ok);
        TextView tv = errorDialog.findViewById(R.id.cancel);
        TextView icon = errorDialog.findViewById(R.id.icon);
        TextView titr_paeein = errorDialog.findViewById(R.id.titr_Paeein);

        // Typefaces come from static fields on Operations, so they must already be set when this
        // dialog is built.
        icon.setTypeface(Operations.styley);
        titr_paeein.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        tv.setTypeface(Operations.sans_medium);

        icon.setText(getResources().getString(R.string.icon_error_connection));
        titr_paeein.setText(getResources().getString(R.string.connection_error));
        ok.setText(getResources().getString(R.string.try_again));
        tv.setText(getResources().getString(R.string.exit));

        // The exit handler is attached to the RelativeLayout cancelbut that contains the cancel
        // text, so taps anywhere on that area count.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                finishAffinity();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                checkMessages();
            }
        });

        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * show exit alert dialog that Exit or Update Google Play service
     */
    private void showUpdateGooglePlayDialog() {
        // Built from the same layout as the error dialog, with update texts. Its dismiss listener
        // calls finishAffinity, so the app always closes after this dialog, whether the user
        // updates or exits.
        final Dialog dialog = new Dialog(this);

        // setContentView before accessing the data members in the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);

        final RelativeLayout cancel = dialog.findViewById(R.id.cancelbut);
        TextView ok = dialog.findViewById(R.id.ok);
        TextView tv = dialog.findViewById(R.id.cancel);
        TextView icon = dialog.findViewById(R.id.icon);
        TextView titr_paeein = dialog.findViewById(R.id.titr_Paeein);

        icon.setTypeface(Operations.styley);
        titr_paeein.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        tv.setTypeface(Operations.sans_medium);

        icon.setText(getResources().getString(R.string.icon_attention));
        titr_paeein.setText(getResources().getString(R.string.update_google_play_service));
        ok.setText(getResources().getString(R.string.update));
        tv.setText(getResources().getString(R.string.exit));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the dismiss listener set below then closes the app.
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme opens the Play Store app; if no activity handles it,
                    // ActivityNotFoundException falls back to the web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
                dialog.dismiss();
            }
        });

        // A dismiss listener fires for every dismissal path, which is why both buttons only need
        // to call dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishAffinity();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, such as missing,
     * outdated or disabled, returns false.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Raw AsyncTask whose fields carry state between its phases: request is built in onPreExecute
     * on the UI thread, response is set in doInBackground on a pool thread, and both are read in
     * onPostExecute back on the UI thread.
     */
    private class CheckMessages extends AsyncTask {
        String version, lastMessage;
        HttpBase httpBase;
        Request request;
        Response response;

        public CheckMessages(String version, String lastMessage) {
            this.version = version;
            this.lastMessage = lastMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If building the URL or request throws, the exception is dropped and request or
            // httpBase stays null; the call in doInBackground then throws, returns null and leaves
            // response null, so onPostExecute shows the error dialog.
            try {
                httpBase = new HttpBase();
                request = new Request.Builder()
                        .url(httpBase.apiCheckMessage(version, lastMessage))
                        .get()
                        .build();
            } catch (Exception ex) {
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Synchronous OkHttp call, allowed here because this runs off the main thread; the
                // body is also read into a String here because reading it is I/O. Non-2xx replies
                // and exceptions both return null.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // A null response means the call never completed; an unsuccessful status or a null
                // result means no usable body. Both paths lead to the error dialog.
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonServerResult = new JSONObject(String.valueOf(o));
                        // lastMessage must be present and numeric, otherwise getLong throws and
                        // the catch below shows the error dialog. It is stored as its decimal
                        // string and sent on the next launch.
                        Operations.getSharedPreferences().edit().putString("lastMessage", String.valueOf(jsonServerResult.getLong("lastMessage"))).apply();
                        // isNull is true both for a missing key and for JSON null, so
                        // conditionsUrl is only replaced when the server sends a value.
                        if (jsonServerResult.isNull("conditionsUrl") == false)
                            Operations.ConditionsUrl = jsonServerResult.getString("conditionsUrl");

                        if (jsonServerResult.isNull("messages") == false) {
                            JSONArray messages = jsonServerResult.getJSONArray("messages");
                            // Iterates from the last message to the first, so the array's first
                            // entry is created and shown last.
                            for (int i = messages.length() - 1; i >= 0; i--) {
                                final JSONObject messageObject = messages.getJSONObject(i);
                                final Dialog dialog = new Dialog(Splash.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_message);

                                TextView message = dialog.findViewById(R.id.message_text);
                                TextView icon = dialog.findViewById(R.id.icon);
                                LinearLayout buttonLayout = dialog.findViewById(R.id.button_linear);

                                icon.setVisibility(View.VISIBLE);

                                message.setTypeface(Operations.sans);

                                message.setText(messageObject.getString("text"));
                                icon.setText(getResources().getString(R.string.icon_attention));
                                icon.setTypeface(Operations.styley);
                                // isCancelable controls both the back button and outside taps for
                                // this dialog.
                                dialog.setCancelable(messageObject.getBoolean("isCancelable"));
                                dialog.setCanceledOnTouchOutside(messageObject.getBoolean("isCancelable"));

                                // The "button" field holds a JSON array encoded as a string, so it
                                // is read as a string and parsed a second time.
                                final JSONArray jsonArrayButtons = new JSONArray(messageObject.getString("button"));

                                // Any gravity value other than right, left or center leaves the
                                // message gravity from the layout.
                                switch (messageObject.getString("gravity")) {
                                    case "right":
                                        message.setGravity(Gravity.RIGHT);
                                        break;
                                    case "left":
                                        message.setGravity(Gravity.LEFT);
                                        break;
                                    case "center":
                                        message.setGravity(Gravity.CENTER);
                                        break;
                                }

                                // Clears whatever the dialog_message layout placed in the button
                                // row before adding the server's buttons.
                                buttonLayout.removeAllViews();

                                for (int j = 0; j < jsonArrayButtons.length(); j++) {
                                    final JSONObject buttonObject = jsonArrayButtons.getJSONObject(j);

                                    CardView button = new CardView(Splash.this);
                                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Equal margins of the _5cdp dimension on all four sides
                                    // separate adjacent buttons.
                                    buttonParams.setMargins(getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp));
                                    button.setLayoutParams(buttonParams);
                                    button.setCardElevation(getResources().getDimensionPixelOffset(R.dimen._1cdp));
                                    button.setCardBackgroundColor(getResources().getColor(R.color.themeColor));


                                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    TextView buttonText = new TextView(Splash.this);
                                    buttonText.setTypeface(Operations.sans_medium);
                                    buttonText.setLayoutParams(textParams);
                                    buttonText.setPadding(getResources().getDimensionPixelOffset(R.dimen._17cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp), getResources().getDimensionPixelOffset(R.dimen._17cdp), getResources().getDimensionPixelOffset(R.dimen._5cdp));
                                    buttonText.setTextColor(getResources().getColor(R.color.white));
                                    // getDimension already returns pixels, so COMPLEX_UNIT_PX
                                    // keeps the size from being scaled again.
                                    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._11cdp));
                                    buttonText.setText(buttonObject.getString("name"));
                                    // The listener sits on the TextView inside the card, so the
                                    // click area is the text plus its padding.
                                    buttonText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // Type codes: 1 opens target as a URI and dismisses;
                                                // 2 does the same but pins the Telegram package when
                                                // it is installed; 3 opens the Play Store page whose
                                                // package name is target and closes the app; 4 only
                                                // dismisses; 5 closes the app. Any other type does
                                                // nothing.
                                                switch (buttonObject.getInt("type")) {
                                                    case 1:
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        // NEW_TASK starts the target activity in its own
                                                        // task rather than on top of the splash.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.setData(Uri.parse(buttonObject.getString("target")));
                                                        startActivity(intent);
                                                        dialog.dismiss();
                                                        break;
                                                    case 2:
                                                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent2.setData(Uri.parse(buttonObject.getString("target")));
                                                        // If the package is not installed, the intent stays
                                                        // unpinned and any app that handles the URI can open
                                                        // it.
                                                        if (Operations.isAppAvailable(getApplicationContext(), "org.telegram.messenger")) {
                                                            intent2.setPackage("org.telegram.messenger");
                                                        }

                                                        startActivity(intent2);
                                                        dialog.dismiss();
                                                        break;
                                                    case 3:
                                                        Intent intent3 = new Intent(Intent.ACTION_VIEW);
                                                        intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent3.setData(Uri.parse("market://details?id=" + buttonObject.getString("target")));
                                                        startActivity(intent3);
                                                        finishAffinity();
                                                        break;
                                                    case 4:
                                                        // cancel
                                                        dialog.dismiss();
                                                        break;
                                                    case 5:
                                                        // exit
                                                        finishAffinity();
                                                        break;
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                    });

                                    button.addView(buttonText);
                                    buttonLayout.addView(button);
                                }

                                // Each dismissal lowers the open count; the last one to close
                                // calls startApp, so the app opens only after every message has
                                // been dismissed.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        messageCount--;
                                        if (messageCount == 0) startApp();
                                    }
                                });
                                // The count is raised after show, but dismiss listeners run later
                                // on the UI thread, so it reaches the full number of dialogs
                                // before any dismissal can lower it.
                                dialog.show();
                                messageCount++;
                            }
                        }

                        // Zero here means the server sent no messages, either null or an empty
                        // array, so the app starts straight away.
                        if (messageCount == 0)
                        // with open app delay ......
                        {
                            startApp();
                        }
                    } else {
                        showDialogError();
                    }
                } else {
                    showDialogError();
                }
            } catch (Exception ex) {
                // Any other exception, such as a missing field in a message, also shows the error
                // dialog, and its retry reruns the whole check.
                showDialogError();
            }
        }

    }
}
