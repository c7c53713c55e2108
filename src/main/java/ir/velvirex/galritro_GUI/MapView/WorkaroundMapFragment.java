/*
 * Puts a transparent, full-size touch overlay over the Google map view so the owner learns when
 * the user touches the map. The overlay's dispatchTouchEvent calls the registered listener on
 * finger down and finger up, then passes the event on so the map still pans and zooms. The
 * listener must be set through setListener before the first touch reaches the overlay.
 */
package ir.velvirex.galritro_GUI.MapView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

    private OnTouchListener mListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        // The overlay is added after the map has built its own views, so it sits on top and sees
        // each touch first.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup)layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    // Transparent overlay that reports touch down and up events to the listener
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Only ACTION_DOWN and ACTION_UP reach the listener; move and cancel events pass
            // straight through.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // Returning the superclass result leaves the event unconsumed here, so the map below
            // still handles the gesture.
            return super.dispatchTouchEvent(event);
        }
    }


}
