/*
 * Builds its ImageView lazily on the first getView call and binds the image then; later calls
 * return that same view, so the image request is not made again.
 */
package ir.velvirex.galritro_GUI.ImageSlider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A slide that is just the image, filling the page.
 */
public class DefaultSliderView extends BaseSliderView {
    private ImageView imageView;

    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            bindImage(imageView);
        }
        return imageView;
    }
}
