/*
 * Requests a password-reset link for an email address. onCreate pre-fills the address from the
 * stored "MAIL" preference. The button runs resetPassword, which validates the address, crossfades
 * from the form to the progress bar and, if online, sends a "forgot_password" query. When offline
 * it shows a dialog that closes the screen instead. The footer text opens a fixed web page.
 */
package tic.sensecure.activity;

import android.app.AlertDialog;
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
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.QueryTask;

public class ForgotPassword extends AppCompatActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextInputEditText emailInput;
    private LinearLayout formLayout;
    private WMSenseHub senseHub;

    public ForgotPassword() {
        senseHub = WMSenseHub.getInstance();
    }

    /**
     * An empty address and one that AppUtils.isValidEmail rejects get the same error. On failure,
     * focus moves to the email field and nothing is sent.
     */
    private void resetPassword() {
        View focusView = null;
        boolean fail = false;

        emailInput.setError(null);


        if (TextUtils.isEmpty(emailInput.getText().toString()) || !AppUtils.isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            fail = true;
        }

        if (fail) {
            focusView.requestFocus();
        } else {
            // The crossfade to the progress bar happens before the online check. On the offline
            // path the form stays hidden while the dialog is shown and then the screen closes.
            AppUtils.crossfadeViews(this, true, progressBar, formLayout);

            if (senseHub.isOnline()) {
                new QueryTask(new QueryTask.ResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        // Success is recognised only by this exact reply text, ignoring case. On
                        // success the screen closes and returns to the previous one; otherwise the
                        // form comes back for another try.
                        if (result.equalsIgnoreCase("A New Link Has Been Sent To Your Email Address")) {
                            Toast.makeText(getApplicationContext(), "A New Link Has Been Sent To Your Email Address", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        } else {
                            Toast.makeText(getApplicationContext(), "ERROR!!!", Toast.LENGTH_SHORT).show();
                            AppUtils.crossfadeViews(ForgotPassword.this, false, progressBar, formLayout);
                        }
                    }
                }).execute("forgot_password", emailInput.getText().toString());
            } else {
                // The dialog cannot be cancelled, so only its OK button dismisses it, and that
                // also leaves the screen.
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert).setCancelable(false).setTitle("OFFLINE MODE").setMessage("You're in offline Mode. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                }).create().show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_button:
                resetPassword();
                break;
            case R.id.footer:
                // The footer hands a fixed web address to whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/tnc.html")));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        progressBar = (ProgressBar) findViewById(R.id.forgot_progress);
        formLayout = (LinearLayout) findViewById(R.id.forgot_password_form);
        emailInput = (TextInputEditText) findViewById(R.id.email);
        ((TextView) findViewById(R.id.footer)).setOnClickListener(this);
        ((Button) findViewById(R.id.forgot_password_button)).setOnClickListener(this);

        // The email is pre-filled only when the "REGEDIT" preferences hold a non-empty "MAIL"
        // value.
        SharedPreferences prefs = getSharedPreferences("REGEDIT", MODE_PRIVATE);
        if (prefs.contains("MAIL") && !TextUtils.isEmpty(prefs.getString("MAIL", "")))
            emailInput.setText(prefs.getString("MAIL", ""));
    }
}
