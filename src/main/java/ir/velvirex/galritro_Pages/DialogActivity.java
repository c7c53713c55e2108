/*
 * Hosts a single dialog over a full-screen, title-less activity and finishes the activity when
 * that dialog is closed with its button or cancelled with back. Intent extras choose the content:
 * type 1 shows a notification layout with a title and a message. Any other type, including the
 * default -1 when the extra is absent, shows a confirmation layout with the message, a confirm
 * icon and a close button.
 */
package ir.velvirex.galritro_Pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested only below Android O (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        String message = getIntent().getStringExtra("message");
        String title = getIntent().getStringExtra("title");
        // A missing extra gives -1, which takes the confirmation branch.
        int type = getIntent().getIntExtra("type", -1);

        // Window features have to be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (type != 1) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Touches outside the dialog are ignored, but back still cancels it, which runs the
            // cancel listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.dialog_send_information);

            TextView titr, icon, button;
            CardView buttonLinear;
            ProgressBar progress;

            titr = dialog.findViewById(R.id.titr);
            icon = dialog.findViewById(R.id.icon);
            button = dialog.findViewById(R.id.button);
            buttonLinear = dialog.findViewById(R.id.buttonLinear);
            progress = dialog.findViewById(R.id.Progress);

            // Uses the send layout as a finished-result view: the spinner is hidden and the
            // confirm icon is shown in its place.
            progress.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            icon.setTypeface(Operations.styley);
            titr.setTypeface(Operations.sans);
            button.setTypeface(Operations.sans);

            titr.setText(message);
            icon.setText(getResources().getString(R.string.icon_confirm));
            button.setText(getResources().getString(R.string.close));

            buttonLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    DialogActivity.this.finish();
                }
            });

            // Finishes the activity on cancel too, so closing the dialog with back does not leave
            // an empty full-screen activity behind.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogActivity.this.finish();
                }
            });

            dialog.show();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_notification);

            TextView titr, description, buttonText;
            CardView buttonLinear;

            titr = dialog.findViewById(R.id.titr);
            description = dialog.findViewById(R.id.description);
            buttonText = dialog.findViewById(R.id.button);
            buttonLinear = dialog.findViewById(R.id.buttonLinear);

            buttonText.setTypeface(Operations.sans);
            titr.setTypeface(Operations.sans_fa);
            description.setTypeface(Operations.sans_fa);

            titr.setText(title);
            description.setText(message);

            buttonLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    DialogActivity.this.finish();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogActivity.this.finish();
                }
            });

            // Same dismissal rules as the other branch: outside touches are ignored and back
            // cancels.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            // A transparent window background leaves only the layout's own drawing visible around
            // the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();
        }
    }
}
