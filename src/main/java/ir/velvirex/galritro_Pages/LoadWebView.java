/*
 * Loads the page whose address arrives in the "url" intent extra into a JavaScript-enabled
 * WebView, animating a progress bar as loading advances and showing an error panel when loading
 * fails. A one-element isError flag is shared between the WebViewClient callbacks and the retry
 * handler. onReceivedError sets it, onPageFinished reads it to choose between hiding the panel and
 * revealing it after a delay, and retry clears it before reloading. The bar is tinted
 * themeGreenDark while loading and switched to themeColor once a load ends or fails.
 */
package ir.velvirex.galritro_Pages;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.andexert.library.RippleView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Animation.ProgressBarAnimation;
import ir.velvirex.galritro_Operations.Operations;

public class LoadWebView extends AppCompatActivity implements View.OnClickListener, RippleView.OnRippleCompleteListener {
    private ProgressBar loadDescProgress;
    private Handler handler = new Handler();
    private WebView wv;
    private LinearLayout Error;
    private RippleView exitRelative;
    private String url;
    private CardView tryAgain;
    /**
     * Set by onReceivedError and cleared only by retry. onPageFinished still runs after a failed
     * load, so it reads this flag to decide which way the error panel goes.
     */
    final boolean[] isError = {false};

    void findView() {
        loadDescProgress = findViewById(R.id.progressBar);
        wv = findViewById(R.id.scorllableWebview);
        exitRelative = findViewById(R.id.exitRelative);
        Error = findViewById(R.id._Linear_Error);
        tryAgain = findViewById(R.id.tryAgain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.load_web);
        findView();
        // initValue must run before loadUrl because it reads url from the intent and attaches both
        // clients; called in the other order, the load would use a null address and nothing would
        // track progress.
        initValue();
        wv.loadUrl(url);
    }

    void initValue() {
        loadDescProgress.getProgressDrawable().
                setColorFilter(getResources().getColor(R.color.themeGreenDark), PorterDuff.Mode.SRC_IN);
        wv.getSettings().setJavaScriptEnabled(true);
        url = getIntent().getStringExtra("url");
        tryAgain.setOnClickListener(this);
        exitRelative.setOnRippleCompleteListener(this);
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The recolor to themeColor waits 1000 ms after the page finishes, while an error
                // switches it immediately in onReceivedError.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loadDescProgress.getProgressDrawable().
                                setColorFilter(getResources().getColor(R.color.themeColor), PorterDuff.Mode.SRC_IN);
                    }
                }, 1000);
                // With no error recorded, the panel is hidden at once; after an error it is shown
                // 500 ms later instead, through a new Handler rather than the shared field.
                if (!isError[0])
                    Error.setVisibility(View.GONE);
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Error.setVisibility(View.VISIBLE);
                        }
                    }, 500);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadDescProgress.getProgressDrawable().
                        setColorFilter(getResources().getColor(R.color.themeColor), PorterDuff.Mode.SRC_IN);
                isError[0] = true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Each update animates from the current bar value to newProgress plus 20 over 500
                // ms; e.g. at 40 the bar runs toward 60. An update of exactly 90 is skipped with
                // no animation.
                if (newProgress != 90) {
                    ProgressBarAnimation anim = new ProgressBarAnimation(loadDescProgress, loadDescProgress.getProgress(), newProgress + 20);
                    anim.setDuration(500);
                    loadDescProgress.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Both the exit ripple and the system back button end here, so they share one backward
     * animation.
     */
    void onBack() {
        finish();
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tryAgain:
                // Retry resets state to the same starting point as the first load: clear the flag,
                // hide the panel, zero and re-tint the bar, then reload the same url.
                isError[0] = false;
                Error.setVisibility(View.GONE);
                loadDescProgress.setProgress(0);
                loadDescProgress.getProgressDrawable().
                        setColorFilter(getResources().getColor(R.color.themeGreenDark), PorterDuff.Mode.SRC_IN);
                wv.loadUrl(url);
                break;
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.exitRelative:
                onBack();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }
}
