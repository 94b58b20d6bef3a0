package tic.sensecure.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import tic.sensecure.R;
import tic.sensecure.model.LockEntry;

//Adapter for the locks and the users with access to them
public class UserExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<LockEntry> groups;
    private UserActionListener listener;

    public UserExpandableAdapter(Context context, List<LockEntry> groups, UserActionListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group index picks the lock and the child index picks a user in it. Indices out of
        // range throw.
        return groups.get(groupPosition).getUsers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the index within the group, so the same id repeats across groups.
        return childPosition;
    }

    /**
     * A layout is inflated only when there is no view to reuse. Text, switch state and listeners
     * are set on every call, so a reused view shows this position's user and acts on it.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        //inflate card_user_lastchild if there are no special user left else return card_user_child
        if (view == null) {
            // In BaseExpandableListAdapter the third argument is true for the last child of a
            // group, so only that child gets card_user_lastchild.
            if (isLastChild) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.card_user_lastchild, viewGroup, false);
            } else {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.card_user_child, viewGroup, false);
            }
        }

        SwitchCompat sw = (SwitchCompat) view.findViewById(R.id.childItem);
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //pass the clicked child to the listener
                listener.onChildClick(groupPosition, childPosition);
            }
        });

        //long click listener on the switch
        sw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onChildLongClick(groupPosition, childPosition);
                // Returning true consumes the long tap, so the click listener does not also
                // fire.
                return true;
            }
        });

        //Setting labels for records in the users list
        sw.setText(groups.get(groupPosition).getUsers().get(childPosition).getUsername());

        //set the switch state - On or Off
        if (groups.get(groupPosition).getUsers().get(childPosition).getPermission().equalsIgnoreCase("1")) {
            // Only the string "1" turns the switch on. Anything else, including "true" or an
            // empty string, leaves it off.
            sw.setChecked(true);
        } else {
            sw.setChecked(false);
        }
        return view;
    }

    /** The last child of a group has its own layout, so a view is only reused for a child of the same kind. */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return childPosition == getChildrenCount(groupPosition) - 1 ? 1 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getUsers().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * As with child views, the title and the add listener are bound on every call.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        //sets group view with title and label to add users
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.card_user_main, viewGroup, false);
        }

        TextView name = (TextView) view.findViewById(R.id.lock_name);
        TextView add = (TextView) view.findViewById(R.id.lock_add);

        //On clicking Add --> Onclick group add
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the group position is reported, and the listener resolves which lock it
                // is.
                listener.onGroupAddClick(groupPosition);
            }
        });
        name.setText(groups.get(groupPosition).getLockName());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //Interface to perform actions on the users
    public interface UserActionListener {
        void onChildClick(int groupPosition, int childPosition);

        void onGroupAddClick(int groupPosition);

        void onChildLongClick(int groupPosition, int childPosition);
    }
}
