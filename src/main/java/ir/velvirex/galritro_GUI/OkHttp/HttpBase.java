/*
 * Builds the app's REST endpoint URLs and the one OkHttpClient used to call them. The same object
 * serves as that client's interceptor and authenticator: getResponse adds a bearer token header to
 * every outgoing request, and authenticate reacts to a 401 by logging in again with the stored
 * user name and password. A successful login stores a new token that later requests pick up. A
 * rejected login clears the stored credentials, unregisters the device id with the server and
 * restarts the app at the splash screen. The token lives both in the mAccessToken field and in
 * shared preferences.
 */
package ir.velvirex.galritro_GUI.OkHttp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.scottyab.aescrypt.AESCrypt;

import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Manage;
import ir.velvirex.start.Splash;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

public class HttpBase implements Authenticator,Interceptor {
    /**
     * Static, so every instance shares it; it is held only while the logout task is scheduled, not
     * while that task runs.
     */
    static final  Object syncLock=new Object();
    /**
     * Field initializers run in textual order, so these base URLs must stay declared before the
     * endpoint fields built from them; apiLogin sits at the domain root instead.
     */
    public String BASE_URL = Operations.Domain + "/webservice/api/v1";
    public String BASE_URL_2 = Operations.Domain + "/webservice/api/v2";

    //auth
    public String apiLogin = Operations.Domain + "/webservice/auth/token";
    public String apiRegisterUser = BASE_URL + "/Account/RegisterUser";
    public String apiConfirmPhone = BASE_URL + "/Account/ConfirmPhone";
    public String apiRequestCode = BASE_URL + "/Account/RequestCode";
    public String apiRecoverPassword = BASE_URL + "/Account/RecoverPassword";
    public String apiSetPassword = BASE_URL + "/Account/SetPassword";
    public String apiChangeEmail = BASE_URL + "/Account/email";

    //main
    public String apiGetFirstPageInfo = BASE_URL + "/profile";
    public String apiGetHistoryAndPopularServices = BASE_URL + "/profile/searchhistory";
    public String apiSuggestionServicesAndBusiness = BASE_URL + "/search/suggestion?filter=";
    public String apiGetSearchByParameters(String startDate,String endDate,int time,int gender,int serviceTypeId
            ,String searchText,String latitude1,String longitude1,String latitude2,String longitude2,boolean loadServiceTypes
            ,String startId)
    {
        // The -1 sentinels become empty query values: gender 2 gives ForFemale=true with ForMale
        // and ForChilds empty, and gender -1 leaves all three empty.
        String _isMale="",_isFemale="",_isChild="";
        if (gender!=-1){
            if (gender==1)
                _isMale="true";
            if (gender==2)
                _isFemale="true";
            if (gender==3)
                _isChild="true";
        }
        // serviceTypeId and time use the same -1 rule, so time -1 with serviceTypeId 4 yields
        // "&ServiceTypeId=4" and "&Time=". The string arguments are appended as passed.
        return BASE_URL_2 + "/search/biz?ForMale="+_isMale+"&ForFemale="+_isFemale+"&ForChilds="+_isChild+"&ServiceTypeId="+(serviceTypeId==-1?"":String.valueOf(serviceTypeId))
                + "&SearchText="+searchText+"&Latitude1="+latitude1+"&Longitude1="+longitude1+"&Latitude2="+latitude2+
                "&Longitude2="+longitude2+"&StartDate="+startDate+"&EndDate="+endDate+"&Time="+(time==-1?"":String.valueOf(time))+
                "&LoadServiceTypes="+loadServiceTypes+"&startId="+startId;
    }

    //salon
    public String apiGetBarberPageInfo = BASE_URL + "/biz/summary/";
    /**
     * URLs ending in "/" or "=" are prefixes; callers append an id or query value to them.
     */
    public String apiGetServiceList = BASE_URL + "/service/list/";
    public String apiGetBarberPageDetails = BASE_URL + "/biz/detail/";
    public String apiListForService = BASE_URL + "/staff/listForService";
    public String apiPortfolioList = BASE_URL + "/portfolio/list/";
    public String apiPlayerId=BASE_URL+"/Account/playerid";

    public String apiGetSalonComments(int id, int startId) {
        // For example, id 5 with startId -1 gives ".../comment/list?id=5&startId=", asking for the
        // first page.
        return BASE_URL + "/comment/list?id=" + id + "&startId=" + (startId == -1 ? "" : String.valueOf(startId));
    }


