/*
 * Drives a sign-in form. onCreate wires the button and the keyboard's Done or Go action to
 * attemptLogin, which checks the fields and starts one LoginTask at a time. The task disables the
 * button and calls PrineNexApi.authenticate on a background thread. Back on the UI thread it
 * clears loginTask, re-enables the button, and either hands over to onLoginSucceeded or shows the
 * failure Snackbar. The result is set to cancelled first and replaced with OK only on success, so
 * the caller can rely on it.
 */
package com.prinenex.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.material.snackbar.Snackbar;

import unnamed.GcmRegisterTask;
import unnamed.PrineNexApi;

/**
 * Sign-in screen, started for request code 300. The email and password fields are prefilled from
 * PrineNexApplication. A successful Authenticate call stores the session and customer name in
 * prefs "Auth" and the email and password in the default prefs, registers for push messages and
 * returns RESULT_OK. A failed sign-in shows a Snackbar and keeps the form; leaving the screen in
 * any other way returns RESULT_CANCELED.
 */
public class PrineNexLogin extends AppCompatActivity {

    /** The push service, created and kept by GcmRegisterTask. */
    public GoogleCloudMessaging gcm;

    /**
     * Views of activity_login, looked up once in onCreate and used later by the listeners and the
     * task.
     */
    public EditText emailField;
    public EditText passwordField;
    public Button loginButton;

    /** The running sign-in, or null; a second tap while it runs is ignored. */
    public LoginTask loginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anything but a successful sign-in reports a cancelled login.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.sign_in));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);

        // Fields restored by the framework after a configuration change keep what was typed.
        if (savedInstanceState == null) {
            // A null value means nothing is known, and the field is left empty for the user.
            if (PrineNexApplication.email != null) {
                emailField.setText(PrineNexApplication.email);
            }
            if (PrineNexApplication.password != null) {
                passwordField.setText(PrineNexApplication.password);
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either IME action submits, depending on the field's imeOptions; returning false
                // leaves every other action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the sign-in with the trimmed email and the password as typed. An empty email or
     * password focuses that field and shows the failure message without contacting the server.
     */
    public void attemptLogin() {
        // loginTask is cleared only in onPostExecute, so this guard also holds when the keyboard
        // action fires while the button is disabled.
        if (loginTask != null) {
            return;
        }

        // An email made only of spaces trims to empty and is caught by the check below.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Focus goes to the first empty field; when both are empty, that is the email field.
        if (email.length() == 0 || password.length() == 0) {
            (email.length() == 0 ? emailField : passwordField).requestFocus();
            showFailure();
            return;
        }

        loginTask = new LoginTask(email, password);
        loginTask.execute();
    }

    /**
     * Shows R.string.sign_in_failed on the coordinator layout.
     */
    public void showFailure() {
        // Snackbar.make needs a view, so when the layout lacks the coordinator the message is just
        // not shown.
        View anchor = findViewById(R.id.coordinatorLayout);
        if (anchor != null) {
            Snackbar.make(anchor, getString(R.string.sign_in_failed), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Persists what Authenticate left in PrineNexApplication, registers for push messages and
     * closes the screen with RESULT_OK.
     */
    public void onLoginSucceeded() {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so
        // finishing right after does not wait on disk.
        SharedPreferences.Editor auth = getSharedPreferences("Auth", 0).edit();
        auth.putString("Session", PrineNexApplication.session);
        auth.putString("CustomerName", PrineNexApplication.customerName);
        auth.apply();

        // Email and password go to the default prefs, a different file from "Auth".
        SharedPreferences.Editor defaults = PreferenceManager.getDefaultSharedPreferences(this).edit();
        defaults.putString("Email", PrineNexApplication.email);
        defaults.putString("Password", PrineNexApplication.password);
        defaults.apply();

        // The task receives both this activity and the application context, and nothing here
        // cancels it when the screen finishes below.
        new GcmRegisterTask(this, getApplicationContext()).execute();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs Authenticate off the UI thread. Any exception counts as a failed sign-in.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured when the task is created, so later edits to the fields don't change what is
         * sent.
         */
        public final String email;
        public final String password;

        public LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            // Re-enabled in onPostExecute whatever the outcome.
            loginButton.setEnabled(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // A null from authenticate counts as failure, so the Boolean handed to
                // onPostExecute is never null and unboxing it there cannot fail.
                Boolean ok = PrineNexApi.authenticate(email, password);
                return ok != null && ok;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Cleared before anything else so that the next tap can start a new task.
            loginTask = null;
            loginButton.setEnabled(true);
            // Authenticate has already updated PrineNexApplication, so a success is persisted
            // even when the user left the screen meanwhile.
            if (result) {
                onLoginSucceeded();
            } else if (!isFinishing()) {
                showFailure();
            }
        }
    }
}
