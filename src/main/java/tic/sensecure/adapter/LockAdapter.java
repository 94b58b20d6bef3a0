package tic.sensecure.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tic.sensecure.R;
import tic.sensecure.model.LockDetails;

//Adapter listing the locks with their status

public class LockAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LockDetails> items;
    /**
     * Every card tap calls this listener, so it must not be null or the tap throws.
     */
    private OnLockClickListener listener;

    //LockAdapter, Gets the arraylist, the context of the application and the click listener

    public LockAdapter(Context context, List<LockDetails> items, OnLockClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    //Getting the arraylist items size
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public LockViewHolder createHolder(ViewGroup parent, int viewType){
        //return new LockViewHolder with card_history_list layout
        return new LockViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.card_history_list, parent, false));
    }
    //Used to bind values to the holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        bindHolder((LockViewHolder) holder, pos);
    }

    public void setItems(List<LockDetails> items){
        // Replaces the reference without copying, so the caller and this adapter share the new
        // list.
        this.items=items;
        //refresh the list
        notifyDataSetChanged();
    }

    public void bindHolder(LockViewHolder holder, final int pos){
        //Put the lock name and the status into the holder
        holder.nameText.setText(items.get(pos).getLockName());
        holder.statusText.setText(String.format("Status: %s", items.get(pos).getStatus()));
    }

    //Interface to open the particular lock
    public interface OnLockClickListener{
        void onItemClick(int idx);
    }

    class LockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, statusText;

        LockViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.lock_name);
            statusText = (TextView) itemView.findViewById(R.id.lock_status);
            // The whole card is the tap target, so a tap anywhere on it reaches the listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            //pass the position of this card
            listener.onItemClick(getAdapterPosition());
        }
    }
}
