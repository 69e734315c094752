/*
 * Shows the saved locations held in the inherited currentLocations table as a list with a detail
 * pane, and acts on them with map, share, edit, delete and per-row geofence controls. populateList
 * fills rowMaps from the loaded data, and refreshList builds a LocationAdapter over it, which
 * sizes checkedRows to match. Row taps keep at most one row checked, mirroring the choice in
 * checkedRows, the ListView and column 7 of currentLocations. Share and delete act on rows whose
 * column 7 is "true", while edit uses selectedRow and map uses currentRow. A
 * "refresh_location_list" broadcast, registered only between onResume and onPause, rebuilds the
 * list.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class location_history extends BaseActivity2 implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
	ListView listView;
	TextView addressView;
	TextView latitudeView;
	TextView emptyView;
	TextView longitudeView;
	TextView firstDetailView;
	TextView secondDetailView;
	TextView nameView;
	Button mapButton;
	Button shareButton;
	Button deleteButton;
	Button editButton;
	/**
	 * One flag per rowMaps entry, reallocated by every LocationAdapter constructor, so each
	 * refresh starts with nothing checked.
	 */
	public boolean[] checkedRows;
	/**
	 * Holds one HashMap per listed row with keys "name" and "geofence". The adapter is built over
	 * this same list, so the adapter and getView read the same entries.
	 */
	ArrayList rowMaps = new ArrayList();
	LocationAdapter adapter;
	Location lastLocation = null;
	/**
	 * Index of the single checked row, or -1 when none; editRow refuses to open without it, and
	 * the geofence switch sets it before reading the row.
	 */
	int selectedRow = -1;
	/**
	 * Row last shown in the detail pane; getMap reads it, so it can point at a row that is no
	 * longer checked.
	 */
	int currentRow = 0;
	LayoutInflater inflater;
	final String reachabilityHost = "www.google.com";
	int locationCount = 0;
	String message = "";
	/**
	 * Coordinates handed to the address lookup; the delayed lookup reads these fields when it
	 * runs, not when it is scheduled.
	 */
	double lastLatitude = 0, lastLongitude = 0;
	/**
	 * getView uses these: the first greys out and disables the four default-named rows, and the
	 * second, when false, disables every geofence switch.
	 */
	boolean lockDefaultLocations = false, allowGeofenceToggle = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logPrefix = "location_history";
		prefs = getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		AppUtils.addCrashKey(logPrefix + "_onCreate", "onCreate", "string");
		setContentView(R.layout.location_history);
		context = this;
		listView = (ListView) findViewById(android.R.id.list);
		mapButton = (Button) findViewById(R.id.mapButtonId);
		editButton = (Button) findViewById(R.id.editButtonId);
		shareButton = (Button) findViewById(R.id.shareButtonId);
		deleteButton = (Button) findViewById(R.id.deleteButtonId);
		latitudeView = (TextView) findViewById(R.id.latitudeViewId);
		longitudeView = (TextView) findViewById(R.id.longitudeViewId);
		firstDetailView = (TextView) findViewById(R.id.firstDetailViewId);
		secondDetailView = (TextView) findViewById(R.id.secondDetailViewId);
		nameView = (TextView) findViewById(R.id.nameViewId);
		addressView = (TextView) findViewById(R.id.addressViewId);
		emptyView = (TextView) findViewById(R.id.emptyViewId);
		geofencingClient = com.google.android.gms.location.LocationServices.getGeofencingClient(AppUtils.getAppContext());
		// Runs after every view is found, because populateList and updateRowDetails write into
		// those views.
		refreshList();
	}
 
	private void populateList() {
		AppUtils.addCrashKey(logPrefix + "_populateList", "populateList", "string");
		// Loading the "CurrentLocation" master is what fills currentLocations and
		// currentLocationCount, which everything below reads.
		loadMaster("CurrentLocation");
		loadMaster("HelpRequestData");			
		loadMaster("defaults");
		locationCount = currentLocationCount;
		if(locationCount > 0) {
			// The detail pane opens on the first stored location, even though no row is checked
			// yet.
			updateRowDetails(0);
		} else {
			latitudeView.setText("");
			longitudeView.setText("");
			nameView.setText("");
			firstDetailView.setText("");
			secondDetailView.setText("");
			addressView.setText("NOT AVAILABLE");
			message = "Saved Location History is empty!!";
			AppUtils.showToast("Saved Location History is empty!!", Toast.LENGTH_LONG);
		}
		// Any exception, such as a row with fewer than nine columns, is recorded and ends the
		// loop, leaving the rows already added in the list.
		try {
			for(int i = 0; i < locationCount; i++) {
				String[] row = currentLocations[i];
				String name = row[1];
				String geofence = row[8];
				HashMap map = new HashMap();
				map.put("name", name);
				map.put("geofence", geofence);
				// In limited mode only the default locations are listed
				if(prefs.getBoolean("limitedFunctionality", false)) {
					if((name.equals("Home")) || (name.equals("Office")) || (name.equals("Parking")) || (name.equals("School"))) {
						rowMaps.add(map);
					}
				} else {
					rowMaps.add(map);
				}
			}
		} catch (Exception ex) {
			AppUtils.recordException(ex);
		}
	}
	
	public void refreshList(){
		// ArrayAdapter keeps the list it was given, so clear() empties rowMaps itself; without
		// this, populateList would append a second copy of every row.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
			listView.setAdapter(null);
		}
		populateList();
		// The new adapter shows no row checked, so no location stays selected.
		selectedRow = -1;
		this.adapter = new LocationAdapter(this, R.layout.location_history_row, rowMaps);
	    listView.setAdapter(this.adapter);
	    listView.setEmptyView(emptyView);
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        intent.getStringExtra("message");
	        refreshList();
	    }
	};
	
	@Override
	public void onConnected(Bundle savedInstanceState) {}
	
	/**
	 * Binds each rowMaps entry to a row holding a label, a selection checkbox, a geofence switch
	 * and a clickable container.
	 */
	private class LocationAdapter extends ArrayAdapter {
		public LocationAdapter(final Context context, final int rowLayoutId, final ArrayList rowMaps) {
			super(context, rowLayoutId, rowMaps);
			checkedRows = new boolean[rowMaps.size()];
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are reused through the ViewHolder kept in the view's tag, so only the first
			// inflation looks up the child views.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.location_history_row, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.labelViewId);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxId);
				holder.container = (LinearLayout) convertView.findViewById(R.id.containerId);
				holder.geofenceSwitch = (Switch) convertView.findViewById(R.id.geofenceSwitchId);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(((HashMap) rowMaps.get(position)).get("name").toString());
			if (((HashMap) rowMaps.get(position)).get("geofence").toString().equals("true")) {
				holder.geofenceSwitch.setChecked(true);
			} else {
				holder.geofenceSwitch.setChecked(false);
			}
			// A recycled view keeps whatever enabled state an earlier row left on it, since this
			// branch only ever disables.
			if((lockDefaultLocations) && ((((HashMap) rowMaps.get(position)).get("name").toString().equals("Home")) ||
				(((HashMap) rowMaps.get(position)).get("name").toString().equals("Office")) ||
				(((HashMap) rowMaps.get(position)).get("name").toString().equals("Parking")) ||
				(((HashMap) rowMaps.get(position)).get("name").toString().equals("School")))) {
				holder.container.setEnabled(false);
				holder.geofenceSwitch.setTextColor(Color.GRAY);
				holder.geofenceSwitch.setEnabled(false);
				holder.checkBox.setTextColor(Color.GRAY);
				holder.checkBox.setEnabled(false);
			}
			if(!allowGeofenceToggle) {
				holder.geofenceSwitch.setTextColor(Color.GRAY);
				holder.geofenceSwitch.setEnabled(false);
			}
			// Listeners are attached again on every bind because each one captures this call's
			// position.
			holder.checkBox.setChecked(checkedRows[position]);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;				
					// CompoundButton toggles before calling the click listener, so isChecked is
					// already the new state. Checking row 2 of three leaves checkedRows as [false,
					// false, true], sets selectedRow to 2, and sets column 7 to "true" only for
					// row 2.
					if (cb.isChecked()) {
						selectedRow = position;
						checkedRows[position] = true;
						listView.setItemChecked(position, true);
						currentLocations[position][7] = "true";
						for(int i = 0; i <= checkedRows.length - 1; i++) {
							if(position != i) {
								checkedRows[i] = false;
								listView.setItemChecked(i, false);
								currentLocations[i][7] = "false";
							}
						}
					} else {
						selectedRow = -1;
						checkedRows[position] = false;
						listView.setItemChecked(position, false);
						currentLocations[position][7] = "false";
					}
					// The detail pane follows the tapped row whether it was checked or unchecked.
					updateRowDetails(position);
				}
			});
			holder.geofenceSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Copies the tapped row into the shared currentLocation fields that
					// updateMaster and processGeoFences read. Column 9 must parse as an int and
					// columns 4 to 6 as doubles.
					selectedRow = position;
					currentLocationName = currentLocations[selectedRow][1];
					currentLocationDate = currentLocations[selectedRow][2];
					currentLocationTime = currentLocations[selectedRow][3];
					currentLocationLatitude = Double.parseDouble(currentLocations[selectedRow][4]);
					currentLocationLongitude = Double.parseDouble(currentLocations[selectedRow][5]);
					currentLocationAltitude = Double.parseDouble(currentLocations[selectedRow][6]);
					currentLocationGeoradius = Integer.parseInt(currentLocations[selectedRow][9]);
					Switch geofenceSwitch = (Switch) v;
					if (geofenceSwitch.isChecked()) {
						currentLocationGeofence = "true";
						updateMaster("CurrentLocation");
						processGeoFences(true);
					} else {
						// Turning the switch off only removes the geofence, looked up by the row
						// name in column 1.
						removeGeofence(Collections.singletonList(currentLocations[selectedRow][1]));
					}
				}
			});
			holder.container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the container works like the checkbox but decides from checkedRows
					// rather than a widget state, so a tap on a checked row clears the selection
					// and sets selectedRow back to -1.
					if (!checkedRows[position]) {
						selectedRow = position;
						checkedRows[position] = true;
						listView.setItemChecked(position, true);
						currentLocations[position][7] = "true";
						for(int i = 0; i <= checkedRows.length - 1; i++) {
							if(position != i) {
								checkedRows[i] = false;
								listView.setItemChecked(i, false);
								currentLocations[i][7] = "false";
							}
						}
					} else {
						selectedRow = -1;
						checkedRows[position] = false;
						listView.setItemChecked(position, false);
						currentLocations[position][7] = "false";
					}
					updateRowDetails(position);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView label;
			CheckBox checkBox;
			Switch geofenceSwitch;
			LinearLayout container;
		}
	}
	
	public void updateRowDetails(int rowNumber) {
		AppUtils.addCrashKey(logPrefix + "_updateRowDetails", "updateRowDetails", "string");
		currentRow = rowNumber;
		// The empty-string tests come first so the parse calls never see "". A latitude of "0"
		// parses to 0.0 and counts as having no position, so the coordinate texts clear and the
		// address reads NOT AVAILABLE.
		if((currentLocations[currentRow][4].equals(""))||(currentLocations[currentRow][5].equals(""))||
			(Double.parseDouble(currentLocations[currentRow][4]) == 0.0)||
			(Double.parseDouble(currentLocations[currentRow][5]) == 0.0)) {
			latitudeView.setText("");
			longitudeView.setText("");
			nameView.setText(currentLocations[currentRow][1]);
			firstDetailView.setText("");
			secondDetailView.setText("");
			addressView.setText("NOT AVAILABLE");
		} else {
			DecimalFormat df = new DecimalFormat("#.0000000");
			df.setRoundingMode(RoundingMode.CEILING);
			// The final argument chooses which coordinate is formatted: true gives latitudeText
			// and false gives longitudeText, each with 4 as the precision argument.
			latitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(currentLocations[currentRow][4]),
				Double.parseDouble(currentLocations[currentRow][5]), 4, true);
			longitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(currentLocations[currentRow][4]),
				Double.parseDouble(currentLocations[currentRow][5]), 4, false);
			latitudeView.setText(latitudeText);
			longitudeView.setText(longitudeText);
			nameView.setText(currentLocations[currentRow][1]);
			firstDetailView.setText(currentLocations[currentRow][2]);
			secondDetailView.setText(currentLocations[currentRow][3]);
			lastLatitude = Double.parseDouble(currentLocations[currentRow][4]);
			lastLongitude = Double.parseDouble(currentLocations[currentRow][5]);
			// The isOnline preference is treated as true when it is absent, so the lookup is
			// attempted by default.
			if (prefs.getBoolean("isOnline", true)) {
				Handler _handler = new Handler();
				// The address lookup starts on a worker thread 500 ms later, and the address text
				// is set on the UI thread. Whatever was shown before stays in addressView until
				// the lookup sets it.
				final Runnable addressLookup = new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						try {
							ArrayList addressValues = new ArrayList();
							addressValues = AppUtils.getUserAddress(AppUtils.getAppContext(), lastLatitude, lastLongitude);
							// Only the fourth element of the returned list reaches the screen; it
							// is stored in helpDate and posted to addressView.
							helpRequesterName = (String) addressValues.get(0);
							helpRequestId = (String) addressValues.get(1);
							helpTime = (String) addressValues.get(2);
							helpDate = (String) addressValues.get(3);
							final String address = helpDate;
							addressView.post(new Runnable() { public void run() { addressView.setText(address); } });
						} catch (Exception ex) {
							AppUtils.recordException(ex);
						}
					}
				};
				_handler.postDelayed(new Runnable() {
					public void run() {
						new Thread(addressLookup).start();
					}
				}, 500);
			} else {
				addressView.setText("NOT AVAILABLE");
			}
		}
	}
	
	public void getMap(View view) {
		AppUtils.addCrashKey(logPrefix + "_getMap", "getMap", "string");
		// currentRow is the row last shown in the detail pane, even if it has since been
		// unchecked. With no saved location there is none to map.
		if (currentLocationCount == 0) {
			message = "Saved Location History is empty!!";
			AppUtils.showToast("Saved Location History is empty!!", Toast.LENGTH_SHORT);
			return;
		}
		// Parsing and then concatenating normalises the number, so a stored "12.50" is sent as
		// 12.5. For Home at 12.5, 77.25 on a non-production server the plain text is
		// "&x=12.5&y=77.25&n=Home&m=Save_Loc&s=d".
		String urlParams = "&x=" + Double.parseDouble(currentLocations[currentRow][4]);
		urlParams += "&y=" + Double.parseDouble(currentLocations[currentRow][5]);
		urlParams += "&n=" + currentLocations[currentRow][1];
		urlParams += "&m=Save_Loc";
		// Both strings are lowercased, so the "/prod/src/" test ignores case.
		if (defaultsServer.toLowerCase().contains("/prod/src/".toLowerCase())) {
			urlParams += "&s=p"; //Production Data
		} else {
			urlParams += "&s=d"; //Non-production Data
		}
		// NO_PADDING drops trailing '=' and NO_WRAP avoids line breaks, so the encoded value can
		// be appended directly as the k parameter.
		final String base64EncodedURL = Base64.encodeToString(urlParams.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
		String url = trackmeServer + "my_location.html?";
		url += "k=" + base64EncodedURL;
		String title = "Mapping: " + currentLocations[currentRow][1];
		if (prefs.getBoolean("isOnline", true)) {
			Intent intent = new Intent(this, map.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
		} else {
			message = "Please check your internet connection!!\nCannot get the related map!!";
			AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
		}
	}
	
	public void shareLocation(View view) {
		AppUtils.addCrashKey(logPrefix + "_shareLocation", "shareLocation", "string");
		// Every row whose column 7 is "true" gets its own share chooser. If none is checked
		// nothing is shared, and the toast appears only when there are no locations at all.
		if((currentLocations != null)&&(currentLocationCount > 0)) {
			for (String[] column : currentLocations) {
				if (column[7].equals("true")) {
					loadMaster("HelpRegistrationData");
					// Unlike getMap, the coordinates go into the link exactly as stored, and the
					// mode value is "Yes".
					String urlParams = "&x=" + column[4];
					urlParams += "&y=" + column[5];
					urlParams += "&n=" + column[1];
					urlParams += "&m=Yes";
					if (defaultsServer.toLowerCase().contains("/prod/src/".toLowerCase())) {
						urlParams += "&s=p"; //Production Data
					} else {
						urlParams += "&s=d"; //Non-production Data
					}
					lastLatitude = Double.parseDouble(column[4]);
					lastLongitude = Double.parseDouble(column[5]);
					ArrayList addressValues = new ArrayList();
					// This address lookup runs on the calling thread before the chooser opens, and
					// its fourth element becomes the address line in the message body.
					addressValues = AppUtils.getUserAddress(AppUtils.getAppContext(), lastLatitude, lastLongitude);
					helpRequesterName = (String) addressValues.get(0);
					helpRequestId = (String) addressValues.get(1);
					helpTime = (String) addressValues.get(2);
					helpDate = (String) addressValues.get(3);
					final String base64EncodedURL = Base64.encodeToString(urlParams.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
					String shareLink = trackmeServer + "my_location.html?";
					shareLink += "k=" + base64EncodedURL;
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					String body = "Citizen's Patrol";
					body += " - An app you can trust!!";
					body += "\nBe Safe";
					body += "\n\n" + prefMyName + " has shared location link for: " + column[1];
					body += "\n" + shareLink;
					body += "\n\nLocation's Approximate Address:";
					body += "\n" + helpDate;
					intent.putExtra(Intent.EXTRA_SUBJECT, "Location Link for: " + column[1]);
					intent.putExtra(Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(intent, "Share location link!"));
				}
			}
		} else {
			message = "Please select a location to share!!";
			AppUtils.showToast("Please select a location to share!!", Toast.LENGTH_SHORT);
		}
		// Rebuilding the list clears every checkbox, so each share needs a fresh selection.
		refreshList();
	}
	
	public void editRow(View view) {
		AppUtils.addCrashKey(logPrefix + "_editRow", "editRow", "string");
		// Edit needs a row chosen through its checkbox or container; selectedRow is -1 after every
		// refresh.
		if (selectedRow != -1) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.dialogStyleId);
			alertDialogBuilder.setTitle("Edit Location:");
			LinearLayout innerLayout = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT);
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			innerLayout.setLayoutParams(params);
			innerLayout.setGravity(Gravity.CLIP_VERTICAL);
			innerLayout.setPadding(40, 40, 40, 40);
			final EditText inputName = new EditText(this);
			inputName.setText(currentLocations[selectedRow][1]);
			inputName.setHint("New Name");
			inputName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			// In limited mode or when the subscription has expired, only the radius can be
			// changed; the name field stays shown but cannot be edited.
			if((prefs.getBoolean("limitedFunctionality", false)) || (prefs.getBoolean("subsExpired", false))) {
				inputName.setEnabled(false);
				inputName.setFocusable(false);
				inputName.setFocusableInTouchMode(false);
			} else {
				inputName.setFocusableInTouchMode(true);
				inputName.setFocusable(true);
				inputName.setEnabled(true);
			}
			TextView labelName = new TextView(this);
			labelName.setText("Name:");
			labelName.setTextSize(18);
			LinearLayout.LayoutParams mTextViewParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			mTextViewParams.bottomMargin = 5;
			innerLayout.addView(labelName,mTextViewParams);
			innerLayout.addView(inputName,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			final EditText inputRadius = new EditText(this);
			inputRadius.setText(currentLocations[selectedRow][9]);
			inputRadius.setHint("Geofence Radius");
			inputRadius.setInputType(InputType.TYPE_CLASS_NUMBER);
			TextView labelRadius = new TextView(this);
			labelRadius.setText("Geofence Radius(m):");
			labelRadius.setTextSize(18);
			LinearLayout.LayoutParams mTextViewParams3 = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			mTextViewParams3.bottomMargin = 5;
			innerLayout.addView(labelRadius,mTextViewParams3);
			innerLayout.addView(inputRadius,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			alertDialogBuilder.setView(innerLayout);
			Integer myIconId = AppUtils.getAvailableIconId();
			if(myIconId  != null) {
				alertDialogBuilder.setIcon(myIconId);
			}
			alertDialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The name and radius come from the dialog, and every other field is copied
					// from the selected row so that updateMaster receives the complete location.
					currentLocationName = inputName.getText().toString();
					currentLocationDate = currentLocations[selectedRow][2];
					currentLocationTime = currentLocations[selectedRow][3];
					currentLocationLatitude = Double.parseDouble(currentLocations[selectedRow][4]);
					currentLocationLongitude = Double.parseDouble(currentLocations[selectedRow][5]);
					currentLocationAltitude = Double.parseDouble(currentLocations[selectedRow][6]);
					currentLocationGeofence = currentLocations[selectedRow][8];
					currentLocationGeoradius = Integer.parseInt(inputRadius.getText().toString());
					// The stored row is deleted by its id in column 0 before updateMaster runs
					// with the edited values, and processGeoFences(false) follows.
					database.deleteLocationList(Integer.valueOf(currentLocations[selectedRow][0]));
					updateMaster("CurrentLocation");
					processGeoFences(false);
					// Resetting the flag lets the radius warning show again the next time a dialog
					// opens.
					AppUtils.warningShown = false;
					refreshList();
				}
			});
			alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppUtils.warningShown = false;
					dialog.cancel();
				}
			});
			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
			// The watchers are added after show() because getButton returns the dialog's buttons
			// only once the dialog has been created and shown.
			inputName.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if((!inputName.getText().toString().isEmpty()) && (!inputRadius.getText().toString().isEmpty())) {
						// Radius "80" disables UPDATE and shows the warning once per dialog, "150"
						// enables it, and an empty name or radius disables it. The radius field
						// accepts only digits.
						if(Integer.parseInt(inputRadius.getText().toString()) < 100) {
							if(!AppUtils.warningShown) {
								message = "Recommended value for GeoFence radius is above 150.\nMinimum acceptable value is 100.";
								AppUtils.showToast("Recommended value for GeoFence radius is above 150.\nMinimum acceptable value is 100.", Toast.LENGTH_LONG);
								AppUtils.warningShown = true;
							}
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
					} else {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			// Applies the same rule as the name watcher, so the button state is correct whichever
			// field changes last.
			inputRadius.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if((!inputName.getText().toString().isEmpty()) && (!inputRadius.getText().toString().isEmpty())) {
						if(Integer.parseInt(inputRadius.getText().toString()) < 100) {
							if(!AppUtils.warningShown) {
								message = "Recommended value for GeoFence radius is above 150.\nMinimum acceptable value is 100.";
								AppUtils.showToast("Recommended value for GeoFence radius is above 150.\nMinimum acceptable value is 100.", Toast.LENGTH_LONG);
								AppUtils.warningShown = true;
							}
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
					} else {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		} else {
			message = "Please select a location to edit!!";
			AppUtils.showToast("Please select a location to edit!!", Toast.LENGTH_SHORT);
		}
	}

	public void deleteLocation(View view) {
		AppUtils.addCrashKey(logPrefix + "_deleteLocation", "deleteLocation", "string");
		if(currentLocations != null) {
			if(currentLocationCount > 0) {
				for (String[] column : currentLocations) {
					// Deletes from the database every row whose column 7 is "true"; the refresh
					// that follows reloads the remaining rows.
					if (column[7].equals("true")) {
						database.deleteLocationList(Integer.valueOf(column[0]));
					}
				}
			}
		}
		refreshList();
	}
	
	@Override
	public void onConnectionSuspended(final int status) {}
	
	@Override
	public void onConnectionFailed(final com.google.android.gms.common.ConnectionResult result) {}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// From API 33 a runtime-registered receiver takes an export flag;
			// RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within this app.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
				registerReceiver(refreshReceiver, new IntentFilter("refresh_location_list"), Context.RECEIVER_NOT_EXPORTED);
			else
			registerReceiver(refreshReceiver, new IntentFilter("refresh_location_list"));
		} catch (Exception ex) {
			AppUtils.recordException(ex);
		}
		// FLAG_ACTIVITY_NEW_TASK is needed because the alert is started from the application
		// context rather than from this activity.
		if(AppUtils.mapLocationSelected) {
			Intent intent2 = new Intent(AppUtils.getAppContext(), generic_alert.class);
			intent2.putExtra("alertType", "alert8");
			intent2.putExtra("id", -1);
			intent2.putExtra("type","");
			intent2.putExtra("subType","");
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppUtils.getAppContext().startActivity(intent2);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that was never registered throws, so a failed registration
			// in onResume is recorded here rather than crashing.
			unregisterReceiver(refreshReceiver);
		} catch (Exception ex) {
			AppUtils.recordException(ex);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back opens MainActivity on the tab named by geofenceTab and finishes this screen,
		// instead of returning to whatever was below it.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("TabNumber", geofenceTab);
		startActivity(intent);
		finish();
	}
}
