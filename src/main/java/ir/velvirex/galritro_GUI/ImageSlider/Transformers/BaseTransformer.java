package ir.velvirex.galritro_GUI.ImageSlider.Transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer for SliderLayout. position is the page's offset from the centre in page widths
 * (0 = shown, -1 = one page to the left, 1 = one page to the right).
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }
}
