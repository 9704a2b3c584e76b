/*
 * Fetches a URL with HTTP GET on an AsyncTask background thread and hands the parsed JSON back to
 * a Delegate on the UI thread. doInBackground stores the target in url and any thrown exception in
 * error. onPostExecute and onCancelled then read error to choose between the result callback and
 * an ERRORS code. The static getPayload is applied separately to a received result: it checks the
 * esito flag and pulls out a payload array, throwing GatewayClientException with a code instead of
 * returning null.
 */
package it.sellevan.app.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayClient extends AsyncTask<String, Void, String> {

    /**
     * onPostExecute always makes exactly one callback on this delegate; onCancelled makes one only
     * when error is set.
     */
    private Delegate         delegate;
    /**
     * Written on the background thread by doInBackground and read afterwards on the UI thread. A
     * non-null value skips JSON parsing in onPostExecute.
     */
    private Exception		error;
    /**
     * Stays empty until doInBackground copies the first execute argument into it, so getUrl
     * returns "" before the task runs.
     */
    private String			url 		= "";

    public interface Delegate {
        void on_GatewayClient_PostExecute(JSONObject result);
        void on_GatewayClient_Error(ERRORS error);
    }

    public GatewayClient(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public static enum ERRORS {
        GENERIC_ERROR,
        UNKNOWN_HOST_ERROR,
        CLIENT_ERROR,
        SERVER_ERROR,
        GATEWAY_TIMEOUT
    }

    /**
     * Carries an ERRORS code so callers of getPayload can tell a malformed envelope (CLIENT_ERROR)
     * from a server-reported failure (SERVER_ERROR). onCancelled passes GATEWAY_TIMEOUT through
     * and turns every other code into CLIENT_ERROR.
     */
    public static class GatewayClientException extends Exception {

        private ERRORS errorCode;

        public GatewayClientException(ERRORS errorCode) {
            super();
            this.errorCode = errorCode;
        }

        public ERRORS getErrorCode() {
            return this.errorCode;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Checks the envelope in order: esito must exist, then equal 1, then the payload array must be
     * found. With name set, payload must be an object holding an array under that key; e.g.
     * {"esito":1,"payload":{"items":[…]}} with name "items" returns that array. With name null,
     * payload must itself be an array. A present but non-numeric esito reads as 0 through optInt
     * and is reported as SERVER_ERROR.
     */
    public static JSONArray getPayload(JSONObject result, String name) throws GatewayClientException {
        if (!result.has("esito")) {
            Log.e(GatewayClient.class.getName(), String.format("CLIENT ERROR MESSAGE: node \"%s\" not found", "esito"));
            throw new GatewayClientException(ERRORS.CLIENT_ERROR);
        }
        if (result.optInt("esito") != 1) {
            String message = result.optString("message", "");
            Log.e(GatewayClient.class.getName(), String.format("SERVER ERROR MESSAGE: %s", message));
            throw new GatewayClientException(ERRORS.SERVER_ERROR);
        }
        // esito positivo
        JSONArray retVal;
        if (name != null) {
            JSONObject payload = result.optJSONObject("payload");
            if (payload == null) {
                Log.e(GatewayClient.class.getName(), String.format("CLIENT ERROR MESSAGE: node \"%s\" not found", "payload"));
                throw new GatewayClientException(ERRORS.CLIENT_ERROR);
            }
            retVal = payload.optJSONArray(name);
            if (retVal == null) {
                Log.e(GatewayClient.class.getName(), String.format("CLIENT ERROR MESSAGE: node \"%s\" not found", name));
                throw new GatewayClientException(ERRORS.CLIENT_ERROR);
            }
        } else {
            retVal = result.optJSONArray("payload");
            if (retVal == null) {
                Log.e(GatewayClient.class.getName(), String.format("CLIENT ERROR MESSAGE: node \"%s\" not found", "payload"));
                throw new GatewayClientException(ERRORS.CLIENT_ERROR);
            }
        }
        return retVal;

    }

    @Override
    protected String doInBackground(String... params) {

        String result = null;

        // With no arguments nothing is fetched, null is returned and error stays unset.
        if (params.length > 0) {

            this.url = params[0];

            HttpGet getRequest = new HttpGet();

            HttpParams httpParameters = new BasicHttpParams();
            // Allows 5000 ms to connect and 10000 ms of read inactivity; a timeout exception ends
            // up in error like any other failure.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            try {
                URI uri = new URI(url);

                getRequest.setURI(uri);

                HttpResponse response = httpClient.execute(getRequest);

                BufferedReader inBuffer = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));

                StringBuilder sb = new StringBuilder("");
                String NL = System.getProperty("line.separator");

                String line = null;
                // Rebuilds the body line by line with the platform separator, so line endings are
                // normalised and a non-empty body always ends with a separator.
                while ((line = inBuffer.readLine()) != null)
                {
                    sb.append(line).append(NL);
                }
                inBuffer.close();
                result = sb.toString();
            }
            catch (Exception e) {
                // the query string may carry credentials and tokens
                Log.e(this.getClass().getName(), this.url.split("\\?")[0]);
                // Every failure, including timeouts and malformed URIs, is kept only here; the
                // returned value stays null.
                this.error = e;
            }
            finally {
                // Runs on success and failure alike, so each task releases its own client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // UnknownHostException maps to UNKNOWN_HOST_ERROR. Any other stored exception is
        // necessarily an Exception and maps to GENERIC_ERROR.
        if ( this.error != null )
        {
            if ( this.error instanceof UnknownHostException )
            {
                this.delegate.on_GatewayClient_Error(ERRORS.UNKNOWN_HOST_ERROR);
            }
            else if ( this.error instanceof Exception ) {
                this.delegate.on_GatewayClient_Error(ERRORS.GENERIC_ERROR);
            }
        }
        else
        {
            JSONObject resultJson = null;
            try {
                resultJson = new JSONObject();
                resultJson.putOpt("esito", 0);
                resultJson.putOpt("message", "Client error");

                // Parsing replaces the object built just above. A parse failure jumps to the outer
                // catch and is reported as GENERIC_ERROR.
                resultJson = new JSONObject(result);
                // Exceptions thrown by the delegate's own handler are logged and swallowed here.
                // They are therefore not reported as a parse error and trigger no second callback.
                try {
                    // fire that result...
                    this.delegate.on_GatewayClient_PostExecute(resultJson);
                }
                catch (Exception e) {
                    Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                }

            } catch (Exception e) {
                Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                this.error = e;
                this.delegate.on_GatewayClient_Error(ERRORS.GENERIC_ERROR);
            }
        }
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);

        // Uses the same mapping as onPostExecute plus the GatewayClientException codes. With error
        // still null, for example when cancelled before any failure, no callback is made.
        if ( this.error instanceof UnknownHostException )
        {
            this.delegate.on_GatewayClient_Error(ERRORS.UNKNOWN_HOST_ERROR);
        }
        else if ( this.error instanceof GatewayClientException ) {
            GatewayClientException gwException = (GatewayClientException) this.error;
            if ( gwException.getErrorCode() == ERRORS.GATEWAY_TIMEOUT )
                this.delegate.on_GatewayClient_Error(ERRORS.GATEWAY_TIMEOUT);
            else
                this.delegate.on_GatewayClient_Error(ERRORS.CLIENT_ERROR);
        }
        else if ( this.error instanceof Exception ) {
            this.delegate.on_GatewayClient_Error(ERRORS.GENERIC_ERROR);
        }

    }
}
