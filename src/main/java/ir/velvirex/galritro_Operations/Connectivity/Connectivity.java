package ir.velvirex.galritro_Operations.Connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check made before each request.
 */
public class Connectivity {

    /**
     * True when there is an active, connected network (needs ACCESS_NETWORK_STATE). Delayed
     * checks pass getActivity() of a fragment that may be gone by then: no context, no request.
     */
    public static boolean isConnected(Context context) {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
