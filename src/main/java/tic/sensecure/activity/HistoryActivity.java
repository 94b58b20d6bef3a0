/*
 * Shows the access history of one lock, whose id, name and status arrive as intent extras.
 * loadHistory asks QueryTask for the lock's history rows, newest first, and its callback turns
 * each JSON row into a UserRecord with display strings for date, time, action and user. The
 * records go to HistoryAdapter for the RecyclerView. Swipe-to-refresh reloads the first 50 rows,
 * and the load-more button asks for a larger row count. Each column header sorts the loaded list
 * in memory, flipping between ascending and descending on each click.
 */
package tic.sensecure.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.adapter.HistoryAdapter;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.QueryTask;
import tic.sensecure.model.UserRecord;

public class HistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private static final String TAG = HistoryActivity.class.getSimpleName();
	/**
	 * Intent extra keys read in onCreate. The sender must set all three, or the labels stay blank
	 * and lockId stays null for every query.
	 */
	public static String EXTRA_NAME = "NAME";
	public static String EXTRA_STATUS = "STATUS";
	public static String EXTRA_ID = "ID";

	private List<UserRecord> historyEntries;
	private HistoryAdapter adapter;
	private ProgressBar progressBar;

	private SwipeRefreshLayout swipeRefreshLayout;
	private String lockId;
	/**
	 * offset is never changed here, so every query starts at row 0. limit starts at 50 and grows
	 * by 50 with each load-more click.
	 */
	private int offset = 0;
	private int limit = offset + 50;
	private WMSenseHub hub = WMSenseHub.getInstance();

	/**
	 * One direction flag per sortable column. False means the next click on that header sorts
	 * ascending; each click flips the flag.
	 */
	private boolean dateReversed = false, timeReversed = false, userReversed = false, statusReversed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		TextView name = (TextView) findViewById(R.id.lock_name);
		TextView status = (TextView) findViewById(R.id.lock_status);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(this);
		findViewById(R.id.historybutton).setOnClickListener(this);
		findViewById(R.id.history_date).setOnClickListener(this);
		findViewById(R.id.history_time).setOnClickListener(this);
		findViewById(R.id.history_user).setOnClickListener(this);
		findViewById(R.id.history_status).setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.history_progressbar);
		RecyclerView historyList = (RecyclerView) findViewById(R.id.history_rc);
		historyList.setLayoutManager(new LinearLayoutManager(this));

		historyEntries = new ArrayList<>();
		adapter = new HistoryAdapter(this, historyEntries);
		historyList.setAdapter(adapter);

		Intent intent = getIntent();
		// Only when all three extras are present are the labels and lockId set.
		if (intent.hasExtra(EXTRA_NAME) && intent.hasExtra(EXTRA_STATUS) && intent.hasExtra(EXTRA_ID)) {
			name.setText(intent.getStringExtra(EXTRA_NAME));
			status.setText(String.format("Status: %s", intent.getStringExtra(EXTRA_STATUS)));
			lockId = intent.getStringExtra(EXTRA_ID);
		}

		// Loads the first page of 50 rows as soon as the views and the adapter are ready.
		loadHistory(0, 50);
	}

	@Override
	public void onRefresh() {
		loadHistory(0, 50);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Does nothing but show a dialog when the hub reports offline. Otherwise it runs one query,
	 * and its callback rebuilds the list and hands it to the adapter.
	 */
	private void loadHistory(int offset, int limit) {
		if (hub.isOnline()) {
			// A fresh list on each load makes a reload replace the shown rows rather than add to
			// them.
			historyEntries = new ArrayList<>();
			AppUtils.setProgressVisible(progressBar, true);
			QueryTask query = new QueryTask(new QueryTask.ResponseListener() {
				@Override
				public void onResponse(String dataString) {
					// Both spinners are stopped before parsing, so they stop even when the
					// response is not valid JSON.
					AppUtils.setProgressVisible(progressBar, false);
					swipeRefreshLayout.setRefreshing(false);
					try {
						JSONArray data = new JSONArray(dataString);
						for (int i = 0; i < data.length(); i++) {
							JSONObject userData = data.getJSONObject(i);
							UserRecord record = new UserRecord();
							// The server timestamp is parsed in the device's default locale. A row
							// whose timestamp fails to parse is logged and skipped.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							Date date = null;
							try {
								date = format.parse(userData.getString("timestamp"));
							} catch (ParseException e) {
								Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
								continue;
							}

							SimpleDateFormat dTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
							SimpleDateFormat date1 = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

							// Records keep only formatted strings, so the sorts below must parse
							// them again through time().
							record.setDate(date1.format(date));
							record.setTime(dTime.format(date));
							record.setAction(userData.getString("action"));
							record.setUser(userData.getString("username"));

							historyEntries.add(record);
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
					}
					adapter.setItems(historyEntries);
					adapter.notifyDataSetChanged();
				}
			});
			// lockId is bound to the placeholder. Rows come newest first by prim, and the two
			// numbers form MySQL-style LIMIT offset,count.
			query.execute("get", "SELECT * FROM `Lock_History` LEFT JOIN `User` ON `User`.`user_id` = `Lock_History`.`user_id` WHERE `lock_id` = ?" +
					" ORDER BY `Lock_History`.`prim` DESC LIMIT " + offset + "," + limit, lockId);
		} else {
			// Offline: the pull-to-refresh spinner is stopped here because no callback will come
			// to stop it.
			swipeRefreshLayout.setRefreshing(false);
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setCancelable(false).setTitle("OFFLINE MODE").setMessage("You're in offline Mode. Please try again later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.historybutton:
				// load 50 more entries
				limit += 50;
				// Worked example: the first click raises limit from 50 to 100, so the query
				// becomes LIMIT 0,100. It reloads the list from the start with up to 100 rows
				// rather than fetching rows 50 to 99 alone.
				loadHistory(offset, limit);
				return;
			case R.id.history_date:
				// The first click sorts oldest date first, the next newest first, and so on.
				if (!dateReversed) {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							// "dd/MM/yy" holds no time of day, so entries from the same day
							// compare equal. Collections.sort is stable, so those keep their
							// current order.
							return Long.compare(time(o1.getDate(), "dd/MM/yy"), time(o2.getDate(), "dd/MM/yy"));
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				} else {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							return Long.compare(time(o2.getDate(), "dd/MM/yy"), time(o1.getDate(), "dd/MM/yy"));
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				}
				dateReversed = !dateReversed;
				break;
			case R.id.history_time:
				if (!timeReversed) {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							// Only the time of day is compared, so entries from different days
							// interleave by clock time.
							return Long.compare(time(o1.getTime(), "hh:mm a"), time(o2.getTime(), "hh:mm a"));
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				} else {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							return Long.compare(time(o2.getTime(), "hh:mm a"), time(o1.getTime(), "hh:mm a"));
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				}
				timeReversed = !timeReversed;
				break;
			case R.id.history_user:
				if (!userReversed) {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							// Case is ignored, so names differing only in case sort together.
							return o1.getUser().compareToIgnoreCase(o2.getUser());
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				} else {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							return o2.getUser().compareToIgnoreCase(o1.getUser());
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				}
				userReversed = !userReversed;
				break;
			case R.id.history_status:
				if (!statusReversed) {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							// Sorts by the action text, shown in the status column.
							return o1.getAction().compareToIgnoreCase(o2.getAction());
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				} else {
					Collections.sort(historyEntries, new Comparator<UserRecord>() {
						public int compareEntries(UserRecord o1, UserRecord o2) {
							return o2.getAction().compareToIgnoreCase(o1.getAction());
						}

						@Override
						public int compare(UserRecord o1, UserRecord o2) {
							return compareEntries(o1, o2);
						}
					});
				}
				statusReversed = !statusReversed;
				break;
			default:
				return;
		}
		// The adapter redraws only after a sort. Unknown views return earlier without it, and
		// load-more returns because its callback does the redraw.
		adapter.notifyDataSetChanged();
	}

	/** The moment a shown date or time stands for, so that those columns sort in time order. */
	private static long time(String shown, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(shown).getTime();
		} catch (ParseException e) {
			// Text that fails to parse counts as 0, so such entries sort first when ascending and
			// last when descending.
			return 0;
		}
	}
}
