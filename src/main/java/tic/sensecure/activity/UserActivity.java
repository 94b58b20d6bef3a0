/*
 * Shows the signed-in owner's locks as an expandable list. Each group is a lock and each child is
 * a friend who has access to it. loadLocks sends a QueryTask whose JSON reply holds joined lock
 * and friend rows, merges those rows into LockEntry groups keyed by lock name, and installs a new
 * adapter. The adapter reports taps back through UserActionListener, and each action opens a
 * dialog. The dialog sends an MD5 of the typed password with a QueryTask command, shows a toast
 * for the reply, and calls loadLocks again so the list matches the server. Group positions from
 * the adapter always index into whatever lockList the last load produced.
 */
package tic.sensecure.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.adapter.UserExpandableAdapter;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.FriendEntry;
import tic.sensecure.model.LockEntry;
import tic.sensecure.model.QueryTask;

/**
 * Serves as its own refresh, group-expand and adapter-action listener, so every user action on the
 * list comes back into this class.
 */
public class UserActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, ExpandableListView.OnGroupExpandListener, UserExpandableAdapter.UserActionListener{
    private static final String TAG = "UserActivity";

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;

    private ExpandableListView listView;
    /**
     * Indexes the groups being built by lock name so that several rows for one lock merge into a
     * single LockEntry; it is replaced on every load.
     */
    private LinkedHashMap<String, LockEntry> lockMap;
    /**
     * Group data handed to the adapter; every groupPosition passed to the dialog methods is an
     * index into this list.
     */
    private List<LockEntry> lockList;

    /**
     * Supplies the login state checked before loading and the user id sent with every query.
     */
    private WMSenseHub hub = WMSenseHub.getInstance();

