/*
 * Login dialog that reads a username and password, sends them through UserHelper and reports the
 * outcome to registered listeners. onCreateView binds each view field and puts a detached
 * placeholder in place of any id the layout lacks, so later code never dereferences null. A login
 * click hides the keyboard and shows the spinner. It then either starts a helper with a URL built
 * from the credentials, the device's ANDROID_ID and the default language, or shows the
 * invalid-login message for empty fields. The helper calls back through UserHelperListener:
 * success is passed on to listeners, and failure becomes a message shown on the UI thread. The
 * register and forgot-password buttons open configured URLs, and the close button notifies
 * listeners.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavik.android.IObservable;

import it.sellevan.app.database.models.User;
import it.sellevan.app.helpers.UserHelper;
import it.sellevan.app.utils.UrlManager;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.util.ArrayList;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class LoginFormFragment extends DialogFragment implements IObservable<LoginFormFragment.LoginFormFragmentListener>, UserHelper.UserHelperListener {

    private EditText usernameText;
    private EditText passwordText;

    private View loginButton;
    private TextView messageText;
    private View progressBar;

    private ArrayList<LoginFormFragmentListener> listeners = new ArrayList<LoginFormFragmentListener>();

    public LoginFormFragment() {
        // The style must be set before the dialog is created; theme 0 lets DialogFragment choose
        // its default theme for this style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_form, container, false);

        usernameText = (EditText) v.findViewById(R.id.login_form_username);
        // The placeholder is never attached to the window, so typing into it is impossible and
        // reading it gives empty text. A layout without this field therefore always fails the
        // empty-field check.
        if (usernameText == null) {
            usernameText = new EditText(getActivity());
        }

        passwordText = (EditText) v.findViewById(R.id.login_form_password);
        if (passwordText == null) {
            passwordText = new EditText(getActivity());
        }

        // Login button
        loginButton = v.findViewById(R.id.login_form_login_button);
        if (loginButton == null) {
            loginButton = new View(getActivity());
        }

        // Inside the anonymous listeners, this refers to the listener, so the fragment is captured
        // here.
        final LoginFormFragment self = this;
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                self.onLoginButtonClick();
            }
        });

        // Register button
        View registerButton = v.findViewById(R.id.login_form_register_button);
        if (registerButton == null) {
            registerButton = new View(getActivity());
        }

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                self.onRegisterButtonClick();
            }
        });

        // Forgot password Button
        View forgotButton = v.findViewById(R.id.login_form_forgot_button);
        if (forgotButton == null) {
            forgotButton = new View(getActivity());
        }

        forgotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                self.onForgotButtonClick();
            }
        });

        // Message text
        messageText = (TextView) v.findViewById(R.id.login_form_message);
        if (messageText == null) {
            messageText = new TextView(getActivity());
        }
        messageText.setVisibility(View.GONE);

        // Spinner
        progressBar = v.findViewById(R.id.login_form_progressbar);
        if (progressBar == null) {
            progressBar = new View(getActivity());
        }
        progressBar.setVisibility(View.GONE);

        View closeButton = v.findViewById(R.id.login_form_closeButton);
        if (closeButton == null) {
            closeButton = new View(getActivity());
        }

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Each registered listener is told in turn and decides whether to dismiss the
                // dialog.
                for (LoginFormFragmentListener listener : self.listeners) {
                    listener.on_LoginFormFragment_CloseButtonClick(self);
                }
            }
        });

        return v;
    }

    @Override
    public void registerListener(LoginFormFragmentListener listener) {
        // Duplicates are allowed, so a listener registered twice is called twice.
        // unregisterListener removes one occurrence per call.
        this.listeners.add(listener);
    }

    @Override
    public void unregisterListener(LoginFormFragmentListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void on_LoginHelper_LoginSuccess(User user) {
        for (LoginFormFragmentListener listener : listeners) {
            listener.on_LoginFormFragment_LoginSuccess(user);
        }
    }

    @Override
    public void on_LoginHelper_LoginFailure(UserHelper.STATUS_CODES status_code) {
        // The client-error text is the starting value, so any status without its own case keeps
        // it. A SUCCESS status arriving here shows the success text.
        String message = getResources().getString(R.string.message_login_client_error);
        switch(status_code) {
            case SUCCESS:
                message = getResources().getString(R.string.message_login_success);
                break;
            case CLIENT_ERROR:
                message = getResources().getString(R.string.message_login_client_error);
                break;
            case SERVER_ERROR:
                message = getResources().getString(R.string.message_login_server_error);
                break;
            case INVALID_CREDENTIAL:
                message = getResources().getString(R.string.loginfallito);
                break;
            case UNREACHABLE_CLOUD:
                message = getResources().getString(R.string.message_cloud_unreachable);
                break;
            default:
                break;
        }

        final String fMessage = message;

        final LoginFormFragment fragment = this;
        // The view update is posted through runOnUiThread, so this callback may arrive on any
        // thread. getActivity() must still be non-null when it does.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.showMessage(fMessage);
            }
        });
    }

    /**
     * Hiding the spinner here ends both the failure path and the empty-field path.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);

        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    private void onLoginButtonClick() {

        // Clearing focus and hiding the soft keyboard lets the message and spinner be seen.
        usernameText.clearFocus();
        passwordText.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);

        // The previous message is cleared before each new attempt.
        messageText.setVisibility(View.GONE);
        messageText.setText("");
        progressBar.setVisibility(View.VISIBLE);

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // Both fields must be non-empty. For example, username "a" with an empty password shows
        // the invalid-login message and sends no request.
        if (username != null && !username.isEmpty() &&
                password != null && !password.isEmpty())
        {
            // The device's ANDROID_ID is sent with the credentials as the token part of the login
            // URL.
            String token = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getResources());

            // Each click creates a fresh helper that reports back to this fragment, so repeated
            // clicks each produce their own callback.
            UserHelper helper = new UserHelper();
            helper.registerListener(this);
            helper.doLogin(urlManager.getLoginUrl(username, password, token));
        } else {
            showMessage(getResources().getString(R.string.loginfallito));
        }

    }

    private void onRegisterButtonClick() {
        // Opens the configured registration address with ACTION_VIEW, outside the app.
        String registerUrl = getResources().getString(R.string.register_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(registerUrl));
        startActivity(browserIntent);
    }

    private void onForgotButtonClick() {
        // Same ACTION_VIEW flow as registration, using the forgot-password address.
        String registerUrl = getResources().getString(R.string.forgot_password_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(registerUrl));
        startActivity(browserIntent);
    }

    /**
     * Callbacks to the host: a successful login with its User, and a click on the close button.
     */
    public static interface LoginFormFragmentListener {
        void on_LoginFormFragment_LoginSuccess(User user);

        void on_LoginFormFragment_CloseButtonClick(LoginFormFragment loginFormFragment);
    }
}
