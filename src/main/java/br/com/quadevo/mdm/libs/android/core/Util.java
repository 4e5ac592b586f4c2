/*
 * Static helpers for the library: date formatting, reading a whole stream into one string, joining
 * lists, email checks, finding the device's market name in a bundled properties asset, and
 * appending timestamped text to a file. The stream reader writes its result to the log only when
 * MDMCore reports debug mode.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Util {
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatDate(Date date) {
        // A null date gives an empty string rather than an exception.
        return (date != null ? formatter.format(date) : "");
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            // readLine strips line terminators and the lines are joined with no separator, so
            // "a\nb" becomes "ab"; bytes are decoded with the platform default charset.
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            // The stream is closed even when reading fails, and the IOException then reaches the
            // caller.
            inputStream.close();
        }

        if( MDMCore.isInDebugMode())
            Log.d("HANDS/convertInputStrea", String.format("Response: %s", result));

        return result;

    }

    public static String listToString(List<String> installedApps, String glue) {
        // Each element is joined with glue between them, so ["a","b"] with "," gives "a,b".
        return TextUtils.join(glue, installedApps);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false without running the pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Looks up the market name of Build.MODEL in assets/devices.ini, falling back to Build.MODEL.
     */
    public static String getDeviceMarketName(Context context) {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        Properties props = new Properties();
        try (InputStream in = assetManager.open("devices.ini")) {
            props.load(in);
            String deviceName = props.getProperty(Build.MODEL);

            // An empty value counts as missing, so the lookup falls back to the raw model.
            if ( deviceName != null && !deviceName.isEmpty() )
            {
                return deviceName;
            }
        }
        catch (Exception e) {
            Log.e("HANDS/ERROR", "Error during device market name identificator", e);
        }
        return Build.MODEL;
    }

    public static void logToFile( String fileName, String logText, Context context ) {
        try {


            File path = context.getExternalFilesDir(null);
            File archive = new File(path, fileName);
            // The stream is opened in append mode, so each call adds an entry after two newlines
            // and a timestamp; any failure is only logged.
            try (FileOutputStream fOut = new FileOutputStream( archive, true)) {
                fOut.write(
                        String.format("\n\n%s%s",
                                DateFormat.format("yyyy-MM-dd HH:mm:ss ", new Date()),
                        logText).getBytes());
            }
        } catch( Exception e ) {
            Log.e( "HANDS/logToFile", "Error logging HTTP request to file", e );
        }
    }
}
