/*
 * Shows a full-screen introduction with a four-image slider whose caption and subcaption follow
 * the selected page. Two half-width image buttons open the registration and login screens, and a
 * close control ends the activity. The title and subtitle lists are filled in onCreate in the same
 * order the slides are added, so a page's position indexes its captions directly. Each screen
 * change is followed at once by overridePendingTransition with a forward or backward animation
 * pair.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ImageSlider.SliderLayout;
import ir.velvirex.galritro_GUI.ImageSlider.SliderTypes.BaseSliderView;
import ir.velvirex.galritro_GUI.ImageSlider.SliderTypes.DefaultSliderView;
import ir.velvirex.galritro_GUI.ImageSlider.Tricks.ViewPagerEx;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

public class Intro extends AppCompatActivity {
    /**
     * Captions indexed by slider position; filled in onCreate with one entry per slide, so
     * positions 0 to 3 must exist in both this list and subtitles.
     */
    ArrayList<String> titles;
    ArrayList<String> subtitles;

    public Intro() {
        titles = new ArrayList<>();
        subtitles = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window; the flag is set before the content view is
        // inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        SliderLayout slider = findViewById(R.id.slider);

        final TextView title = findViewById(R.id.title);
        title.setTypeface(Operations.sans_light);

        final TextView subtitle = findViewById(R.id.subtitle);
        final TextView close = findViewById(R.id.close);

        subtitle.setTypeface(Operations.sans_medium);
        close.setTypeface(Operations.styley);

        ImageView signup = findViewById(R.id.signup);
        ImageView signin = findViewById(R.id.signin);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Each button is half the screen width, and its height is that width divided by 3.11,
        // truncated to int; e.g. a 1080 px screen gives 540 x 173 px (540 / 3.11 ≈ 173.6). The
        // integer halving happens first, so an odd width such as 1081 also yields 540.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(displaymetrics.widthPixels / 2, (int) ((displaymetrics.widthPixels / 2) / 3.11));
        signin.setLayoutParams(layoutParams);
        // Horizontal padding only, taken from the _10cdp dimension in pixels and truncated to int.
        signin.setPadding((int) getResources().getDimension(R.dimen._10cdp), 0, (int) getResources().getDimension(R.dimen._10cdp), 0);

        // A separate LayoutParams object of the same size is built for signup instead of reusing
        // signin's.
        LinearLayout.LayoutParams layoutParams1 =
                new LinearLayout.LayoutParams(displaymetrics.widthPixels / 2, (int) ((displaymetrics.widthPixels / 2) / 3.11));
        signup.setLayoutParams(layoutParams1);
        signup.setPadding((int) getResources().getDimension(R.dimen._10cdp), 0, (int) getResources().getDimension(R.dimen._10cdp), 0);

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intro.this, RegisterUser.class));
                // overridePendingTransition comes right after startActivity so the forward
                // animation applies to this transition.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intro.this, LoginUser.class));
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to whatever screen lies beneath, played with the backward
                // animation pair.
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
            }
        });


        // Four titles, one per slide in the order the slides are added below; adding or removing a
        // slide needs a matching entry here and in subtitles, or onPageSelected will index out of
        // range.
        titles.add("همیشه خوش‌تیپ");
        titles.add("همیشه نوبت با شماست");
        titles.add("مجله زیبایی");
        titles.add("تاریخچه خدمات");

        subtitles.add("تنظیم قرار از بین هزاران مراکز زیبایی");
        subtitles.add("در هرجا و هر زمانی که باشید");
        subtitles.add("آخرین مطالب مد روز، استایل، میکاپ و ...");
        subtitles.add("کی چه سرویسی با چه هزینه‌ای انجام دادی");

        slider.setDuration(10000);
        DefaultSliderView slide1 = new DefaultSliderView(this);
        slide1.image(R.drawable.intro1)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        slider.addSlider(slide1);

        DefaultSliderView slide2 = new DefaultSliderView(this);
        slide2.image(R.drawable.intro2)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        slider.addSlider(slide2);

        DefaultSliderView slide3 = new DefaultSliderView(this);
        slide3.image(R.drawable.intro3)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        slider.addSlider(slide3);

        DefaultSliderView slide4 = new DefaultSliderView(this);
        slide4.image(R.drawable.intro4)
                .setScaleType(BaseSliderView.ScaleType.Fit);
        slider.addSlider(slide4);

        // The first page's captions are set directly here rather than waiting for a page-change
        // callback.
        title.setText(titles.get(0));
        subtitle.setText(subtitles.get(0));

        slider.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position picks the caption pair directly; with four slides it ranges from 0 to
                // 3.
                title.setText(titles.get(position));
                subtitle.setText(subtitles.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
