/*
 * Lists the stops of one route, whose org and route codes arrive as intent extras, and lets the
 * user open a map to pick a new stop, rename the checked stop, delete it, or reload the list from
 * the server. Each button action loads stored settings through loadMaster, copies the stop's
 * columns into shared row fields and posts a request through ServerUtilities. Local data changes
 * only when statusReceiver later gets a "waypoint" broadcast whose opType matches; it writes with
 * updateMaster or deleteWaypoint and calls refreshList, which reloads the stops and installs a new
 * MetroAdapterNew. The adapter keeps at most one row checked and records it in selectedIndex,
 * which Update and Delete require.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * <p>
 * Helps to Manage the Route Stops on the Server
 * <p>
 *
 */
public class waypoint_mgr extends BaseActivity2  {

	ListView metrolistView;
	Button newButton;
	Button refreshButton;
	Button updateButton;
	Button deleteButton;
	TextView latitudeText;
	TextView longitudeText;
	LinearLayout detailsLayout;
	TextView metroLineText;
	TextView distanceText;
	TextView emptyText;
	TextView titleText;
	TextView subtitleText;
	TextView listLabelText;
	TextView hiddenText;

	MetroAdapterNew adapter;
	LayoutInflater inflater;
	/**
	 * Backing list of the adapter, one HashMap per stop holding its name under "name".
	 */
	ArrayList rows = new ArrayList();
	/**
	 * One flag per row, replaced whenever an adapter is built; the click handlers keep at most one
	 * flag true, matching selectedIndex.
	 */
	public boolean[] checkedItems;
	Location lastLocation = null;
	/**
	 * Row whose details updateRowDetails last showed; unlike selectedIndex it stays set when that
	 * row is unchecked.
	 */
	int selectedPosition = 0;
	String statusMessage = "", latDisplay = "", lonDisplay = "";
	int waypointCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Initialize variables and fields
		 */
		logPrefix = "waypoint_mgr";

		// The isOnline value read from these preferences counts as true when absent.
		prefs = getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		AppUtils.addCrashKey(logPrefix + "_onCreate", "onCreate", "string");

		setContentView(R.layout.list_screen);
		context = this;

		metrolistView = (ListView) findViewById(android.R.id.list);
		newButton = (Button) findViewById(R.id.new_button);
		updateButton = (Button) findViewById(R.id.update_button);
		refreshButton = (Button) findViewById(R.id.refresh_button);
		deleteButton = (Button) findViewById(R.id.delete_button);
		latitudeText = (TextView) findViewById(R.id.latitude_text);
		longitudeText = (TextView) findViewById(R.id.longitude_text);
		detailsLayout = (LinearLayout) findViewById(R.id.details_layout);
		metroLineText = (TextView) findViewById(R.id.metro_line_text);
		distanceText = (TextView) findViewById(R.id.distance_text);
		emptyText = (TextView) findViewById(R.id.empty_text);
		titleText = (TextView) findViewById(R.id.title_text);
		subtitleText = (TextView) findViewById(R.id.subtitle_text);
		listLabelText = (TextView) findViewById(R.id.list_label_text);
		hiddenText = (TextView) findViewById(R.id.hidden_text);

		/*
		 * Hiding the details part
		 */
		detailsLayout.setVisibility(View.GONE);

		titleText.setText("Route Stops");
		subtitleText.setText("Route Stop list for: ");
		listLabelText.setText("Route Stop List: ");
		newButton.setText("New");
		updateButton.setText("Update");
		refreshButton.setText("Refresh");
		hiddenText.setVisibility(View.INVISIBLE);

		/*
		 * Handling the Intent Datas
		 */
		Bundle extras = getIntent().getExtras();
		// Bundle.getString returns null for a missing key, so an extras bundle without "org" or
		// "route" replaces the "" default with null.
		if (extras != null) {
			try {
				orgCode = extras.getString("org");
				routeCode = extras.getString("route");
			} catch (Exception e) {
				AppUtils.recordException(e);
			}
		}

