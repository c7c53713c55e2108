package ir.velvirex.galritro_Operations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.PriceType;
import ir.velvirex.galritro_Pages.Camera;
import ir.velvirex.galritro_Pages.Home;
import ir.velvirex.galritro_Pages.LoadWebView;
import ir.velvirex.start.Manage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Shared state and helpers of the whole app. Manage fills the fields at start; nothing is
 * instantiated.
 */
public final class Operations {

    private Operations() {
    }

    /**
     * Backend base (scheme, host and port, no trailing slash). HttpBase reads it when an instance
     * is made, so it must be set before the first one.
     */
    public static String Domain = System.getProperty("velvirex.domain", "http://127.0.0.1:8080");
    /**
     * Store id sent as the "market" header ("1-1").
     */
    public static final String market = "1";

    public static Typeface sans, sans_light, sans_medium, sans_bold, sans_fa, sans_fa_medium, styley;
    public static float ratio;
    public static LatLng DEFAULT_LOCATION;
    public static int chatId;
    /**
     * Default search box and map camera, kept as text like the preferences that store them.
     */
    public static String southLatitude, southLongitude, northLatitude, northLongitude, latitude, longitude, zoom;
    public static ArrayList<PriceType> priceTypeList = new ArrayList<>();
    public static String[] priceTypes;
    public static String ConditionsUrl;

    /**
     * Fragment tags. They must parse as integers: Home.onBackPressed removes the highest one, and
     * addFragment treats a higher number as a deeper page. The names equal the fragment classes, so
     * in this file a bare name means the tag and "new X()" means the class.
     */
    public static ArrayList<String> tagList = new ArrayList<>();
    public static String MyStyley, SearchPager, Appointments, Account, BlogPager;
    public static String AccountDetails, ContactList, AccountReviews, Notifications, WalletAndGift, SupportAndFAQ;
    public static String ChangePhone, ChangeEmail, Wallet, Gift, WalletCharge, ConfirmPhone;

    /**
     * Fresh, unstarted load tasks left by a screen so that the next screen can re-run its load once.
     */
    public static AsyncTask AccountAsync, FavouriteAsync, PortfolioAsync, ReviewAsync, SearchAsync;

