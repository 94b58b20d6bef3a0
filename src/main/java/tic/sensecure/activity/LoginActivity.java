/*
 * Collects email, password and server address, checks them, and signs the user in either online
 * through a QueryTask "login" request or offline by matching cached values in the "REGEDIT"
 * preferences. onCreate wires the views and prefills email and server from those preferences; the
 * sign-in button leads to attemptLogin, whose asynchronous response feeds handleLoginResult. On
 * success, handleLoginResult stores ID, MAIL and SESSIONID, starts saveLoginTimestamp and moves to
 * MainActivity. The shared hub singleton receives the server name and user id for later screens.
 * The values written here are read on the next launch for prefilling and for the offline path.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.QueryTask;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Singleton shared with the other activities; this screen sets its server name and user id.
     */
    private WMSenseHub hub = WMSenseHub.getInstance();
    /**
     * Assigned in onCreate, so attemptLogin and handleLoginResult can only run after onCreate.
     */
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private TextInputEditText emailField, passwordField, serverField;

    /**
     * Asks QueryTask for the user's login_timestamp with userId bound to the placeholder, then
     * caches it three ways. A value of the form yyyy-MM-dd HH:mm:ss is kept raw as DATETIME, as
     * HH:mm:ss in TIMESTAMP and as yy/MM/dd in DATESTAMP. The reply arrives after
     * handleLoginResult has already moved on to MainActivity.
     */
    private void saveLoginTimestamp(String userId) {
        // Local copy of the same preference file as the field, declared final so the listener can
        // capture it.
        final SharedPreferences prefs = getSharedPreferences("REGEDIT", MODE_PRIVATE);
        String query = "SELECT `login_timestamp` FROM `User` WHERE `user_id` = ?";
        new QueryTask(new QueryTask.ResponseListener() {
            @Override
            public void onResponse(String jsonString) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    // Every row writes the same three keys, so with several rows the last
                    // parseable one wins.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String timestamp = jsonObject.getString("login_timestamp");
                        String datetime = timestamp, formattedTime, formattedDate;

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = null;

                        try {
                            date = format.parse(timestamp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A row whose timestamp does not match the pattern is skipped, leaving
                            // the previously cached values untouched.
                            continue;
                        }

                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat df2 = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());

                        formattedTime = df.format(date);
                        formattedDate = df2.format(date);

                        prefs.edit()
                                .putString("DATETIME", datetime)
                                .putString("TIMESTAMP", formattedTime)
                                .putString("DATESTAMP", formattedDate)
                                .apply();

                    }
                } catch (JSONException e) {
                    // Malformed JSON only logs; no preference is written.
                    Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
                }
            }
        }).execute("get", query, userId);
    }

    /**
     * Any positive id counts as success; zero and negatives, including the -1 used for an empty
     * reply, count as failure.
     */
    private void handleLoginResult(int id) {
        if (id > 0) {
            Toast.makeText(getApplicationContext(), "Login Successful", Toast.LENGTH_SHORT).show();
            hub.setUserId(String.valueOf(id));
            // SESSIONID holds the AppUtils.md5 value of the typed password, which the offline
            // branch of attemptLogin later compares against.
            prefs.edit().putString("ID", String.valueOf(id))
                    .putString("MAIL", emailField.getText().toString())
                    .putString("SESSIONID", AppUtils.md5(passwordField.getText().toString()))
                    .apply();

            saveLoginTimestamp(String.valueOf(id));

            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // Finishing removes the login screen, so back from MainActivity does not return here.
            finish();

        } else if (id <= 0) {
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
            // Hides the progress bar and shows the form again so the user can retry.
            AppUtils.crossfadeViews(this, false, progressBar, formLayout);
        }
    }

    /**
     * Validates password, then email, then server. Each failing field gets an error, and focusView
     * ends on the last failure, so focus goes to server before email before password.
     */
    private void attemptLogin() {

        emailField.setError(null);
        passwordField.setError(null);
        serverField.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(passwordField.getText().toString()) || !AppUtils.isLongEnough(passwordField.getText().toString())) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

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

        // focusView is never null here, because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Swaps the form for the progress bar until a result or failure restores it.
            AppUtils.crossfadeViews(this, true, progressBar, formLayout);

            // Save server name
            String server = serverField.getText().toString();
            // The server is stored before any login attempt, so it is prefilled next launch even
            // if login fails.
            hub.setServerName(server);
            prefs.edit().putString("SERVERNAME", server).apply();

            if (hub.isOnline()) {
                new QueryTask(new QueryTask.ResponseListener() {
                    @Override
                    public void onResponse(String userIDString) {
                        // The reply is taken as a numeric user id. For example "42" becomes 42 and
                        // succeeds, while an empty reply stays -1 and fails.
                        Integer userID = -1;
                        if (!TextUtils.isEmpty(userIDString) && !userIDString.equals(""))
                            userID = Integer.valueOf(userIDString);

                        handleLoginResult(userID);
                    }
                }).execute("login", emailField.getText().toString(), AppUtils.md5(passwordField.getText().toString()));
            } else if (emailField.getText().toString().equalsIgnoreCase(prefs.getString("MAIL", "")) &&
                    AppUtils.md5(passwordField.getText().toString()).equalsIgnoreCase(prefs.getString("SESSIONID", ""))) {

                // Offline and the email and hashed password match the cached MAIL and SESSIONID,
                // both compared case-insensitively. The dialog cannot be cancelled, so only OK
                // continues, using the cached ID as the user id.
                new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogStyle)
                        .setCancelable(false)
                        .setTitle("OFFLINE MODE")
                        .setMessage("You're in offline Mode. There'll be some limitations to the app.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                hub.setUserId(prefs.getString("ID", ""));
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }
                        })
                        .create().show();
            } else {
                // Offline with no cached match; the form is restored.
                Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                AppUtils.crossfadeViews(this, false, progressBar, formLayout);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The positive button gets a null listener here and a real one in onShow. getButton only
        // returns the button once the dialog is shown, and this listener keeps dismiss-then-finish
        // in one step.
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("Quit App")
                .setMessage("Do you want to exit the app?")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        finish();
                    }
                });
            }
        });

        alertDialog.show();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        Intent intent;

        // Ids match the four views given this listener in onCreate.
        switch (id) {
            case R.id.new_registration:
                intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
                break;
            case R.id.forgot_password:
                intent = new Intent(LoginActivity.this, ForgotPassword.class);
                startActivity(intent);
                break;
            case R.id.footer:
                // Opens the terms page in an external browser.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.smartlock.example/tnc.html"));
                startActivity(intent);
                break;
            case R.id.sign_in_button:
                attemptLogin();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        formLayout = (LinearLayout) findViewById(R.id.login_form);
        emailField = (TextInputEditText) findViewById(R.id.email);
        passwordField = (TextInputEditText) findViewById(R.id.password);
        serverField = (TextInputEditText) findViewById(R.id.server);
        TextView newAccount = (TextView) findViewById(R.id.new_registration);
        newAccount.setOnClickListener(this);
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);
        TextView footer = (TextView) findViewById(R.id.footer);
        footer.setOnClickListener(this);
        Button signInBtn = (Button) findViewById(R.id.sign_in_button);
        signInBtn.setOnClickListener(this);

        // Same file that saveLoginTimestamp and handleLoginResult write to.
        prefs = getSharedPreferences("REGEDIT", Context.MODE_PRIVATE);

        if (prefs.contains("MAIL") && !TextUtils.isEmpty(prefs.getString("MAIL", ""))) {
            emailField.setText(prefs.getString("MAIL", ""));
        }

        // If the key exists but is empty, the field stays blank and the hub is not set. If the key
        // is absent, the default site fills the field, and the hub is only updated when
        // attemptLogin runs.
        if (prefs.contains("SERVERNAME")) {
            if (!TextUtils.isEmpty(prefs.getString("SERVERNAME", ""))) {
                serverField.setText(prefs.getString("SERVERNAME", ""));
                hub.setServerName(prefs.getString("SERVERNAME", ""));
            }
        } else {
            serverField.setText(getString(R.string.main_website));
        }
    }
}
