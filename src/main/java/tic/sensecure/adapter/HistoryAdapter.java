package tic.sensecure.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tic.sensecure.R;
import tic.sensecure.model.UserRecord;

//Adapter for the History of a particular lock
////Recycler View Adapter
public class HistoryAdapter extends RecyclerView.Adapter {

    //Storing the Context and the ArrayList of HistoryObjects
    private Context context;
    /**
     * The list is kept by reference as passed in, not copied, so the caller and this adapter share
     * the same list.
     */
    private List<UserRecord> items;

    public HistoryAdapter(Context context, List<UserRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    //returning the size of the arraylist
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewtype){
        //returning the HistoryViewHolder that is inflated with card_history
        return new HistoryViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.card_history, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //binding the values to the holder (holder is nothing but the card)
        bindHolder((HistoryViewHolder) holder, position);
    }

    //Used to setItems whenever items are changed
    public void setItems(List<UserRecord> items) {
        // The new list replaces the old reference without copying, so later edits to the passed
        // list reach this adapter too.
        this.items = items;
        //refresh the list
        notifyDataSetChanged();
    }

    public void bindHolder(HistoryViewHolder holder, int pos) {
        //checking the Locked or Unlocked state
        //lock_red : Locked
        //lock_unlock : Unlocked

        //Putting values into the holder (dateText ,timeText,usernameText)
        holder.dateText.setText(items.get(pos).getDate());
        holder.timeText.setText(items.get(pos).getTime());
        holder.usernameText.setText(items.get(pos).getUser());
        // Case-insensitive, so "LOCKED" also shows the red lock. Any other action, including an
        // empty one, shows the unlocked icon, and a null action throws.
        if (items.get(pos).getAction().equalsIgnoreCase("Locked")) {
            holder.lockImage.setImageResource(R.drawable.lock_red);
        } else {
            holder.lockImage.setImageResource(R.drawable.lock_unlock);
        }
    }
    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText, timeText, usernameText;
        private ImageView lockImage;

        HistoryViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date_date);
            timeText = (TextView) itemView.findViewById(R.id.time_time);
            usernameText = (TextView) itemView.findViewById(R.id.history_username);
            lockImage = (ImageView) itemView.findViewById(R.id.lock_lock);
        }
    }
}
