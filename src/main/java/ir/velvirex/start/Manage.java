/*
 * Runs once at process start and fills static fields of Operations that other code reads. It loads
 * the app's typefaces from assets, sets a screen ratio, a default map location, map bounds and
 * zoom, builds the price-type list with its parallel name array, and fills the list of fragment
 * tags. It also stores itself in the static context field. attachBaseContext installs MultiDex
 * before onCreate runs.
 */
package ir.velvirex.start;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import androidx.multidex.MultiDex;

import com.google.android.gms.maps.model.LatLng;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.PriceType;
import ir.velvirex.galritro_Operations.Operations;

public class Manage extends Application {

    public static Context context;
    /**
     * Type codes given to the three PriceType entries built in onCreate, in the order fixed, free,
     * startFrom.
     */
    public final static int fixed = 1;
    public final static int free = 2;
    public final static int startFrom = 3;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each call reads a file under assets/fonts; if a file is missing, createFromAsset throws
        // and application start fails.
        Operations.sans_light = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile_Light.ttf");
        Operations.sans = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile.ttf");
        Operations.sans_medium = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile_Medium.ttf");
        Operations.styley = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/styley.ttf");
        Operations.sans_bold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        Operations.sans_fa = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        Operations.sans_fa_medium = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");

        Operations.ratio = 1.776f;

        Operations.DEFAULT_LOCATION = new LatLng(35.682277, 51.364969);
        context = this;

        Operations.chatId = -1;

        Operations.southLatitude = "16.42866725394938";
        Operations.southLongitude = "42.61090982705355";

        Operations.northLatitude = "43.059790386329844";
        Operations.northLongitude = "64.94347695261239";

        Operations.latitude = "30.652855807955127";
        Operations.longitude = "53.77719707787037";

        Operations.zoom = "4.502628";

        // Cleared before filling, so the list holds exactly these three entries. priceTypes then
        // mirrors their names by index, e.g. priceTypes[1] is the name of the free type.
        Operations.priceTypeList.clear();

        PriceType priceType1 = new PriceType();
        priceType1.name = getResources().getString(R.string.fixed);
        priceType1.type = fixed;
        Operations.priceTypeList.add(priceType1);

        PriceType priceType2 = new PriceType();
        priceType2.name = getResources().getString(R.string.free);
        priceType2.type = free;
        Operations.priceTypeList.add(priceType2);

        PriceType priceType3 = new PriceType();
        priceType3.name = getResources().getString(R.string.start_from);
        priceType3.type = startFrom;
        Operations.priceTypeList.add(priceType3);

        Operations.priceTypes = new String[Operations.priceTypeList.size()];
        for (int i = 0; i < Operations.priceTypeList.size(); i++) {
            Operations.priceTypes[i] = Operations.priceTypeList.get(i).name;
        }

        // tagList is filled in add order rather than numeric order: Account "3" comes first and
        // MyStyley "0" is fifth. Several pages share one tag string, e.g. AccountDetails through
        // SupportAndFAQ are all "30", so the list holds repeated values.
        Operations.tagList.clear();
        Operations.MyStyley = "0";
        Operations.SearchPager = "1";
        Operations.Appointments = "2";
        Operations.Account = "3";
        Operations.BlogPager = "4";
        Operations.tagList.add(Operations.Account);
        Operations.tagList.add(Operations.BlogPager);
        Operations.tagList.add(Operations.Appointments);
        Operations.tagList.add(Operations.SearchPager);
        Operations.tagList.add(Operations.MyStyley);

        Operations.AccountDetails = "30";
        Operations.ContactList = "30";
        Operations.AccountReviews = "30";
        Operations.Notifications = "30";
        Operations.WalletAndGift = "30";
        Operations.SupportAndFAQ = "30";
        Operations.tagList.add(Operations.AccountDetails);
        Operations.tagList.add(Operations.ContactList);
        Operations.tagList.add(Operations.AccountReviews);
        Operations.tagList.add(Operations.Notifications);
        Operations.tagList.add(Operations.WalletAndGift);
        Operations.tagList.add(Operations.SupportAndFAQ);

        Operations.ChangePhone = "31";
        Operations.ChangeEmail = "31";
        Operations.tagList.add(Operations.ChangePhone);
        Operations.tagList.add(Operations.ChangeEmail);

        Operations.Wallet = "300";
        Operations.Gift = "301";
        Operations.tagList.add(Operations.Wallet);
        Operations.tagList.add(Operations.Gift);

        Operations.WalletCharge = "302";
        Operations.tagList.add(Operations.WalletCharge);

        Operations.ConfirmPhone = "310";
        Operations.tagList.add(Operations.ConfirmPhone);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }
}
