/*
 * Invisible pass-through activity: if the intent's requireAck extra is "true", it reports the "id"
 * extra (default -1) to Operations.seenNotification, then finishes.
 */
package ir.velvirex.galritro_Pages;

import android.app.Activity;
import android.os.Bundle;

import ir.velvirex.galritro_Operations.Operations;

public class SeenNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("true".equals(getIntent().getStringExtra("requireAck")))
            Operations.seenNotification(getIntent().getIntExtra("id", -1), this);
        finish();
    }
}
