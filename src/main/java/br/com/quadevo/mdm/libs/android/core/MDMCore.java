/*
 * Holds the shared device user record and decides, on one background thread, whether the ad
 * services may run. getUser builds the record from its Database copy, device data and the
 * MDMConfig.properties asset. askBackendPermissionToStartService then asks the doorbell endpoint,
 * which on a new positive answer also calls ur, and then the act endpoint. When both answers are
 * true it requests a PUID through callApp before notifying the waiting callbacks. Answers are
 * cached in the record and saved through Database, and key/value data can be stored, optionally
 * encrypted, in a persisted store on the same thread.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.http.PermissionResponse;
import br.com.quadevo.mdm.libs.android.core.models.MDMData;
import br.com.quadevo.mdm.libs.android.core.models.MDMDataStore;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.security.Locker;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MDMCore {

    private static Boolean debugMode = false;
    /**
     * Cached user record shared by every method here; getUser fills it, and the doorbell, ur, act
     * and app calls update and save it. The private calls read it directly, so getUser must have
     * run first, as askBackendPermissionToStartService ensures.
     */
    private static MDMUser mdmUser;
    private static ExecutorService executorService;
    /**
     * Callbacks waiting for a permission check. Every outcome of the check notifies all of them
     * and then replaces the list with an empty one.
     */
    private static List<PermissionResponse> responses = new ArrayList<>();

    /**
     * The pool has one thread, so tasks submitted here run one at a time in submission order;
     * registerData and the permission check rely on that.
     */
    public static ExecutorService getExecutor(){

        if(executorService == null){

            executorService = Executors.newFixedThreadPool(1);

        }

        return executorService;
    }

    public static Boolean isInDebugMode(){

        return debugMode;

    }

    @SuppressLint("HardwareIds")
    public static MDMUser getUser(Context context){

        // Only the first call builds the record; later calls return the cached one whatever
        // context is passed.
        if(mdmUser == null) {

            mdmUser = Database.read(context, MDMUser.class);

            if(mdmUser == null){

                mdmUser = new MDMUser();

            }

            Properties prop = new Properties();

            // If the properties asset cannot be read, the cache is cleared and null returned, so
            // the next call tries again from scratch.
            try(InputStream in = context.getAssets().open("MDMConfig.properties")){

                prop.load(in);

            } catch (Exception e) {

                Log.e("MDM/initializeSegment", String.format("MDM::initializeSegmentatedAudience: Configuration file %s does not exists in assets path or is not filled correctly", "MDMConfig.properties"));
                mdmUser = null;
                return null;
            }

            mdmUser.setPhoneModel(Util.getDeviceMarketName(context));
            mdmUser.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            mdmUser.setClientId("YOUR_CLIENT_ID");
            mdmUser.setAudiences(null);
            mdmUser.setPublisherId(prop.getProperty("MDM_PUBLISHER"));
            mdmUser.setAppId(prop.getProperty("MDM_APP_BUNDLE"));
            mdmUser = Database.save(context, mdmUser, MDMUser.class);

        }

        return mdmUser;

    }

    public static void askBackendPermissionToStartService(final Context applicationContext, final PermissionResponse response){

        // The check runs on the single worker thread, so its HTTP calls run there, and the
        // callbacks are invoked on that thread, never on the caller's.
        MDMCore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                responses.add(response);

                // The check proceeds only when this callback is the only one listed; each
                // completed run clears the list, and runs never overlap on the single thread.
                if(responses.size() <= 1) {

                    // Without a user record, for example when MDMConfig.properties is missing,
                    // every waiting callback gets false.
                    if (MDMCore.getUser(applicationContext) == null) {

                        for (PermissionResponse _response : responses) {

                            if (_response != null)
                                _response.onFinished(false);
                        }

                        responses = new ArrayList<>();

                    } else {

                        Boolean doorbell;
                        try{
                            // An exception from callDoorbell ends the check with false for every
                            // callback, and act is never asked.
                            doorbell = callDoorbell(applicationContext);
                        }catch (Exception e){
                            if(MDMCore.isInDebugMode()){
                                Log.d("MDM/askPermissionToSt","Doorbell response false");
                            }

                            for (PermissionResponse _response : responses) {

                                if (_response != null)
                                    _response.onFinished(false);
                            }
                            responses = new ArrayList<>();
                            return;
                        }

                        Boolean act;
                        try{
                            act = callAct(applicationContext);
                        }catch (Exception e){
                            // An exception escaping callAct counts as refusal, unlike the network
                            // failures callAct handles itself, which count as allowed.
                            act = false;
                        }

                        if(MDMCore.isInDebugMode()){
                            Log.d("MDM/askPermissionToSt",String.format("ACT response %s",act));
                        }

                        // callApp finishes before the callbacks run, so a callback such as
                        // MDMAppBehavior's can already read the PUID it stored.
                        if(doorbell && act) {

                            callApp(applicationContext);

                        }

                        for(PermissionResponse _response : responses){

                            if(_response != null)
                                _response.onFinished(doorbell && act);
                        }

                        responses = new ArrayList<>();

                    }

                }

            }
        });
    }

    /**
     * A stored true with a date is reused with no expiry, and a stored false only within one day
     * of its date. The day is measured as an absolute difference, so a clock set back also counts;
     * otherwise the server is asked. Example: a false stored 30 hours ago is past DAY_IN_MILLIS,
     * so the request is sent again.
     */
    private static Boolean callDoorbell(Context context) throws Exception {

        JSONObject params = new JSONObject();

        try{

            params.put("duid", mdmUser.getDeviceId());
            params.put("apid", mdmUser.getAppId());

        }catch (Exception e){

            Log.e("MDM/callDoorbell","Error trying to create JSON for DOORBELL", e);
            return false;

        }

        Boolean comeIn;

        if(mdmUser.getComeIn() != null && mdmUser.getComeInDate() != null && mdmUser.getComeIn()){

            if(isInDebugMode())
                Log.v("MDM/callDoorbell",String.format("CACHED COME_IN %s",mdmUser.getComeIn()));

            comeIn = mdmUser.getComeIn();
        }else if(mdmUser.getComeIn() != null && mdmUser.getComeInDate() != null && !mdmUser.getComeIn() && Math.abs((new Date()).getTime() - mdmUser.getComeInDate().getTime()) <= DateUtils.DAY_IN_MILLIS){

            if(isInDebugMode())
                Log.v("MDM/callDoorbell",String.format("CACHED COME_IN %s",mdmUser.getComeIn()));

            comeIn = mdmUser.getComeIn();
        }else{

            if(isInDebugMode())
                Log.v("MDM/callDoorbell","Calling DOORBELL from remote server");

            // No response, a JSON error or a failed ur call all store false with a null date. Both
            // cache branches need a date, so such a false is never reused and the next check asks
            // again.
            String response = HttpRequest.send(params.toString(), "https://mbh-api.example/mbh-ad/doorbell", "POST", context);

            if(response != null){

                try{

                    JSONObject json = new JSONObject(response);

                    if(json.has("comein")){

                        mdmUser.setComeIn(json.getBoolean("comein"));
                        mdmUser.setComeInDate(new Date());

                        if(mdmUser.getComeIn()){
                            if(!callUr(context)){
                                mdmUser.setComeIn(false);
                                mdmUser.setComeInDate(null);
                            }
                        }

                        Log.v("MDM/callDoorbell",String.format("NOT CACHED COME_IN %s",mdmUser.getComeIn()));
                    }

                }catch (JSONException e){

                    Log.e("MDM/callDoorbell", "Error decoding doorbell response. ", e);
                    mdmUser.setComeIn(false);
                    mdmUser.setComeInDate(null);
                }
            }else {

                mdmUser.setComeIn(false);
                mdmUser.setComeInDate(null);

            }
            mdmUser = Database.save(context, mdmUser, MDMUser.class);

            if( mdmUser == null){

                Log.e("MDM/callDoorbell","Unable to save mdmUser during doorbell authorization");
                comeIn = false;

            }else{

                // Boolean.TRUE.equals maps a null comeIn to false, which happens when the response
                // had no comein field and none was stored before.
                comeIn = Boolean.TRUE.equals(mdmUser.getComeIn());
            }
        }

        return comeIn;
    }

    /**
     * Registers device, model, publisher, app and OS version. Success needs a non-empty euid,
     * stored with the current time, while every failure sets ur to false with a null date. The
     * record is saved either way, and without a user record false is returned with no request.
     */
    private static Boolean callUr(Context context){

        Boolean ur = false;

        if(mdmUser != null){

            JSONObject json = new JSONObject();

            try{
                json.put("duid",mdmUser.getDeviceId());
                json.put("dev",mdmUser.getPhoneModel());
                json.put("cuid",mdmUser.getPublisherId());
                json.put("apid",mdmUser.getAppId());
                json.put("os","android");
                json.put("osv", Build.VERSION.RELEASE);

                String response = HttpRequest.send(json.toString(), "https://mbh-api.example/mbh-ad/v2/ur", "POST", context);

                if(response != null){
                    JSONObject respJson = new JSONObject(response);

                    if(respJson.has("euid") && respJson.getString("euid") != null && !respJson.getString("euid").isEmpty()){
                        mdmUser.setUr(true);
                        mdmUser.setUrDate(new Date());
                        mdmUser.setEuid(respJson.getString("euid"));

                        if(isInDebugMode())
                            Log.i("MDM/callUr", "UR called correctly. User/Device/App associated.");

                    }else{
                        Log.e("MDM/callUr", "Fail calling UR endpoint. This app cannot be associated to this device.");
                        mdmUser.setUr(false);
                        mdmUser.setUrDate(null);
                    }

                }else{
                    Log.e("MDM/callUr", "Fail calling UR endpoint. This app cannot be associated to this device.");
                    mdmUser.setUr(false);
                    mdmUser.setUrDate(null);
                }

            }catch (Exception e){
                mdmUser.setUr(false);
                mdmUser.setUrDate(null);
                Log.e("MDM/callUr", "JSON enconding error", e);
            }

            Database.save(context, mdmUser, MDMUser.class);
            ur = mdmUser.getUr();

        }

        return ur;
    }

    /**
     * Unlike callDoorbell, both true and false answers are reused within a day of actDate, as long
     * as both are stored.
     */
    private static Boolean callAct(Context context){

        Boolean act;

        // Se estiver em cache não chama a API novamente
        if(mdmUser.getAct() != null && mdmUser.getActDate() != null && Math.abs((new Date()).getTime() - mdmUser.getActDate().getTime()) <= DateUtils.DAY_IN_MILLIS){

            if(isInDebugMode())
                Log.v("MDM/callAct",String.format("CACHED ACT %s",mdmUser.getAct()));

            act = mdmUser.getAct();

        }else {

            JSONObject json = new JSONObject();

            try {

                json.put("duid", mdmUser.getDeviceId());
                json.put("cuid", mdmUser.getPublisherId());
                json.put("apid", mdmUser.getAppId());

                String response = HttpRequest.send(json.toString(), "https://mbh-api.example/mbh-ad/v2/act", "POST", context);

                if (response != null) {
                    JSONObject respJson = new JSONObject(response);

                    String cachedApid = "";

                    if(respJson.has("apid")){
                        cachedApid = respJson.getString("apid");
                    }

                    if(respJson.has("euid") && respJson.getString("euid") != null && !respJson.getString("euid").isEmpty()){
                        mdmUser.setEuid(respJson.getString("euid"));
                    }

                    if (respJson.has("act")) {

                        // An active response bound to a different app id is treated as not allowed
                        if(respJson.getBoolean("act") && !cachedApid.equals(mdmUser.getAppId())){

                            mdmUser.setAct(false);
                        }else{
                            mdmUser.setAct(respJson.getBoolean("act"));
                        }

                        // Only a response carrying act sets the date, so only such answers are
                        // cached; a response without act leaves the stored values untouched.
                        mdmUser.setActDate(new Date());

                    }

                } else {

                    // No response, or any exception, stores true with a null date: this check
                    // allows the service, and the missing date keeps the answer out of the cache
                    // so the next check asks again.
                    mdmUser.setAct(true);
                    mdmUser.setActDate(null);

                }

            } catch (Exception e) {
                mdmUser.setAct(true);
                mdmUser.setActDate(null);
                Log.e("MDM/callAct","Error encoding JSON", e);
            }

            Database.save(context, mdmUser, MDMUser.class);
            act = mdmUser.getAct();

        }

        return act;
    }

    /**
     * Asks for a PUID only until one is stored. It returns early when getUser yields nothing or a
     * PUID already exists, and only a response with a puid field changes and saves the record.
     */
    private static void callApp(Context context){

        MDMCore.getUser(context);

        if(mdmUser == null || mdmUser.getPuid() != null){
            return;
        }

        JSONObject json = new JSONObject();

        try{

            // The puid is always null at this point, and org.json's put drops the key for a null
            // value, so the request carries no puid.
            json.put("puid",mdmUser.getPuid());
            json.put("duid", mdmUser.getDeviceId());
            json.put("clientId",mdmUser.getClientId());
            json.put("publisherId", mdmUser.getPublisherId());
            json.put("apid", mdmUser.getAppId());

        }catch (Exception e){
            Log.e("MDM/getUser", "Error during JSON creation", e);
            return;
        }

        String response = HttpRequest.send(json.toString(), "https://mdm-api.example/mdm-ad/app", "POST", context);

        if(response != null){

            try{

                JSONObject respJson = new JSONObject(response);

                if(respJson.has("puid")){

                    mdmUser.setPuid(respJson.getString("puid"));
                    mdmUser = Database.save(context, mdmUser, MDMUser.class);

                }

            }catch (Exception e){
                Log.e("MDM/getUser", "Error decoding JSON response.", e);
            }

        }


    }


    /**
     * Register public key/value in Persist Sequence
     * @param key - the data key - [0-9 a-z _ -]
     * @param data - the data value - [String:String]
     * @param encrypted - boolean - determinates if the data value must be encrypted before save in Persist Sequence
     */
    public static void setData(final String key, final String data, final Boolean encrypted, Context context){

        // Encryption is used only when the flag is true and key and data are non-null; otherwise
        // the value goes to registerData as plain text, so a null flag, for example, stores it
        // unencrypted.
        if(encrypted != null && encrypted && key != null && data != null){

            MDMCore.setEncryptedData(key, data, context);

        }else{

            MDMCore.registerData(key, data, false, context);

        }

    }

    /**
     * Register public key/value pair in Persist Sequence
     * @param key - the data key - [0-9 a-z _ -]
     * @param data - the data value - [String:String]
     * @param encrypted - whether the data value is already encrypted
     */
    private static void registerData(final String key, final String data, final Boolean encrypted, final Context context){

        if(key != null && !key.isEmpty() && data != null && encrypted != null){

            // Example: key "User Name!" becomes "username": it is lower-cased, then every
            // character outside 0-9, a-z, _ and - is removed.
            final String finalKey = key.toLowerCase().replaceAll("[^0-9a-z_-]", "");

            // The read, add and save run on the single worker thread, so two registerData calls
            // never interleave and lose an entry.
            MDMCore.getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    MDMDataStore dataStore = Database.read(context, MDMDataStore.class);

                    if(dataStore == null){

                        dataStore = new MDMDataStore();

                    }

                    dataStore.add( new MDMData(finalKey, data, encrypted, new Date()));

                    Database.save(context, dataStore, MDMDataStore.class);

                }
            });
        }
    }

    /**
     * Register public key/value pair in Persist Sequence AN ENCRYPT BEFORE PERSIST
     * @param key - the data key - [0-9 a-z _ -]
     * @param data - the data value
     */
    private static void setEncryptedData(String key, String data, Context context){

        try {

            // Any failure, including a missing hands.key asset, is only logged, and the value is
            // not stored at all, not even as plain text.
            String encryptedData = Locker.lockMobile(context.getAssets().open("hands.key"), data);
            MDMCore.registerData(key, encryptedData, true, context);

        }catch (Exception e){
            Log.e("MDM/setEncryptedData", "MDM::setEncryptedData: Error during data encryption.", e);
        }

    }

    /**
     * Saves the user e-mail address
     */
    public static void setPUE(String email, Context context){

        if(Util.isValidEmail(email)){
            setData("email", email, true, context);
        }else{

            Log.e("MDM/setPUE", "Invalid e-mail");

        }

    }

    /**
     * Saves user's phone number
     */
    public static void setPUT(String phone, Context context){

        // Example: "+1 (23) 456-7890" becomes "+1(23)456-7890"; only digits, parentheses, hyphens
        // and plus signs are kept.
        phone = phone.replaceAll("[^0-9\\(\\)\\-\\+]","");
        setData("phone", phone, true, context);

    }

    /**
     * Obtain the android advertiser ID of the user
     * @return String with the user's AdvertisingId
     */
    public static String getAndroidAdvertiserId(Context applicationContext){

        String adId = null;

        try {

            // getAdvertisingIdInfo may not be called on the main thread; that and any other
            // exception leave the result null.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
            adId = adInfo.getId();

        }catch (Exception e){

            Log.e("MDM/SegmentationTran", "SegmentationTransport::getAndroidAdvertiserId -> Error during AndroidAdvertiserId generation: ", e);

        }

        return adId;
    }
}
