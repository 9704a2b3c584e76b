/*
 * Sends a login request through GatewayClient, with itself as the delegate, and turns the reply
 * into a User or a failure status for every registered listener. The other methods read, save or
 * delete the stored user through the database helper.
 */
package it.sellevan.app.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.pelsavik.android.JsonObjectCursor;
import com.pelsavik.android.Observable;

import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.User;
import it.sellevan.app.utils.GatewayClient;

import org.json.JSONObject;

public class UserHelper extends Observable<UserHelper.UserHelperListener> implements GatewayClient.Delegate {
    public enum STATUS_CODES {
        SUCCESS,
        CLIENT_ERROR,
        SERVER_ERROR,
        INVALID_CREDENTIAL,
        UNREACHABLE_CLOUD
    }

    public interface UserHelperListener {
        public void on_LoginHelper_LoginSuccess(User user);
        public void on_LoginHelper_LoginFailure(STATUS_CODES status);
    }

    @Override
    public void on_GatewayClient_PostExecute(JSONObject response_json) {
        // A reply without an esito field is reported as CLIENT_ERROR. optInt gives 0 for a missing
        // or non-numeric value, so only an exact 1 counts as success.
        if (!response_json.has("esito")) {
            for (UserHelperListener status_listener: listeners) {
                status_listener.on_LoginHelper_LoginFailure(STATUS_CODES.CLIENT_ERROR);
            }
        } else {
            int esito = response_json.optInt("esito");

            if (esito == 1){
                for (UserHelperListener status_listener: listeners) {
                    // The payload is parsed inside the loop, so each listener gets its own User
                    // built from payload.user, and with no listeners nothing is parsed.
                    JSONObject payload = response_json.optJSONObject("payload");
                    User user = new User(new JsonObjectCursor(payload.optJSONObject("user")));
                    status_listener.on_LoginHelper_LoginSuccess(user);
                }
            } else {
                String message = response_json.optString("message");
                if (message == null) message = "";
                // Matching ignores case but not wording: "Invalid User or Password" maps to
                // INVALID_CREDENTIAL, while a trailing period or any other text stays
                // SERVER_ERROR.
                message = message.toLowerCase();
                STATUS_CODES errorCode = STATUS_CODES.SERVER_ERROR;

                if (message.isEmpty()) {
                    errorCode = STATUS_CODES.SERVER_ERROR;
                } else if (message.equals("invalid user or password")) {
                    errorCode = STATUS_CODES.INVALID_CREDENTIAL;
                }

                for (UserHelperListener status_listener : listeners) {
                    status_listener.on_LoginHelper_LoginFailure(errorCode);
                }
            }
        }
    }

    @Override
    public void on_GatewayClient_Error(GatewayClient.ERRORS error_code) {
        STATUS_CODES status_code = STATUS_CODES.SERVER_ERROR;

        // Only an unknown host is told apart, as UNREACHABLE_CLOUD; every other gateway error
        // becomes SERVER_ERROR. Calls to listeners in this class are not wrapped, so one that
        // throws stops the rest.
        if (error_code == GatewayClient.ERRORS.UNKNOWN_HOST_ERROR) {
            status_code = STATUS_CODES.UNREACHABLE_CLOUD;
        }

        for (UserHelperListener status_listener:  listeners) {
            status_listener.on_LoginHelper_LoginFailure(status_code);
        }
    }

    /**
     * Returns at once; the outcome arrives later through the two delegate methods above. Each call
     * starts a fresh request.
     */
    public void doLogin(String loginUrl) {
        GatewayClient.Delegate delegate = this;

        GatewayClient async_task = new GatewayClient(delegate);
        async_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginUrl);
    }

    public User readSavedUser(Context context) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.getFirstUser();
    }

    public User saveUser(Context context, User user) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.saveUser(user);
    }

    public void doLogout(Context context) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        dbHelper.deleteUser();
    }
}
