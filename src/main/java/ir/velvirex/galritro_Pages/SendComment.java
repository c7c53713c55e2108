/*
 * Shows a form where a user writes or edits a comment and star rating for a salon and sends it to
 * the server. onCreate binds the views, then initValue fills them from intent extras and registers
 * click handlers. Tapping the send card, when online, locks the form and after 500 ms starts
 * UpdateCommentAsync if a commentId was passed, or SendCommentAsync otherwise. Each task builds a
 * JSON request in onPreExecute, runs it on a pool thread, and in onPostExecute either calls
 * returnToPreviousPage or shows an error and unlocks the form. The inProgress flag set by
 * setEnabledViews stops back navigation while a request runs.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SendComment extends AppCompatActivity implements View.OnClickListener {
    TextView back, send;
    /**
     * Only fills the placeholder of the limit toast; the 500 compared in onTextChanged is a
     * separate literal, so changing one leaves the other as it is.
     */
    String numberCharacters = "500";
    int salonId;
    /**
     * Stays -1 when the intent has no commentId, which makes the send card post a new comment
     * instead of updating one.
     */
    int commentId;
    ProgressBar progressBar;
    CircleImageView salonImage;
    TextView salonNameText;
    SimpleRatingBar score;
    EditText commentEdit;
    CardView cardSendComment;
    /**
     * True from setEnabledViews(false) until setEnabledViews(true); only the back handler reads
     * it.
     */
    boolean inProgress;


    /**
     * Must run after setContentView, since the views are looked up in the inflated layout.
     */
    private void findView() {
        send = findViewById(R.id.send);
        progressBar = findViewById(R.id.progressBar);
        salonImage = findViewById(R.id.salon_image);
        salonNameText = findViewById(R.id.salon_name);
        score = findViewById(R.id.score);
        commentEdit = findViewById(R.id.comment);
        cardSendComment = findViewById(R.id.card_comment);
        back = findViewById(R.id.back);
    }

    /**
     * Missing extras fall back to defaults: rate 0, commentId and salonId -1, while null content
     * or salonName leave their views untouched.
     */
    private void initValue() {
        commentId = getIntent().getIntExtra("commentId", -1);
        Float rate = getIntent().getFloatExtra("rate", 0);
        score.setRating(rate);
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            commentEdit.setText(content);
        }
        salonId = getIntent().getIntExtra("salonId", -1);
        String salonTitle = getIntent().getStringExtra("salonName");
        if (salonTitle != null) {
            salonNameText.setText(Operations.ReplaceNumEnToFa(salonTitle));
        }
        // The avatar drawable is shown while the logo loads and again if loading fails.
        GlideApp.with(SendComment.this)
                .load(getIntent().getStringExtra("logo"))
                .error(R.drawable.avatar_styley)
                .placeholder(R.drawable.avatar_styley)
                .into(salonImage);
        // The toast fires once each time the text length becomes exactly 500; isShowMessage resets
        // as soon as the length moves off 500, so going 500 to 499 to 500 shows it again.
        commentEdit.addTextChangedListener(new TextWatcher() {
            boolean isShowMessage = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 500) {
                    if (isShowMessage) {
                        isShowMessage = false;
                        // The string resource is formatted with numberCharacters, its markup is
                        // turned into plain text by Html.fromHtml, and the result passes through
                        // Operations.ReplaceNumEnToFa before display.
                        Toast.makeText(SendComment.this, Operations.ReplaceNumEnToFa(String.valueOf(Html.fromHtml(String.format(SendComment.this.getResources().getString(R.string.you_are_not_allowed_to_write_more_than__characters), numberCharacters)))), Toast.LENGTH_LONG).show();
                    }
                } else {
                    isShowMessage = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Both clickable views go through onClick, which tells them apart by view id.
        back.setOnClickListener(this);
        cardSendComment.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_send_comment);
        findView();
        initValue();
    }

    @Override
    public void onClick(View view) {
        // View ids decide the action; any other view falls through without effect.
        switch (view.getId()) {
            case R.id.back:
                // Back is ignored while a request is in flight, so the screen cannot close before
                // onPostExecute runs.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;
            case R.id.card_comment:
                // When offline only a dialog is shown and the form stays enabled for another try.
                if (Connectivity.isConnected(SendComment.this)) {
                    setEnabledViews(false);
                    // The Handler is created on the UI thread, so the task is started there 500 ms
                    // after the form is locked and its onPreExecute can read the views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A commentId other than -1 selects the PUT update; -1 selects the
                            // POST of a new comment.
                            if (commentId != -1) {
                                new UpdateCommentAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            } else {
                                new SendCommentAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }
                    }, 500);
                    // Runs right away, before the delayed task starts.
                    Operations.hideKeyboard(SendComment.this);
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the back view, so it is blocked during a request too.
        back.callOnClick();
    }

    /**
     * Passing false sets inProgress and swaps the send label for the progress bar; INVISIBLE keeps
     * both views' layout space so the card does not resize.
     */
    private void setEnabledViews(boolean value) {
        inProgress = !value;
        commentEdit.setEnabled(value);
        score.setEnabled(value);
        cardSendComment.setEnabled(value);
        if (value) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after a successful send or update: starts the shared Operations.ReviewAsync task if one
     * is set, shows the success message in DialogActivity and closes this screen.
     */
    private void returnToPreviousPage() {
        try{
            // An AsyncTask instance can execute only once, so a second execution throws
            // IllegalStateException; the empty catch absorbs any such exception and navigation
            // still continues.
            if(Operations.ReviewAsync!=null) {
                Operations.ReviewAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        }catch (Exception e){

        }
        Intent intent = new Intent(SendComment.this, DialogActivity.class);
        intent.putExtra("message", getResources().getString(R.string.your_comment_has_recorded_successfully));
        startActivity(intent);
        SendComment.this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posts a new comment for salonId to apiSendComment.
     */
    private class SendCommentAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                // Text is trimmed before sending; an empty comment is still sent as an empty
                // string.
                jsonObject.put("content", String.valueOf(commentEdit.getText()).trim());
                jsonObject.put("rate", score.getRating());
                jsonObject.put("bizId", salonId);

                // If anything in this block throws, request stays null and the error branch in
                // onPostExecute is reached because response is never set.
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiSendComment)
                        .post(requestBody)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Blocking call, allowed here because doInBackground runs on the pool thread.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // Reading the body as a string also releases it; this string is the result
                    // passed to onPostExecute.
                    return response.body().string();
                }
                // A non-2xx response is closed and null is returned, but the field still holds it
                // for onPostExecute to inspect.
                response.close();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Three failures end in the same dialog and unlocked form: no response at all, a
                // non-2xx status, or a null body string. Success needs only a non-null result; its
                // content is not parsed.
                if (response != null) {
                    if (response.isSuccessful()) {
                        if (result != null) {
                            returnToPreviousPage();
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                            setEnabledViews(true);
                        }
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                setEnabledViews(true);
            }
        }

    }

    /**
     * Same flow as SendCommentAsync, but sends a PUT to apiUpdateComment and identifies the
     * comment by id instead of the salon by bizId.
     */
    private class UpdateCommentAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", String.valueOf(commentEdit.getText()).trim());
                jsonObject.put("rate", score.getRating());
                // The comment being edited, taken from the intent extra commentId.
                jsonObject.put("id", commentId);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiUpdateComment)
                        .put(requestBody)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                // As in SendCommentAsync, a successful body becomes the result and anything else
                // yields null.
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Checked the same way as in SendCommentAsync; any failure or exception shows the
                // connection error and re-enables the form.
                if (response != null) {
                    if (response.isSuccessful()) {
                        if (result != null) {
                            returnToPreviousPage();
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                            setEnabledViews(true);
                        }
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SendComment.this);
                setEnabledViews(true);
            }
        }
    }
}
