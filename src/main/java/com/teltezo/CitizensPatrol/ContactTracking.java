/*
 * Shows stored contact-tracking entries of one type, either "Request" or "Share", in a list with a
 * detail panel, and lets the user add, edit, delete, map or disable an entry. refreshList rebuilds
 * everything: it clears the adapter, populateList reloads the stored rows into data, and a new
 * ContactAdapter is bound. Selection lives in the shared fields sel, checkedPosition, selectedId
 * and selectedRow, and every list rebuild goes through them. Most actions copy one stored row into
 * the inherited shared fields before calling updateMaster or ServerUtilities.postContactTracker. A
 * receiver registered in onResume and removed in onPause lets other screens push changes in.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ContactTracking extends BaseActivity2 implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
{

	LayoutInflater inflater;

	TextView latitudeView, longitudeView, placeView, timeView, expiryView, nameView;

	Button addButton, editButton, disableButton, mapButton;

	RadioGroup typeGroup;
	RadioButton selectedTypeButton;
	LinearLayout shareOptionsLayout;

	ListView lv;
	ContactAdapter adap;

	/**
	 * Per-position selection flags for the current list, resized to the data size whenever a
	 * ContactAdapter is built, so a rebuild clears them all.
	 */
	public boolean[] sel;

	/**
	 * List rows as HashMaps with keys rowNumber, id, name, phone and status; the adapter is built
	 * on this same list.
	 */
	ArrayList data = new ArrayList();
	int selectedRowNumber = -1;
	/**
	 * Id of the selected stored entry, or -1 when nothing is selected; edit, delete and map check
	 * it before acting.
	 */
	Integer selectedId = -1;
	public boolean rowChecked = false;
	/**
	 * Position in data of the checked row, or -1; it survives a rebuild, and populateList uses it
	 * if it is still below data.size().
	 */
	int checkedPosition = -1;
	/**
	 * Index into contactTrackings, not into data; updateRowDetails and getMap set it.
	 */
	int selectedRow = 0;
	/**
	 * Either "Request" or "Share" once onCreate or the radio listener has run; populateList keeps
	 * only rows whose type column equals it.
	 */
	String requestType = "Request";
	String pendingId="";
	String message = "", addressLine1 = "", addressLine2 = "", addressLine3 = "", placeName = "";
	int rowCount = 0;
	double selectedLatitude = 0, selectedLongitude = 0;

	/**
	 * Handles "refresh_contactTracker" broadcasts; the "message" extra must be present, because
	 * equals is called on it directly.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{

				// "refreshSameData" skips the field update and only rebuilds the list.
				if(!intent.getStringExtra("message").equals("refreshSameData")){

	    		dataType = intent.getStringExtra("param1");
	    		status = intent.getStringExtra("param4");
	    		// An empty param5 gives -1, which matches no stored id in the loop below; a
	    		// non-numeric value throws from parseInt.
	    		if(intent.getStringExtra("param5").isEmpty()) currentId = -1;
	    		else currentId = Integer.parseInt(intent.getStringExtra("param5"));
	    		message = intent.getStringExtra("param6");
	    		// Checking a different radio button runs the listener set in onCreate, which
	    		// clears the selection and rebuilds the list for that type.
	    		if(dataType.equals("Request"))
	    			typeGroup.check(typeGroup.getChildAt(0).getId());
	    		else
	    			typeGroup.check(typeGroup.getChildAt(1).getId());
	    		// Deleted entries are not looked up or saved here, but the toast and the rebuild
	    		// below still run.
	    		if(!status.equals("Deleted")) {
	    			loadMaster("ContactTracking");
	    			loadMaster("HelpRegistrationData"); // the key below joins my phone and the contact's
	    			// Copies the stored row whose id is currentId into the shared fields, then
	    			// overrides name, phone and label from the broadcast.
	    			for(int s = 0; s < contactTrackingRowCount; s++){
	    				if(currentId == Integer.parseInt(contactTrackings[s][0])){
	    					timeText = contactTrackings[s][5];
	    					expiryText = contactTrackings[s][6];
	    					latitude = Double.parseDouble(contactTrackings[s][7]);
	    					longitude = Double.parseDouble(contactTrackings[s][8]);
	    					accuracy = Double.parseDouble(contactTrackings[s][9]);
	    					code = Integer.parseInt(contactTrackings[s][11]);
	    					detail1 = contactTrackings[s][12];
	    					detail2 = contactTrackings[s][13];
	    					timestamp = contactTrackings[s][14];

	    					// For "Invalid" the stored name and phone are kept; for any other
	    					// status the values sent as param2 and param3 replace them.
	    					if(status.equals("Invalid")) {
								contactName = contactTrackings[s][3];
								contactPhone = contactTrackings[s][4];
							} else {
								contactName = intent.getStringExtra("param2");
								contactPhone = intent.getStringExtra("param3");
							}
	    					// The label puts the owner's phone first for Share and the contact's
	    					// phone first otherwise, e.g. own "111" and contact "222" give
	    					// "111222" for Share and "222111" for Request.
	    					if(dataType.equals("Share"))
	    						itemLabel = prefMyPhone + contactPhone;
	    					else
	    						itemLabel = contactPhone + prefMyPhone;
	    					break;
	    				}
	    			}
		    		// Saves the shared fields as set by the loop above.
		    		updateMaster("ContactTracking");
	    		}
	    		// An empty param6 shows no toast.
	    		if(!message.isEmpty()) AppUtils.showToast(message, Toast.LENGTH_LONG);
				}

			// Runs on every broadcast, including "refreshSameData".
			refreshList();
			
		}
	};

	/**
	 * Appends a row to data for each stored entry of the current type and marks overdue active
	 * entries as expired. It does not clear data itself, so it relies on refreshList clearing the
	 * adapter first.
	 */
	private void populateList(){
	    AppUtils.addCrashKey(logPrefix + "_populateList", "populateList", "string");
		// c counts every stored row, matching or not, so it always equals s and rowNumber maps a
		// list position back to its contactTrackings index. With stored types [Share, Request,
		// Request] and requestType "Request", positions 0 and 1 hold rowNumbers 1 and 2.
		int c = 0;
		loadMaster("ContactTracking");
		loadMaster("HelpRequestData"); // Loading requests data
		loadMaster("defaults");

		// Kept in the field so that other methods can read the last count.
		rowCount = contactTrackingRowCount;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		String currTime = sdf.format(new Date());

		// A parse or elapsed-time error stops the loop; rows added before it stay in data, and the
		// exception is recorded.
		try {
			for(int s = 0; s < rowCount; s++){
				// Active entries past their end time are stored as expired
				if(contactTrackings[s][10].equals("Active")) {
					// A positive count, in seconds, from the timestamp column to now means the
					// time has passed; the whole row is then copied into the shared fields with
					// status "Expired" and saved.
					if(AppUtils.getElapsedDays(contactTrackings[s][14], currTime, "LongLoc_yyyyMMMddHHmmss", "seconds") > 0){
						contactTrackings[s][10] = "Expired";
						currentId = Integer.parseInt(contactTrackings[s][0]);
						itemLabel = contactTrackings[s][1];
						dataType = contactTrackings[s][2];
						contactName = contactTrackings[s][3];
						contactPhone = contactTrackings[s][4];
						timeText = contactTrackings[s][5];
						expiryText = contactTrackings[s][6];
						latitude = Double.parseDouble(contactTrackings[s][7]);
						longitude = Double.parseDouble(contactTrackings[s][8]);
						accuracy = Double.parseDouble(contactTrackings[s][9]);
						status = contactTrackings[s][10];
						code = Integer.parseInt(contactTrackings[s][11]);
						detail1 = contactTrackings[s][12];
						detail2 = contactTrackings[s][13];
						timestamp = contactTrackings[s][14];
						updateMaster("ContactTracking");
					}
				}
				// Rows of the other type are skipped, but c still advances.
				if(contactTrackings[s][2].equals(requestType)){
					String id = contactTrackings[s][0];
					String name = contactTrackings[s][3];
					String phone = contactTrackings[s][4];
					// An empty name shows the phone number in the list instead.
					if(name.isEmpty()) name = contactTrackings[s][4];
					// This local status is separate from the shared status field that the expiry
					// step writes.
					String status = contactTrackings[s][10];
					java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
					map.put("rowNumber", c);
					map.put("id", id);
					map.put("name", name);
					map.put("phone", phone);
					map.put("status", status);
					data.add(map);
				}
				c=c+1;
			}
		} catch (Exception e){
			AppUtils.recordException(e);
		}
		// Picks which row fills the detail panel: the checked one if it is still in range,
		// otherwise the first. An empty list blanks the panel and shows a toast.
		if(rowCount > 0 && data.size() > 0){
			if(checkedPosition != - 1 && checkedPosition < data.size()){
				updateRowDetails(checkedPosition);
			}
			else {
				updateRowDetails(0);
			}
		}
		else {
			latitudeView.setText("");
			longitudeView.setText("");
			nameView.setText("");
			timeView.setText("");
			expiryView.setText("");
			placeView.setText("NOT AVAILABLE");
			message = "Contact Tracking list is empty!!";
			AppUtils.showToast(message, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * This callback and the other Google API client callbacks below have empty bodies, so
	 * connection events do nothing on this screen.
	 */
	@Override	
	public void onConnected(Bundle bundle) {
	}

    /**
     * Reads runtime preferences, binds the views, sets up the geofencing client and radio
     * listener, and builds the first list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		logPrefix = "ContactTracking";
		prefs = getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		AppUtils.addCrashKey(logPrefix + "_onCreate", "onCreate", "string");

	    setContentView(R.layout.contact_tracker);
		context = this;

		// Initialize UI controls
		lv = findViewById(android.R.id.list);
		addButton = findViewById(R.id.id1);
		editButton = findViewById(R.id.id7);
		mapButton = findViewById(R.id.id11);
		disableButton = findViewById(R.id.id12);

		typeGroup = findViewById(R.id.id5);
		shareOptionsLayout = findViewById(R.id.id19);
		latitudeView = findViewById(R.id.id23);
		longitudeView = findViewById(R.id.id24);
		timeView = findViewById(R.id.id25);
		expiryView = findViewById(R.id.id26);
		nameView = findViewById(R.id.id27);
		placeView = findViewById(R.id.id28);
		geofencingClient = com.google.android.gms.location.LocationServices.getGeofencingClient(AppUtils.getAppContext());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing "type" extra gives null, which the next check turns into "Request".
			try {requestType = extras.getString("type");}
			catch(Exception e){AppUtils.recordException(e);}
        }
	    if(requestType == null || requestType.isEmpty()) requestType = "Request";

		// Switching the radio button sets requestType from the button text: "Sharing" becomes
		// "Share" and hides the share options, and any other text becomes "Request" and shows
		// them.
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// This will get the radiobutton that has changed in its check state
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId)
			                {
			                    selectedTypeButton = (RadioButton) findViewById(checkedId);

			                    requestType = (String) selectedTypeButton.getText();
			                    if(requestType.equals("Sharing")) {
			                    	requestType = "Share";
			                    	shareOptionsLayout.setVisibility(View.GONE);
			                    }
			                    else {
			                    	requestType = "Request";
			                    	shareOptionsLayout.setVisibility(View.VISIBLE);
			                    }
	 		                    // Old positions index the previous list, so the checked position
	 		                    // and the selected id are dropped before rebuilding.
	 		                    checkedPosition = -1;
	 		                    selectedId = -1;
			                    // Rebuilds the list for the new type with no row selected.
			                    refreshList();
			                }
			            });
    	// Refresh the listing
		refreshList();
		}

	/**
	 * Opens the generic alert in "add" mode for the current type, with id -1 because no entry
	 * exists yet. The selection is cleared first so the rebuild after adding starts fresh.
	 */
	public void addContact(View view) {
        AppUtils.addCrashKey(logPrefix + "_addContact", "addContact", "string");
		checkedPosition = -1;
		selectedId  = -1;
		// The new-task flag is needed because the activity is started from the application
		// context, not from an Activity.
		AppUtils.getAppContext().startActivity(new Intent(AppUtils.getAppContext(), generic_alert.class)
				.putExtra("alertType", "alert11").putExtra("id", -1).putExtra("type", "add")
				.putExtra("subType", requestType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	
    }
    
    /**
     * Deletes the selected entry: it copies its row into the shared fields, posts a "Delete" to
     * the server, removes it from the local database and rebuilds the list.
     */
    public void deleteContact(View view) {
        AppUtils.addCrashKey(logPrefix + "_deleteLocation", "deleteLocation", "string");
        loadMaster("ContactTracking");
		loadMaster("HelpRegistrationData");

		loadMaster("defaults");
		loadMaster("HelpRequestData"); // Loading requests data

		// With nothing selected, only a toast is shown, and the list is still rebuilt below.
		if(selectedId != -1){
			// Get required details
			for(int s = 0; s < contactTrackingRowCount; s++){
				if(selectedId == Integer.parseInt(contactTrackings[s][0])){
					currentId = Integer.parseInt(contactTrackings[s][0]);
					itemLabel = contactTrackings[s][1];
					dataType = contactTrackings[s][2];
					contactName = contactTrackings[s][3];
					contactPhone = contactTrackings[s][4];
					timeText = contactTrackings[s][5];
					expiryText = contactTrackings[s][6];
					latitude = Double.parseDouble(contactTrackings[s][7]);
					longitude = Double.parseDouble(contactTrackings[s][8]);
					accuracy = Double.parseDouble(contactTrackings[s][9]);
					status = contactTrackings[s][10];
					code = Integer.parseInt(contactTrackings[s][11]);
					detail1 = contactTrackings[s][12];
					detail2 = contactTrackings[s][13];
					timestamp = contactTrackings[s][14];
					break;
				}
			}
			// A failed post is recorded, and the local delete still goes ahead.
			try {
				ServerUtilities.postContactTracker(AppUtils.getAppContext()
						, defaultsServer, prefMyName, prefMyPhone, prefMyEmail, prefMyDevice, registrationId, myCountry
						, versionName, String.valueOf(currentId), dataType, status, contactPhone
						, String.valueOf(code), detail1, detail2, timestamp, "Delete");
			} catch (IOException e) {
			    AppUtils.recordException(e);
			}
			// checkedPosition is reset because that position would point to a different row after
			// the delete.
			database.deleteContactTracking(selectedId);
			checkedPosition = -1;
		}
		else {
		message = "Please select a contact to delete!!";
		AppUtils.showToast(message, Toast.LENGTH_SHORT);
		}
		refreshList();
    }
    
    /**
     * Opens the generic alert in "edit" mode for selectedId; checkedPosition is reset even when
     * nothing is selected.
     */
    public void editContact(View view) {
        AppUtils.addCrashKey(logPrefix + "_editContact", "editContact", "string");
		checkedPosition = -1;
		if(selectedId != -1){
		AppUtils.getAppContext().startActivity(new Intent(AppUtils.getAppContext(), generic_alert.class)
				.putExtra("alertType", "alert11").putExtra("id", selectedId).putExtra("type", "edit")
				.putExtra("subType", requestType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		else {
			message = "Please select a contact to edit!!";
			AppUtils.showToast(message, Toast.LENGTH_SHORT);
		}
    }
    
    /**
     * Builds a Base64 query from the selected entry's coordinates, label, type and name and opens
     * it in the map activity.
     */
    public void getMap(View view) {
        AppUtils.addCrashKey(logPrefix + "_getMap", "getMap", "string");
		loadMaster("HelpRegistrationData");
		if(selectedId == -1) {
			message = "Please select a contact to get Map!!";
			AppUtils.showToast(message, Toast.LENGTH_SHORT);
		}
		else {
			// selectedRow is set to the stored row whose id is selectedId. The
			// query string is Base64-encoded without line wraps or padding.
			for(int s = 0; s < contactTrackingRowCount; s++){
				if(selectedId == Integer.parseInt(contactTrackings[s][0])){
					selectedRow = s;
					break;
				}
			}
			// Example: latitude 12.5, longitude 77.25, label "L", type "Share" and name "N" give
			// "&x=12.5&y=77.25&c=L&e=Share&n=N&m=contactTracking", and then "&s=p" or "&s=d".
			String data = "&x=" + Double.parseDouble(contactTrackings[selectedRow][7]);
			data = data + "&y=" + Double.parseDouble(contactTrackings[selectedRow][8]);
			data = data + "&c=" + contactTrackings[selectedRow][1];
			data = data + "&e=" + contactTrackings[selectedRow][2];
			data = data + "&n=" + contactTrackings[selectedRow][3];
			data = data + "&m=contactTracking";
			// "s=p" is added when defaultsServer contains "/prod/src/", in any letter case, and
			// "s=d" otherwise.
			if (defaultsServer.toLowerCase().contains("/prod/src/".toLowerCase())) data = data + "&s=p";
			else data = data + "&s=d";
			String baseUrl = Base64.encodeToString((data).getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
			String url = trackmeServer + "my_location.html?k=" + baseUrl;
			String title = "Mapping: " + contactTrackings[selectedRow][1];
			// The map is opened only while the isOnline preference is true, which is also the
			// default when the key is missing.
			if(prefs.getBoolean("isOnline", true)) {
				Intent intent = new Intent(this, map.class);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				this.startActivity(intent);
			} else {
				message = "Please check your internet connection!!"
						+ "\nCannot get the related map!!";
				AppUtils.showToast(message, Toast.LENGTH_LONG);
			}

		}
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
    }
    
    /**
     * Every refresh builds a new adapter over the same data list, and the constructor resets sel,
     * so any row left checked comes only from checkedPosition.
     */
    public void refreshList(){
		// Clearing the adapter also empties the shared data list
		if (adap != null) {
		    adap.clear();
		    adap.notifyDataSetChanged();
		    lv.setAdapter(null);
		}
        populateList();
		adap = new ContactAdapter(ContactTracking.this, R.layout.tracking_contacts, data);
		lv.setAdapter(adap);
		
	}

    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    /**
     * Fills the detail panel for a list position. rowNumber indexes data, and the "rowNumber"
     * stored there gives the contactTrackings index.
     */
    public void updateRowDetails(int rowNumber) {
        AppUtils.addCrashKey(logPrefix + "_updateRowDetails", "updateRowDetails", "string");
		int rowPosition = (Integer) ((HashMap) data.get(rowNumber)).get("rowNumber");
		selectedRow = rowPosition;
		// Coordinates are shown only when both values are non-empty and non-zero; otherwise the
		// panel shows just the name, or the phone if the name is empty.
		if(!contactTrackings[rowPosition][7].equals("") && !contactTrackings[selectedRow][8].equals("")
				&& (Double.parseDouble(contactTrackings[selectedRow][7]) != 0.0 && Double.parseDouble(contactTrackings[selectedRow][8]) != 0.0)){
			latitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(contactTrackings[selectedRow][7]), Double.parseDouble(contactTrackings[selectedRow][8]), 4, true);
			longitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(contactTrackings[selectedRow][7]), Double.parseDouble(contactTrackings[selectedRow][8]), 4, false);
			latitudeView.setText(latitudeText);
			longitudeView.setText(longitudeText);
			if(contactTrackings[selectedRow][3].isEmpty()) nameView.setText(contactTrackings[selectedRow][4]);
			else nameView.setText(contactTrackings[selectedRow][3]);
			timeView.setText(contactTrackings[selectedRow][5]);
			expiryView.setText(contactTrackings[selectedRow][6]);
			selectedLatitude = Double.parseDouble(contactTrackings[selectedRow][7]);
			selectedLongitude = Double.parseDouble(contactTrackings[selectedRow][8]);
			// The address lookup starts on a worker thread 500 ms later, and the place text is set
			// on the UI thread. It needs
			// at least four address entries. With fewer, the exception is recorded and the place
			// text keeps its previous value.
			if (prefs.getBoolean("isOnline", true)) {
				// The Handler is made on the calling UI thread, so the delayed runnable below runs
				// there and only starts the worker thread.
				Handler myHandler = new Handler();
				final Runnable myRunnable = new Runnable() { @Override public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					try {
						ArrayList<String> address = AppUtils.getUserAddress(AppUtils.getAppContext(), selectedLatitude, selectedLongitude);
						addressLine1 = address.get(0);
						addressLine2 = address.get(1);
						addressLine3 = address.get(2);
						placeName = address.get(3);
						placeView.post(new Runnable() { @Override public void run() {
							placeView.setText(placeName);
						}});
					} catch(Exception e) {
					    AppUtils.recordException(e);
					}
				}};
				// The shared selectedLatitude and selectedLongitude are read when the worker runs,
				// so a newer selection within the delay changes which place is looked up.
				myHandler.postDelayed(new Runnable() { @Override public void run() {
					new Thread(myRunnable).start();
				}}, 500);

			} else placeView.setText("NOT AVAILABLE");
		} else {
			latitudeView.setText("");
			longitudeView.setText("");
			if(contactTrackings[selectedRow][3].isEmpty()) nameView.setText(contactTrackings[selectedRow][4]);
			else nameView.setText(contactTrackings[selectedRow][3]);
			timeView.setText("");
			expiryView.setText("");
			placeView.setText("NOT AVAILABLE");
        }
    }
    
    /**
     * Back returns to MainActivity on the geofence tab and finishes this screen instead of popping
     * the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent in = new Intent(ContactTracking.this, MainActivity.class);
		in.putExtra("TabNumber", geofenceTab);
        startActivity(in);
        finish();
    }

    /**
     * Unregisters the receiver registered in onResume; a failure, such as a receiver that was
     * never registered, is recorded and ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
        	 unregisterReceiver(refreshReceiver);
        	
        } catch (Exception e) {
		    AppUtils.recordException(e);
		}
    }


    /**
     * Registers the refresh receiver, shows any pending map-location alert, and rebuilds the list
     * every time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            IntentFilter refreshFilter = new IntentFilter("refresh_contactTracker");
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(refreshReceiver, refreshFilter);
        } catch (Exception e) {
		    AppUtils.recordException(e);
		}
	    // A pending alert is shown on every resume until AppUtils.mapLocationSelected is cleared.
	    if (AppUtils.mapLocationSelected)
            AppUtils.getAppContext().startActivity(new Intent(AppUtils.getAppContext(), generic_alert.class)
                    .putExtra("alertType","alert8").putExtra("id",-1).putExtra("type","ContactTracking")
                    .putExtra("subType", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        refreshList();
    }
	
	/**
	 * Renders each data row with a name, a status shown as text or switch, and a checkbox. The
	 * click handlers write the activity's shared selection fields.
	 */
	private class ContactAdapter extends ArrayAdapter{
        
	      @SuppressWarnings("unchecked")
          public ContactAdapter(Context context, int textViewResourceId, ArrayList objects) {
	            super(context, textViewResourceId, objects);
	            // sel is sized to the list at construction time, so each adapter has one flag per
	            // row.
	            sel = new boolean[objects.size()];
	        }
	      
	      ViewHolder holder;
	      
	      /**
	       * Binds a row view, reusing convertView and its tagged ViewHolder when one is passed in.
	       */
	      @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                         
	            if (convertView == null) {
	            	convertView = inflater.inflate(R.layout.tracking_contacts, null);
	            	holder = new ViewHolder();
	                holder.nameView=(TextView)convertView.findViewById(R.id.id33);
	                holder.statusView = (TextView)convertView.findViewById(R.id.id35);
	                holder.checkBox=(CheckBox)convertView.findViewById(R.id.a12);
	                holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.id21);
					holder.statusSwitch = (Switch) convertView.findViewById(R.id.id49);
					// Share lists show a switch for the status, and Request lists show the status
					// as text.
					if(requestType.equals("Share")) {
	            		holder.statusView.setVisibility(View.GONE);
						holder.statusSwitch.setVisibility(View.VISIBLE);
					} else {
	            		holder.statusView.setVisibility(View.VISIBLE);
						holder.statusSwitch.setVisibility(View.GONE);
					}
					convertView.setTag(holder);
	            }
	            else{
					if(requestType.equals("Share")) {
						holder.statusView.setVisibility(View.GONE);
						holder.statusSwitch.setVisibility(View.VISIBLE);
					} else {
						holder.statusView.setVisibility(View.VISIBLE);
						holder.statusSwitch.setVisibility(View.GONE);
					}
					holder = (ViewHolder) convertView.getTag();
	            }
				holder.nameView.setText(((HashMap<String, Object>)data.get(position)).get("name").toString());
				holder.statusView.setText(((HashMap<String, Object>)data.get(position)).get("status").toString());
				// Only "Active" turns the switch on and colours the text blue; every other status
				// is shown off and black.
				if(((HashMap<String, Object>)data.get(position)).get("status").toString().equals("Active")) {
					holder.statusSwitch.setChecked(true);
					holder.statusView.setTextColor(Color.BLUE);
				} else {
					holder.statusSwitch.setChecked(false);
					holder.statusView.setTextColor(Color.BLACK);
				}
	            // The checkbox follows sel, but is forced on for checkedPosition so a selection
	            // stays visible after a rebuild resets sel.
	            holder.checkBox.setChecked(sel[position]);
	            if(checkedPosition != -1 && checkedPosition == position) holder.checkBox.setChecked(true);
	            // Checking a row records its stored row and id and unchecks all other rows, so at
	            // most one is selected; unchecking clears the selection. The detail panel is
	            // refreshed either way.
	            holder.checkBox.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						if (cb.isChecked()) {
							java.util.HashMap<String, Object> mapItem = (java.util.HashMap<String, Object>)data.get(position);

							selectedRowNumber = (Integer) mapItem.get("rowNumber");
							selectedId = Integer.parseInt((String)mapItem.get("id"));
						rowChecked = true;
							sel[position] = true;
							checkedPosition = position;
							lv.setItemChecked(position, true);
// Unselect other items in the list
							for(int s = 0; s <= sel.length-1; s++){
						if(position != s){
							sel[s] = false;
							lv.setItemChecked(s, false);
						}
					}
						} else {
							selectedRowNumber  = - 1;
							selectedId = -1;
						rowChecked = false;
							sel[position] = false;
							checkedPosition = -1;
							lv.setItemChecked(position, false);
						}
						updateRowDetails(position);
					}
	              });
				// Finds the stored row that matches both the phone and the id and copies it into
				// the shared fields. An active entry is set to "Disabled", saved, posted to the
				// server and the list rebuilt; any other status is handed to disableButton's click
				// handler.
				holder.statusSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						java.util.HashMap<String, Object> mapItem = (java.util.HashMap<String, Object>)data.get(position);

						selectedRowNumber = (Integer) mapItem.get("rowNumber");
						selectedId = Integer.parseInt((String)mapItem.get("id"));
						contactPhone = (String)mapItem.get("phone");
						pendingId = "";

						loadMaster("ContactTracking");
						loadMaster("HelpRegistrationData"); // Loading registration data
						for (int s = 0; s < contactTrackingRowCount; s++) {
							// Both phone and id must match, so an entry is found only if its
							// stored phone still equals the one in the list row.
							if(contactPhone.equals(contactTrackings[s][4])) {
								if(selectedId == Integer.parseInt(contactTrackings[s][0])) {
									if (contactTrackings[s][2] == null || contactTrackings[s][2].length() == 0)
										contactTrackings[s][2] = "";
									currentId = Integer.parseInt(contactTrackings[s][0]);
									itemLabel = contactTrackings[s][1];
									dataType = contactTrackings[s][2];
									contactName = contactTrackings[s][3];
									contactPhone = contactTrackings[s][4];
									timeText = contactTrackings[s][5];
									expiryText = contactTrackings[s][6];
									latitude = Double.parseDouble(contactTrackings[s][7]);
									longitude = Double.parseDouble(contactTrackings[s][8]);
									accuracy = Double.parseDouble(contactTrackings[s][9]);
									status = contactTrackings[s][10];
									code = Integer.parseInt(contactTrackings[s][11]);
									detail1 = contactTrackings[s][12];
									detail2 = contactTrackings[s][13];
									timestamp = contactTrackings[s][14];
									break;
								}
							}
						}
						if(status.equals("Active")) {
							status = "Disabled";
							updateMaster("ContactTracking");
							try {
								ServerUtilities.postContactTracker(AppUtils.getAppContext()
										, defaultsServer, prefMyName, prefMyPhone, prefMyEmail, prefMyDevice, registrationId, myCountry
										, versionName, String.valueOf(currentId), dataType, status, contactPhone
										, String.valueOf(code), detail1, detail2, timestamp, "Disabled");
							} catch (IOException e) {
							    AppUtils.recordException(e);
							}
							refreshList();
						} else disableButton.performClick();
					}
				});
				// Tapping the share area toggles the selection from sel rather than from the
				// checkbox state, with the same single-selection rule as the checkbox.
				holder.shareLayout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if (!sel[position]) {
							java.util.HashMap<String, Object> mapItem = (java.util.HashMap<String, Object>)data.get(position);

							selectedRowNumber = (Integer) mapItem.get("rowNumber");
							selectedId = Integer.parseInt((String)mapItem.get("id"));
							rowChecked = true;
							sel[position] = true;
							checkedPosition = position;
							lv.setItemChecked(position, true);
// Unselect other items in the list
							for(int s = 0; s <= sel.length-1; s++){
								if(position != s){
									sel[s] = false;
									lv.setItemChecked(s, false);
								}
							}
						} else {
							selectedRowNumber  = - 1;
							selectedId = -1;
							rowChecked = false;
							sel[position] = false;
							checkedPosition = -1;
							lv.setItemChecked(position, false);
						}
						updateRowDetails(position);
					}
				});


				return convertView;
	        }
	      
	 		/**
	 		 * Holds the row's child views so that a reused view skips the findViewById lookups.
	 		 */
	 		private class ViewHolder{
			  TextView  nameView;
			  TextView statusView;
			  CheckBox checkBox;
			    LinearLayout shareLayout;
			    Switch statusSwitch;

	      }
	     
	}

}
