/*
 * A bar inflates a title and background layout, and toggles the background's enabled look;
 * setEnable also records that state for all bars, which later-built bars start from.
 */
package tic.sensecure.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tic.sensecure.R;

public class BluetoothView extends RelativeLayout {

  private TextView titleView = null;
  public RelativeLayout bgLayout = null;
  // Shared by every instance so a newly inflated bar shows the last state
  private static boolean bluetoothEnabled = false;

  /**
   * Nothing is inflated here, so titleView and bgLayout stay null and the other methods need the
   * attrs constructor.
   */
  public BluetoothView(Context context) {
    super(context);
  }

  public BluetoothView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.bluetoothbar, this, true);
    titleView = (TextView) findViewById(R.id.bluetooth_title);
    bgLayout = (RelativeLayout) findViewById(R.id.bluetooth_bg);
    bgLayout.setEnabled(bluetoothEnabled);
  }
  
  /**
   * Re-reads the shared flag, so this bar catches up after another bar's setEnable.
   */
  public void updateEnabled(){
	bgLayout.setEnabled(bluetoothEnabled);
  }
  
  /**
   * Other live bars pick this up only through updateEnabled.
   */
  public void setEnable(boolean enabled)  {
    bgLayout.setEnabled(enabled);
    bluetoothEnabled = enabled;
  }
  
  public void setTitle(int resid) {
    titleView.setText(resid);
  }

  public void setTitle(String title) {
    titleView.setText(title);
  }
}