    //profile
    public String apiProfilePhoto=BASE_URL+"/Account/Image";
    public String apiProfileInfo = BASE_URL + "/Account/info";
    public String apiProfileDetails = BASE_URL + "/Account/detail";
    public String apiUpdateProfileDetails = BASE_URL + "/Account/detail";
    public String apiLike = BASE_URL + "/portfolio/favourite";
    public String apiProfileFavorite = BASE_URL + "/profile/favourite";
    public String apiSendComment = BASE_URL + "/comment/create";
    public String apiUpdateComment = BASE_URL + "/comment/update";

    //date time
    public String apiCreateAppointment = BASE_URL + "/appointment/user/create";
    public String apiUpdateAppointment = BASE_URL + "/appointment/user/update";

    //appointment
    public String apiListAppointment = BASE_URL + "/appointment/user/list";
    public String apiListMoreAppointment = BASE_URL + "/appointment/user/more?";
    public String apiGetNotifications = BASE_URL + "/profile/Messages?startId=";
    public String apiSeenNotification = BASE_URL + "/profile/Messages/seen/";
    public String apiNotificationCount = BASE_URL + "/profile/Messages/count";
    public String apiAppointmentDetail = BASE_URL + "/appointment/user/detail/";

    public String apiGetMessages = BASE_URL + "/chat/supports?startId=";
    public String apiSendMessage = BASE_URL + "/chat/create";
    public String apiCheckStatusAppointment = BASE_URL + "/appointment/checkstatus";
    public String apiGetMessageCount = BASE_URL + "/chat/count";
    public String apiGetUserComments = BASE_URL + "/comment/user/list?startId=";

    //pay
    public String apiPayCreate = BASE_URL + "/pay/user/create";
    public String apiChargeWallet = BASE_URL + "/profile/charge";
    public String apiGetWalletOrGift(int source, int startId) {
        // startId -1 again leaves the value empty; source is always sent as a number.
        return BASE_URL + "/profile/wallet/transactions?source=" + source + "&startId=" + (startId == -1 ? "" : String.valueOf(startId));
    }
    public String apiCancelAppointment(int id, boolean confirmed) {
        return BASE_URL + "/appointment/user/cancel/" + id + "?confirmed=" + confirmed;
    }
    public  String apiGetInvoice(int bizId, String timepriceIds, int id){
        // bizId and id use the -1 empty rule and timepriceIds is appended as given, so (-1, "12",
        // 7) gives "/invoice?bizId=&timepriceIds=12&id=7".
        return BASE_URL + "/invoice?bizId=" + (bizId == -1 ? "" : String.valueOf(bizId)) + "&timepriceIds="+timepriceIds + "&id=" + (id == -1 ? "" : String.valueOf(id));

    }
    public  String apiStartPay(int groupId, int client){
        return BASE_URL + "/appointment/user/startpay/" + groupId + "?client=" + client;

    }

    //other
    public String apiSupportAndFaq=BASE_URL+"/support/faqitems?foruser=true";
    public String apiReportAppointment=BASE_URL+"/support/appointmentreport";
    public String apiGetBlogCategories=BASE_URL+"/blogCategory/list";
    public String apiGetBlogList(int startId, int categoryId) {
        // The ternary mixes a String and an int, so the result is an Object that string
        // concatenation prints either way.
        return BASE_URL + "/blogpost/list?startId="+(startId==-1?"":startId)+"&categories="+(categoryId==-1?"":categoryId);
    }
    public String apiBlogDesc=Operations.Domain + "/mag/detail/";
    public String apiCheckMessage(String version,String lastMessage){
        return BASE_URL + "/app/Messages?version="+version+"&lastMessage="+lastMessage+"&app=1";
    }
    public String apiCheckUpdates(int version){
        return BASE_URL + "/app/updates?version="+version+"&app=1";
    }

    /**
     * Read by getResponse for every request and replaced by authenticate after a successful login,
     * which is why one instance must act as both interceptor and authenticator.
     */
    private String mAccessToken = "";
    public OkHttpClient mClient;
    /**
     * Set on the first 401 and never reset, so each instance attempts the automatic login at most
     * once; later 401s reach the final return null and OkHttp hands the 401 back to the caller.
     */
    private boolean tokenRefreshed = false;
    private SharedPreferences preferences;