    private static final String[] monthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] dayNames = {"شنبه", "یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنج شنبه", "جمعه"};

    /**
     * A Shamsi date; getDate() is the day of the month.
     */
    public static class YearMonthDate {
        private int year, month, date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getDate() {
            return date;
        }

        public void setDate(int date) {
            this.date = date;
        }

        /**
         * Always ten characters, e.g. "1402/07/15" (AppointmentDetails lays its spans out on that).
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "%04d/%02d/%02d", year, month, date);
        }
    }

    /**
     * Switches Home's tabs. Tab i shows one top-level fragment in Home.frameLayout; every other
     * tagged page is removed, so Home.onBackPressed only ever sees this tab and the pages opened
     * from it.
     */
    public static class CurrentTab {
        private final AppCompatActivity activity;

        public CurrentTab(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * subStatus other than -1 goes to the tab as argument "status" and rebuilds the tab even
         * when it is already shown, so the value takes effect.
         */
        public void setCurrentTab(int tabIndex, int subStatus) {
            // Same order as Home.tabNames.
            String[] tags = {MyStyley, SearchPager, Appointments, BlogPager, Account};
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment tab = fragmentManager.findFragmentByTag(tags[tabIndex]);
            if (subStatus != -1)
                tab = null;

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments())
                if (fragment != tab && tagList.contains(fragment.getTag()))
                    transaction.remove(fragment);

            if (tab == null) {
                switch (tabIndex) {
                    case 0:
                        tab = new ir.velvirex.galritro_Pages.MyStyley();
                        break;
                    case 1:
                        tab = new ir.velvirex.galritro_Pages.SearchPager();
                        break;
                    case 2:
                        tab = new ir.velvirex.galritro_Pages.Appointments();
                        break;
                    case 3:
                        tab = new ir.velvirex.galritro_Pages.BlogPager();
                        break;
                    default:
                        tab = new ir.velvirex.galritro_Pages.Account();
                        break;
                }
                Bundle args = new Bundle();
                args.putInt("status", subStatus);
                tab.setArguments(args);
                transaction.add(Home.frameLayout.getId(), tab, tags[tabIndex]);
            } else
                transaction.show(tab);
            transaction.commitNow();

            for (int i = 0; i < Home.tabWidget.getChildCount(); i++) {
                View tabView = Home.tabWidget.getChildTabViewAt(i);
                TextView icon = tabView.findViewById(R.id.icon);
                TextView text = tabView.findViewById(R.id.text);
                int color = activity.getResources().getColor(i == tabIndex ? R.color.themeColor : R.color.gray);
                icon.setTypeface(styley);
                text.setTypeface(sans);
                icon.setTextColor(color);
                text.setTextColor(color);
            }
            Home.currentTab = tabIndex;
        }
    }

    public static SharedPreferences getSharedPreferences() {
        // The messaging service opens "mypref" by name, so the name must stay.
        return Manage.context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    /**
     * Digit for digit, so the length never changes. Null gives "".
     */
    public static String ReplaceNumEnToFa(String text) {
        if (text == null)
            return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) ('۰' + chars[i] - '0');
        return new String(chars);
    }

    /**
     * "1234567" or "1,234,567" gives "1,234,567". Text that is not a whole number throws
     * NumberFormatException.
     */
    public static String decimalFormat(String number) {
        return new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.US)).format(Long.parseLong(number.replace(",", "")));
    }

    /**
     * Like decimalFormat's input; anything unreadable gives 0.
     */
    public static long tryParseLong(String number) {
        try {
            return Long.parseLong(number.replace(",", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A message with an icon glyph and a close button.
     */
    public static void showErrorDialog(String message, String icon, Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_send_information);

        TextView titr = dialog.findViewById(R.id.titr);
        TextView iconText = dialog.findViewById(R.id.icon);
        TextView button = dialog.findViewById(R.id.button);
        CardView buttonLinear = dialog.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialog.findViewById(R.id.Progress);

        progress.setVisibility(View.GONE);
        iconText.setVisibility(View.VISIBLE);
        iconText.setTypeface(styley);
        titr.setTypeface(sans);
        button.setTypeface(sans);
        titr.setText(message);
        iconText.setText(icon);
        button.setText(activity.getResources().getString(R.string.close));

        buttonLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setStatusBarColored(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(R.color.themeColor));
    }

    /**
     * Adds a page over "from" in Home's fragment manager. Pages with the same or a higher tag are
     * removed first, so returning to a page (e.g. ConfirmPhone back to AccountDetails) leaves no
     * stale page for Home.onBackPressed to show.
     */
    public static void addFragment(Fragment from, Fragment to, ViewGroup container, String tag, Bundle args) {
        FragmentManager fragmentManager = from.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit);
        to.setArguments(args);

        boolean fromRemoved = false;
        for (Fragment fragment : fragmentManager.getFragments())
            if (tagList.contains(fragment.getTag()) && Integer.parseInt(fragment.getTag()) >= Integer.parseInt(tag)) {
                transaction.remove(fragment);
                fromRemoved |= fragment == from;
            }
        if (!fromRemoved)
            transaction.hide(from);
        transaction.add(container.getId(), to, tag);
        transaction.commit();
    }

    /**
     * Home.onBackPressed removes the top page and shows the one under it.
     */
    public static void onBackPressedFragment(Fragment fragment) {
        fragment.getActivity().onBackPressed();
    }

    public static void LoadWebView(String url, Activity activity) {
        Intent intent = new Intent(activity, LoadWebView.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Camera writes picture.jpg in the app's pictures directory and answers RESULT_OK.
     */
    public static void goToCameraActivity(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), Camera.class), requestCode);
    }

    /**
     * Opens a gateway page in the browser; the payment comes back through Splash's link.
     */
    public static void gotoUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Manage.context.startActivity(intent);
    }

    public static boolean isAppAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Acknowledges a notification in the background; the caller finishes at once and a failure is
     * ignored. Once the server has it, Account's badge is refreshed through
     * "show_notification_number".
     */
    public static void seenNotification(final int id, Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpBase httpBase = new HttpBase();
                    Request request = new Request.Builder()
                            .url(httpBase.apiSeenNotification + id)
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}"))
                            .build();
                    httpBase.mClient.newCall(request).execute().close();
                    activity.sendBroadcast(new Intent("show_notification_number"));
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Called when a phone field gains focus: the cursor goes to the end of what is typed.
     */
    public static void checkPhoneVerify(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static void focusOnView(View view) {
        view.requestFocus();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    /**
     * True while the stored search box is still the whole-country default.
     */
    public static boolean checkLocationDefault() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("southLatitude", southLatitude).equals(southLatitude)
                && prefs.getString("southLongitude", southLongitude).equals(southLongitude)
                && prefs.getString("northLatitude", northLatitude).equals(northLatitude)
                && prefs.getString("northLongitude", northLongitude).equals(northLongitude);
    }

    /**
     * Shamsi days before 1 Farvardin of year jy, counted from a fixed origin. Leap years follow the
     * 33-year cycle (8 leap years each), exact for 1210-1634 (1831-2255 AD).
     */
    private static int farvardinFirst(int jy) {
        // The constant puts 1 Farvardin 1403 on Julian day 2460390 (20 March 2024).
        return 365 * jy + (8 * jy + 21) / 33 + 1947955;
    }

    private static int gregorianToJulianDay(int gy, int gm, int gd) {
        int a = (14 - gm) / 12;
        int y = gy + 4800 - a;
        int m = gm + 12 * a - 3;
        return gd + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    /**
     * Month is 1-12 both ways.
     */
    public static YearMonthDate GregorianToPersian(int gy, int gm, int gd) {
        int day = gregorianToJulianDay(gy, gm, gd);
        int jy = gy - 621;
        if (day < farvardinFirst(jy))
            jy--;
        int k = day - farvardinFirst(jy);
        if (k < 186)
            return new YearMonthDate(jy, 1 + k / 31, 1 + k % 31);
        k -= 186;
        return new YearMonthDate(jy, 7 + k / 30, 1 + k % 30);
    }

    /**
     * Returns {year, month 1-12, day}.
     */
    public static int[] PersianToGregorian(int jy, int jm, int jd) {
        int day = farvardinFirst(jy) + (jm <= 7 ? (jm - 1) * 31 : 186 + (jm - 7) * 30) + jd - 1;
        int a = day + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        return new int[]{100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1};
    }

    /**
     * True when Esfand of that year has 30 days.
     */
    public static boolean isLeapYear(int jalaliYear) {
        return farvardinFirst(jalaliYear + 1) - farvardinFirst(jalaliYear) == 366;
    }

    /**
     * Unpacks year*10000 + month*100 + day.
     */
    public static YearMonthDate getDayValues(int dayOfYear) {
        return new YearMonthDate(dayOfYear / 10000, dayOfYear / 100 % 100, dayOfYear % 100);
    }

    public static String getMonthName(int month) {
        return monthNames[month - 1];
    }

    /**
     * 1 = Saturday (شنبه) ... 7 = Friday, the numbering of ModelBooking.dayOfWeek.
     */
    public static String getDayOfWeek(int day) {
        return dayNames[day - 1];
    }

    /**
     * Appointment status: 1 booked, 2 done, 3 cancelled by the client, 4 cancelled by the salon,
     * 5 client did not come, 9 awaiting prepayment. Others have no label.
     */
    public static String getStatusName(int status, Context context) {
        switch (status) {
            case 1:
                return context.getString(R.string.status_1);
            case 2:
                return context.getString(R.string.status_2);
            case 3:
                return context.getString(R.string.status_3);
            case 4:
                return context.getString(R.string.status_4);
            case 5:
                return context.getString(R.string.status_5);
            case 9:
                return context.getString(R.string.status_9);
            default:
                return "";
        }
    }

    /**
     * Colour resource ids: [0] border/back, [1] text.
     */
    public static int[] getStatusBackAndTextColor(int status) {
        switch (status) {
            case 1:
                return new int[]{R.color.status_booked_back, R.color.status_booked_text};
            case 2:
                return new int[]{R.color.status_done_back, R.color.status_done_text};
            case 3:
            case 4:
                return new int[]{R.color.status_cancel_back, R.color.status_cancel_text};
            case 5:
                return new int[]{R.color.status_no_show_back, R.color.status_no_show_text};
            case 9:
                return new int[]{R.color.status_prepayment_back, R.color.status_prepayment_text};
            default:
                return new int[]{R.color.gray, R.color.gray_2};
        }
    }

    /**
     * The first group with that id, or null.
     */
    public static GroupServices getGroupService(int categoryId, ArrayList<GroupServices> groupServices) {
        for (GroupServices group : groupServices)
            if (group.id == categoryId)
                return group;
        return null;
    }

    public static String getPriceTypeName(int type) {
        for (PriceType priceType : priceTypeList)
            if (priceType.type == type)
                return priceType.name;
        return "";
    }

    /**
     * Draws a view that is not attached (a map marker) into a bitmap of its own size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Point getDeviceDisplay(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
