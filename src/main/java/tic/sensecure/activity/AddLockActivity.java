/*
 * Lets the user register a lock with the server. The BLE search button opens FindBleActivity for a
 * result, and onActivityResult copies the chosen device's name and MAC into fields and labels.
 * Tapping one of six images picks the lock type and enlarges only that image. The add button runs
 * addLock, which validates the form and, when online, sends a registration query with the last
 * known location. On a success reply it hands RESULT_OK back to its caller and closes.
 */
package tic.sensecure.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.QueryTask;

public class AddLockActivity extends AppCompatActivity implements View.OnClickListener {
    private WMSenseHub senseHub;
    /**
     * serialNo and macAddress stay null until a device comes back from FindBleActivity. lockType
     * is set by image taps, or defaulted to "lock" in addLock.
     */
    private String serialNo, macAddress = null, lockType;

    private ProgressBar progressBar;
    private TextInputEditText lockNameInput;
    private ImageView imageOne, imageTwo, imageThree, imageFour, imageFive, imageSix;
    private TextView serialNoText, macAddressText;

    /**
     * The hub singleton is fetched in the constructor, so it is ready before onCreate and every
     * click handler.
     */
    public AddLockActivity() {
        senseHub = WMSenseHub.getInstance();
    }

    /**
     * Errors from a previous attempt are cleared first. The three checks then run in a fixed
     * order, and each failing one sets its error and overwrites focusView. For example, with the
     * name and serial both empty, both get marked and focus lands on the serial label, the later
     * check. The serial and MAC checks read the label text, which onActivityResult fills with a
     * prefix plus the value.
     */
    public void addLock() {
        View focusView = null;
        boolean fail = false;

        lockNameInput.setError(null);
        serialNoText.setError(null);
        macAddressText.setError(null);

        if (TextUtils.isEmpty(lockNameInput.getText().toString())) {
            lockNameInput.setError(getString(R.string.error_field_required));
            focusView = lockNameInput;
            fail = true;
        }

        if (TextUtils.isEmpty(serialNoText.getText().toString())) {
            serialNoText.setError(getString(R.string.error_field_required));
            focusView = serialNoText;
            fail = true;
        }

        if (TextUtils.isEmpty(macAddressText.getText().toString())) {
            macAddressText.setError(getString(R.string.error_field_required));
            focusView = macAddressText;
            fail = true;
        }

        // This is reached when no image was tapped, and it gives the same value as the sixth
        // image.
        if (lockType == null)
            lockType = "lock";

        // When validation passes but the hub reports offline, no request is sent and no message is
        // shown.
        if (fail) {
            focusView.requestFocus();
        } else if (senseHub.isOnline()) {
            // The location falls back to 0.0, 0.0 when the tracker has no last fix, so the query
            // always gets numeric strings.
            double lat = 0.0, lng = 0.0;
            Location loc = WMSenseHub.getLocationTracker().getLastLocation();
            if (loc != null) {
                lat = loc.getLatitude();
                lng = loc.getLongitude();
            }

            // The progress bar stays up until a reply arrives, and onResponse hides it first,
            // whatever the reply says.
            AppUtils.setProgressVisible(progressBar, true);


            // Argument order is action, typed name, device name (the serial number), MAC, lat,
            // lng, user id, initial state "Unlocked", type and "0".
            // Replies are matched case-insensitively against exact server texts. Only a success
            // finishes the screen, so after a duplicate serial the user can retry.
            new QueryTask(new QueryTask.ResponseListener() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onResponse(String result) {
                    AppUtils.setProgressVisible(progressBar, false);
                    // The result bundle carries "result" = "ok" alongside RESULT_OK for the screen
                    // that started this one.
                    if (result.equalsIgnoreCase("Lock Registered")) {
                        Toast.makeText(AddLockActivity.this, "Lock Registered", Toast.LENGTH_LONG).show();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", "ok");
                        setResult(RESULT_OK, new Intent().putExtras(bundle));
                        finish();
                    } else if (result.equalsIgnoreCase("Lock Serial No. already exist")) {
                        Toast.makeText(AddLockActivity.this, "Lock Serial No. already exist", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(AddLockActivity.this, "ERROR!!!", Toast.LENGTH_LONG).show();
                }
            }).execute("add_lsno_desc", lockNameInput.getText().toString(), serialNo, macAddress, String.valueOf(lat), String.valueOf(lng), senseHub.getUserId(), "Unlocked", lockType, "0");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one onClick uses to start FindBleActivity. The "name" and "mac"
        // keys match the extras that FindBleActivity.onDeviceClick puts. The fields keep the bare
        // values for the query, while the labels show them with a caption.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Bundle b;
            if ((b = data.getExtras()) != null) {
                serialNo = b.getString("name");
                macAddress = b.getString("mac");
                serialNoText.setText(String.format("Lock Serial No. : \n%s", b.getString("name")));
                macAddressText.setText(String.format("Mac Address: \n%s", b.getString("mac")));
            } else {
                Log.e("ALA", "null");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both sizes are read from dimension resources as pixels and truncated to int. New
        // LayoutParams are built on every click, even for the button cases that do not use them.
        int size = (int) getResources().getDimension(R.dimen.enlarge);
        int smallSize = (int) getResources().getDimension(R.dimen.normal);
        LinearLayout.LayoutParams size_big = new LinearLayout.LayoutParams(size, size);
        LinearLayout.LayoutParams size_small = new LinearLayout.LayoutParams(smallSize, smallSize);
        // The two button cases return early, as do unknown ids, so the log at the end runs only
        // after an image tap.
        switch (v.getId()) {
            case R.id.search_ble_button:
                startActivityForResult(new Intent(this, FindBleActivity.class), 2);
                return;
            case R.id.button_add_lock:
                addLock();
                return;
            // The images map in order to bike, cupboard, locker, gate, door and lock. Each case
            // enlarges its own image and resets the other five to the normal size, so only one
            // looks selected.
            case R.id.image_one:
                lockType = "bike";
                imageOne.setLayoutParams(size_big);
                imageTwo.setLayoutParams(size_small);
                imageThree.setLayoutParams(size_small);
                imageFour.setLayoutParams(size_small);
                imageFive.setLayoutParams(size_small);
                imageSix.setLayoutParams(size_small);
                break;
            case R.id.image_two:
                lockType = "cupboard";
                imageOne.setLayoutParams(size_small);
                imageTwo.setLayoutParams(size_big);
                imageThree.setLayoutParams(size_small);
                imageFour.setLayoutParams(size_small);
                imageFive.setLayoutParams(size_small);
                imageSix.setLayoutParams(size_small);
                break;
            case R.id.image_three:
                lockType = "locker";
                imageOne.setLayoutParams(size_small);
                imageTwo.setLayoutParams(size_small);
                imageThree.setLayoutParams(size_big);
                imageFour.setLayoutParams(size_small);
                imageFive.setLayoutParams(size_small);
                imageSix.setLayoutParams(size_small);
                break;
            case R.id.image_four:
                lockType = "gate";
                imageOne.setLayoutParams(size_small);
                imageTwo.setLayoutParams(size_small);
                imageThree.setLayoutParams(size_small);
                imageFour.setLayoutParams(size_big);
                imageFive.setLayoutParams(size_small);
                imageSix.setLayoutParams(size_small);
                break;
            case R.id.image_five:
                lockType = "door";
                imageOne.setLayoutParams(size_small);
                imageTwo.setLayoutParams(size_small);
                imageThree.setLayoutParams(size_small);
                imageFour.setLayoutParams(size_small);
                imageFive.setLayoutParams(size_big);
                imageSix.setLayoutParams(size_small);
                break;
            case R.id.image_six:
                lockType = "lock";
                imageOne.setLayoutParams(size_small);
                imageTwo.setLayoutParams(size_small);
                imageThree.setLayoutParams(size_small);
                imageFour.setLayoutParams(size_small);
                imageFive.setLayoutParams(size_small);
                imageSix.setLayoutParams(size_big);
                break;
            default:return;
        }
        // This logs the type just chosen, which addLock will send.
        Log.e("ALA", lockType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Click listeners are set on the search button, the six images and the add button, all
        // routed to onClick.
        setContentView(R.layout.activity_addlock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.search_ble_button).setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.add_lock_progress);
        // The progress bar starts hidden and is only shown once a registration request is sent.
        AppUtils.setProgressVisible(progressBar, false);

        lockNameInput = (TextInputEditText) findViewById(R.id.input_lock_name);

        imageOne = (ImageView) findViewById(R.id.image_one);
        imageOne.setOnClickListener(this);

        imageTwo = (ImageView) findViewById(R.id.image_two);
        imageTwo.setOnClickListener(this);

        imageThree = (ImageView) findViewById(R.id.image_three);
        imageThree.setOnClickListener(this);

        imageFour = (ImageView) findViewById(R.id.image_four);
        imageFour.setOnClickListener(this);

        imageFive = (ImageView) findViewById(R.id.image_five);
        imageFive.setOnClickListener(this);

        imageSix = (ImageView) findViewById(R.id.image_six);
        imageSix.setOnClickListener(this);

        serialNoText = (TextView) findViewById(R.id.lock_serial_no);

        macAddressText = (TextView) findViewById(R.id.lock_mac_address);

        findViewById(R.id.button_add_lock).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key. The call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
