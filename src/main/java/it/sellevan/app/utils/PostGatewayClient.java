/*
 * Sends a multipart POST to a URL on an AsyncTask background thread and reports the parsed JSON,
 * or an ERRORS code, to a Delegate. Text and file parts are collected through addParam into a
 * shared MultipartEntityBuilder, which doInBackground turns into the request entity, so every
 * addParam call must come before execute. Failures, including non-2xx statuses, are stored in
 * error and mapped to codes in onPostExecute.
 */
package it.sellevan.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.sellevan.app.database.models.CloudItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PostGatewayClient extends AsyncTask<String, Void, String> {

    private Delegate            delegate;
    private CloudItem           item;
    private String              url;
    /**
     * Accumulates parts across addParam calls and is built into the request entity once, in
     * doInBackground.
     */
    private final MultipartEntityBuilder entityBuilder;
    private Exception           error;
    private Context activity;

    private String userId;
    private String sessionToken;

    public enum ERRORS {
        GENERIC_ERROR,
        UNKNOWN_HOST_ERROR,
    }
    public interface Delegate {
        void on_PostGatewayClient_PostExecute(JSONObject result);
        void on_PostGatewayClient_Error(ERRORS error);
    }

    public PostGatewayClient(Context activity, String userId, String sessionToken, CloudItem item, Delegate delegate)
    {
        this.activity = activity;
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.item = item;
        this.delegate = delegate;

        this.entityBuilder = MultipartEntityBuilder.create();
    }

    @Override
    protected String doInBackground(String... params) {

        String result = null;

        // Without a URL argument nothing is sent, result stays null and error stays unset.
        if (params.length > 0) {

            this.url = params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost();

            try {
                URI uri = new URI(this.url);
                request.setURI(uri);
                request.setEntity(entityBuilder.build());

                HttpResponse response = httpClient.execute(request);

                // Check if server response is valid
                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();
                // Any status outside 200–299 becomes an exception whose message is the code; e.g.
                // 404 becomes "404" and ends as GENERIC_ERROR in onPostExecute.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new Exception( String.valueOf(statusCode) );
                }
                // Pull content stream from response
                BufferedReader inBuffer = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));

                StringBuilder sb = new StringBuilder("");
                String NL = System.getProperty("line.separator");

                String line;
                // Rebuilds the body with the platform line separator appended after each line.
                while ((line = inBuffer.readLine()) != null)
                {
                    sb.append(line).append(NL);
                }
                inBuffer.close();
                result = sb.toString();
            } catch (Exception e) {
                // Kept for onPostExecute, which turns it into an ERRORS code instead of parsing
                // the null result.
                this.error = e;
                // the query string may carry credentials and tokens
                Log.e(this.getClass().getName(), this.url.split("\\?")[0]);
                Log.e(this.getClass().getName(), Log.getStackTraceString(e));
            } finally {
                // Releases the client's connections whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Only two codes exist here: UnknownHostException gives UNKNOWN_HOST_ERROR, and every
        // other stored exception gives GENERIC_ERROR.
        if ( this.error != null )
        {
            if ( this.error instanceof UnknownHostException )
            {
                this.delegate.on_PostGatewayClient_Error(ERRORS.UNKNOWN_HOST_ERROR);
            }
            else if ( this.error instanceof Exception ) {
                this.delegate.on_PostGatewayClient_Error(ERRORS.GENERIC_ERROR);
            }
        }
        else
        {
            JSONObject resultJson;
            try {
                resultJson = new JSONObject();
                resultJson.putOpt("esito", 0);
                resultJson.putOpt("message", "Client error");

                // A body that is not a JSON object throws here and falls to the outer catch, which
                // logs the raw body and reports GENERIC_ERROR.
                resultJson = new JSONObject(result);
                // Delegate exceptions are logged and swallowed, so they do not reach the outer
                // catch and cause a second, error callback.
                try {
                    // fire that result...
                    this.delegate.on_PostGatewayClient_PostExecute(resultJson);
                }
                catch (Exception e) {
                    Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                }

            } catch (Exception e) {
                Log.w(this.getClass().getSimpleName(), this.url.split("\\?")[0]);
                Log.e(this.getClass().getSimpleName(), result, e);
                this.error = e;
                this.delegate.on_PostGatewayClient_Error(ERRORS.GENERIC_ERROR);
            }
        }
    }

    /**
     * Adds a plain text part. It must be called before execute because doInBackground builds the
     * entity from this builder.
     */
    public void addParam(String name, String value)
    {
        this.entityBuilder.addTextBody(name, value);
    }

    /**
     * Adds the File as a file part under name, with the same ordering rule as the text overload.
     */
    public void addParam(String name, File value)
    {
        this.entityBuilder.addPart(name, new FileBody(value));
    }
}
