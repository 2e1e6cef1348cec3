package com.quarevan.coinmaker;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form-encoded data and parses the reply as one JSON object. The stream, text and result
 * live in static fields shared by every instance, so fetchJson must not run in two places at once.
 */
class JsonHttpClient {
    private static InputStream responseStream = null; // Holds the content stream of the HTTP response
    private static JSONObject response = null; // Holds the JSON parsed from the response text
    private static String responseText = ""; // Holds the text read from the responseStream

    private int retryCount = 0; // Variable to count the retry numbers if connection was unsuccessful

    private void postRequest(String url, List<NameValuePair> dataToSend) {

        try {
            // Create the HTTP client
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Create post request
            HttpPost postRequest = new HttpPost(url);
            // Send the request data to server
            postRequest.setEntity(new UrlEncodedFormEntity(dataToSend));
            // Execute result, getting the data from the server
            HttpResponse httpResponse = httpClient.execute(postRequest);
            // Get the data as a whole
            HttpEntity httpEntity = httpResponse.getEntity();
            // Get data as a readable input stream
            responseStream = httpEntity.getContent();
            // Set the retryCount to 3 if the connection was successful
            // and exit the loop
            retryCount = 3;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Http Error", "Error sending result " + e.toString());
            // Call retryCount variable and increase it by one, shows we have try once
            retryCount++;
        }
    }

    JSONObject fetchJson(String url, List<NameValuePair> dataToSend) {
        // Clear the results of an earlier request
        responseStream = null;
        responseText = "";
        response = null;

        // Those codes below try to get the data from server three times if the connection fails
        do {
            // At most three attempts with no pause between them. Each IOException adds 1 and a
            // success jumps to 3. After three failures responseStream stays null.
            postRequest(url, dataToSend);
        }
        while (retryCount < 3);
        // Set retryCount to zero to use it next time
        retryCount = 0;

        try {
            // Read the stream data
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            // Converting data to a whole string
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            responseText = sb.toString(); // Add the data into a new string

        } catch (Exception e) {
            // When every attempt failed, reading the null stream throws and lands here.
            // responseText stays "", so parsing fails and null is returned.
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            try {
                if (responseStream != null) responseStream.close(); // Close the stream, read or not
            } catch (IOException e) {
                Log.e("Buffer Error", "Error closing stream " + e.toString());
            }
        }

        // Any body that is not a JSON object, including an empty one, gives null.
        try {
            // Take the data into JSONObject from the variable result
            response = new JSONObject(responseText);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        // Return json object
        return response;
    }
}
