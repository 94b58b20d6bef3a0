/*
 * Lists the locks owned by the signed-in user and opens one lock's history when a row is tapped.
 * loadLocks runs a QueryTask for the user's locks. Its callback turns each JSON row into a
 * LockDetails and gives the rebuilt list to LockAdapter. onCreate and swipe-to-refresh both call
 * it, and an offline hub gets a dialog instead. The adapter reports taps by position back to this
 * activity, which starts HistoryActivity with that lock's extras.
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
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.adapter.LockAdapter;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.LockDetails;
import tic.sensecure.model.QueryTask;

public class HistoryListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LockAdapter.OnLockClickListener {

	private static final String TAG = HistoryListActivity.class.getSimpleName();
	/**
	 * Replaced in onCreate and on every load. It must stay the same list the adapter holds,
	 * because onItemClick indexes it by adapter position.
	 */
	private List<LockDetails> lockList = new ArrayList<>();
	private LockAdapter adapter;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private WMSenseHub hub = WMSenseHub.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_list);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		progressBar = (ProgressBar) findViewById(R.id.historylist_progressbar);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.historylist_swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(this);

		RecyclerView lockListRecycler = (RecyclerView) findViewById(R.id.historylist_rc);
		lockListRecycler.setLayoutManager(new LinearLayoutManager(this));

		lockList = new ArrayList<>();
		// This activity is both the context and the click listener, so taps come back to
		// onItemClick.
		adapter = new LockAdapter(this, lockList, this);
		lockListRecycler.setAdapter(adapter);

		loadLocks();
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

	private void loadLocks() {
		if (hub.isOnline()) {
			// A fresh list each time, so a refresh replaces the rows instead of adding to them.
			lockList = new ArrayList<>();
			AppUtils.setProgressVisible(progressBar, true);
			QueryTask query = new QueryTask(new QueryTask.ResponseListener() {
				@Override
				public void onResponse(String dataString) {
					// The spinners are stopped before parsing, so they stop even when the JSON is
					// bad.
					AppUtils.setProgressVisible(progressBar, false);
					swipeRefreshLayout.setRefreshing(false);
					try {
						JSONArray data = new JSONArray(dataString);
						for (int i = 0; i < data.length(); i++) {
							JSONObject lockData = data.getJSONObject(i);
							LockDetails data1 = new LockDetails();
							// Each column is read with getString, so a missing key throws a
							// JSONException. That ends the loop but keeps the locks already added.
							data1.setLockId(lockData.getString("lock_id"));
							data1.setLockName(lockData.getString("lock_name"));
							data1.setMacAddress(lockData.getString("mac_address"));
							data1.setSerialNo(lockData.getString("lock_sno"));
							data1.setLatitude(lockData.getString("geo_lat"));
							data1.setLongitude(lockData.getString("geo_lng"));
							data1.setStatus(lockData.getString("status"));

							lockList.add(data1);
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
					}
					// lockList and the adapter's items come from the same list here, so adapter
					// positions match lockList indexes.
					adapter.setItems(lockList);
					adapter.notifyDataSetChanged();
				}
			});
			// Only locks whose owner_id equals the hub's current user id are returned.
			query.execute("get", "SELECT * FROM `Lock` WHERE `owner_id` = ?", hub.getUserId());
		} else {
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
	public void onItemClick(int position) {
		// Sends all three extras that HistoryActivity requires before it will set its labels and
		// lock id.
		startActivity(new Intent(this, HistoryActivity.class).putExtra(HistoryActivity.EXTRA_NAME, lockList.get(position).getLockName())
				.putExtra(HistoryActivity.EXTRA_STATUS, lockList.get(position).getStatus()).putExtra(HistoryActivity.EXTRA_ID, lockList.get(position).getLockId()));
	}

	@Override
	public void onRefresh() {
		loadLocks();
	}
}
