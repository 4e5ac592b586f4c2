package br.com.quadevo.mdm.libs.android.core.http;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class HttpRequest {

    /**
     * Método que realiza uma chamada ao servidor passando um JSON.
     *
     * @param  json        String JSON que será enviada ao servidor
     * @param  urlName     URL de destino
     * @param  method      Método de envio POST/PUT
     * @param  context     Contexto Android, para que seja possível salvar um Log em arquivo
     *
     * @return Resposta do servidor
     */
    public static String send( String json, String urlName, String method, Context context ) {

        URL url;
        HttpURLConnection connection = null;
        // Up to three attempts, with no delay between them. Any exception, including a non-2xx
        // status, moves to the next attempt. After three failures the method returns null.
        for( int tries = 0; tries < 3; tries++ ) {
            try {

                if (MDMCore.isInDebugMode())
                    Log.v("HANDS/send", String.format( "Sending %s to %s using method %s", json, urlName, method));

                url = new URL(urlName);

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");

                connection.setRequestMethod(method.toUpperCase(Locale.getDefault()));

                OutputStream os = connection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                osw.write(json);
                osw.flush();
                osw.close();
                os.close();

                // Status codes of 400 and above make getInputStream throw, so those go straight to
                // the catch. The status check below covers the other codes outside 2xx, such as 3xx.
                BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder responseOutput = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null)
                    responseOutput.append(line);
                in.close();

                // This runs before the status check, so failed attempts that got a body are also
                // written to the file.
                if( MDMCore.isInDebugMode())
                    Util.logToFile("log_http.txt", String.format("%s %s\nCode:%s\nRequest: %s\nResponse: %s",
                            method, urlName, connection.getResponseCode(), json, responseOutput.toString() ), context );

                if (connection.getResponseCode() < HttpURLConnection.HTTP_OK || connection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    Log.e("HANDS/send", "Error trying to send data:" +
                                String.format(" Response error code: %s.", connection.getResponseCode()) +
                                String.format(" Response: %s.", connection.getContent()) );
                    // Thrown only to reach the catch below and count this as a failed attempt.
                    throw new Exception("Error trying to send data");
                }

                if( MDMCore.isInDebugMode())
                    Log.v("HANDS/send", String.format("Response: %s", responseOutput.toString()));

                // Response lines are joined with no separator.
                return responseOutput.toString();
            } catch (Exception e) {
                Log.e("HANDS/send", "Error requesting data to remote server: ", e);
                if (connection != null)
                    connection.disconnect();
            }
        }
        return null;
    }


    /**
     * GET variant with a single attempt and no retry. Returns null if an IOException occurs.
     */
    public static String send(String urlName, Context context) {
        URL url;
        InputStream inputStream = null;
        String result = null;

        HttpURLConnection urlConn = null;

        try {
            url = new URL(urlName);
            urlConn = (HttpURLConnection) url.openConnection();
            inputStream = new BufferedInputStream(urlConn.getInputStream());
            result = Util.convertInputStreamToString(inputStream);
        }
        catch (IOException e) {
            Log.e("HANDS/send", "Error requesting data to remote server: ", e);
        }
        finally {
            // This is inside finally, so a failed request is also logged, with a null response.
            if( MDMCore.isInDebugMode())
                Util.logToFile("log_http.txt", String.format("GET %s\nResponse: %s", urlName, result ), context );

            if( urlConn != null)
                urlConn.disconnect();
        }

        return result;
    }
}
