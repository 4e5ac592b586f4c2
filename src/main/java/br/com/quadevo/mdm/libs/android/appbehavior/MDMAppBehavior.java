/*
 * Gates device usage analysis on a stored consent flag and reports which apps from a remote list
 * are installed. A dialog stores the user's choice in shared preferences and, on consent, calls
 * start. start asks MDMCore for backend permission and then refreshes the remote list when no copy
 * is cached or the copy is stale. The list lives both in the static currentApps field and in
 * Database, and packages found through PackageManager are queued, with the user's PUID, for a
 * later POST.
 */
package br.com.quadevo.mdm.libs.android.appbehavior;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMUserApp;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMUserApps;
import br.com.quadevo.mdm.libs.android.core.Database;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.http.PermissionResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MDMAppBehavior {

    /**
     * Latest app list. getLastApps sets it, and checkForInstalledApps falls back to the Database
     * copy when it is null or empty.
     */
    private static MDMUserApps currentApps;
    private static List<Object> audiences;

    public static void start(final Context applicationContext){

        // Nothing happens until the consent flag is stored as true, so start does nothing for
        // users who declined or were never asked.
        if(hasPermissionToRun(applicationContext)) {

            audiences =  new ArrayList<>();
            MDMCore.askBackendPermissionToStartService(applicationContext, new PermissionResponse() {
                @Override
                public void onFinished(Boolean canRun) {

                    if (canRun) {

                        // This callback runs on MDMCore's single worker thread, so the network
                        // calls below happen there rather than on the caller's thread.
                        initializeSegmentatedAudience(applicationContext);

                    }

                }
            });

        }

    }

    public static void askPermission(final Activity activity){

        askPermissionCustom(activity, "Permissão de acesso ao uso",
                "Este aplicativo analisa dados do seu aparelho para oferecer publicidade mais relevante ao seus interesses e perfil. Dados pessoais não são acessados.",
                "Permitir","Negar");

    }

    public static void askPermissionCustom(final Activity activity, final String title, final String mensagem, final String positiveButtonTitle, final String negativeButtonTitle){

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(mensagem)
                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The flag must be saved before start, which reads it back through
                        // hasPermissionToRun; apply updates the in-memory preferences at once, so
                        // that read already sees true.
                        setPermission(activity.getApplicationContext(), true);
                        start(activity.getApplicationContext());

                    }
                })
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        setPermission(activity.getApplicationContext(), false);

                    }
                })
                .setCancelable(false)
                .create();

        // With Back and outside taps disabled, the dialog closes only through a button, so a
        // choice is always stored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

            }
        });
        dialog.show();

    }

    public static boolean hasPermissionToRun(Context context){

        // Defaults to false, so an install with no stored choice counts as no consent.
        return context.getSharedPreferences("MDMAppBehaviorPrefs", Context.MODE_PRIVATE).getBoolean("MDMAppBehaviorPermission", false);

    }

    private static void setPermission(Context context, boolean value){

        SharedPreferences prefs = context.getSharedPreferences("MDMAppBehaviorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MDMAppBehaviorPermission", value);
        editor.apply();

    }

    private static void initializeSegmentatedAudience(Context applicationContext) {

        updateAppNamespaces(applicationContext);

    }

    private static void updateAppNamespaces(Context applicationContext) {

        MDMUserApps userApps = Database.read(applicationContext, MDMUserApps.class);

        // A refresh happens only when nothing is cached or the stored update date lies more than
        // 1296000000 milliseconds in the past. With a fresh cached list this path ends here and no
        // installed-app check is made.
        if(userApps == null){

            getLastApps(applicationContext);

        } else if((new Date().getTime()) - userApps.getUpdateDate().getTime() > 1296000000){

            getLastApps(applicationContext);

        }

    }

    private static void getLastApps(Context applicationContext){

        JSONObject jsonResponse = null;

        try{

            // A null response or unparsable JSON leaves jsonResponse null, which the next block
            // turns into an exception so nothing is saved.
            String response = HttpRequest.send("https://mdm-api.example/mdm-ad/appbehavior/conf", applicationContext);

            if(response != null){

                jsonResponse = new JSONObject(response);

            }

        } catch (JSONException e) {
            Log.e("MDM/getLastApps", "API invalid response", e);
        }

        try {

            if (jsonResponse == null) {

                throw new Exception("Error tryng to get apps from remote JSON");

            }

            JSONArray remoteUserApps = jsonResponse.getJSONArray("android");

            // currentApps is replaced before the loop. If an element lacks key or value, getString
            // throws and the loop aborts: currentApps keeps the partial list, while Database keeps
            // the previous one because the save is skipped.
            currentApps = new MDMUserApps();
            currentApps.setUpdateDate(new Date());

            for (int i = 0; i < remoteUserApps.length(); i++) {

                JSONObject next = remoteUserApps.getJSONObject(i);
                String nameSpace = next.getString("key");
                String category = next.getString("value");

                if (nameSpace != null && category != null) {

                    try {

                        currentApps.getApps().add(new MDMUserApp(nameSpace, category));

                    } catch (Exception e) {
                        Log.e("MDM/getLastApps", "Error tryng to save an app", e);
                    }

                }

            }

            Database.save(applicationContext, currentApps, MDMUserApps.class);

        } catch (Exception e) {

            Log.e("MDM/getLastApps", "Error trying to decode JSON response from app appbehavior endpoint", e);

        }

        checkForInstalledApps(applicationContext);

    }

    private static void checkForInstalledApps(Context applicationContext){

        // A PUID is required. MDMCore.callApp stores one only after both backend checks pass, and
        // without it nothing is checked or queued.
        if(MDMCore.getUser(applicationContext) == null || MDMCore.getUser(applicationContext).getPuid() == null){

            Log.e("MDM/checkForInstalled","MDM::checkForInstalledApps Is not possible verify installed apps without a PUID");
            return;

        }

        // An empty or missing in-memory list, for example when the refresh failed before replacing
        // it, is replaced by the Database copy.
        if(currentApps == null ||
                currentApps.getApps().size() <= 0){

            currentApps = Database.read(applicationContext, MDMUserApps.class);

        }

        List<String> installedApps = new ArrayList<>();

        if(currentApps != null &&
                currentApps.getApps() != null &&
                currentApps.getApps().size() > 0){

            for(MDMUserApp next : currentApps.getApps()){

                if (isAppInstalled(applicationContext, next.getNameSpace())) {
                    installedApps.add(next.getNameSpace());
                }

            }

        }

        if(installedApps.size() > 0){

            JSONObject params = new JSONObject();

            try {

                params.put("installed_apps", Util.listToString(installedApps, ","));
                params.put("os", "android");
                params.put("puid", MDMCore.getUser(applicationContext).getPuid());

            }catch (JSONException jsonError ){

                Log.e("MDM/checkForInstalled","MDM::checkForInstalledApps Error during encoding json for checkForInstalledApps.", jsonError);
                return;
            }

            // The report is only added to the persisted Queue, stamped with the current time; this
            // method sends nothing itself.
            Queue.enqueue("https://mdm-api.example/mdm-ad/app/installedapps", params.toString(), "POST",
                    new Date(), applicationContext);

        }

    }

    private static boolean isAppInstalled(Context context, String packageName) {

        boolean isInstalled = false;

        if(context != null) {

            PackageManager pm = context.getPackageManager();

            try {

                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which is how absence is detected; a null context also gives false.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isInstalled = true;

            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
            }

        }

        return isInstalled;

    }

}