    private UserExpandableAdapter adapter;
    /**
     * Position of the most recently expanded group, or -1 before any group has been expanded; used
     * to keep only one group open at a time.
     */
    private int expandedGroup = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UserActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar)findViewById(R.id.myuser_progressbar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.myuser_swipeContainer);
        swipeRefresh.setOnRefreshListener(this);

        listView = (ExpandableListView) findViewById(R.id.myuser_rc);
        listView.setOnGroupExpandListener(this);

        // Empty collections exist before the first reply so nothing reads null; loadLocks replaces
        // them when the user is logged in.
        lockList = new ArrayList<>();
        lockMap = new LinkedHashMap<>();
        loadLocks();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Expanding a different group collapses the previous one, so opening group 2 while group 0
        // is open leaves only group 2 open; expanding the same group again collapses nothing.
        if (expandedGroup != -1 && groupPosition != expandedGroup) {
            listView.collapseGroup(expandedGroup);
            adapter.notifyDataSetChanged();
        }

        expandedGroup = groupPosition;
    }

    /**
     * Asks for a friend's email and password and links that account to the lock at groupPosition
     * with a "verify" query carrying the email, the MD5 of the password, the owner's user id and
     * the lock's MAC address.
     */
    private void showAddUserDialog(final int groupPosition){

        LayoutInflater inflater = LayoutInflater.from(UserActivity.this);
        final View subView = inflater.inflate(R.layout.adduserdialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this, R.style.MyAlertDialogStyle);


        builder.setView(subView);
        final EditText emailInput = (EditText)subView.findViewById(R.id.edittextemail);
        final EditText passwordInput = (EditText)subView.findViewById(R.id.edittextpassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Compares the input, ignoring case, with the email stored under "MAIL" in the
                // "REGEDIT" preferences, so the owner's own address shows an error dialog instead
                // of sending a query.
                if (getSharedPreferences("REGEDIT", MODE_PRIVATE).getString("MAIL", "").equalsIgnoreCase(emailInput.getText().toString())) {
                    AlertDialog.Builder error = new AlertDialog.Builder(UserActivity.this, R.style.MyAlertDialogStyle);
                    error.setTitle("ERROR!");
                    error.setMessage("Not able to add self account!");
                    error.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    error.create().show();
                } else {
                    new QueryTask(new QueryTask.ResponseListener() {
                        @Override
                        public void onResponse(String output) {
                            // Replies are matched as whole strings ignoring case; any other text,
                            // including an error body from the server, shows the generic error
                            // toast.
                            if (output.equalsIgnoreCase("User Added")) {
                                Toast.makeText(UserActivity.this, "User Added", Toast.LENGTH_SHORT).show();
                            } else if (output.equalsIgnoreCase("Email Not Found")) {
                                Toast.makeText(UserActivity.this, "Email Not Found", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                            }
                            // Reloads after every reply, successful or not, so the list shows the
                            // server's current state.
                            loadLocks();
                        }
                    }).execute("verify", emailInput.getText().toString(), AppUtils.md5(passwordInput.getText().toString()), hub.getUserId(), lockList.get(groupPosition).getMacAddress());
                }
            }
        });


        builder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Removal takes two steps: a YES/BACK confirmation that names the friend, then a password
     * prompt whose OK sends "deleteuser" with the lock id, owner id, friend id and MD5 password.
     */
    private void showDeleteUserDialog(final int groupPosition, final int childPosition){

        AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this, R.style.MyAlertDialogStyle);
        builder.setTitle("DELETE USER");
        // The friend's name is read from lockList when the dialog opens, so the positions must
        // still match the current list.
        builder.setMessage("Do you want to remove " + lockList.get(groupPosition).getUsers().get(childPosition).getUsername() + " from this lock?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                LayoutInflater inflater = LayoutInflater.from(UserActivity.this);
                final View subView = inflater.inflate(R.layout.inputpassword, null);
                AlertDialog.Builder sndBuilder = new AlertDialog.Builder(UserActivity.this, R.style.MyAlertDialogStyle);

                final EditText passwordInput = (EditText) subView.findViewById(R.id.edittextpassword);
                sndBuilder.setView(subView);
                sndBuilder.setTitle("DELETE USER");


                sndBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                        new QueryTask(new QueryTask.ResponseListener() {
                            @Override
                            public void onResponse(String output) {
                                if (output.equalsIgnoreCase("User Deleted")) {
                                    Toast.makeText(UserActivity.this, "User Deleted", Toast.LENGTH_SHORT).show();
                                } else if (output.equalsIgnoreCase("Wrong Password")) {
                                    Toast.makeText(UserActivity.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(UserActivity.this, "ERROR!!!", Toast.LENGTH_SHORT).show();
                                }
                                loadLocks();
                            }
                        }).execute("deleteuser", lockList.get(groupPosition).getLockId(), hub.getUserId(), lockList.get(groupPosition).getUsers().get(childPosition).getFriendId(), AppUtils.md5(passwordInput.getText().toString()));

                    }
                });
                sndBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling at the password step also reloads the list.
                        loadLocks();
                    }
                });
                sndBuilder.show();
            }
        });

        builder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Asks for the owner's password and sends "updatepermission" with the owner id, lock id,
     * friend id, the flipped permission and the MD5 password.
     */
    private void showChangePermissionDialog(final int groupPosition, final int childPosition){

        LayoutInflater inflater = LayoutInflater.from(UserActivity.this);
        final View subView = inflater.inflate(R.layout.inputpassword, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this, R.style.MyAlertDialogStyle);
        final EditText passwordInput = (EditText)subView.findViewById(R.id.edittextpassword);

        builder.setView(subView);
        builder.setTitle("CHANGE PERMISSION");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The new value is worked out when OK is pressed, from the loaded FriendEntry: "1"
            // gives abs(0) = 0 and "0" gives abs(-1) = 1. A permission that is not a number makes
            // parseInt throw NumberFormatException.
            public void onClick(DialogInterface dialog, int whichButton) {
                // flips the permission between 0 and 1
                int permission = Math.abs(Integer.parseInt(lockList.get(groupPosition).getUsers().get(childPosition).getPermission())-1);

                new QueryTask(new QueryTask.ResponseListener() {
                    @Override
                    public void onResponse(String output) {
                        if(output.equalsIgnoreCase("Permission Updated")){
                            Toast.makeText(UserActivity.this, "Permission Updated", Toast.LENGTH_SHORT).show();
                        } else if(output.equalsIgnoreCase("Wrong Password")){
                            Toast.makeText(UserActivity.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserActivity.this, "ERROR!!!", Toast.LENGTH_SHORT).show();
                        }
                        loadLocks();
                    }
                }).execute("updatepermission", hub.getUserId(), lockList.get(groupPosition).getLockId(), lockList.get(groupPosition).getUsers().get(childPosition).getFriendId(), String.valueOf(permission), AppUtils.md5(passwordInput.getText().toString()));
            }
        });
        builder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                // Cancelling also triggers a reload.
                loadLocks();
            }
        });
        builder.show();
    }

    @Override
    public void onChildClick(int groupPosition, int childPosition) {
        //Permission change
        showChangePermissionDialog(groupPosition, childPosition);
    }

    @Override
    public void onGroupAddClick(int groupPosition) {
        //add friend
        showAddUserDialog(groupPosition);
    }

    /**
     * A long press on a friend row starts the removal flow.
     */
    @Override
    public void onChildLongClick(int groupPosition, int childPosition) {
        showDeleteUserDialog(groupPosition, childPosition);
    }

    /**
     * Called right after each new adapter is installed; each expandGroup call reaches
     * onGroupExpand, which updates expandedGroup.
     */
    private void expandAllGroups() {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++){
            listView.expandGroup(0);
        }
    }

    /**
     * Does nothing when the hub reports no login. New lists are created before the request, so the
     * reply fills fresh containers, while the current adapter keeps showing the old list until it
     * is replaced.
     */
    private void loadLocks() {
        if(hub.isLoggedIn()){
            lockList = new ArrayList<>();
            lockMap = new LinkedHashMap<>();
            // The spinner stays visible until the reply arrives and is hidden whatever the
            // outcome.
            AppUtils.setProgressVisible(progressBar, true);

            // The "get" command carries SQL with one placeholder bound to the user id: every lock
            // this user owns, left-joined with its friend list and those friends' user rows.
            new QueryTask(new QueryTask.ResponseListener() {
                @Override
                public void onResponse(String output) {
                    AppUtils.setProgressVisible(progressBar, false);
                    // Ends the swipe spinner whether or not the load began with a swipe.
                    swipeRefresh.setRefreshing(false);
                    try {
                        JSONArray ja = new JSONArray(output);
                        Log.e(TAG, "processFinish");

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject c = ja.getJSONObject(i);
                            // The left join yields one row per lock and friend pair, so a lock
                            // with three friends arrives as three rows. Grouping by lock_name
                            // merges them, which also means two locks with the same name land in
                            // one group.
                            LockEntry lock = lockMap.get(c.getString("lock_name"));
                            if (lock == null) {
                                lock = new LockEntry();
                                lock.setLockName(c.getString("lock_name"));
                                lock.setMacAddress(c.getString("mac_address"));
                                lock.setLockId(c.getString("lock_id"));
                                // The lock's username comes from the first row seen for that lock.
                                lock.setUsername(c.getString("username"));
                                lock.setUserLimit(c.getString("user_limit"));
                                lock.setCurrentCount(c.getString("current_count"));
                                lockMap.put(c.getString("lock_name"), lock);
                                lockList.add(lock);
                            }

                            // A lock with no friends still produces one row whose joined columns
                            // are JSON null, which getString returns as the text "null". Rows with
                            // that value or "0" add the lock with no friend.
                            if(!"null".equals(c.getString("user_id")) && !"0".equals(c.getString("user_id"))){
                                FriendEntry friend = new FriendEntry();
                                friend.setUsername(c.getString("username"));
                                friend.setPermission(c.getString("permission"));
                                friend.setFriendId(c.getString("friend_id"));
                                List<FriendEntry> users = lock.getUsers();
                                users.add(friend);
                                // This stores back the same list that was just added to.
                                lock.setUsers(users);
                            }
                        }
                    } catch (JSONException j) {
                        // JSON error
                        Log.e(TAG, "JSONException on 'getData' 1: " + j.toString());
                        // After a parse error, locks read before the bad row stay in lockList and
                        // are still shown.
                        Toast.makeText(UserActivity.this, "ERROR!!!", Toast.LENGTH_SHORT).show();
                    }
                    // The adapter is rebuilt even after an error, so the list shows whatever was
                    // parsed.
                    adapter = new UserExpandableAdapter(UserActivity.this, lockList, UserActivity.this);
                    listView.setAdapter(adapter);
                    expandAllGroups();
                }
            }).execute("get", "SELECT * FROM `Lock` LEFT JOIN `FriendList`ON FriendList.lock_id = Lock.lock_id LEFT JOIN `User` ON User.user_id = FriendList.friend_id WHERE Lock.owner_id = ?", hub.getUserId());
        }
    }

    @Override
    public void onRefresh() {
        // A swipe-down gesture runs a full reload.
        loadLocks();
    }

}
