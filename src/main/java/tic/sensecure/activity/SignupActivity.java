/*
 * Collects a name, email, password (twice) and server address, checks them locally, and submits a
 * signup query when they pass and the hub reports being online. The server's text reply decides
 * what happens next. onCreate makes this activity the click listener and focus listener for every
 * control and pre-fills email and server from the "REGEDIT" preferences. attemptSignup validates
 * the fields and stores the normalised server address in both the hub and the preferences. It then
 * starts a QueryTask whose listener passes the reply to showResult, which either moves on to
 * VerificationActivity or reports the failure and brings the form back.
 */
package tic.sensecure.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.model.QueryTask;
import tic.sensecure.crypto.AppUtils;

/**
 * One instance handles clicks for the footer and signup button and focus changes for all five
 * inputs, dispatching on the view it receives.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * These two views are swapped by AppUtils.crossfadeViews, called with true when a request
     * starts and with false when it fails.
     */
    private ProgressBar progressBar;
    private LinearLayout formLayout;

    private TextInputEditText nameField;
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private TextInputEditText confirmField;
    private TextInputEditText serverField;

    private SharedPreferences preferences;
    /**
     * The hub is fetched at construction, so it exists before onCreate copies a saved server
     * address into it.
     */
    private WMSenseHub senseHub;

    public SignupActivity() {
        super();
        senseHub = WMSenseHub.getInstance();
    }

    /**
     * The reply is matched case-insensitively against fixed server messages, and only the
     * confirmation-sent message moves forward. finish() takes signup off the back stack, so Back
     * from verification does not return here. Any other text, including one that is not
     * recognised, shows a toast and brings the form back for another try.
     */
    private void showResult(String result) {
        if (result.equalsIgnoreCase("Your Confirmation link Has Been Sent To Your Email Address")) {
            Toast.makeText(getApplicationContext(), "Your Confirmation link Has Been Sent To Your Email Address.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, VerificationActivity.class));
            finish();
        } else {
            if (result.equalsIgnoreCase("Cannot send Confirmation link to your e-mail address")) {
                Toast.makeText(getApplicationContext(), "Cannot send Confirmation link to your e-mail address", Toast.LENGTH_SHORT).show();
            } else if (result.equalsIgnoreCase("username or email already exist")) {
                Toast.makeText(getApplicationContext(), "Username/Email already exist", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "ERROR!!!", Toast.LENGTH_SHORT).show();
            }
            AppUtils.crossfadeViews(this, false, progressBar, formLayout);
        }
    }

    private void attemptSignup() {
        nameField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);
        confirmField.setError(null);

        // Every check runs even after one fails, so all invalid fields show their errors at once.
        // focusView is overwritten each time, so the last failing check in this order gets focus.
        // For example, an empty name plus an invalid email leaves focus on the email field.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(nameField.getText().toString())) {
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
            cancel = true;
        }

        // The empty test comes first, so the || short-circuits and isValidEmail only ever sees
        // non-empty text.
        if (TextUtils.isEmpty(emailField.getText().toString()) || !AppUtils.isValidEmail(emailField.getText().toString())) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (TextUtils.isEmpty(serverField.getText().toString())) {
            serverField.setError(getString(R.string.error_field_required));
            focusView = serverField;
            cancel = true;
        }

        // The minimum-length rule comes from AppUtils.isLongEnough and is applied the same way to
        // the confirmation field below.
        if (TextUtils.isEmpty(passwordField.getText().toString()) || !AppUtils.isLongEnough(passwordField.getText().toString())) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmField.getText().toString()) || !AppUtils.isLongEnough(confirmField.getText().toString())) {
            confirmField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }
        // A mismatch is reported on the confirmation field. Two matching passwords that are too
        // short have already failed the length checks above.
        if (!passwordField.getText().toString().equals(confirmField.getText().toString())) {
            confirmField.setError(getString(R.string.error_mismatch_password));
            focusView = confirmField;
            cancel = true;
        } else {
            if (!confirmField.getText().toString().equals(passwordField.getText().toString())) {
                passwordField.setError(getString(R.string.error_mismatch_password));
                focusView = passwordField;
                cancel = true;
            }
        }

        // cancel is only set together with focusView, so focusView is non-null whenever this
        // branch runs.
        if (cancel) {
            focusView.requestFocus();
        } else {
            AppUtils.crossfadeViews(this, true, progressBar, formLayout);

            String serverName = serverField.getText().toString();
            if (!serverName.contains("http://") && !serverName.contains("https://")) {
                serverName = "http://" + serverName;
            }
            // The address is saved before the request is sent, so onCreate reuses it next time
            // even if signup fails or the device is offline.
            senseHub.setServerName(serverName);
            preferences.edit().putString("SERVERNAME", serverName).apply();

            if (senseHub.isOnline()) {
                // The listener forwards the reply to showResult. The task gets the literal
                // "activity_signup" followed by name, email and the AppUtils.md5 hash of the
                // password, never the typed password itself.
                new QueryTask(new QueryTask.ResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        showResult(result);
                    }
                }).execute(
                        "activity_signup",
                        nameField.getText().toString(),
                        emailField.getText().toString(),
                        AppUtils.md5(passwordField.getText().toString()));
            } else {
                // The dialog cannot be cancelled, so OK is the only way out. OK dismisses it and
                // leaves the screen through onBackPressed without restoring the form.
                new AlertDialog.Builder(SignupActivity.this, R.style.MyAlertDialogStyle)
                        .setCancelable(false)
                        .setTitle("OFFLINE MODE")
                        .setMessage("You're in offline Mode. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The footer text opens the terms page in whichever app handles ACTION_VIEW for that
            // address.
            case R.id.footer: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/tnc.html"));
                startActivity(intent);
                break;
            }
            case R.id.signup_button: {
                attemptSignup();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        progressBar = (ProgressBar) findViewById(R.id.signup_progress);
        formLayout = (LinearLayout) findViewById(R.id.signup_form);

        nameField = (TextInputEditText) findViewById(R.id.name);
        nameField.setOnFocusChangeListener(this);
        emailField = (TextInputEditText) findViewById(R.id.email);
        emailField.setOnFocusChangeListener(this);
        passwordField = (TextInputEditText) findViewById(R.id.password1);
        passwordField.setOnFocusChangeListener(this);
        confirmField = (TextInputEditText) findViewById(R.id.password2);
        confirmField.setOnFocusChangeListener(this);
        serverField = (TextInputEditText) findViewById(R.id.server);
        serverField.setOnFocusChangeListener(this);

        TextView terms_link = (TextView) findViewById(R.id.footer);
        terms_link.setOnClickListener(this);
        Button signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(this);

        // This is the same "REGEDIT" file that attemptSignup writes SERVERNAME into; MAIL is only
        // read here.
        preferences = getSharedPreferences("REGEDIT", Context.MODE_PRIVATE);
        if (preferences.contains("MAIL")) {
            if (!TextUtils.isEmpty(preferences.getString("MAIL", ""))) {
                emailField.setText(preferences.getString("MAIL", ""));
            }
        }
        // The default from R.string.main_website is used only when the key is absent. A stored
        // empty string leaves the field blank and does not touch the hub.
        if (preferences.contains("SERVERNAME")) {
            if (!TextUtils.isEmpty(preferences.getString("SERVERNAME", ""))) {
                serverField.setText(preferences.getString("SERVERNAME", ""));
                // The saved address goes into the hub right away, so it is set even if the user
                // never submits the form.
                senseHub.setServerName(preferences.getString("SERVERNAME", ""));
            }
        } else {
            serverField.setText(getString(R.string.main_website));
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Each field shows a prompt hint while focused and goes back to its label when focus
        // leaves. The server field's resting hint is a literal string, not a resource.
        if (view == nameField) {
            if (focused)
                nameField.setHint(R.string.hint_name);
            else
                nameField.setHint(R.string.name);
        } else if (view == emailField) {
            if (focused)
                emailField.setHint(R.string.hint_email);
            else
                emailField.setHint(R.string.prompt_email);
        } else if (view == passwordField) {
            if (focused)
                passwordField.setHint(R.string.hint_password);
            else
                passwordField.setHint(R.string.create_password);
        } else if (view == confirmField) {
            if (focused)
                confirmField.setHint(R.string.hint_password);
            else
                confirmField.setHint(R.string.retype);
        } else if (view == serverField) {
            if (focused)
                serverField.setHint(R.string.prompt_server);
            else
                serverField.setHint("http://www.vendor.example");
        }
    }
}
