/*
 * Hosts a bottom bar of five tabs. Each tab is built from parallel arrays of titles and icon
 * glyphs, and tab switching is delegated to `Operations.CurrentTab`. Launch extras (`status`,
 * `subStatus`, `appointmentId`, `message`, `title`) choose the first tab, and they can also open
 * an appointment detail screen or a dialog. `onNewIntent` applies the same rules to a running
 * instance. The back key removes the fragment with the highest numeric tag, or otherwise returns
 * to tab 0, or otherwise asks for a second press before closing. On resume, for a stored user, it
 * registers the Firebase instance token with the server and refreshes `AccountDetails` if that
 * fragment is last.
 */
package ir.velvirex.galritro_Pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Splash;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Home extends AppCompatActivity {
    /**
     * Taken from the launch intent's `status` extra, or -1 when it is absent. It selects the
     * branch in `initTabWidget`.
     */
    int status;

    /**
     * Paired by index with `tabIcons`. `initTabWidget` loops over `tabNames.length` and indexes
     * `tabIcons` with the same index, so `tabIcons` must be at least as long.
     */
    String[] tabNames;
    String[] tabIcons;
    View tabView;
    /**
     * Static so that other classes can reach the tab container and bar without a reference to this
     * activity. Both are reassigned each time `findView` runs.
     */
    public static FrameLayout frameLayout;

    public static TabWidget tabWidget;
    /**
     * Read by `onBackPressed` and `onSaveInstanceState` but never assigned in this class.
     */
    public static int currentTab;

    Operations.CurrentTab tab;

    /**
     * Passed as the second argument to `setCurrentTab` when `status` is 3.
     */
    int subStatus = -1;

    private void findView() {
        frameLayout = findViewById(R.id.tab_content);
        tabWidget = findViewById(R.id.tabs);
    }

    private void initValue() {
        tabNames = new String[]{getResources().getString(R.string.my_styley), getResources().getString(R.string.search), getResources().getString(R.string.appointments), getResources().getString(R.string.blog), getResources().getString(R.string.profile)};
        tabIcons = new String[]{getResources().getString(R.string.my_styley_icon), getResources().getString(R.string.search_icon), getResources().getString(R.string.appointments_icon), getResources().getString(R.string.blog_icon), getResources().getString(R.string.profile_icon)};

        tab = new Operations.CurrentTab(this);

        status = getIntent().getIntExtra("status", -1);
        subStatus = getIntent().getIntExtra("subStatus", -1);
    }

    /**
     * When the activity is reopened from recents, it starts `Splash` in a fresh task, which clears
     * the old one, and returns true so that `onCreate` stops before any view setup.
     */
    private boolean checkTask() {

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Finishing here skips the rest of this instance's lifecycle, state restore included.
            finish();

            return true;
        }

        return false;
    }

    private void initTabWidget() {
        tabWidget.setDividerDrawable(null);

        for (int i = 0; i < tabNames.length; i++)
            setupTab(tabNames[i], tabIcons[i]);

        // Each click listener captures its own index, so tab i switches to i with a second
        // argument of -1.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            final int finalI = i;
            tabWidget.getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab.setCurrentTab(finalI, -1);
                }
            });
        }

        // Maps `status` to a start screen. 3 opens tab 4 with `subStatus`. 2 opens appointment
        // details when an id is given, then tab 2 with 1. 1 opens tab 0 and a notification dialog.
        // Any other value, including the default -1, opens tab 0.
        switch (status) {
            case 3:
                tab.setCurrentTab(4, subStatus);
                break;

            case 2:
                int appointmentId = getIntent().getIntExtra("appointmentId", -1);

                if (appointmentId != -1) {
                    Intent intent = new Intent(this, AppointmentDetails.class);
                    intent.putExtra("id", appointmentId);
                    startActivity(intent);
                }

                tab.setCurrentTab(2, 1);
                break;

            case 1:
                tab.setCurrentTab(0, -1);

                notificationDetails(getIntent());
                break;

            default:
                tab.setCurrentTab(0, -1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this path no views or fields are set up, because the activity is already finishing.
        if (checkTask()) {
            return;
        }

        Operations.setStatusBarColored(this);

        setContentView(R.layout.activity_home);

        // This order is required: `initTabWidget` needs `tabWidget` from `findView`, and it needs
        // the arrays and `tab` from `initValue`.
        findView();
        initValue();
        initTabWidget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    private void setupTab(final String tag, final String iconName) {
        // `tabView` keeps only the most recently built tab.
        tabView = createTabView(this, tag, iconName);
        tabWidget.addView(tabView);
    }

    private View createTabView(final Context context, final String text, String icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_menu_item, null);

        TextView iconTxt = view.findViewById(R.id.icon);
        TextView titleTxt = view.findViewById(R.id.text);

        titleTxt.setText(text);
        iconTxt.setText(icon);

        return view;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Uses the same mapping as `initTabWidget` but has no default branch, so an unknown or
        // absent `status` leaves the current tab unchanged. It also adds a slide transition when
        // it opens appointment details.
        int status = intent.getIntExtra("status", -1);

        int subStatus = intent.getIntExtra("subStatus", -1);

        Operations.CurrentTab tab = new Operations.CurrentTab(this);

        switch (status) {
            case 3:
                tab.setCurrentTab(4, subStatus);
                break;

            case 2:
                int appointmentId = intent.getIntExtra("appointmentId", -1);

                if (appointmentId != -1) {
                    Intent detailsIntent = new Intent(this, AppointmentDetails.class);
                    detailsIntent.putExtra("id", appointmentId);
                    startActivity(detailsIntent);

                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }

                tab.setCurrentTab(2, 1);
                break;

            case 1:
                tab.setCurrentTab(0, -1);

                notificationDetails(intent);
                break;
        }
    }

    /**
     * After 400 ms, it opens `DialogActivity` with type 1 only when both `message` and `title`
     * extras are present. If either is missing, nothing happens.
     */
    private void notificationDetails(final Intent myIntent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String message = myIntent.getStringExtra("message");
                String title = myIntent.getStringExtra("title");

                if (message != null && title != null) {

                    Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("title", title);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }, 400);
    }

    @Override
    public void onBackPressed() {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();

        // Keeps only fragments whose tags are in `Operations.tagList`. The index steps back after
        // each removal so that the next element is not skipped.
        for (int i = 0; i < allFragments.size(); i++) {
            if (!Operations.tagList.contains(allFragments.get(i).getTag())) {
                allFragments.remove(i);
                i--;
            }
        }

        // Kept tags are parsed as integers, so each must be numeric. With tags "1", "2" and "3",
        // it removes "3" and shows "2" in one transaction that uses the back animations.
        if (allFragments.size() > 1) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            Fragment fragment = Collections.max(allFragments, new Comparator<Fragment>() {
                @Override
                public int compare(Fragment o1, Fragment o2) {
                    return Integer.parseInt(o1.getTag()) - Integer.parseInt(o2.getTag());
                }
            });

            fragmentTransaction.setCustomAnimations(R.anim.enter_back, R.anim.exit_back);
            fragmentTransaction.remove(fragment);
            allFragments.remove(fragment);

            fragment = Collections.max(allFragments, new Comparator<Fragment>() {
                @Override
                public int compare(Fragment o1, Fragment o2) {
                    return Integer.parseInt(o1.getTag()) - Integer.parseInt(o2.getTag());
                }
            });

            fragmentTransaction.show(fragment);

            fragmentTransaction.commit();
        } else {
            // With one tracked fragment or none, back first returns to tab 0, and only on tab 0
            // does it start the exit check.
            if (currentTab != 0)
                tab.setCurrentTab(0, -1);
            else
                exit();
        }
    }

    /**
     * Set by the first back press on tab 0 and cleared again 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press shows a toast and opens a 2-second window. A second press inside that window
     * calls `finishAffinity`, which closes this activity and those below it in the task with the
     * same affinity.
     */
    private void exit() {
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.to_exit_press_return_key_again), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = Operations.getSharedPreferences();

        // Runs only when the stored `user1` string is non-empty.
        if (!preferences.getString("user1", "").equals("")) {

            if (Connectivity.isConnected(this)) {
                // The listener is tied to this activity and runs on the main thread, so the POST
                // of `playerId` with `add` set to true runs on a new thread. The response is
                // closed, and any failure is ignored.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        String newToken = instanceIdResult.getToken();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    HttpBase httpBase = new HttpBase();

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("playerId", newToken);
                                    jsonObject.put("add", true);

                                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                                    Request request = new Request.Builder()
                                            .url(httpBase.apiPlayerId)
                                            .post(requestBody)
                                            .build();

                                    httpBase.mClient.newCall(request).execute().close();
                                } catch (Exception ignored) {
                                }
                            }
                        }).start();
                    }
                });
            }

            // Uses the same tag filter as `onBackPressed`, then refreshes the profile only if the
            // last remaining fragment in list order is an `AccountDetails`.
            List<Fragment> allFragments = getSupportFragmentManager().getFragments();

            for (int i = 0; i < allFragments.size(); i++) {
                if (!Operations.tagList.contains(allFragments.get(i).getTag())) {
                    allFragments.remove(i);
                    i--;
                }
            }

            if (!allFragments.isEmpty())
                if (allFragments.get(allFragments.size() - 1) instanceof AccountDetails)
                    ((AccountDetails) allFragments.get(allFragments.size() - 1)).getProfileDetails();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab index so that `onRestoreInstanceState` can reselect it.
        outState.putInt("currentTab", currentTab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after `onCreate`, so the saved tab overrides the tab `initTabWidget` chose from the
        // launch intent, and the second argument is -1.
        tab.setCurrentTab(savedInstanceState.getInt("currentTab"), -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
