/*
 * Shows each lock as a card with its name, a type icon, a battery reading and a status image.
 * onCreateViewHolder inflates card_my_lock through createHolder, and onBindViewHolder casts the
 * holder and calls bindHolder, which reads the LockDetails at that position and hands its strings
 * to the holder's setters. The holder forwards clicks on the name, edit, locate and status views,
 * plus long clicks on the locate icon and the whole card, to MyLockListener as the card's adapter
 * position. setItems swaps the list and redraws every card.
 */
package tic.sensecure.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tic.sensecure.R;
import tic.sensecure.model.LockDetails;

//Adapter for My Lock
public class MyLockAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Held by reference, so getItemCount and bindHolder read whatever list was last passed in.
     */
    private List<LockDetails> items;
    private MyLockListener listener;

    //storing the list, context and listener
    public MyLockAdapter(Context context, List<LockDetails> items, MyLockListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    //returning the size of items
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MyLockViewHolder createHolder(ViewGroup parent, int viewtype){
        return new MyLockViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.card_my_lock, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MyLockViewHolder) holder, position);
    }

    /**
     * Replaces the list and redraws all cards, since no finer change is reported.
     */
    public void setItems(List<LockDetails> items){
        this.items=items;
        //refresh the list
        notifyDataSetChanged();
    }

    /**
     * The icon, battery and status strings are used without null checks, so each must be non-null
     * for every lock.
     */
    public void bindHolder(MyLockViewHolder holder, final int pos){
        //Put the lock name, the lock type icon, the battery level and the status into the holder
        holder.nameText.setText(items.get(pos).getLockName());
        holder.setLocateIcon(items.get(pos).getIcon());
        holder.setBattery(items.get(pos).getBattery());
        holder.setStatus(items.get(pos).getStatus());
    }

    //Interface Mylockadapter
    public interface MyLockListener{
        /**
         * Each callback gets the adapter position, which can be RecyclerView.NO_POSITION while the
         * adapter has pending changes.
         */
        void onLocateClick(int idx);
        void onLocateLongClick(View view, int idx);
        void onEditClick(int idx);
        void onNameLongClick(int idx);
        void onStatusClick(int idx);
    }

    class MyLockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        TextView nameText,statusText,batteryText;
        ImageView editImage,locateImage,statusImage,batteryImage;

        MyLockViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.lock_name);
            // Name and edit image are both routed to onEditClick; the card itself gets only a
            // long-click listener.
            nameText.setOnClickListener(this);
            editImage = (ImageView) itemView.findViewById(R.id.edit_name);
            editImage.setOnClickListener(this);
            statusText = (TextView) itemView.findViewById(R.id.lock_status);
            batteryImage = (ImageView) itemView.findViewById(R.id.imagebattery);
            batteryText = (TextView) itemView.findViewById(R.id.batt_percentage);
            locateImage = (ImageView) itemView.findViewById(R.id.locate_lock);
            locateImage.setOnClickListener(this);
            locateImage.setOnLongClickListener(this);
            statusImage = (ImageView) itemView.findViewById(R.id.lock_image_status);
            statusImage.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Matching ignores case, so "LOCKED" shows the red lock; any other text shows the unlocked
         * icon.
         */
        private void setStatus(String state){
            statusText.setText(String.format("Status: %s", state));
            //setting  images depending on the status of the lock (red lock for locked and green lock for unlocked)
            //lock_red : Locked
            //lock_unlock : Unlocked
            if(state.equalsIgnoreCase("Locked")){
                statusImage.setImageResource(R.drawable.lock_red);
            }else {
                statusImage.setImageResource(R.drawable.lock_unlock);
            }
        }

        private void setBattery(String bcount){
            Log.e("battery ",bcount);

            int bat = 100;

            // An empty string falls back to 100 and the text "100"; text that is not an integer
            // makes parseInt throw.
            if(!bcount.isEmpty()){
                bat = Integer.parseInt(bcount);
            }else {
                bat = 100;
                bcount = "100";
            }


            // Thresholds are inclusive, e.g. "40" gives batt1 and "40%"; a value above 100 keeps
            // the layout's icon but still shows its number.
            if(bat <= 25){
                batteryImage.setImageResource(R.drawable.batt0);
            }else if(bat <= 50){
                batteryImage.setImageResource(R.drawable.batt1);
            }else if(bat <= 75){
                batteryImage.setImageResource(R.drawable.batt2);
            }else if(bat <= 100){
                batteryImage.setImageResource(R.drawable.batt3);
            }
            batteryText.setText(bcount+"%");

            //Check the bcount
            //Showing the Battery levels
            switch (bcount){
                case "0":
                    batteryImage.setImageResource(R.drawable.batt0);
                    batteryText.setText(String.format("%s", "<25%"));
                    break;
                case "1":
                    batteryImage.setImageResource(R.drawable.batt1);
                    batteryText.setText(String.format("%s", "50%"));
                    break;
                case "2":
                    batteryImage.setImageResource(R.drawable.batt2);
                    batteryText.setText(String.format("%s", "75%"));
                    break;
                case "3":
                    batteryImage.setImageResource(R.drawable.batt3);
                    batteryText.setText(String.format("%s", "100%"));
                    break;
                default:
            }
        }

        private void setLocateIcon(String icon){
            //switch on various types of lock
            //If the type is bike --> Bike icon
            //If the type is locker --> bathroom icon ...etc

            switch (icon){
                case "bike":
                    locateImage.setImageResource(R.drawable.bike_green);
                    break;
                case "cupboard":
                    locateImage.setImageResource(R.drawable.cupboard_green);
                    break;
                case "locker":
                    locateImage.setImageResource(R.drawable.locker_bathroom_green);
                    break;
                case "gate":
                    locateImage.setImageResource(R.drawable.metal_gate_green);
                    break;
                case "door":
                    locateImage.setImageResource(R.drawable.wooden_door_green);
                    break;
                default:
                    //If there is no match set the default as the maplocate
                    locateImage.setImageResource(R.drawable.maplocate);
                    break;
            }
        }

        @Override
        public void onClick(View view) {

            // Views are compared by identity, so only the four registered views reach a listener.
            if(view == nameText || view == editImage){
                listener.onEditClick(getAdapterPosition());
            }
            else if(view==locateImage){
                listener.onLocateClick(getAdapterPosition());
            }
            else if(view==statusImage){
                listener.onStatusClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only the locate image and the card root have long-click listeners, so the else
            // branch handles a long press on the card.
            if(view==locateImage){
                listener.onLocateLongClick(view,getAdapterPosition());
            }
            else {
                listener.onNameLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so no click callback follows it.
            return true;
        }
    }
}
