/*
 * Covers the profile tab on Home's tab 4, first the profile photo and then the update check,
 * sharing and log-out. A photo can come from the camera or the gallery. Each path goes through
 * crop, which stands in for UCropActivity by writing a JPEG to the requested output and returning
 * it to Home, and then through the upload dialog. The edit label switches between icon_trash (a
 * photo is set) and icon_edit (the default picture), and the test waits on that switch to know a
 * step has finished. Log-out must end on Intro with the login flag and token cleared.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends OnHome {

    @Test
    public void photoFromCameraOrGalleryIsCroppedUploadedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before anything runs, so the camera and storage paths go
        // ahead without a runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(app, Home.class));
        View page = tab(home, 4).getView();
        assertEquals("سارا احمدی", ((TextView) page.findViewById(R.id.txtFName)).getText().toString());
        // The profile menu has 8 rows; the second test uses row 4 (share) and row 7 (update
        // check).
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rcvPrifile)).getAdapter().getItemCount());
        TextView edit = page.findViewById(R.id.txtEdit);

        // camera: the picture sheet, the capture screen, then the crop
        page.findViewById(R.id.imgProfile).performClick();
        // A 300 ms pause lets the picture sheet come up; blurView stays VISIBLE for as long as the
        // sheet is shown.
        idle(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.blurView).getVisibility());
        page.findViewById(R.id.camera).performClick();
        Intent capture = nextStarted();
        // Robolectric records started intents but does not launch them, so the test builds the
        // Camera activity from the recorded intent and hands its result code back to Home.
        Camera camera = Robolectric.buildActivity(Camera.class, capture).setup().get();
        camera.findViewById(R.id.captureImageButton).performClick();
        waitUntil(camera::isFinishing);
        // The result carries only a code and no data, and Home answers it by starting the crop
        // screen, which crop handles.
        shadowOf(home).receiveResult(capture, shadowOf(camera).getResultCode(), null);
        crop(home);
        waitUntil(() -> edit.getText().toString().equals(app.getString(R.string.icon_trash)));
        // sendingFile finds the upload dialog; a progress of 100 means the upload finished.
        assertEquals(100, sendingFile().getProgress());
        assertEquals(View.GONE, page.findViewById(R.id.blurView).getVisibility());

        // remove: the default picture and the edit mark come back
        edit.performClick();
        topDialog().findViewById(R.id.ok).performClick();
        waitUntil(() -> edit.getText().toString().equals(app.getString(R.string.icon_edit)));
        // After removal the picture still has a click listener, so tapping it opens the picture
        // sheet again.
        assertTrue(page.findViewById(R.id.imgProfile).hasOnClickListeners());

        // gallery
        edit.performClick();
        idle(300);
        page.findViewById(R.id.gallery).performClick();
        Intent chooser = nextStarted();
        // The started intent is a chooser, and the GET_CONTENT request sits inside it under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A content URI returned as the result's data is enough for Home to move on to cropping.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(home);
        waitUntil(() -> edit.getText().toString().equals(app.getString(R.string.icon_trash)));
    }

    @Test
    public void updateCheckShareAndLogOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(app, Home.class));
        RecyclerView menu = tab(home, 4).getView().findViewById(R.id.rcvPrifile);

        // this install is the latest version; an older one gets the stand-in's message
        clickRow(menu, 7);
        // The update check answers later, so the condition checks topDialog() for null before it
        // reads the dialog's window.
        waitUntil(() -> topDialog() != null && texts(topDialog().getWindow().getDecorView()).contains(app.getString(R.string.your_version_is_up_to_date)));
        topDialog().dismiss();
        // Setting the installed version code to 0 makes the second check take the other branch,
        // which shows the server's new-version text.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        clickRow(menu, 7);
        waitUntil(() -> topDialog() != null && texts(topDialog().getWindow().getDecorView()).contains("نسخه تازه"));
        topDialog().dismiss();

        clickRow(menu, 4);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent, and the code VLX1001 is looked for in that inner
        // intent's text.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("VLX1001"));

        home.findViewById(R.id.log_out).performClick();
        topDialog().findViewById(R.id.ok).performClick();
        // 300 ms of looper time lets the log-out finish before the Intro start and the finishing
        // state are checked.
        idle(300);
        assertEquals(Intro.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The default passed here is true, so the check fails if isLogin is absent; it passes only
        // when false was actually written. The token check uses a null default for the same
        // reason.
        assertFalse(Operations.getSharedPreferences().getBoolean("isLogin", true));
        assertEquals("", Operations.getSharedPreferences().getString("access_token", null));
    }

    /** What UCropActivity does: writes the cropped JPEG to its output and answers with that URI. */
    private static void crop(Home home) throws Exception {
        // The intent must target UCropActivity; its EXTRA_OUTPUT_URI is a file URI, and getPath
        // gives the file to write.
        Intent crop = nextStarted();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A 300 by 300 bitmap filled with one grey is saved as JPEG at quality 100. Any valid
        // image is enough for the upload step.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF808080);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // RESULT_OK with the same URI under EXTRA_OUTPUT_URI is the answer UCrop itself returns,
        // so Home reads the cropped file from there.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** The upload dialog's progress bar. */
    private static ProgressBar sendingFile() {
        // This looks at every dialog Robolectric has recorded as shown and returns the first that
        // holds progress2; if none does, it returns null.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.progress2) != null)
                return dialog.findViewById(R.id.progress2);
        return null;
    }
}
