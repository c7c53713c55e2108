package ir.velvirex.galritro_GUI.ImageSlider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * One slide of SliderLayout: an image from a url or a drawable, with an optional placeholder that
 * also stands in when the image fails. Setters return the slide so calls can be chained.
 */
public abstract class BaseSliderView {

    public enum ScaleType {
        CenterCrop(ImageView.ScaleType.CENTER_CROP),
        CenterInside(ImageView.ScaleType.CENTER_INSIDE),
        Fit(ImageView.ScaleType.FIT_XY);

        final ImageView.ScaleType imageScaleType;

        ScaleType(ImageView.ScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
        }
    }

    protected final Context context;
    private String url;
    private int res;
    private int emptyRes;
    private ScaleType scaleType = ScaleType.Fit;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        this.res = 0;
        return this;
    }

    public BaseSliderView image(int res) {
        this.res = res;
        this.url = null;
        return this;
    }

    public BaseSliderView empty(int res) {
        this.emptyRes = res;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        this.scaleType = type;
        return this;
    }

    /** The slide's view, added to the pager as one page. */
    public abstract View getView();

    protected void bindImage(ImageView target) {
        target.setScaleType(scaleType.imageScaleType);
        RequestBuilder<?> request = url != null ? Glide.with(target).load(url) : Glide.with(target).load(res);
        if (emptyRes != 0) {
            request = request.apply(new RequestOptions().placeholder(emptyRes).error(emptyRes));
        }
        request.into(target);
    }
}
