/*
 * Lists the user's saved charts, searches a server for charts near a map position, and downloads
 * the chosen chart images into a local folder. The chart list comes from Settings and is saved
 * back after each add or remove; reloadList rebuilds the ListView from it, using each row's
 * position as its id. A search fills downloads, a multi-choice dialog picks entries, and
 * onChartDownloadSelected turns the picks into file names for DownloadTask. That task fetches the
 * files in order and keeps remainingDownloads as the unfinished tail, which onSaveInstanceState
 * stores and onCreate uses to resume after the activity is recreated.
 */
package ralrevo.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import items.ChartItem;
import items.ListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DialogCharts extends Activity {
	public static String CHARTS_URL = "http://www.boatcharts.example/charts/";
	/**
	 * Saved charts in display order; a row's id in reloadList is its index here, and the context
	 * menu handlers parse it back into that index.
	 */
	private ArrayList<ChartItem> charts;
	/**
	 * Result of the latest search; its order matches the names and flags of the selection dialog,
	 * so onChartDownloadSelected indexes it by choice position.
	 */
	private ArrayList<ChartItem> downloads;
	/**
	 * File names still to fetch, including the one in progress; null when no download runs.
	 * DownloadTask and the cancel confirmation write it while holding the lock on this activity.
	 */
	public String[] remainingDownloads;
	/**
	 * Optional "map" extra whose latitude and longitude are added to the search request.
	 */
	private Bundle mapData;
	ProgressDialog mProgressDialog;
	Post downloadRequest;
	DownloadTask downloadTask;
	private Resources res;
	@SuppressWarnings("unused")
	private RalreVo application;
	private Settings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts);
		application = ((RalreVo) RalreVo.getContext());
		res = getResources();
		settings = new Settings(this);
		charts = settings.loadChartList();
		if (getIntent().hasExtra("map"))
			mapData = getIntent().getBundleExtra("map");

		ListView list = (ListView) findViewById(R.id.chartList);
		registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View v, int index,
					long arg3) {
				ListItem item = (ListItem) listView.getItemAtPosition(index);
				Log.d("Debug", "Selected: " + item.id);
				// Only the trailing "new" row reacts to a tap; chart rows are handled through the
				// context menu.
				if (item.id.compareTo("new") == 0) {
					searchCharts();
				}
			}
		});
		reloadList();
		
		// A "search" extra opens the search at once, without waiting for a tap.
		if (getIntent().hasExtra("search")) {
			searchCharts();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(res.getString(R.string.downloading_files));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		// Cancelling the progress dialog asks for confirmation: yes stops the task and clears the
		// pending list, no shows the progress dialog again while files remain.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				@SuppressWarnings("unused")
				DialogMessage alert = new DialogMessage(DialogCharts.this, res
						.getString(R.string.cancel_chart_download), res
						.getString(R.string.yes), res
						.getString(R.string.no), null) {
					@Override
					public void Callback(Bundle b) {
						// Same lock as DownloadTask's loop, so once cancelled the task cannot
						// publish a new remaining list after it was cleared here.
						synchronized (DialogCharts.this) {
							if (downloadTask != null)
								downloadTask.cancel(true);
							remainingDownloads = null;
						}
					}					@Override
					public void CancelCallback() {
						if (remainingDownloads != null)
							mProgressDialog.show();
					}
				};
			}
		});
		// Restarts the download with the names saved by onSaveInstanceState; an empty array starts
		// nothing.
		if (savedInstanceState != null && savedInstanceState.containsKey("downloads")) {
			remainingDownloads = savedInstanceState.getStringArray("downloads");
			if (remainingDownloads.length > 0) {
				downloadTask = new DownloadTask(this);
				downloadTask.execute(remainingDownloads);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The running task is stopped and its unfinished names stored, so the recreated activity
		// starts again with the file that was in progress.
		if (remainingDownloads != null && downloadTask != null) {
			downloadTask.cancel(true);
			outState.putStringArray("downloads", remainingDownloads);
		}
	}

	/**
	 * Requests the chart catalogue, with lat and lng added when map data was passed in, and offers
	 * the parsed result in a multi-choice dialog.
	 */
	public void searchCharts() {
		String url = RalreVo.TRACKING_URL + "chart.php";
		if (mapData != null)
			url+="?lat="+mapData.getDouble("latitude")+"&lng="+mapData.getDouble("longitude");
			
		downloadRequest = new Post(this, "", url) {
			public void Callback(String response) {
				downloads = new ArrayList<ChartItem>();
				String data[] = response.split("\n");
				for (int i = 0; i < data.length; i++) {
					String items[] = data[i].split("\t");
					// Only lines with at least 11 tab-separated fields whose first is "CH" become
					// charts, read as id, cols, rows, two corner coordinates, scale, size text and
					// name; other lines are skipped.
					if (items.length >= 11) {
						if (items[0].compareTo("CH") == 0) {
							int id = Integer.parseInt(items[1]);
							int cols = Integer.parseInt(items[2]);
							int rows = Integer.parseInt(items[3]);
							double lat1 = Float.parseFloat(items[4]);
							double lng1 = Float.parseFloat(items[5]);
							double lat2 = Float.parseFloat(items[6]);
							double lng2 = Float.parseFloat(items[7]);
							double scale = Float.parseFloat(items[8]);
							String size = items[9];
							String name = items[10];
							ChartItem chartItem = new ChartItem(id, name,
									size, cols, rows, lat1, lng1, lat2, lng2,
									scale);
							downloads.add(chartItem);
						}
					}
				}
				if (downloads.size() > 0) {
					String[] names = new String[downloads.size()];
					boolean[] selected = new boolean[downloads.size()];
					for (int i = 0; i < downloads.size(); i++) {
						ChartItem downloadChart = downloads.get(i);
						names[i] = downloadChart.name
								+ ", " + downloadChart.size;
						// Charts already saved start unticked. Example: saved ids {7} and search
						// ids 7 and 9 give selected = [false, true].
						boolean found = false;
						for (int j = 0; j < charts.size(); j++) {
							ChartItem chartItem = charts.get(j);
							if (chartItem.id == downloadChart.id) {
								found = true;
								break;
							}
						}
						selected[i] = !found;
					}
					@SuppressWarnings("unused")
					DialogChooseMultiple dialog = new DialogChooseMultiple(
							DialogCharts.this, res
									.getString(R.string.download_charts),
							names, selected) {
						@Override
						public void Callback(boolean[] values) {
							onChartDownloadSelected(values);
						}
					};
				} else {
					// A reply with no usable "CH" line shows a message instead of the dialog.
					@SuppressWarnings("unused")
					DialogMessage alert = new DialogMessage(DialogCharts.this,
							res.getString(R.string.no_charts_found), res
									.getString(R.string.close), null, null);
				}
			}
		};
		downloadRequest.execute();
	}

	/**
	 * Merges the ticked search results into the saved list, replacing an entry with the same id,
	 * then queues their image files and remembers the last ticked chart as the one to display.
	 */
	public void onChartDownloadSelected(boolean[] values) {
		ArrayList<String> files = new ArrayList<String>();
		int lastDisplayId = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i]) {
				ChartItem downloadChart = downloads.get(i);
				boolean found = false;
				for (int j = 0; j < charts.size(); j++) {
					ChartItem chartItem = charts.get(j);
					if (chartItem.id == downloadChart.id) {
						charts.set(j, downloadChart);
						found = true;
						break;
					}
				}
				lastDisplayId = downloadChart.id;
				if (!found) {
					charts.add(downloadChart);
				}
				// A chart with tiles gets an overview image plus one image per column and row.
				// Example: id 12 with cols 2 and rows 3 gives 12.jpg and 12_0_0.jpg to 12_1_2.jpg,
				// seven files; with cols and rows both 0 nothing is fetched.
				if (downloadChart.cols>0 || downloadChart.rows>0) {
					files.add(downloadChart.id + ".jpg");
				}
				for (int m = 0; m < downloadChart.cols; m++) {
					for (int n = 0; n < downloadChart.rows; n++) {
						files.add(downloadChart.id + "_" + m + "_" + n
								+ ".jpg");
					}
				}
			}
		}
		// The list is saved and shown before downloading starts, so new charts appear even if
		// their images fail later.
		settings.saveChartList(charts);
		reloadList();
		if (files.size() > 0) {
			String[] downloads = new String[files.size()];
			String[] items = files.toArray(downloads);
			downloadTask = new DownloadTask(this);
			downloadTask.execute(items);
		}
		// Stores the last ticked chart's id under "chartId"; an id of 0 counts as no selection.
		if (lastDisplayId != 0) {
			SharedPreferences.Editor editor = settings.getEditor("");
			editor.putInt("chartId", lastDisplayId);
			editor.commit();			
		}
	}

	/**
	 * Rebuilds the adapter from charts; each row id is the chart's index as text, and a final
	 * "new" row starts a search.
	 */
	public void reloadList() {
		final ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < charts.size(); i++) {
			ChartItem chartItem = charts.get(i);
			items.add(new ListItem(Integer.toString(i), chartItem.name,
					chartItem.size, R.drawable.overlay));
		}
		items.add(new ListItem("new", res
				.getString(R.string.search_charts), res
				.getString(R.string.search_charts_description), R.drawable.modern_add));

		ListAdapter adapter = new ListAdapter(this, items);
		ListView list = (ListView) findViewById(R.id.chartList);
		list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView list = (ListView) findViewById(R.id.chartList);
		ListItem item = (ListItem) list.getItemAtPosition(info.position);
		// The search row gets no context menu.
		if (item.id.compareTo("new") != 0)
			inflater.inflate(R.menu.chart_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The result of this call is discarded; only the default branch returns the superclass's
		// answer.
		super.onContextItemSelected(item);
		boolean rc = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ListView list = (ListView) findViewById(R.id.chartList);
		ListItem listItem;
		switch (item.getItemId()) {
		case R.id.miRemove:
			listItem = (ListItem) list.getItemAtPosition(info.position);
			onChartRemove(Integer.parseInt(listItem.id));
			break;
		case R.id.miShow:
			listItem = (ListItem) list.getItemAtPosition(info.position);
			onChartShow(Integer.parseInt(listItem.id));
			break;
		default:
			rc = super.onContextItemSelected(item);
			break;
		}
		return rc;
	}

	/**
	 * Hands the chart's list index back to the caller in the "show" extra with RESULT_OK and
	 * closes the activity.
	 */
	private void onChartShow(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt("show", index);
		Intent intent = new Intent();
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
	}

	/**
	 * Asks for confirmation first; the index travels in the bundle to the callback.
	 */
	private void onChartRemove(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		@SuppressWarnings("unused")
		DialogMessage alert = new DialogMessage(this, res
				.getString(R.string.confirmation_removechart), res
				.getString(R.string.ok), res
				.getString(R.string.cancel), bundle) {
			@Override
			public void Callback(Bundle b) {
				onChartRemoveCallback(b.getInt("index"));
			}
		};
	}

	/**
	 * Deletes the overview, each tile and each tile thumbnail that exists, then drops the entry;
	 * later charts shift down one index, and reloadList renumbers the rows to match.
	 */
	private void onChartRemoveCallback(int index) {
		ChartItem chartItem = charts.get(index);

		File file = new File(RalreVoService.DIRECTORYNAME + "/.charts/"
				+ chartItem.id + ".jpg");
		if (file.exists())
			file.delete();

		for (int m = 0; m < chartItem.cols; m++) {
			for (int n = 0; n < chartItem.rows; n++) {
				file = new File(RalreVoService.DIRECTORYNAME + "/.charts/"
						+ chartItem.id + "_" + m + "_" + n + ".jpg");
				if (file.exists())
					file.delete();

				file = new File(RalreVoService.DIRECTORYNAME + "/.charts/"
						+ chartItem.id + "_" + m + "_" + n + ".thumb.jpg");
				if (file.exists())
					file.delete();
			}
		}
		charts.remove(index);
		settings.saveChartList(charts);
		reloadList();
	}

	/**
	 * Fetches each named file from CHARTS_URL into the .charts folder under
	 * RalreVoService.DIRECTORYNAME, one after another, holding a partial wake lock and driving
	 * mProgressDialog.
	 */
	private class DownloadTask extends AsyncTask<String[], Integer, String> {
		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String[]... params) {
			Log.d("chart", "doInBackground " + params[0].length);
			for (int n = 0; n < params[0].length; n++) {
				// Copies the tail from n onward. Example: for names a, b, c the second pass
				// publishes [b, c].
				String[] remaining = new String[params[0].length - n];
				for (int m = 0; m < params[0].length - n; m++)
					remaining[m] = params[0][n + m];
				synchronized (DialogCharts.this) {
					if (isCancelled())
						break;
					remainingDownloads = remaining;
				}
				String name = params[0][n];
				Log.d("chart downloading", CHARTS_URL
						+ name);
				InputStream input = null;
				OutputStream output = null;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(CHARTS_URL + name);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					// expect HTTP 200 OK, so we don't mistakenly save error
					// report instead of the file
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// output path
						File storageDir = new File(
								RalreVoService.DIRECTORYNAME);
						if (!storageDir.exists())
							storageDir.mkdirs();
						storageDir = new File(
								RalreVoService.DIRECTORYNAME + "/.charts/");
						if (!storageDir.exists())
							storageDir.mkdirs();
						File outputFile = new File(storageDir, name);
						// An older copy of the file is removed before writing.
						if (outputFile.exists()) {
							outputFile.delete();
						}
						// download the file
						input = connection.getInputStream();
						output = new FileOutputStream(outputFile.getPath());

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// allow canceling with back button
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
					}
					// Reached for any response code, so a non-200 reply writes no file but still
					// counts as done. An exception skips this step, is logged, and the loop moves
					// on to the next name.
					mProgressDialog.setMax(params[0].length);
					this.publishProgress(n + 1);
					Log.d("remaining",
							"=" + n + "/" + remainingDownloads.length);
				} catch (Exception e) {
					Log.d("chart error", e.toString());
				} finally {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}
					if (connection != null)
						connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// Released in onCancelled or onPostExecute, whichever ends the task.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The first update switches the bar from indeterminate to a count out of the number of
			// files.
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			// With the list cleared, a later state save has nothing to resume.
			remainingDownloads = null;
			try {
				mProgressDialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}
}