		/*
		 * Populating and Displaying the List
		 */
		refreshList();

		/*
		 * Set Action for the LOCATION MAP Button
		 */
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Called before the query is built, which reads locationLatitude and
				// locationLongitude; the route code goes in both n and p, and m is fixed to Route.
				loadMaster("location");
				String url = "&x=" + locationLatitude;
				url += "&y=" + locationLongitude;
				url += "&n=" + routeCode;
				url += "&o=" + orgCode;
				url += "&p=" + routeCode;
				url += "&m=Route";
				
				// Adds s=p when the defaults server path contains /prod/src/ in any letter case,
				// otherwise s=d.
				if (defaultsServer.toLowerCase().contains("/prod/src/".toLowerCase())) {
					url += "&s=p";
				} else {
					url += "&s=d";
				}
				// The whole query is Base64-encoded without padding or line breaks and passed as
				// the single k parameter of my_location.html on the trackme server.
				url = Base64.encodeToString(url.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
				url = trackmeServer + "my_location.html?k=" + url;
				
				String title = "Select Location: " + routeCode;
				
				// The map activity opens only when isOnline is true or unset; otherwise only a
				// toast appears.
				if (prefs.getBoolean("isOnline", true)) {
					
					Intent i = new Intent(AppUtils.getAppContext(), map.class);
					i.putExtra("url", url);
					i.putExtra("title", title);
					i.putExtra("type", "Route");
					i.putExtra("route", routeCode);
					startActivity(i);
					
				} else {
					statusMessage = "Please check your internet connection!!\nCannot get the related map!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
				}
			}
		});

		/*
		 * Set Action for the Update Button
		 */
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Update needs a checked row; the dialog opens prefilled with that stop's current
				// name from column 4.
				if ((selectedIndex != -1)) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context, R.style.dialog_theme);
					alertDialogBuilder
							.setTitle("Update Route Stop:");

					// set dialog message
					alertDialogBuilder.setMessage("Enter New Stop Name");
					final EditText nameEdit = new EditText(context);
					nameEdit.setText(waypoints[selectedIndex][4]);
					nameEdit.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					alertDialogBuilder.setView(nameEdit);
					Integer id = AppUtils.getAvailableIconId();
					if(id != null)
						alertDialogBuilder.setIcon(id);

					// update button
					alertDialogBuilder.setPositiveButton(
							"UPDATE",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									loadMaster("defaults");
									loadMaster("subscription");
									loadMaster("HelpRegistrationData");
									loadMaster("admin_Data");
									// Copies the checked stop's columns (0 local id, 1 org, 2
									// route, 3 counter, 5 and 6 coordinates) into the shared row
									// fields along with the edited name; the Update case of
									// statusReceiver calls updateMaster with these same fields
									// once the server replies, so they must still hold these
									// values then.
									currentId = Integer
											.parseInt(waypoints[selectedIndex][0]);
									rowOrgCode = waypoints[selectedIndex][1];
									rowRouteCode = waypoints[selectedIndex][2];
									rowCounter = waypoints[selectedIndex][3];
									rowName = nameEdit.getText().toString();
									rowLatitude = waypoints[selectedIndex][5];
									rowLongitude = waypoints[selectedIndex][6];
									try {
										// An IOException is only recorded; no toast appears and
										// the list stays as it was.
										ServerUtilities.postRouteWayPoint(AppUtils.getAppContext(),
												defaultsServer, rowOrgCode,
												rowRouteCode, rowName,
												String.valueOf(rowLatitude),
												String.valueOf(rowLongitude),
												adminCode, subsGroupId,
												adminUserId, rowCounter,
												registrationId, "Update");
									} catch (IOException e) {
										AppUtils.recordException(e);
									}
								}
							});

					// cancel button
					alertDialogBuilder.setNegativeButton(
							"CANCEL",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				} else {
					statusMessage = "Please select a record to update!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
				}
			}
		});

		/*
		 * Set Action for the Refresh Button
		 */
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh sends a Get for the current org and route with every other row field
				// blank; a successful reply then replaces the whole local stop table.
				loadMaster("defaults");
				loadMaster("subscription");
				loadMaster("HelpRegistrationData");
				loadMaster("admin_Data");
				
				distanceText.setText("NOT AVAILABLE");
				rowOrgCode = orgCode;
				rowRouteCode = routeCode;
				rowCounter = "";
				rowName = "";
				rowLatitude = "";
				rowLongitude = "";
				
				try {
					ServerUtilities.postRouteWayPoint(AppUtils.getAppContext(),
							defaultsServer, rowOrgCode, rowRouteCode, rowName,
							String.valueOf(rowLatitude),
							String.valueOf(rowLongitude), adminCode, subsGroupId,
							adminUserId, rowCounter, registrationId, "Get");
				} catch (IOException e) {
					AppUtils.recordException(e);
				}
				// This toast appears as soon as the request is posted, before any reply.
				statusMessage = "Refreshing Data!!";
				AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
			}
		});

		/*
		 * Set Action for the Delete Button
		 */
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete acts at once without confirmation; currentId keeps the stop's local id
				// for the Delete case of statusReceiver.
				if (selectedIndex != -1) {
					loadMaster("defaults");
					loadMaster("subscription");
					loadMaster("HelpRegistrationData");
					loadMaster("admin_Data");
					currentId = Integer.parseInt(waypoints[selectedIndex][0]);
					rowOrgCode = waypoints[selectedIndex][1];
					rowRouteCode = waypoints[selectedIndex][2];
					rowCounter = waypoints[selectedIndex][3];
					rowName = waypoints[selectedIndex][4];
					rowLatitude = waypoints[selectedIndex][5];
					rowLongitude = waypoints[selectedIndex][6];
					try {
						ServerUtilities.postRouteWayPoint(AppUtils.getAppContext(),
								defaultsServer, rowOrgCode, rowRouteCode, rowName,
								String.valueOf(rowLatitude),
								String.valueOf(rowLongitude), adminCode,
								subsGroupId, adminUserId, rowCounter, registrationId,
								"Delete");
					} catch (IOException e) {
						AppUtils.recordException(e);
					}
				} else {
					statusMessage = "Please select a record to delete!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
				}
			}
		});

	}

	/*
	 * 
	 * Populates the List data array from the Database
	 */
	private void populateList() {
		AppUtils.addCrashKey(logPrefix + "_populateList", "populateList", "string");
		
		
		/*
		 * Get the Route Stop Data
		 */
		loadMaster("waypoints");

		/*
		 * Updating the List
		 */
		waypointCount = waypointRowCount;
		loadMaster("defaults");

		// With stops present the first one's details are shown; with none the detail fields are
		// blanked and a toast reports the empty list.
		if (waypointCount > 0) {

			distanceText.setText("NOT AVAILABLE");

			/*
			 * Display the Field values for first Stop
			 */
			updateRowDetails(0);

		} else {

			latitudeText.setText("");
			longitudeText.setText("");
			metroLineText.setText("");
			distanceText.setText("NOT AVAILABLE");

			statusMessage = "Route Stops list is empty!!";
			AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
		}

		/*
		 * Populate the List Adapter
		 */
		try {
			// On the first call rows starts empty; later calls rely on refreshList having emptied
			// it through the old adapter, or names from the earlier load would stay. An exception
			// part way keeps the rows added so far.
			for (int i = 0; i < waypointCount; i++) {
				String name = waypoints[i][4];
				HashMap temp = new HashMap();
				temp.put("name", name);
				rows.add(temp);
			}
		} catch (Exception e) {
			AppUtils.recordException(e);
		}

	}

	/*
	 * 
	 * Refresh the List to Show Latest Data in List
	 */
	public void refreshList() {

		/*
		 * Refresh the Array Adapter
		 */
		if (adapter != null) {
			// ArrayAdapter.clear empties the very list the adapter was built on, which is rows, so
			// populateList refills it from scratch.
			adapter.clear();
			adapter.notifyDataSetChanged();
			metrolistView.setAdapter(null);
		}

		// populateList must run before the new adapter is built, because its constructor sizes
		// checkedItems from rows.size().
		populateList();
		// The new adapter shows no row checked, so no stop stays selected.
		selectedIndex = -1;

		/*
		 * Assigns and Populates the List View with provided Data Array
		 */
		adapter = new MetroAdapterNew(this, R.layout.list_row, rows);
		metrolistView.setAdapter(adapter);
		metrolistView.setEmptyView(emptyText);

	}

	/*
	 * Updates the Route Stop Details onto the TextViews
	 */
	public void updateRowDetails(int position) {
		AppUtils.addCrashKey(logPrefix + "_updateRowDetails", "updateRowDetails", "string");
		
		// Coordinates are shown only when columns 5 and 6 are both non-empty and neither parses to
		// zero; a stop with latitude "0" takes the else branch, showing blank coordinates but
		// still its route code.
		selectedPosition = position;

		if (!waypoints[position][5].equals("")
				&& !waypoints[selectedPosition][6].equals("")
				&& Double.parseDouble(waypoints[selectedPosition][5]) != 0
				&& Double.parseDouble(waypoints[selectedPosition][6]) != 0) {
			DecimalFormat decim = new DecimalFormat("#.0000000");
			decim.setRoundingMode(RoundingMode.CEILING);
			// Both calls get the same pair of values; the final flag is true for the text placed
			// in latitudeText and false for the text in longitudeText.
			latDisplay = AppUtils.formatLocationInDegree(
					Double.parseDouble(waypoints[selectedPosition][5]),
					Double.parseDouble(waypoints[selectedPosition][6]), 4, true);
			lonDisplay = AppUtils.formatLocationInDegree(
					Double.parseDouble(waypoints[selectedPosition][5]),
					Double.parseDouble(waypoints[selectedPosition][6]), 4,
					false);

			latitudeText.setText(latDisplay);
			longitudeText.setText(lonDisplay);
			metroLineText.setText(waypoints[selectedPosition][2]);
			// These shared fields are what the delayed address lookup reads when it finally runs.
			currentLatitude = Double
					.parseDouble(waypoints[selectedPosition][5]);
			currentLongitude = Double
					.parseDouble(waypoints[selectedPosition][6]);

			if (prefs.getBoolean("isOnline", true)) {
				
				// The lookup starts on a worker thread 500 ms later and reads currentLatitude and
				// currentLongitude then, so a selection made in between is what gets looked up.
				// The distance text is set on the UI thread.
				final Runnable addressLookup = new Runnable() {

		            public void run() {
		            	 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						 try {
							ArrayList results = AppUtils.getUserAddress(AppUtils.getAppContext(), currentLatitude, 
									 currentLongitude);
							 
							// The four results go into shared fields, and the one at index 3 is
							// what the distance text shows; any exception, such as a shorter
							// result list, is recorded and leaves the text unchanged.
							helpRequesterName = (String) results.get(0);
							helpRequestId = (String) results.get(1);
							helpTime = (String) results.get(2);
							helpDate = (String) results.get(3);
							final String address = helpDate;
							distanceText.post(new Runnable() { public void run() { distanceText.setText(address); } });
						} catch (Exception e1) {
							AppUtils.recordException(e1);
						}
		            }
		        };
				// new Handler() binds to the calling thread's looper, here the UI thread, so the
				// 500 ms wait happens there before a worker thread is started.
				new Handler().postDelayed(new Runnable() {
		            public void run() {
		                new Thread(addressLookup).start();
		            }
		        }, 500);
				
			} else {
				distanceText.setText("NOT AVAILABLE");
			}
		} else {
			latitudeText.setText("");
			longitudeText.setText("");
			metroLineText.setText(waypoints[selectedPosition][2]);
			distanceText.setText("NOT AVAILABLE");
		}

	}

	/*
	 * 
	 * Finish the Activity on Back Button Press
	 */
	@Override
	public void onBackPressed() {

		finish();

	}

	/*
	 * 
	 * Receives the server responses for the Route Stop operations and
	 * updates the local data and the list
	 */	
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// param1 carries the server's JSON reply; if it does not parse, reqStatus stays empty
			// so the failure switch runs, and with opType also empty its default case does
			// nothing.
			String responseString = intent.getStringExtra("param1");
			String reqStatus = "";
			String opType = "";
			
			try {
				JSONObject jObj = new JSONObject(responseString);
				reqStatus = jObj.getString("reqResult");
				opType = jObj.getString("opType");
			} catch (JSONException e) {
				AppUtils.recordException(e);
			}
			
			if(reqStatus.equals("Success")) {
				switch (opType) {
				case "Get":
					try {
						JSONObject jObj = new JSONObject(responseString);
						JSONArray jArray = new JSONArray(jObj.getString("waypoints"));
						
						// An empty waypoints array leaves the local table untouched, so an empty
						// reply does not wipe stored stops.
						if(jArray.length() > 0) {
							rowOrgCode = "";
							rowRouteCode = "";
							rowCounter = "";
							rowName = "";
							rowLatitude = "";
							rowLongitude = "";
							
							// Clearing and refilling happen inside one transaction marked
							// successful after the last row; currentId is set to 1, 2, 3 and so on
							// in server order before each updateMaster call, so the third entry
							// gets 3.
							database.getWritableDatabase().beginTransaction();
							database.clearTable();
							
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject om = (JSONObject)jArray.get(i);
								currentId = i + 1;
								rowOrgCode = om.getString("org_code");
								rowRouteCode = om.getString("route_code");
								rowCounter = om.getString("waypt_counter");
								rowName = om.getString("waypt_name");
								rowLatitude = om.getString("loc_lat");
								rowLongitude = om.getString("loc_long");
								updateMaster("waypoints");
							}
							
							database.getWritableDatabase().setTransactionSuccessful();
							database.getWritableDatabase().endTransaction();
							statusMessage = "Refresh Successful!!";
							AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
							// Reloads the list from the table just written.
							refreshList();
						} else {
							statusMessage = "No related Route Data found on  Server!!";
							AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
						}
					} catch (JSONException e) {
						AppUtils.recordException(e);
					}
					break;
				case "Add":
					// currentId is set to -1 before updateMaster; the stop's counter comes from
					// the reply, and an empty counter is reported as a failed add.
					currentId = -1;
					try {
						JSONObject jObj = new JSONObject(responseString);
						rowCounter = jObj.getString("waypt_counter");
					} catch (JSONException e) {
						AppUtils.recordException(e);
					}
					
					if(!rowCounter.equals("")) {
						updateMaster("waypoints");
						statusMessage = "Successfully Added the Route Stop!!";
						AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
						refreshList();
					} else {
						statusMessage = "Failed to Add the Route Stop!!\nPlease try later!!";
						AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					}
					
					break;
				case "Update":
					// Relies on the row fields and currentId still holding what the Update dialog
					// set when the request was sent.
					updateMaster("waypoints");
					statusMessage = "Successfully Updated the Route Stop!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					refreshList();
					break;
				case "Delete":
					// currentId is the local id saved by the Delete button.
					database.deleteWaypoint(currentId);
					statusMessage = "Successfully Deleted the Route Stop!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					refreshList();
					break;

				default:
					break;
				}
				
			} else {
				// Each failed operation only shows a toast; local data and the list are not
				// touched.
				switch (opType) {
				case "Get":
					statusMessage = "Failed to Fetch Route Data from Server!!\nPlease try later!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					break;
				case "Add":
					statusMessage = "Failed to Add the Route Stop!!\nPlease try later!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					break;
				case "Update":
					statusMessage = "Failed to Update the Route Stop!!\nPlease try later!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					break;
				case "Delete":
					statusMessage = "Failed to Delete the Route Stop!!\nPlease try later!!";
					AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
					break;

				default:
					break;
				}
			}


		}

	};

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught and recorded; replies broadcast while paused are not received.
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			AppUtils.recordException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// From API 33 the export flag is required; RECEIVER_NOT_EXPORTED keeps other apps from
			// sending to this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(statusReceiver,
						new IntentFilter("waypoint"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(statusReceiver,
						new IntentFilter("waypoint"));
			}
		} catch (Exception e) {
			AppUtils.recordException(e);
		}
		
		/*
		 * Refresh the Route Stop List when requested
		 */
		if (AppUtils.unusedFlagV) {
			AppUtils.unusedFlagV = false;
			refreshButton.performClick();
		}

	}

	/**
	 * Row checked in the list, or -1 for none; Update and Delete refuse to act at -1, and
	 * refreshList resets it.
	 */
	int selectedIndex = -1;
	public String routeCode = "";
	public String orgCode = "";

	/**
	 * Draws one row per entry of rows with a name and a checkbox, keeping single selection across
	 * checkedItems, selectedIndex and the ListView's own checked state.
	 */
	private class MetroAdapterNew extends ArrayAdapter {

		ViewHolder holder;

		private class ViewHolder {
			TextView nameView;
			CheckBox checkBox;
			LinearLayout rowLayout;
			Switch toggle;
		}

		public MetroAdapterNew(Context context, int textViewResourceId,
				ArrayList rows) {
			super(context, textViewResourceId, rows);
			// A fresh array means every rebuilt list starts with no row checked.
			checkedItems = new boolean[rows.size()];
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycled views carry their ViewHolder in the tag, so view lookups happen only on
			// first inflation; the switch is hidden in every row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name_text);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.row_check_box);
				holder.rowLayout = (LinearLayout) convertView
						.findViewById(R.id.row_layout);
				holder.toggle = (Switch) convertView
						.findViewById(R.id.row_switch);
				holder.toggle.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(((HashMap) rows.get(position)).get("name")
					.toString());
			// The checkbox is set from checkedItems on each bind because a recycled view may still
			// show another row's state.
			holder.checkBox.setChecked(checkedItems[position]);

			
			// Listeners are set on each bind so they capture this row's position. The checkbox
			// handler reads its own new state: checking row 2 while row 0 was checked sets
			// selectedIndex to 2 and clears flag 0, while unchecking sets selectedIndex to -1.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						
						selectedIndex = position;
						checkedItems[position] = true;
						metrolistView.setItemChecked(position, true);
						
						for (int i = 0; i <= checkedItems.length - 1; i++) {
							if (position != i) {
								checkedItems[i] = false;
								metrolistView.setItemChecked(i, false);
							}
						}
					} else {
						selectedIndex = -1;
						checkedItems[position] = false;
						metrolistView.setItemChecked(position, false);
					}

					// Details are shown for the clicked row even when it was just unchecked.
					updateRowDetails(position);
				}
			});
			
			// Tapping the row body toggles by the stored flag rather than a checkbox state, then
			// applies the same single-selection rules.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!checkedItems[position]) {

						selectedIndex = position;
						checkedItems[position] = true;
						metrolistView.setItemChecked(position, true);
						
						for (int i = 0; i <= checkedItems.length - 1; i++) {
							if (position != i) {
								checkedItems[i] = false;
								metrolistView.setItemChecked(i, false);
							}
						}
					} else {
						selectedIndex = -1;
						checkedItems[position] = false;
						metrolistView.setItemChecked(position, false);
					}

					updateRowDetails(position);
				}
			});
			
			return convertView;
		}

	}

}
