/*
 * Sends a JSON body as an HTTP POST to a path under a shared base URL with a token header, and
 * returns the response body as one string, or null on failure or an empty body. For status codes
 * of 400 and above it reads the error stream, so error bodies are returned the same way as success
 * bodies. The Context given to the constructor is shared by showAlert, which builds a one-button
 * dialog, and by a Handler that shows a toast when a message's arg1 is 1. postRequest blocks the
 * calling thread on network I/O and overwrites the public responseStream field on each call.
 */
package com.dallatra.bemydatezambia.connections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApiRequestProcessor {

    private Context _context;
    private static final String TAG = "ProcessRequest";

    public InputStream responseStream;

    public static String baseUrl = "https://payments.example/api/v1/";

    public String postRequest(JSONObject jsonObj, String path, String token) {
        HttpURLConnection urlConnection = null;
        // String.valueOf turns a null jsonObj into the text "null", which is then sent as the
        // body.
        String jParam = String.valueOf(jsonObj);

        BufferedReader reader = null;
        int responseCode = 0;

        try {

            // Enter URL here
            URL url = new URL( baseUrl + path+"/");
            // The target is baseUrl + path + "/", so path "login" ends in "api/v1/login/". A path
            // with its own slashes produces doubled separators. The instrument call wraps the
            // connection so Firebase Performance Monitoring records it.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            // An empty token still sends the header as "Token " with nothing after it.
            urlConnection.setRequestProperty("Authorization", "Token " + token);

            // setDoOutput(true) above needs to be called before this:

            Writer osw = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            // Closing the writer flushes the UTF-8 body and finishes the request, which must
            // happen before getResponseCode is read.
            osw.write(jParam);
            osw.close();

            //Get Response
            responseCode = urlConnection.getResponseCode();

            Log.d(TAG,"ResponseCode"+responseCode);

            // For these codes getInputStream throws IOException, so the error stream is read
            // instead. It can be null when the server sends no body.
            if (responseCode >= 400 ) //error
            {
                responseStream = urlConnection.getErrorStream();
            } else //ok
            {
                responseStream = urlConnection.getInputStream();
            }

            StringBuffer response = new StringBuffer();
            if (responseStream != null) {
                reader = new BufferedReader(new InputStreamReader(responseStream));

                String line;

                // Lines are joined without separators, so a multi-line response loses its
                // newlines.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                // An empty body returns null, the same value as a failure, so callers cannot tell
                // the two apart.
                if(response.length() == 0) {
                    return null;
                }
                String outStream = response.toString();
                Log.i(TAG, "Response from API" + outStream);
                return outStream;
            }

        } catch (IOException e) {
            // Any IOException, including a malformed URL or a failed connect or read, is logged
            // and turned into null.
            Log.i(TAG, "Exception from API" + e);
            e.printStackTrace();
            return null;
        } finally {

            // This block runs even after the returns above, so the connection is always
            // disconnected before the reader is closed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }
        // Reached only when there is no response stream to read.
        return null;
    }

    public ApiRequestProcessor(Context context) {
        this._context = context;
    }

    /**
     * _context must be able to host a dialog, such as an Activity.
     */
    public void showAlert(String title,String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The listener does nothing, and the positive button dismisses the dialog on its own.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.create().show();
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates this object.
     * Messages with any arg1 other than 1 are ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.arg1) {
                case 1:
                    Toast.makeText(_context,
                            "Internet Connection Required!",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

}