    public HttpBase() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        preferences = Operations.getSharedPreferences();
        // The token is loaded once here; a token saved to preferences by another instance is not
        // seen until a new HttpBase is built.
        mAccessToken = preferences.getString("access_token", "");
        // Registering this object as both authenticator and interceptor gives every call on
        // mClient the token header and the 401 handling.
        mClient = builder.authenticator(this).
                addInterceptor(this)
                .build();
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (response.code() == 401 && !tokenRefreshed) {
            tokenRefreshed = true;
            try {
                // A separate plain client is used so the login call neither passes through this
                // interceptor nor re-enters authenticate if it also fails.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();
                String userName = preferences.getString("user1", "");
                // The password is stored encrypted under "user2" and is decrypted with AESCrypt
                // just before use.
                String password = AESCrypt.decrypt("user2", preferences.getString("user2", ""));
                String type = "1";
                // Builds an OAuth-style password grant form; both user name and password are
                // URL-encoded as UTF-8 so characters such as "&" or "=" cannot break the form.
                String str = "grant_type=password&type=" + type + "&username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), str);
                Request request = new Request.Builder().url(apiLogin)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
                Response res = client.newCall(request).execute();
                // On 200 the new token is kept in memory and persisted, but the request that got
                // the 401 is not repeated: execution falls through to the IOException below and
                // only later calls carry the new token.
                if (res.code() == 200) {
                    JSONObject jsonObject = new JSONObject(res.body().string());
                    mAccessToken = jsonObject.getString("access_token");
                    if (preferences != null) {
                        preferences.edit().putString("access_token", mAccessToken).apply();
                    }
                } else if (res.code() == 400) {
                    // Stored credentials were rejected: log the user out and restart from the splash screen
                    synchronized (syncLock){
                        // The logout work is posted to the main thread with a 100 ms delay because
                        // it starts an activity; authenticate itself runs on an OkHttp worker
                        // thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Once one run clears isLogin, any further scheduled runs exit
                                // here, so several parallel 400 responses lead to a single logout.
                                if (!Operations.getSharedPreferences().getBoolean("isLogin", false))
                                    return;
                                try {
                                    OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(30, TimeUnit.SECONDS)
                                            .writeTimeout(30, TimeUnit.SECONDS)
                                            .readTimeout(30, TimeUnit.SECONDS).build();
                                    final JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("add", false);
                                    jsonObject.put("userName", Operations.getSharedPreferences().getString("user1", ""));
                                    jsonObject.put("isUser", true);
                                    RequestBody body1 = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                                    // The unregister request is built before the editor below
                                    // clears access_token, so it still carries the old token.
                                    final Request request = new Request.Builder()
                                            .url(apiPlayerId)
                                            .addHeader("Authorization", "Bearer " + preferences.getString("access_token", ""))
                                            .post(body1).build();
                                    SharedPreferences.Editor editor = Operations.getSharedPreferences().edit();
                                    editor.putString("user1", "");
                                    editor.putString("user2", "");
                                    editor.putString("access_token", "");
                                    editor.putBoolean("isLogin", false);
                                    editor.apply();
                                    // The device token is fetched asynchronously, so the
                                    // credentials are cleared and the splash screen is launched
                                    // without waiting for the unregister call.
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            try {
                                                jsonObject.put("playerId", instanceIdResult.getToken());
                                                // The callback runs on the main thread, where
                                                // Android forbids network calls, so the blocking
                                                // execute runs on a new thread.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The body is built again, now with the device id.
                                                            client.newCall(request.newBuilder().post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())).build()).execute();
                                                        } catch (Exception ee) {
                                                        }
                                                    }
                                                }).start();
                                            } catch (Exception ee) {
                                            }
                                        }
                                    });
                                    Intent intent = new Intent(Manage.context, Splash.class);
                                    // CLEAR_TASK only has an effect together with NEW_TASK; with
                                    // both set, Splash becomes the only activity in the task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Manage.context.startActivity(intent);
                                } catch (Exception ee) {
                                }
                            }
                        },100);
                    }
                    // Returning null tells OkHttp not to retry, so the caller receives the
                    // original 401 response.
                    return null;
                }
            } catch (Exception e) {
            }
            // Reached after a 200 login, after any other login status, or after any exception in
            // the try block; the swallowed exceptions all end here and surface to the caller as an
            // IOException.
            throw new IOException();
        }
        // Non-401 challenges, and any 401 after the one refresh attempt, are not retried.
        return null;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response=null;
        // A failed attempt is repeated once through the same chain; if the second attempt also
        // throws, that exception reaches the caller.
        try {
            response=getResponse(chain);

        }catch (Exception e){
            response=getResponse(chain);
        }
        return  response;


    }
    private Response getResponse(Chain chain)throws IOException{
        Request.Builder builder = chain.request().newBuilder();
        // With no token both headers are left off, so before login requests go out without
        // Authorization and without the market header.
        if (!mAccessToken.isEmpty()) {
            builder = builder.addHeader("Authorization", "Bearer " + mAccessToken)
                    .addHeader("market", Operations.market+"-1");
        }
        return chain.proceed(builder.build());
    }
}
