/*
 * Static helpers for Android screens: a broadcast filter for the BLE service's connection and data
 * actions, an MD5 hex string, a dialog that leads to location settings, a crossfade between a
 * layout and a progress bar, network and Bluetooth LE checks, and two text input checks. They keep
 * no state and do not call one another, so each acts only on the Context, Activity, views or
 * strings passed in.
 */
package tic.sensecure.crypto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import tic.sensecure.R;

public class AppUtils {

	/**
	 * A receiver registered with this filter gets only these six action strings, so they must
	 * match the sender's strings exactly.
	 */
	public static IntentFilter createGattFilter() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("BLESERVICE.ACTION_GATT_CONNECTED");
        filter.addAction("BLESERVICE.ACTION_GATT_DISCONNECTED");
        filter.addAction("BLESERVICE.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("BLESERVICE.ACTION_DATA_CHANGED");
		filter.addAction("BLESERVICE.ACTION_DATA_SET");
		filter.addAction("BLESERVICE.ACTION_GATT_CONNECTING");
		return filter;
	}

	public static String md5(String pInput) {
		try {
			MessageDigest lDigest = MessageDigest.getInstance("MD5");
			lDigest.update(pInput.getBytes());
			// Signum 1 reads the 16 digest bytes as a non-negative number; toString(16) drops
			// leading zeros, so the result has fewer than 32 hex digits when the top digest byte
			// is below 0x10.
			BigInteger lHash = new BigInteger(1, lDigest.digest());
			return lHash.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable; the caller then gets an empty string, not null.
		return "";
	}

	/**
	 * A new dialog is built on every call and shown only when the GPS provider is off; if the
	 * location service is null, nothing is shown.
	 */
	public static void promptEnableGps(final Activity activity) {
		LocationManager lm = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		final AlertDialog gpsDialog = new AlertDialog.Builder(
				activity, R.style.MyAlertDialogStyle).setTitle("Turn On Location")
				.setMessage("Please turn on GPS Location to enable lock location")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Intent gpsSetting = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Started for a result with request code 151, so the calling Activity's
						// onActivityResult receives that code when the user comes back.
						activity.startActivityForResult(gpsSetting,
								151);
					}
				})
				.setNegativeButton("Back",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create();
		if (null != lm) {

			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsDialog.show();
			} else {
				if (gpsDialog.isShowing()) {
					gpsDialog.dismiss();
				}
			}
		}
	}

	/**
	 * With cross true the layout fades to alpha 0 and the progress bar to alpha 1; with false the
	 * reverse. Visibility is set again in onAnimationEnd, so each view ends GONE or VISIBLE in
	 * step with its final alpha.
	 */
	public static void crossfadeViews(Context context, final boolean cross, final ProgressBar pb, final LinearLayout view) {
		int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.setVisibility(cross ? View.GONE : View.VISIBLE);
        view.animate().setDuration(shortAnimTime).alpha(cross ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(cross ? View.GONE : View.VISIBLE);
            }
        });
        pb.setVisibility(cross ? View.VISIBLE : View.GONE);
        pb.animate().setDuration(shortAnimTime).alpha(cross ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pb.setVisibility(cross ? View.VISIBLE : View.GONE);
            }
        });
    }

	public static void setProgressVisible(ProgressBar pb, boolean visible) {
		pb.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

    public static boolean isNetworkConnected(Context context) {
    	// Only mobile and Wi-Fi count; any other active network type gives false.
    	int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI};
    	try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType : networkTypes) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == networkType && networkInfo.isConnected())
                    return true;
            }
        } catch (Exception e) {
        }
        // Also returned when no network is active or when the query throws, since the exception is
        // swallowed.
        return false;
    }

	public static boolean hasBluetoothLe(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		return true;
	}

	public static boolean isValidEmail(String email) {
        // The pattern is case-insensitive: word characters, dots and hyphens before the @, then
        // one or more dot-terminated labels and a final label of at least two letters, so a domain
        // with no dot fails.
        Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

        return (EMAIL_ADDRESS_PATTERN.matcher(email).matches());
    }

	public static boolean isLongEnough(String password) {
        // Strictly greater than 7, so at least 8 characters are needed; a null password throws.
        return password.length() > 7;
    }

}
