/*
 * Shows the verification notice. Its one button opens LoginActivity and finishes this screen, so
 * back does not return to the notice.
 */
package tic.sensecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import tic.sensecure.R;

/**
 * Shown after a sign-up: the account has to be confirmed through the emailed link, then the user
 * logs in.
 */
public class VerificationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // This is the only view given this listener, so onClick needs no check of the view id.
        findViewById(R.id.back_to_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
