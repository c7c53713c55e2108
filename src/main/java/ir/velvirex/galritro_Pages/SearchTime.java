/*
 * Lets the user pick a date range and a time-of-day slot, then hands both back through the static
 * fields of SearchPager. initValue restores an earlier choice from SearchPager.startTime, endTime
 * and time when SearchPager.timeText no longer shows the "when" placeholder. The calendar reports
 * new ranges to OnDateSelectListener, which stores startDate and endDate and reveals the slot row.
 * onCheckedChanged turns the chosen slot into SearchPager.time and rebuilds the summary text. The
 * search card writes the dates back as padded digit strings, starts Operations.SearchAsync and
 * closes; the close icon clears everything.
 */
package ir.velvirex.galritro_Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Calendar.GalritroCalendar;
import ir.velvirex.galritro_GUI.Listenter.GetSelectionListener;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Operations.Operations;

import java.util.List;

public class SearchTime extends AppCompatActivity implements View.OnClickListener, GetSelectionListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Index order matches the codes stored in SearchPager.time: index 0 is _Rb_Any (-1), and 1 to
     * 3 are _Rb_Sob, _Rb_Asr and _Rb_Bad (codes 1, 2, 3).
     */
    RadioButton[] radioButtons = new RadioButton[4];
    CardView btnSearch;
    RadioGroup Rgb;
    TextView back;
    GalritroCalendar galritroCalendar;
    TextView txtTime, closeIcon;
    ScrollView scrollView;
    /**
     * The selected range; null means nothing is chosen, which the search card writes back as empty
     * strings.
     */
    DateModel startDate, endDate;
    Handler mHandler;


    private void findView() {
        radioButtons[0] = findViewById(R.id._Rb_Any);
        radioButtons[1] = findViewById(R.id._Rb_Sob);
        radioButtons[2] = findViewById(R.id._Rb_Asr);
        radioButtons[3] = findViewById(R.id._Rb_Bad);

        btnSearch = findViewById(R.id.card_search);
        Rgb = findViewById(R.id._Rgb);
        back = findViewById(R.id.back);
        txtTime = findViewById(R.id._Txt_Time);
        closeIcon = findViewById(R.id.close_icon);
        galritroCalendar = findViewById(R.id.galritro_calendar);
        linearTimes = findViewById(R.id._Linear_times);
        scrollView = findViewById(R.id.scroll_view);

    }

    private void initValue() {
        mHandler = new Handler(Looper.getMainLooper());

        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setTypeface(Operations.sans);
        }
        btnSearch.setOnClickListener(this);
        back.setOnClickListener(this);
        Rgb.setOnCheckedChangeListener(this);
        galritroCalendar.setOnDateSelectListener(this);
        closeIcon.setOnClickListener(this);

        // An earlier selection exists only when the summary differs from the placeholder, and only
        // then are the stored strings parsed, so both must hold at least eight digits at that
        // point.
        if (!String.valueOf(SearchPager.timeText.getText()).trim().equals(getResources().getString(R.string.when))) {

            txtTime.setText(SearchPager.timeText.getText());

            closeIcon.setVisibility(View.VISIBLE);

            // Stored dates are in yyyyMMdd form
            int startYear = Integer.parseInt(SearchPager.startTime.substring(0, 4));
            int startMonth = Integer.parseInt(SearchPager.startTime.substring(4, 6));
            int startDay = Integer.parseInt(SearchPager.startTime.substring(6, 8));
            int endYear = Integer.parseInt(SearchPager.endTime.substring(0, 4));
            int endMonth = Integer.parseInt(SearchPager.endTime.substring(4, 6));
            int endDay = Integer.parseInt(SearchPager.endTime.substring(6, 8));

            // The dates are set before Rgb.check below because check fires onCheckedChanged, which
            // builds the summary text from startDate and endDate.
            startDate = new DateModel(startDay, startMonth, startYear);
            endDate = new DateModel(endDay, endMonth, endYear);

            linearTimes.setVisibility(View.VISIBLE);
            // Codes 1 to 3 pick their slot; -1 or any other value falls through to _Rb_Any.
            switch (SearchPager.time) {
                case 1:
                    Rgb.check(R.id._Rb_Sob);
                    break;
                case 2:
                    Rgb.check(R.id._Rb_Asr);
                    break;
                case 3:
                    Rgb.check(R.id._Rb_Bad);
                    break;
                default:
                    Rgb.check(R.id._Rb_Any);
                    break;
            }

            // Replays a click on the start date and then the end date so the calendar shows the
            // restored range.
            galritroCalendar.onDateClick(startDate);
            galritroCalendar.onDateClick(endDate);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        // The layout must be set before findView looks up views, and findView must run before
        // initValue uses them.
        setContentView(R.layout.activity_calendare);
        findView();
        initValue();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            }
            case R.id.card_search: {
                SearchPager.timeText.setText(String.valueOf(txtTime.getText()));

                if (startDate != null) {
                    // Pads month and day to two digits so the string keeps the form initValue
                    // slices by position; month 3 and day 7 become "03" and "07", appended after
                    // the year.
                    String month = startDate.month_shamsi < 10 ? "0" + startDate.month_shamsi : String.valueOf(startDate.month_shamsi);
                    String day = startDate.day_shamsi < 10 ? "0" + startDate.day_shamsi : String.valueOf(startDate.day_shamsi);
                    SearchPager.startTime = startDate.year_shamsi + month + day;
                } else
                    SearchPager.startTime = "";
                if (endDate != null) {
                    String month = endDate.month_shamsi < 10 ? "0" + endDate.month_shamsi : String.valueOf(endDate.month_shamsi);
                    String day = endDate.day_shamsi < 10 ? "0" + endDate.day_shamsi : String.valueOf(endDate.day_shamsi);
                    SearchPager.endTime = endDate.year_shamsi + month + day;
                } else
                    SearchPager.endTime = "";

                // Launches the shared search task on the thread pool when one is registered; any
                // exception thrown while launching is caught, and the activity still finishes.
                try {
                    if (Operations.SearchAsync != null)
                        Operations.SearchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                } catch (Exception e) {

                }

                finish();
                break;
            }

            case R.id.close_icon: {
                // Restoring the placeholder text means initValue finds no earlier selection if the
                // search runs from this state.
                txtTime.setText(getResources().getString(R.string.when));
                closeIcon.setVisibility(View.GONE);
                startDate = null;
                endDate = null;
                linearTimes.setVisibility(View.GONE);
                galritroCalendar.clearCalendar();
                break;
            }
        }
    }

    @Override
    public void OnDateSelectListener(List<DateModel> dateModels) {
        // An empty list leaves the current state unchanged.
        if (!dateModels.isEmpty()) {

            // The first and last entries bound the range; a single selected day makes start and
            // end the same object.
            startDate = dateModels.get(0);
            endDate = dateModels.get(dateModels.size() - 1);

            // On the first selection the slot row is shown and set to _Rb_Any, and the scroll to
            // the bottom is posted with a 100 ms delay rather than run at once.
            if (linearTimes.getVisibility() == View.GONE) {
                linearTimes.setVisibility(View.VISIBLE);
                Rgb.clearCheck();
                Rgb.check(R.id._Rb_Any);
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 100);

            } else {
                // Unchecking and then rechecking the current slot makes onCheckedChanged run
                // again, since checking an id that is already checked raises no change; this way
                // the summary picks up the new dates.
                for (int i = 0; i < radioButtons.length; i++) {
                    if (radioButtons[i].isChecked()) {
                        Rgb.clearCheck();
                        Rgb.check(radioButtons[i].getId());
                        break;
                    }

                    // This is reached only when no slot is checked, so the code falls back to
                    // _Rb_Any and scrolls down.
                    if (i == radioButtons.length - 1) {
                        Rgb.check(R.id._Rb_Any);

                        scrollView.postDelayed(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 100);
                    }
                }
            }


            closeIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Every button is reset to black first so only the newly checked one ends up highlighted;
        // the -1 id sent by clearCheck matches no case and causes only this reset.
        for (int j = 0; j < radioButtons.length; j++) {
            radioButtons[j].setTextColor(getResources().getColor(R.color.black));
        }
        switch (i) {
            case R.id._Rb_Any: {
                radioButtons[0].setTextColor(getResources().getColor(R.color.colorDaySelect));
                SearchPager.time = -1;

                // A one-day range prints one date, and a longer one prints the span through
                // toString(endDate); the other slot cases append their slot string in the same
                // way.
                if (endDate.IsEqualDate(startDate))
                    txtTime.setText(startDate.toString());
                else
                    txtTime.setText(startDate.toString(endDate));

                break;
            }
            case R.id._Rb_Sob: {
                radioButtons[1].setTextColor(getResources().getColor(R.color.colorDaySelect));
                SearchPager.time = 1;

                if (endDate.IsEqualDate(startDate))
                    txtTime.setText(startDate.toString() + " ،" + getResources().getString(R.string.morning));
                else
                    txtTime.setText(startDate.toString(endDate) + " ،" + getResources().getString(R.string.morning));

                break;
            }
            case R.id._Rb_Asr: {
                radioButtons[2].setTextColor(getResources().getColor(R.color.colorDaySelect));
                SearchPager.time = 2;

                if (endDate.IsEqualDate(startDate))
                    txtTime.setText(startDate.toString() + " ،" + getResources().getString(R.string.evening));
                else
                    txtTime.setText(startDate.toString(endDate) + " ،" + getResources().getString(R.string.evening));

                break;
            }
            case R.id._Rb_Bad: {
                radioButtons[3].setTextColor(getResources().getColor(R.color.colorDaySelect));
                SearchPager.time = 3;

                if (endDate.IsEqualDate(startDate))
                    txtTime.setText(startDate.toString() + " ،" + getResources().getString(R.string.night));
                else
                    txtTime.setText(startDate.toString(endDate) + " ،" + getResources().getString(R.string.night));

                break;
            }
        }
    }

    /**
     * The slot option row; it is visible exactly while a range is selected, which
     * OnDateSelectListener uses to tell a first selection from a later one.
     */
    LinearLayout linearTimes;

    @Override
    public void onBackPressed() {
        // Routes back presses through the back-button handler so leaving uses the same exit
        // animation.
        super.onBackPressed();
        back.callOnClick();
    }
}
