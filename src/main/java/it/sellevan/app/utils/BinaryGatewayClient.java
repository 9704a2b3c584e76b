/*
 * Fetches one URL on an AsyncTask background thread and reports on the main thread through the
 * Delegate. doInBackground takes the first parameter as the URL and GETs it with a new client. It
 * either keeps the body as bytes or stores the exception in error. onPostExecute then checks error
 * to choose between the error callback and the result callback.
 */
package it.sellevan.app.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Binary twin of GatewayClient: GETs one URL and hands the whole body to the delegate. A status
 * outside 2xx is an error, so an error page never reaches the delegate as content.
 */
public class BinaryGatewayClient extends AsyncTask<String, Void, byte[]> {

    private Delegate         delegate;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private Exception		error;
    private String			url 		= "";

    public interface Delegate {
        void on_BinaryGatewayClient_PostExecute(byte[] result);
        void on_BinaryGatewayClient_Error(ERRORS error);
    }

    public BinaryGatewayClient(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public static enum ERRORS {
        GENERIC_ERROR,
        UNKNOWN_HOST_ERROR
    }

    @Override
    protected byte[] doInBackground(String... params) {

        byte[] result = null;

        // With no parameters nothing is fetched and error stays null, so the delegate receives a
        // null result as a success.
        if (params.length > 0) {

            this.url = params[0];

            HttpGet getRequest = new HttpGet();

            HttpParams httpParameters = new BasicHttpParams();
            // These are 5 s to connect and 10 s of silence between reads, not a limit on the whole
            // download.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            try {
                URI uri = new URI(url);

                getRequest.setURI(uri);

                HttpResponse response = httpClient.execute(getRequest);

                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();
                // A 404, for instance, becomes an exception whose message is "404" and reaches the
                // delegate as GENERIC_ERROR.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new Exception( String.valueOf(statusCode) );
                }

                // The whole body is held in memory.
                result = EntityUtils.toByteArray(response.getEntity());
            }
            catch (Exception e) {
                // the query string may carry credentials and tokens
                Log.e(this.getClass().getName(), this.url.split("\\?")[0]);
                Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                this.error = e;
            }
            finally {
                // Runs on success and failure alike; the body is already copied out by then.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);

        if ( this.error != null )
        {
            // Only a failed host lookup maps to UNKNOWN_HOST_ERROR; bad statuses, malformed URIs
            // and I/O errors all map to GENERIC_ERROR.
            if ( this.error instanceof UnknownHostException )
            {
                this.delegate.on_BinaryGatewayClient_Error(ERRORS.UNKNOWN_HOST_ERROR);
            }
            else {
                this.delegate.on_BinaryGatewayClient_Error(ERRORS.GENERIC_ERROR);
            }
        }
        else
        {
            // The result may be null here when no URL was given.
            this.delegate.on_BinaryGatewayClient_PostExecute(result);
        }
    }
}
