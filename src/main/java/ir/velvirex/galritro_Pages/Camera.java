/*
 * Full-screen photo capture that returns a result to the activity that started it. The camera
 * preview runs between onResume and onPause, and tapping the capture button takes a picture. The
 * callback writes the JPEG bytes on a lazily created background thread, setting RESULT_OK on
 * success and RESULT_CANCELED on failure. Every capture attempt ends with finish. While a picture
 * is being saved, the button is disabled and Back is ignored.
 */
package ir.velvirex.galritro_Pages;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.cameraview.CameraView;

import ir.velvirex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Camera extends AppCompatActivity implements View.OnClickListener {
    private CameraView cameraView;
    private ImageView captureImage;
    private Handler mBackgroundHandler;
    /**
     * True while a capture is being saved. It changes only through setEnabledViews and is read by
     * onBackPressed.
     */
    boolean inProgress = false;

    private void findView(){
        cameraView = findViewById(R.id.camera);
        captureImage = findViewById(R.id.captureImageButton);
    }
    private void initValue(){
        captureImage.setOnClickListener(this);
        cameraView.addCallback(new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView cameraView, final byte[] data) {
                // Blocks further taps and Back before the write starts, so a second capture cannot
                // overlap the first.
                setEnabledViews(false);
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed name in the app-specific external Pictures folder, so each
                        // capture replaces the previous file.
                        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"picture.jpg");
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(file);
                            os.write(data);
                            os.close();
                            // On success the button stays disabled, because finish follows in the
                            // finally block.
                            setResult(Activity.RESULT_OK);
                        }catch (Exception e){
                            // Views belong to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setEnabledViews(true);
                                }
                            });
                            setResult(RESULT_CANCELED);
                        } finally {
                            if (os != null){
                                try {
                                    os.close();
                                }catch (Exception e){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setEnabledViews(true);
                                        }
                                    });
                                    setResult(RESULT_CANCELED);
                                }
                            }else {
                                setResult(Activity.RESULT_CANCELED);
                            }
                            // Reached on success and on failure alike, so one capture attempt
                            // always ends the activity.
                            finish();
                        }
                    }
                });
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        findView();
        initValue();
    }
    /**
     * Created on first use and reused for later saves; onDestroy quits its looper and clears the
     * field so the thread does not outlive the activity.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only while the activity is in the foreground; onPause stops it before
        // the activity pauses.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // From API 18 on, quitSafely lets messages that are already due finish before the
            // thread stops; older versions drop pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.captureImageButton){
            cameraView.takePicture();
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while a picture is being saved, so Back cannot replace the result the save sets.
        if (!inProgress){
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void setEnabledViews(boolean enabled){
        // Keeps inProgress the opposite of the button's enabled state.
        inProgress = !enabled;
        captureImage.setEnabled(enabled);
    }
}
