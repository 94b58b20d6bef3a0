package tic.sensecure.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tic.sensecure.R;

//Adapter for the list of found Bluetooth devices
public class DeviceAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Every card tap calls this listener, so it must be set.
     */
    private OnDeviceClickListener listener;
    /**
     * Kept by reference, and updateDevices replaces it without copying.
     */
    private List<BluetoothDevice> devices;

    //Get the context and the arraylist of bluetooth devices
    public DeviceAdapter(Context context, List<BluetoothDevice> devices, OnDeviceClickListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        //the number of devices
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Creating a DeviceViewHolder
        return createHolder(parent, viewType);
    }

    //Attaching card_search to the DeviceViewHolder
    public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.card_search, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Binding the device to the holder
        bindHolder((DeviceViewHolder) holder, position);
    }

    public void updateDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
        //refresh the list
        notifyDataSetChanged();
    }

    //Binding each device into the card (holder)
    public void bindHolder(DeviceViewHolder holder, int pos) {
        // The device name can be null when the system has none for it. The address is the device's
        // hardware address.
        holder.nameText.setText(devices.get(pos).getName());
        holder.addressText.setText(devices.get(pos).getAddress());
    }

    //Interface for DeviceAdapter
    public interface OnDeviceClickListener {
        void onDeviceClick(int idx);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, addressText;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.devicename);
            addressText = (TextView) itemView.findViewById(R.id.deviceadd);
            // The whole card is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            //pass the position of this card
            listener.onDeviceClick(getAdapterPosition());
        }
    }
}
