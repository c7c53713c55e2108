/*
 * Shows one salon's page. It loads the salon's details and then its service list over HTTP, builds
 * a four-page tab pager and a header image slider, and lets the user toggle the salon as a
 * favourite or share it. The salon is picked by the "salonId" extra, or, when that is missing, by
 * the last path segment of a deep link kept in the static shareLink. Calls run in this order:
 * onCreate, findView, initValue, initDialogSend, getFavouriteInfo, then GetBarberPageInfoAsync,
 * then GetServiceListAsync, then initTabLayout (only once, guarded by initTabs), then setSlider.
 * After that, a broadcast and a status check in onResume reload the first-appointment card through
 * GetServiceListAsync.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Appointment.CustomAppointment;
import ir.velvirex.galritro_GUI.CoordinatorLayout.CustomAppBarLayoutBehavior;
import ir.velvirex.galritro_GUI.ImageSlider.Indicators.PagerIndicator;
import ir.velvirex.galritro_GUI.ImageSlider.SliderLayout;
import ir.velvirex.galritro_GUI.ImageSlider.SliderTypes.BaseSliderView;
import ir.velvirex.galritro_GUI.ImageSlider.SliderTypes.DefaultSliderView;
import ir.velvirex.galritro_GUI.ImageSlider.Transformers.BaseTransformer;
import ir.velvirex.galritro_GUI.ImageSlider.Tricks.ViewPagerEx;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.ViewPager.CustomViewPager;
import ir.velvirex.galritro_Model.Appointment;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Manage;
import ir.velvirex.start.Splash;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and app-bar offset listener. Its fields hold the views
 * found in findView, the data parsed from the two server responses, and the state that the tab,
 * back and refresh logic share.
 */
public class BarberPage extends AppCompatActivity implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener {
    public TextView name, name_in_toolbar, address, favourite, share, back, back_2, commentCount, commentCountToolbar;
    public Toolbar toolbar;
    public ImageView image;
    public AppBarLayout appBarLayout;
    public SimpleRatingBar rate, rateToolbar;
    public CollapsingToolbarLayout collapse_toolbar;
    public LinearLayout linearToolbar;
    public CustomViewPager viewPager;
    /**
     * Stays -1 when no extra was given, and GetBarberPageInfoAsync then builds its URL from
     * shareLink. After a successful info load, the server's "id" replaces it, so later requests
     * always use the numeric id.
     */
    public int salonId = -1;
    SliderLayout slider;
    LinearLayout Error, loadingProgress;
    RelativeLayout relativeLayout, relativeRate, relativeFavourite, parallaxRelative;
    /**
     * Set from the server's "isFavourite" and flipped only after the favourite request succeeds.
     * It decides whether a tap on the heart asks for confirmation (removal) or adds at once, and
     * Favourite sends its negation as "add".
     */
    boolean isFavorite;
    SearchViewPagerAdapter adapter;
    private TabLayout tabLayout;
    Dialog dialogSend;
    CardView tryAgain;
    DisplayMetrics displayMetrics;
    /**
     * Replaced wholesale by the Gson parse in GetServiceListAsync, then filtered there. It reaches
     * the services page as the "groupServiceList" argument in the adapter's getItem.
     */
    ArrayList<GroupServices> groupServicesList = new ArrayList<>();
    ArrayList<SalonService> salonServiceList = new ArrayList<>();
    /**
     * Passed to the portfolio, reviews and details pages. This class only reads it: after a tab
     * change, every entry whose index equals the selected tab position has its ref task started.
     */
    ArrayList<Tab> tabs = new ArrayList<>();
    String shareText;
    /**
     * Becomes true once initTabLayout has run. Later service-list loads then skip rebuilding
     * groups and tabs, and the broadcast receiver and checkStatusAsync only act when it is true.
     */
    boolean initTabs = false;
    LinearLayout indicator;
    /**
     * Static, so the value survives the finish-and-restart in onNewIntent. The new instance gets
     * no extras, so its salonId is -1 and the info request falls back to this link.
     */
    static String shareLink;
    ArrayList<Appointment> appointments = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Stays -1 until a tab is first selected. The back handler and the first-appointment
     * visibility treat -1 the same as 3, the services page.
     */
    private int tabPosition = -1;
    LinearLayout linearFirstAppointment;
    CustomAppointment customAppointment;
    /**
     * Filled from the service list's "firstAppointment". The id is matched against broadcast
     * extras, and both values are sent in checkStatusAsync. Before any appointment is parsed, both
     * are 0.
     */
    int appointmentId, appointmentStatus;
    CoordinatorLayout mainContent;

