/*
 * Shows the recorded points of one tracked trip as a list, with a detail panel for the chosen
 * point and totals for the whole trip. onCreate reads the key, org and route from the intent,
 * populateList builds one map per point into rows and fills the panel from the first point, and
 * TrackPointAdapter binds rows to list items. Tapping an item calls showRow for it and stops
 * broadcast-driven refreshes; until then, each refresh_trackme broadcast received while resumed
 * rebuilds the list. showRow also schedules an address lookup, and getMap opens the map screen
 * with an encoded query built from the point last shown.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class trackMe_Detail extends BaseActivity2 {

	//arraylist row var
	ArrayList rows = new ArrayList();
	/**
	 * Point of the last address lookup; a lookup is skipped when the shown point equals it, so
	 * repeated showRow calls for one point query only once.
	 */
	private double lastLatitude = 0.0;
	private double lastLongitude = 0.0;
	/**
	 * Set by the first row tap and never cleared here; while true, broadcasts no longer refresh
	 * the list.
	 */
	private Boolean rowSelected = false;
	/**
	 * Only guards the one-time toast on the first row tap.
	 */
	private Boolean autoRefresh = true;
	/**
	 * Largest speed and sum of distances between consecutive points, both gathered in
	 * populateList; showRow converts them for display.
	 */
	private double maxSpeed = 0.0;
	private double totalDistance = 0.0;

	final String defaultHost = "www.google.com";

	int currentIndex = 0;
	String orgName = "", routeName = "", toastMessage = "", locality = "", region = "", countryName = "", addressText = "";

	TextView latitudeView;
	TextView longitudeView;
	TextView addressView;
	TextView dateView;
	TextView timeView;
	TextView distanceView;
	TextView altitudeView;
	TextView speedView;
	TextView nameView;
	TextView maxSpeedView;
	TextView totalDistanceView;
	Button refreshButton;

	//Layout + inflater vars
	LayoutInflater inflater;
	ListView listView;
	TrackPointAdapter adapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logPrefix = "trackMe_Detail";

		//Initialize prefs
		prefs = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		AppUtils.addCrashKey(logPrefix+"_onCreate", "onCreate", "string");
		
		setContentView(R.layout.track_me_detail);

		context = this;

		//Initialize views
		listView = (ListView) findViewById(android.R.id.list);
		latitudeView = (TextView)findViewById(R.id.latitude);
		longitudeView = (TextView)findViewById(R.id.longitude);
		altitudeView = (TextView)findViewById(R.id.altitude);
		distanceView = (TextView)findViewById(R.id.distance);
		speedView = (TextView)findViewById(R.id.speed);
		dateView = (TextView)findViewById(R.id.date);
		timeView = (TextView)findViewById(R.id.time);
		nameView = (TextView)findViewById(R.id.name);
		addressView = (TextView)findViewById(R.id.address);
		maxSpeedView = (TextView)findViewById(R.id.maxSpeed);
		totalDistanceView = (TextView)findViewById(R.id.totalDistance);
		refreshButton = (Button)findViewById(R.id.refreshButton);

		
		//Manage button click events
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		//initialize detail key
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any failure while reading extras is recorded, and the screen continues with whatever
			// was read.
			try {
				trackMeDetailKey = extras.getString("detailKey");
				orgName = extras.getString("org");
				routeName = extras.getString("route");
			} catch (Exception ignored) {
				AppUtils.recordException(ignored);
			}
		}

		//Populate list
		populateList();
		
		//Attach the adapter to the list
		adapter = new TrackPointAdapter(this, R.layout.track_point_row, rows);
		listView.setAdapter(adapter);		

	}

	private void populateList() {
		String funcName = logPrefix + "_populateList";
		AppUtils.addCrashKey(funcName, "populateList", "string");
		int i = 0;
		
		//load trackMe details
		loadMaster("TrackMeDetail");
		
		loadMaster("HelpRegistrationData");
		
		loadMaster("defaults");		
		
		// With zero points, rows stays empty and showRow is not called, so the panel keeps its
		// layout text.
		if (trackMeDetailRowCount != 0) {
			DecimalFormat labelFormat = new DecimalFormat("#.00000");
			labelFormat.setRoundingMode(RoundingMode.CEILING);
			for (i=0; i < trackMeDetailRowCount; i++){
				double speed = Double.parseDouble(trackMeDetails[i][7]);
				if (i==0) {
					// Distance accumulates between consecutive points, with columns 4 and 5 as
					// latitude and longitude: for points A, B, C the total is dist(A,B) plus
					// dist(B,C).
					totalDistance = 0;					
				} else {
					double distance = AppUtils.calculateDistance(Double.parseDouble(trackMeDetails[i-1][4]),Double.parseDouble(trackMeDetails[i-1][5]), Double.parseDouble(trackMeDetails[i][4]),Double.parseDouble(trackMeDetails[i][5]));
					totalDistance = totalDistance + distance;
				}
				if (maxSpeed < speed) {
					maxSpeed = speed;
				}				
				// List items format the coordinates with precision 2, while showRow uses 4 for the
				// same columns.
				latitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(trackMeDetails[i][4]),Double.parseDouble(trackMeDetails[i][5]),2, true);				
				longitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(trackMeDetails[i][4]),Double.parseDouble(trackMeDetails[i][5]),2, false);
				HashMap obj = new HashMap(); 
				obj.put("date",trackMeDetails[i][2]);
				obj.put("time",trackMeDetails[i][3]);
				obj.put("latitude",latitudeText);
				obj.put("longitude",longitudeText);
				obj.put("altitude",trackMeDetails[i][6]);
				obj.put("speed",trackMeDetails[i][7]);
				rows.add(obj);
			}
			// The panel starts on the first point after each rebuild.
			showRow(0);
		}
	}

	public void getMap(View v) {
		
		String funcName = logPrefix + "_getMap";
		AppUtils.addCrashKey(funcName, "getMap", "string");
		
		loadMaster("HelpRegistrationData");
		
	    String url = "";
	    final String prodPath = "/prod/src/";
	    String suffix = "";
	    String secKeyParam = "";
	    String userTypeParam = "";
	    
	    // The last character of the key picks the user-type or device part: R gives na, V gives
	    // vt, a space gives prefMyDevice, anything else gives nothing.
	    String keyLastChar = trackMeDetailKey.substring(trackMeDetailKey.length()-1);
	    switch (keyLastChar) {
	    	case "R":
	    		userTypeParam = "na";
				break;
			case "V":
				userTypeParam = "vt";
	    		break;
	    	case " ":
	    		secKeyParam = prefMyDevice;
	    		break;
	    	default:
	    		secKeyParam = "";
	    		break;
	    }
	    	    
	    suffix = userTypeParam + secKeyParam;
	    // x and y come from currentLatitude and currentLongitude, which showRow sets, so the map
	    // request carries the point last shown.
	    suffix = suffix + "&x="+ currentLatitude;
	    suffix = suffix + "&y="+ currentLongitude;
	    suffix = suffix + "&n="+ trackMeDetails[0][1];
	    suffix = suffix + "&o="+ orgName;
	    suffix = suffix + "&p="+ routeName;
	    // The key must be at least 19 characters long: the first 11 go to d and the next 8 go to
	    // t, and a shorter key throws StringIndexOutOfBoundsException.
	    suffix = suffix + "&d="+ trackMeDetailKey.substring(0,11);
	    suffix = suffix + "&t="+ trackMeDetailKey.substring(11).substring(0,8);
	    suffix = suffix + "&u="+ distanceUnit;	    
	    
	    //is this dev environment or production
	    if (defaultsServer.toLowerCase().contains(prodPath.toLowerCase())) {
	    	userTypeParam = "&s=p";
	    } else {
	    	userTypeParam = "&s=d";
	    }	    
	    suffix = suffix + userTypeParam;
	    
	    //convert to Base64
	    byte[] data = suffix.getBytes();
	    // The whole query is Base64 encoded without padding or line breaks and passed as the
	    // single k parameter; for example, three input bytes become four characters, and a
	    // two-byte tail becomes three characters with no equals sign.
	    suffix = Base64.encodeToString(data, Base64.NO_PADDING|Base64.NO_WRAP);
	    
	    url = trackmeServer+"trackme.html?k="+suffix;
		
	    String title = "Tracking: "+ trackMeDetails[0][1];
	    
		// isOnline defaults to true when the preference was never written.
		Boolean isOnline = prefs.getBoolean("isOnline",true);
		if (isOnline == true) {
			Intent mapIntent = new Intent(this,map.class);
		    mapIntent.putExtra("url", url);
			mapIntent.putExtra("title", title);
			startActivity(mapIntent);			
		} else {
			toastMessage = "Please check your internet connection!!\nCannot get the related map!!";
			AppUtils.showToast(toastMessage, Toast.LENGTH_LONG);
		}
	}
	
	private class TrackPointAdapter extends ArrayAdapter{
		RowHolder holder;
				
		public TrackPointAdapter(Context context, int textViewResourceId, ArrayList objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			trackMe_Detail.this.inflater = (LayoutInflater) trackMe_Detail.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Recycled views reuse the RowHolder kept in their tag, so findViewById runs only when
			// a new item view is inflated.
			if (convertView == null) {
				convertView = trackMe_Detail.this.inflater.inflate(R.layout.track_point_row, null);
				holder = new RowHolder();
				holder.rowLayout = (LinearLayout)convertView.findViewById(R.id.rowLayout);
				holder.dateView = (TextView) convertView.findViewById(R.id.rowDate);
				holder.timeView = (TextView) convertView.findViewById(R.id.rowTime);
				holder.latitudeView = (TextView) convertView.findViewById(R.id.rowLatitude);
				holder.longitudeView = (TextView) convertView.findViewById(R.id.rowLongitude);
				convertView.setTag(holder);
			}
			else {
				holder = (RowHolder) convertView.getTag();
			}
			
			holder.dateView.setText(((HashMap)rows.get(position)).get("date").toString());
			holder.timeView.setText(((HashMap)rows.get(position)).get("time").toString());
			holder.latitudeView.setText(((HashMap)rows.get(position)).get("latitude").toString());
			holder.longitudeView.setText(((HashMap)rows.get(position)).get("longitude").toString());

			// The listener is set on every bind, so a recycled view reports its current position.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listView.setItemChecked(position, true);
					rowSelected = true;
					
					showRow(position);
					
					if (autoRefresh == true) {
						toastMessage = "Specific row selected. Auto refresh disabled. Please use button to refresh data!!";
						AppUtils.showToast(toastMessage, Toast.LENGTH_LONG);
						// Flips autoRefresh to false, so the toast shows only on the first tap.
						autoRefresh = !autoRefresh;
					}
				}
			});
			
			
			return(convertView);
		}
		
		private class RowHolder {
			LinearLayout rowLayout;
			TextView dateView;
			TextView timeView;
			TextView latitudeView;
			TextView longitudeView;
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Registration happens in onResume, so broadcasts are handled only while the screen is in
		// the foreground; an unregister without a prior register throws IllegalArgumentException,
		// which is recorded.
		try {
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			AppUtils.recordException(e);
		}
	}

	@Override
	public void onResume() {
	    super.onResume();	    
		try {
			registerReceiver(refreshReceiver, new IntentFilter("refresh_trackme"));
		} catch (Exception e) {
			AppUtils.recordException(e);
		}
	    
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
	 	public void onReceive(Context context, Intent intent) {
	 		intent.getStringExtra("message");
			
			if (rowSelected == false) {
				// performClick runs the button listener, and so refresh(), on the main thread,
				// where receivers registered this way are delivered.
				refreshButton.performClick();				
			}
		}
	};

	public void refresh() {

		// Clearing the adapter also empties rows, because ArrayAdapter keeps the list it was
		// given, so populateList refills the list from scratch instead of appending.
		if(adapter!=null){
			adapter.clear();
			adapter.notifyDataSetChanged();
			listView.setAdapter(null);
		}

		//Populate list
		populateList();

		adapter = new TrackPointAdapter(this, R.layout.track_point_row, rows);
		listView.setAdapter(adapter);		
	    
	}

	public void showRow(int index) {
		
		currentIndex = index;
		
		// Only the first point's coordinates are checked; if either is empty the panel is left
		// unchanged, although currentIndex is already updated.
		if (trackMeDetails[0][4].equals("")) {
			return;
		}
		
		if (trackMeDetails[0][5].equals("")) {
			return;
		}
		
		DecimalFormat labelFormat = new DecimalFormat("#.0000000");
		labelFormat.setRoundingMode(RoundingMode.CEILING);
		
		DecimalFormat distanceFormat = new DecimalFormat("#.##");
		distanceFormat.setRoundingMode(RoundingMode.CEILING);
		
		// Distance and altitude are truncated toward zero, so 12.9 shows as 12 m.
		String distance = Integer.toString((int)(Double.parseDouble(trackMeDetails[currentIndex][8])))+" m";
		String altitude = Integer.toString((int)(Double.parseDouble(trackMeDetails[currentIndex][6])))+" m";
		String speed = "";
		String maxSpeedText = "";
		String totalDistanceText = "";
		if (distanceUnit.equals("Km")) {
			// The speed column is multiplied by 3.6 for Kmph or by 2.23694 for mph, so a stored 10
			// becomes 36 or 22.3694 before rounding to 0 places and the int cast. totalDistance is
			// scaled by the matching factor and formatted to at most two decimals.
			speed = Integer.toString((int)(AppUtils.round(Double.parseDouble(trackMeDetails[currentIndex][7])*3.6,0)))+" Kmph";
			maxSpeedText = Integer.toString((int)(AppUtils.round(maxSpeed*3.6,0)))+" Kmph";
			totalDistanceText = distanceFormat.format(AppUtils.round(totalDistance*0.000999999690624,2))+" "+distanceUnit;
		} else {
			speed = Integer.toString((int)(AppUtils.round(Double.parseDouble(trackMeDetails[currentIndex][7])*2.23694,0)))+" mph";
			maxSpeedText = Integer.toString((int)(AppUtils.round(maxSpeed*2.23694,0)))+" mph";
			totalDistanceText = distanceFormat.format(AppUtils.round(totalDistance*0.0006213709999999999,2))+" "+distanceUnit;
		}
		
		latitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(trackMeDetails[currentIndex][4]),Double.parseDouble(trackMeDetails[currentIndex][5]),4, true);
		longitudeText = AppUtils.formatLocationInDegree(Double.parseDouble(trackMeDetails[currentIndex][4]),Double.parseDouble(trackMeDetails[currentIndex][5]),4, false);
			
		latitudeView.setText(latitudeText);
		longitudeView.setText(longitudeText);
		distanceView.setText(distance);
		altitudeView.setText(altitude);
		speedView.setText(speed);
		maxSpeedView.setText(maxSpeedText);
		totalDistanceView.setText(totalDistanceText);

		nameView.setText(trackMeDetails[currentIndex][1]);
		dateView.setText(trackMeDetails[currentIndex][2]);
		timeView.setText(trackMeDetails[currentIndex][3]);
		
		// These values are kept for getMap and for the address lookup below.
		currentLatitude = Double.parseDouble(trackMeDetails[currentIndex][4]);
		currentLongitude = Double.parseDouble(trackMeDetails[currentIndex][5]);

		//Look up the address for the shown position after a short delay
		final Handler addressHandler = new Handler();
		// The lookup runs on a worker thread and the address text is set on the UI thread.
		final Runnable addressLookup = new Runnable () {
			public void run() {
				// Lowers this worker thread's priority so the lookup yields to UI work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList getAddressResult;
				try {
					Boolean isOnline = prefs.getBoolean("isOnline",true);
					if (isOnline == true) {
						// lastLatitude and lastLongitude are updated before the lookup, so a
						// lookup that throws is not retried for the same point.
						if (lastLatitude!=currentLatitude || lastLongitude!=currentLongitude) {
							lastLatitude = currentLatitude;
							lastLongitude = currentLongitude;
						
							getAddressResult = AppUtils.getUserAddress(AppUtils.getAppContext(),currentLatitude,currentLongitude);
							// Entries 0 to 3 are stored into locality, region, countryName and
							// addressText; only entry 3 is shown.
							locality = (String)getAddressResult.get(0);
							region = (String)getAddressResult.get(1);
							countryName = (String)getAddressResult.get(2);
							addressText = (String)getAddressResult.get(3);						
							setAddressText(addressText);
						}						
					}	 else {
						// When offline, the text is set every time, whatever the last looked-up
						// point was.
						setAddressText("NOT AVAILABLE");
					}
				} catch (Exception e) {
					AppUtils.recordException(e);
				}
			}
		};
		// After 500 ms on this thread's handler, a new thread runs the lookup; each showRow call
		// schedules its own.
		addressHandler.postDelayed(new Runnable () {
			public void run() {
				new Thread(addressLookup).start();
			}
		}, 500);
		
	}

	private void setAddressText(final String text) {
		// Posting to the view moves the update onto the UI thread, since the caller is the worker
		// thread.
		addressView.post(new Runnable () {
			public void run() {
				addressView.setText(text);
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
	    // Back opens the summary screen and finishes this one, instead of returning to whatever
	    // screen was below it.
	    Intent intent = new Intent(this, trackMe_summary.class);
	    startActivity(intent);
	    finish();
	}
}