    /**
     * Must run after setContentView. initValue and every later method use these references without
     * null checks.
     */
    private void findView() {
        name = findViewById(R.id.name);
        name_in_toolbar = findViewById(R.id.name_in_toolbar);
        favourite = findViewById(R.id.favourite);
        share = findViewById(R.id.share);
        back = findViewById(R.id.back);
        back_2 = findViewById(R.id.back_2);
        commentCount = findViewById(R.id.comment_count);
        commentCountToolbar = findViewById(R.id.comment_count_toolbar);
        address = findViewById(R.id.address);
        rate = findViewById(R.id.rate);
        rateToolbar = findViewById(R.id.rate_toolbar);
        image = findViewById(R.id.image);
        viewPager = findViewById(R.id.viewpager);
        slider = findViewById(R.id.slider);
        relativeLayout = findViewById(R.id.relative);
        indicator = findViewById(R.id.indicator);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appbar);
        linearToolbar = findViewById(R.id.linear_rate);
        collapse_toolbar = findViewById(R.id.collapse_toolbar);
        tabLayout = findViewById(R.id.tab_layout);
        relativeRate = findViewById(R.id.relative_rate);
        relativeFavourite = findViewById(R.id.relative_favourite);
        parallaxRelative = findViewById(R.id.relativeLayout);
        Error = findViewById(R.id._Linear_Error);
        loadingProgress = findViewById(R.id.LoadingProgress);
        tryAgain = findViewById(R.id.tryAgain);
        mainContent = findViewById(R.id.mainContent);
        customAppointment = findViewById(R.id.customAppointment);
        linearFirstAppointment = findViewById(R.id.linear_first_appointment);
    }

    /**
     * Reads the launch intent, sets fonts, installs the toolbar and registers this activity as
     * listener for the offset and the clickable views.
     */
    private void initValue() {
        salonId = getIntent().getIntExtra("salonId", -1);

        if (getIntent().getData() != null) {
            String uri = getIntent().getData().getPath();
            if (uri != null) {
                // Keeps only the text after the last '/'. For example, the path "/a/b" gives "b".
                // A path with no '/' gives lastIndexOf -1 and so the whole path.
                shareLink = uri.substring(uri.lastIndexOf("/") + 1);
            }

        }

        displayMetrics = getResources().getDisplayMetrics();

        back.setTypeface(Operations.styley);
        favourite.setTypeface(Operations.styley);
        name.setTypeface(Operations.sans_medium);
        name_in_toolbar.setTypeface(Operations.sans_medium);
        address.setTypeface(Operations.sans);
        commentCount.setTypeface(Operations.sans);
        commentCountToolbar.setTypeface(Operations.sans);

        // The toolbar becomes the action bar, but its default up arrow and title are switched off,
        // leaving only the layout's own views in it.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        appBarLayout.addOnOffsetChangedListener(BarberPage.this);
        back.setOnClickListener(BarberPage.this);
        back_2.setOnClickListener(BarberPage.this);
        favourite.setOnClickListener(BarberPage.this);
        share.setOnClickListener(BarberPage.this);
        tryAgain.setOnClickListener(BarberPage.this);

    }

    /**
     * Tabs and fragments are added in the same order: portfolio 0, reviews 1, details 2, services
     * 3. A tab index therefore equals a pager position, and the rest of the class relies on 2
     * meaning details and 3 meaning services.
     */
    private void initTabLayout(ArrayList<String> imageUrls) {
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.portfolio)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.reviews)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.details)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.services)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        for (int i = 0; i < 4; i++) {
            // Reaches into TabLayout's internal views. Child 0 is taken as the tab strip, and
            // child 1 of each tab view is cast to its TextView, so the cast fails if the tab views
            // are laid out differently.
            TextView tabTextView = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
            tabTextView.setTypeface(Operations.sans_light); // set custom font
            tabTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
        }
        adapter = new SearchViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BarberPagePortfolio(tabs));
        adapter.addFragment(new BarberPageReviews(tabs));
        adapter.addFragment(new BarberPageDetails(tabs,viewPager));
        adapter.addFragment(new BarberPageServices());
        viewPager.setAdapter(adapter);
        // Page changes select the matching tab. Tab selection below sets the page, so the two stay
        // in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored for the back handler, onActivityResult and the delayed refresh runnable,
                // which reads it when it runs, not when it was posted.
                tabPosition = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());

                // Every page but services collapses the app bar without animation, turns its
                // scrolling off through CustomAppBarLayoutBehavior and hides the first-appointment
                // strip. The services page expands the app bar, re-enables scrolling and shows the
                // strip.
                if (tab.getPosition() != 3) {
                    appBarLayout.setExpanded(false, false);
                    ((CustomAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior()).setScrollBehavior(false);
                    linearFirstAppointment.setVisibility(View.GONE);
                } else {
                    appBarLayout.setExpanded(true, false);
                    ((CustomAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior()).setScrollBehavior(true);
                    linearFirstAppointment.setVisibility(View.VISIBLE);
                }
                // All four labels are reset to the light font first, then only the selected one is
                // set to the medium font. Without the reset, earlier selections would stay bold.
                for (int i = 0; i < 4; i++) {
                    TextView tabTextView = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
                    tabTextView.setTypeface(Operations.sans_light); // set custom font
                    tabTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
                }
                TextView textView = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(tab.getPosition())).getChildAt(1);
                textView.setTypeface(Operations.sans_medium); // set custom font
                textView.setTextColor(getResources().getColor(R.color.tab_text_color));

                // Cancelling the pending runnable debounces quick switches. Only the tab still
                // selected one second after the last change gets its refresh started.
                if (refRunnable != null) {
                    handler.removeCallbacks(refRunnable);
                }
                refRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tabs.size(); i++) {
                            if (tabPosition == tabs.get(i).index) {
                                try {
                                    // Any exception from starting the task is ignored, such as one
                                    // from an AsyncTask that has already been run. In that case
                                    // nothing is refreshed.
                                    tabs.get(i).ref.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                };
                handler.postDelayed(refRunnable, 1000);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The pager opens on the services page. An offscreen limit of 4 covers all three other
        // pages, so the fragments stay alive and registered while the user moves between tabs.
        viewPager.setCurrentItem(3);
        viewPager.setOffscreenPageLimit(4);

        // Swiping is turned off, so pages change only through the tabs, setCurrentItem in the back
        // handler, or code in the fragments.
        viewPager.setPagingEnabled(false);

        // Set before setSlider, so later GetServiceListAsync runs skip the rebuild even if the
        // slider setup throws.
        initTabs = true;
        setSlider(imageUrls);
    }


    /**
     * Runs when a deep link reaches an existing instance. It stores the link, finishes this
     * instance and starts a fresh one without extras, which then loads the salon from shareLink.
     * Intents without data or path are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getData() != null) {
            String uri = intent.getData().getPath();
            if (uri != null) {
                shareLink = uri.substring(uri.lastIndexOf("/") + 1);
                finish();
                startActivity(new Intent(Manage.context, BarberPage.class));
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When checkTask starts the splash screen, setContentView and all setup are skipped. The
        // views stay null, and initTabs stays false, so checkStatusAsync does nothing.
        if (checkTask()) return;
        Operations.setStatusBarColored(BarberPage.this);
        setContentView(R.layout.activity_barber_page);
        findView();
        initValue();
        initDialogSend();
        getFavouriteInfo();

    }


    // when reopened from recent apps, restart from the splash screen
    private boolean checkTask() {
        // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK starts Splash in a cleared
        // task, which removes this instance as well. Returning true tells onCreate to stop.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

            Intent intent = new Intent(BarberPage.this, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Starts loading the page info 400 ms after being called. When offline, it shows the spinner
     * for one second and then the error view, so each retry tap visibly shows loading before
     * failing again.
     */
    private void getFavouriteInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(BarberPage.this)) {
                    new GetBarberPageInfoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    hideError();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    }, 1000);
                }
            }
        }, 400);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

        // i runs from 0 (fully expanded) to minus the total scroll range (collapsed), so total
        // runs from 0 to 1. At 0.25 the favourite row is at 0.5, the header at 0.75 and the rate
        // row at 0. At 0.75 the header is at 0.25 and the rate row at 0.5. So the rate row fades
        // in only during the second half of the collapse.
        float total = Math.abs(i) / (float) appBarLayout.getTotalScrollRange();

        relativeFavourite.setAlpha(1 - total * 2);

        relativeLayout.setAlpha(1 - total);
        if (total >= 0.5) {
            relativeRate.setAlpha((total - 0.5f) * 2);
        } else {
            relativeRate.setAlpha(0);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.back_2:
                // On the services page, or before any tab is chosen, back closes the activity with
                // the reverse animation. On the details page, back first goes to the fragment's
                // closeMap, and switches to services only when that returns false. On any other
                // page, it switches to services.
                if (tabPosition == 3 || tabPosition == -1) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                } else {
                    if (tabPosition == 2) {
                        // The lookup can give null when the page was not created or has been
                        // destroyed. In that case back still returns to the services page.
                        BarberPageDetails fragment = (BarberPageDetails) adapter.getRegisteredFragment(tabPosition);
                        if (fragment != null) {
                            if (!fragment.closeMap()) {
                                viewPager.setCurrentItem(3);
                            }
                        } else {
                            viewPager.setCurrentItem(3);
                        }
                    } else {
                        viewPager.setCurrentItem(3);
                    }
                }
                break;
            case R.id.share:
                shareWithText();
                break;
            case R.id.favourite:
                // Removing a favourite needs confirmation in a dialog, while adding one starts at
                // once. Both paths end in setFavourite, which sends the opposite of the current
                // state.
                if (isFavorite)
                    removeFavoriteDialog();
                else
                    setFavourite();
                break;

            case R.id.tryAgain:
                // Retry repeats the whole load chain: info first, then the service list.
                getFavouriteInfo();
                break;

            default:
                break;
        }
    }

    private void shareWithText() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // shareText stays null when the server sent no "shareText", and then the shared text is
        // empty.
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.shareText)));
    }

    /**
     * Builds a fresh confirmation dialog on every call. The message is the remove-favourite string
     * formatted with the trimmed salon name and rendered as HTML. "Yes" dismisses the dialog and
     * calls setFavourite, which then sends add=false because isFavorite is true.
     */
    private void removeFavoriteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);

        final RelativeLayout cancelLayout = dialog
                .findViewById(R.id.cancelbut);
        final TextView okButton = dialog.findViewById(R.id.ok);
        final TextView cancelButton = dialog
                .findViewById(R.id.cancel);
        final TextView icon = dialog.findViewById(R.id.icon);
        final TextView messageText = dialog.findViewById(R.id.titr_Paeein);

        icon.setTypeface(Operations.styley);
        messageText.setTypeface(Operations.sans);

        okButton.setTypeface(Operations.sans_medium);
        cancelButton.setTypeface(Operations.sans_medium);

        icon.setText(getResources().getString(R.string.icon_attention));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, BarberPage.this.getResources().getDimension(R.dimen._40cdp));
        messageText.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_remove_favorite), String.valueOf(name.getText()).trim())));
        okButton.setText(getResources().getString(R.string.yes));
        cancelButton.setText(getResources().getString(R.string.no));

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setFavourite();
            }
        });

        // Touches outside the dialog do not close it. Only the two buttons dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * After a 400 ms delay, it checks connectivity. When online, it shows the blocking sending
     * dialog and starts Favourite 500 ms later. When offline, it makes sure the dialog is
     * dismissed and shows the offline error dialog.
     */
    private void setFavourite() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(BarberPage.this)) {
                    setEnabledViews(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Favourite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    }, 500);

                    Operations.hideKeyboard(BarberPage.this);
                } else {
                    setEnabledViews(true);
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), BarberPage.this.getResources().getString(R.string.icon_error_connection), BarberPage.this);
                }
            }
        }, 400);
    }

    /**
     * Built once in onCreate and reused for every favourite request. It shows a spinner and the
     * "sending" title, with the icon and close button hidden. setEnabledViews only shows or
     * dismisses it.
     */
    private void initDialogSend() {
        dialogSend = new Dialog(this);
        dialogSend.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSend.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSend.setContentView(R.layout.dialog_send_information);

        TextView title = dialogSend.findViewById(R.id.titr);
        TextView icon = dialogSend.findViewById(R.id.icon);
        TextView button = dialogSend.findViewById(R.id.button);
        CardView buttonLinear = dialogSend.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialogSend.findViewById(R.id.Progress);

        dialogSend.setCanceledOnTouchOutside(false);

        title.setPadding((int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp));
        progress.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        button.setText(getResources().getString(R.string.close));
        buttonLinear.setVisibility(View.GONE);
        title.setText(getResources().getString(R.string.sending));
    }

    /**
     * The flag reads in reverse to the dialog: false blocks the screen by showing dialogSend, and
     * true dismisses it. The null check covers calls made before initDialogSend.
     */
    private void setEnabledViews(boolean flag) {
        if (dialogSend == null) {
            return;
        }
        if (flag) {
            dialogSend.dismiss();
        } else {
            dialogSend.show();
        }

    }

    /**
     * Fills the header slider from the image URLs and builds its own dot indicator. With no URLs,
     * it shows one default photo. Both branches size the slider and header to the same height,
     * turn auto cycling off and hide the slider's built-in indicator.
     */
    private void setSlider(ArrayList<String> imageUrls) {
        if (!imageUrls.isEmpty()) {
            List<TextView> indicatorViews = new ArrayList<>();
            final int totalSize = imageUrls.size();
            // at most 7 indicator dots are shown
            final int indicatorCount;
            // At most seven dots. For example, 5 images give 5 dots, and 12 images give 7 dots.
            if (totalSize < 8) {
                indicatorCount = totalSize;
            } else {
                indicatorCount = 7;
            }
            for (int i = 0; i < indicatorCount; i++) {
                TextView tv = new TextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setPadding((int) getResources().getDimension(R.dimen._4cdp), (int) getResources().getDimension(R.dimen._4cdp),
                        (int) getResources().getDimension(R.dimen._4cdp), (int) getResources().getDimension(R.dimen._4cdp));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4cdp));
                tv.setText(R.string.icon_circle);
                tv.setShadowLayer(10, 0, 0, getResources().getColor(R.color.circle_indicator_color));
                tv.setTypeface(Operations.styley);
                indicatorViews.add(tv);
                indicator.addView(tv);
            }

            // Height is the screen width divided by Operations.ratio. If ratio were 2, a
            // 1080-pixel-wide screen would give 540 pixels. The slider and the header layout get
            // the same height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / Operations.ratio));
            slider.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / Operations.ratio));
            relativeLayout.setLayoutParams(params2);
            slider.stopAutoCycle();
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

            ViewPagerEx.OnPageChangeListener listener = new ViewPagerEx.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // With eight or more images, the first image always marks dot 0 and the last
                    // always marks dot 6. The images in between are spread over dots 1 to 5.
                    if (totalSize >= 8) {
                        if (position == 0) {
                            indicatorViews.get(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._7cdp));
                            for (int i = 0; i < indicatorViews.size(); i++) {
                                if (i != position) {
                                    indicatorViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4cdp));
                                }
                            }
                        } else if (position == totalSize - 1) {
                            indicatorViews.get(6).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._7cdp));
                            for (int i = 0; i < indicatorViews.size(); i++) {
                                if (i != 6) {
                                    indicatorViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4cdp));
                                }
                            }
                        } else {
                            // Each middle dot stands for (totalSize - 2) / 5 images. With 12
                            // images that is 2: position 1 gives index 0 (dot 1), position 5 gives
                            // 2 (dot 3) and position 9 gives 4 (dot 5). Position 10 gives 5, which
                            // would point at dot 6, so it is pulled back to 4, keeping dot 6 for
                            // the last image only.
                            int index = (int) ((position) / (float) ((totalSize - 2) / (float) 5));
                            if (index + 1 == 6) {
                                index = 4;
                            }
                            indicatorViews.get(index + 1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._7cdp));
                            for (int i = 0; i < indicatorViews.size(); i++) {
                                if (i != index + 1) {
                                    indicatorViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4cdp));
                                }
                            }
                        }
                    } else {
                        // With fewer than eight images, there is one dot per image, so the page
                        // position is the dot index directly.
                        indicatorViews.get(position).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._7cdp));
                        for (int i = 0; i < indicatorViews.size(); i++) {
                            if (i != position) {
                                indicatorViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4cdp));
                            }
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            // A single image gets no dots and no page listener. The slider's transformer is
            // replaced with one whose onTransform does nothing.
            if (imageUrls.size() == 1) {
                indicator.setVisibility(View.GONE);
                slider.setPagerTransformer(false, new BaseTransformer() {
                    @Override
                    protected void onTransform(View view, float v) {
                    }
                });
            } else {
                indicator.setVisibility(View.VISIBLE);
                slider.addOnPageChangeListener(listener);
            }
            // One slider view per URL, in list order, with the box placeholder passed to empty()
            // and Fit scaling.
            for (int i = 0; i < totalSize; i++) {
                DefaultSliderView sliderView = new DefaultSliderView(this);

                sliderView.image(imageUrls.get(i))
                        .empty(R.drawable.box_photo_place_holder)
                        .setScaleType(BaseSliderView.ScaleType.Fit);
                slider.addSlider(sliderView);
            }
        } else {
            // No images: the same sizing as above, but with a single default photo and the dots
            // hidden.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / Operations.ratio));
            slider.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / Operations.ratio));
            relativeLayout.setLayoutParams(params2);
            DefaultSliderView sliderView = new DefaultSliderView(this);
            sliderView.image(R.drawable.default_photo)
                    .empty(R.drawable.box_photo_place_holder)
                    .setScaleType(BaseSliderView.ScaleType.Fit);
            slider.addSlider(sliderView);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.stopAutoCycle();
            indicator.setVisibility(View.GONE);
            slider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same tab-aware logic as the two on-screen back
        // buttons, instead of always closing the activity.
        back.callOnClick();
    }
    /**
     * Sends the favourite toggle. The request is built on the UI thread in onPreExecute and run in
     * doInBackground, which returns the body text or null. onPostExecute always dismisses the
     * sending dialog before it looks at the result.
     */
    private class Favourite extends AsyncTask {
        Response response;
        Request request;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("id", salonId);
                // Asks for the opposite of the current state. For example, when isFavorite is
                // false, the body is {"id": salonId, "add": true}.
                jsonObject.put("add", !isFavorite);

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiProfileFavorite)
                        .post(body)
                        .build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Any exception here, including one from an unset request, is swallowed and null
                // is returned. The response field then stays null and onPostExecute shows the
                // connection error.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            setEnabledViews(true);
            // A null response means the call threw. A non-success status or a null body string
            // also leads to the error dialog. The local state and the icon change only on success.
            if (response != null) {
                if (response.isSuccessful() && o != null) {
                    isFavorite = !isFavorite;
                    if (isFavorite) {
                        favourite.setText(getResources().getString(R.string.icon_favourite));
                        favourite.setTextColor(getResources().getColor(R.color.themeGreen));
                    } else {
                        favourite.setText(getResources().getString(R.string.icon_no_favourite));
                        favourite.setTextColor(getResources().getColor(R.color.white));
                    }
                    try {
                        // After a confirmed change, it starts the shared Operations.FavouriteAsync
                        // task if one is set. Any exception from starting it is ignored.
                        if (Operations.FavouriteAsync != null)
                            Operations.FavouriteAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    } catch (Exception ignored) {
                    }
                } else {
                    Operations.showErrorDialog(BarberPage.this.getResources().getString(R.string.connection_error), BarberPage.this.getResources().getString(R.string.icon_error_connection), BarberPage.this);
                }
            } else {
                Operations.showErrorDialog(BarberPage.this.getResources().getString(R.string.connection_error), BarberPage.this.getResources().getString(R.string.icon_error_connection), BarberPage.this);
            }
        }
    }

    /**
     * The loading spinner and the error layout are shown one at a time: showError hides the
     * spinner, and hideError shows it again while hiding the error.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the details page's settings request comes back with RESULT_OK, the page's
        // my-location view is clicked again. This only happens when tabPosition still points at a
        // BarberPageDetails fragment.
        if (requestCode == BarberPageDetails.REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            Fragment fragment = adapter.getRegisteredFragment(tabPosition);
            if (fragment instanceof BarberPageDetails) {
                ((BarberPageDetails) fragment).myLocationRelative.callOnClick();
            }
        }
    }

    /**
     * First request of the load chain. It fetches the salon's details, fills the header views,
     * stores the image URLs and, on success, starts GetServiceListAsync. Any failure or parse
     * error shows the error view.
     */
    private class GetBarberPageInfoAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                String url = "";
                // The numeric id wins over shareLink. With neither, the URL stays empty, the
                // builder throws, the catch skips hideError, and the background call fails, so the
                // error view appears.
                if (salonId == -1) {
                    if (BarberPage.shareLink != null) {
                        url = httpBase.apiGetBarberPageInfo + BarberPage.shareLink;
                    }
                } else {
                    url = httpBase.apiGetBarberPageInfo + salonId;
                }
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                hideError();
            } catch (Exception ignored) {
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {

                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        // Read with getInt, so a missing "id" throws and the catch shows the error
                        // view. The stored id is the one later requests use, even when the page
                        // was opened from a share link.
                        salonId = jsonObject.getInt("id");

                        if (!jsonObject.isNull("shareText")) {
                            shareText = jsonObject.getString("shareText");
                        }

                        if (!jsonObject.isNull("name")) {
                            name.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("name")));
                            name_in_toolbar.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("name")));
                        }

                        if (!jsonObject.isNull("isFavourite")) {
                            isFavorite = jsonObject.getBoolean("isFavourite");
                            if (isFavorite) {
                                favourite.setText(getResources().getString(R.string.icon_favourite));
                                favourite.setTextColor(getResources().getColor(R.color.themeGreen));
                            } else {
                                favourite.setText(getResources().getString(R.string.icon_no_favourite));
                                favourite.setTextColor(getResources().getColor(R.color.white));
                            }
                        }

                        // The address is set only when both the city and the street are present,
                        // joined by " , ".
                        if (!jsonObject.isNull("cityName") && !jsonObject.isNull("addressStreet")) {
                            address.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("cityName") + " , " + jsonObject.getString("addressStreet")));
                        }


                        if (!jsonObject.isNull("reviewCount")) {
                            commentCount.setText(Html.fromHtml(String.format(getResources().getString(R.string.comments_with_parameter), Operations.ReplaceNumEnToFa(String.valueOf(jsonObject.getInt("reviewCount"))))));
                            commentCountToolbar.setText(Html.fromHtml(String.format(getResources().getString(R.string.comments_with_parameter), Operations.ReplaceNumEnToFa(String.valueOf(jsonObject.getInt("reviewCount"))))));
                        }
                        if (!jsonObject.isNull("rate")) {
                            rate.setRating((float) jsonObject.getDouble("rate"));
                            rateToolbar.setRating((float) jsonObject.getDouble("rate"));
                        }

                        // Cleared on every load, so a reload does not duplicate URLs. The list is
                        // read only when initTabLayout first runs.
                        imageUrls.clear();
                        if (!jsonObject.isNull("images")) {
                            JSONArray tempArray = jsonObject.getJSONArray("images");
                            for (int i = 0; i < tempArray.length(); i++) {
                                imageUrls.add(tempArray.getString(i));
                            }
                        }

                        // The service list is fetched only after the info load succeeds, so
                        // salonId already holds the server's id.
                        new GetServiceListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
        }
    }

    /**
     * Runs after the info load, on a matching broadcast, and when checkStatusAsync reports a
     * change. Every run updates the first-appointment card. Only the first successful run, while
     * initTabs is false, builds the service groups and the tabs.
     */
    private class GetServiceListAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                request = new Request.Builder()
                        .url(httpBase.apiGetServiceList + salonId)
                        .get()
                        .build();
                hideError();
            } catch (Exception ignored) {
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));

                        // With no "firstAppointment", or no "appointment" inside it, both the card
                        // and its strip are hidden. Otherwise, each present field of the
                        // appointment fills the card.
                        if (!jsonObject.isNull("firstAppointment")) {
                            JSONObject jsonObjectFirstAppointment = jsonObject.getJSONObject("firstAppointment");
                            if (!jsonObjectFirstAppointment.isNull("description")) {
                                customAppointment.setDescription(Operations.ReplaceNumEnToFa(jsonObjectFirstAppointment.getString("description")));
                            }
                            if (!jsonObjectFirstAppointment.isNull("appointment")) {
                                // Only the services tab (-1 before any is selected) shows it.
                                linearFirstAppointment.setVisibility(tabPosition == 3 || tabPosition == -1 ? View.VISIBLE : View.GONE);
                                customAppointment.setVisibility(View.VISIBLE);

                                JSONObject jsonObjectAppointment = jsonObjectFirstAppointment.getJSONObject("appointment");
                                if (!jsonObjectAppointment.isNull("id")) {
                                    appointmentId = jsonObjectAppointment.getInt("id");
                                    // The listener reads the appointmentId field when clicked, so
                                    // a later refresh that changes the id is picked up without a
                                    // new listener.
                                    customAppointment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            gotoAppointmentDetails(appointmentId);
                                        }
                                    });
                                }

                                if (!jsonObjectAppointment.isNull("startTime")) {
                                    customAppointment.setTime(Operations.ReplaceNumEnToFa(DateModel.GetStringFormatTime(jsonObjectAppointment.getString("startTime"))));
                                }

                                if (!jsonObjectAppointment.isNull("status")) {
                                    appointmentStatus = jsonObjectAppointment.getInt("status");
                                    customAppointment.setStatus(Operations.getStatusName(appointmentStatus, BarberPage.this));
                                    // Element 0 of the returned pair is used as the border colour
                                    // and element 1 as the status text colour.
                                    customAppointment.setBorderColor(getResources().getColor(Operations.getStatusBackAndTextColor(appointmentStatus)[0]));
                                    customAppointment.setStatusColor(getResources().getColor(Operations.getStatusBackAndTextColor(appointmentStatus)[1]));
                                }

                                if (!jsonObjectAppointment.isNull("dayOfYear")) {
                                    String[] dateParts = DateModel.GetStringsFormatDate(jsonObjectAppointment.getString("dayOfYear"));
                                    // Part 1 of the parsed date is read as the month number and
                                    // part 2 as the day.
                                    customAppointment.setMonth(Operations.getMonthName(Integer.parseInt(dateParts[1])));
                                    customAppointment.setDay(Operations.ReplaceNumEnToFa(dateParts[2]));
                                }

                                if (!jsonObjectAppointment.isNull("bizName")) {
                                    customAppointment.setName(Operations.ReplaceNumEnToFa(jsonObjectAppointment.getString("bizName")));
                                }
                            } else {
                                linearFirstAppointment.setVisibility(View.GONE);
                                customAppointment.setVisibility(View.GONE);
                            }
                        } else {
                            linearFirstAppointment.setVisibility(View.GONE);
                            customAppointment.setVisibility(View.GONE);
                        }

                        // Group and service parsing happens only once. A missing "categories" or
                        // "services" array throws, and the catch then shows the error view.
                        if (!initTabs) {
                            groupServicesList.clear();
                            JSONArray categoriesJsonArray = jsonObject.getJSONArray("categories");

                            GsonBuilder builder = new GsonBuilder();
                            builder.excludeFieldsWithoutExposeAnnotation();
                            Gson gson = builder.create();

                            Type type = new TypeToken<ArrayList<GroupServices>>() {
                            }.getType();
                            // Built with excludeFieldsWithoutExposeAnnotation, so only
                            // GroupServices fields marked @Expose are filled from the JSON.
                            groupServicesList = gson.fromJson(categoriesJsonArray.toString(), type);


                            // A synthetic group with id -1 is put first. The empty-group pruning
                            // below never removes it.
                            GroupServices noGroup = new GroupServices();
                            noGroup.id = -1;
                            noGroup.order = -1;
                            noGroup.name = getResources().getString(R.string.no_group);

                            groupServicesList.add(0, noGroup);

                            // set services of salon
                            salonServiceList.clear();
                            JSONArray servicesJsonArray = jsonObject.getJSONArray("services");

                            for (int i = 0; i < servicesJsonArray.length(); i++) {
                                JSONObject service = servicesJsonArray.getJSONObject(i);
                                SalonService salonService = new SalonService();

                                // Each field is copied only when present and not null, otherwise
                                // the SalonService default stays. The JSON "serviceId" becomes id
                                // and the JSON "id" becomes timePriceId.
                                if (!service.isNull("serviceId"))
                                    salonService.id = service.getInt("serviceId");
                                if (!service.isNull("name"))
                                    salonService.name = service.getString("name");
                                if (!service.isNull("order"))
                                    salonService.order = service.getInt("order");
                                if (!service.isNull("categoryId"))
                                    salonService.categoryId = service.getInt("categoryId");
                                if (!service.isNull("id"))
                                    salonService.timePriceId = service.getInt("id");
                                if (!service.isNull("duration"))
                                    salonService.duration = service.getInt("duration");
                                if (!service.isNull("priceType"))
                                    salonService.priceType = service.getInt("priceType");
                                if (!service.isNull("price"))
                                    salonService.price = service.getLong("price");
                                if (!service.isNull("prepayment"))
                                    salonService.prepayment = service.getInt("prepayment");


                                salonServiceList.add(salonService);


                            }
                            GroupServices group;
                            // Each service is attached to the group found for its categoryId. A
                            // service whose lookup returns null joins no group.
                            for (int i = 0; i < salonServiceList.size(); i++) {
                                group = Operations.getGroupService(salonServiceList.get(i).categoryId, groupServicesList);
                                if (group != null) {
                                    group.salonServiceList.add(salonServiceList.get(i));
                                }

                            }

                            // Drops groups that got no services, except the id -1 group. The i--
                            // makes the loop recheck the slot that the removal shifted into. For
                            // example, [-1, A empty, B empty, C] removes A at 1, rechecks 1,
                            // removes B, then keeps C.
                            for (int i = 0; i < groupServicesList.size(); i++) {
                                if (groupServicesList.get(i).salonServiceList.isEmpty() && groupServicesList.get(i).id != -1) {
                                    groupServicesList.remove(i);
                                    i--;
                                }
                            }

                            // Built only here, after the groups exist, because the services page
                            // reads groupServicesList when the adapter creates it.
                            initTabLayout(imageUrls);
                        }
                        // The main content appears only after a successful service-list load. Each
                        // later successful refresh sets the same visibility again.
                        mainContent.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
        }
    }

    // for add one Fragment one by one to viewPager
    private class SearchViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * mFragmentList holds the four pages in tab order for the pager's whole life.
         * registeredFragments maps a position to the fragment the pager has currently created
         * there.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public SearchViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            // A new arguments bundle is attached on each call. Only the services page receives
            // groupServicesList, and the others get an empty bundle. The fragment is registered so
            // the activity can reach it by position.
            Fragment fragment = mFragmentList.get(position);
            Bundle args = new Bundle();

            if (fragment instanceof BarberPageServices) {
                args.putParcelableArrayList("groupServiceList", groupServicesList);
            }
            fragment.setArguments(args);

            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry makes getRegisteredFragment return null for a destroyed page. The
            // back handler and onActivityResult both handle that.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // No pager titles, because the tab labels are set directly in initTabLayout.
            return null;
        }
    }

     // region Getting Appointment Status
    Handler handler = new Handler();
    /**
     * The pending tab-refresh runnable, kept so the next tab selection can cancel it before
     * posting its own.
     */
    Runnable refRunnable;
    /**
     * Listens for "refresh_appointment_barberPage_status". It reloads the service list, and with
     * it the first-appointment card, only when the broadcast's "id" equals appointmentId and the
     * tabs exist. An intent without "id" gives -1, which matches only if appointmentId were -1.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("id", -1) == appointmentId) {
                if (initTabs) {
                    new GetServiceListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            }

        }

    };


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the page
        // is in the foreground.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, new IntentFilter("refresh_appointment_barberPage_status"));

        // On the first resume initTabs is still false, so nothing is sent. On later resumes the
        // first appointment's status is checked.
        checkStatusAsync();
    }


    private void checkStatusAsync() {
        if (initTabs) {
            // The field list is cleared and refilled with exactly one item on each call, before
            // the thread serializes it.
            appointments.clear();
            Appointment appointment = new Appointment();
            appointment.id = appointmentId;
            appointment.status = appointmentStatus;
            appointments.add(appointment);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request;
                        Response response;
                        final HttpBase httpBase = new HttpBase();
                        JSONObject json = new JSONObject();

                        GsonBuilder builder = new GsonBuilder();
                        builder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = builder.create();
                        String itemsJson = gson.toJson(appointments,
                                new TypeToken<ArrayList<Appointment>>() {
                                }.getType());

                        json.put("items", new JSONArray(itemsJson));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                        request = new Request.Builder()
                                .url(httpBase.apiCheckStatusAppointment)
                                .post(body)
                                .build();
                        response = httpBase.mClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            final String resStr = response.body().string();
                            if (resStr != null) {
                                JSONObject object = new JSONObject(String.valueOf(resStr));
                                if (object.getBoolean("changed")) {
                                    // GetServiceListAsync is started through the main looper,
                                    // because its onPreExecute touches views and AsyncTask expects
                                    // to be executed from the UI thread.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            new GetServiceListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }

    }
    // endregion


    private void gotoAppointmentDetails(int id) {

        // Opens the appointment details page, passing the appointment id as the "id" extra, with
        // the forward transition.
        Intent intent = new Intent(BarberPage.this, AppointmentDetails.class);
        intent.putExtra("id", id);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
