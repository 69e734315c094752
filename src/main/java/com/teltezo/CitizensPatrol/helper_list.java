/*
 * Shows the helpers listed for the user's active help request, with distance, reply status and a
 * call button, and lets the user select rows and reject them. populateList turns the shared
 * helperData table into one map per row whose selection flag (column 6) is "false", and each map
 * records its source row index. HelperAdapter draws those maps and keeps selectedRows, column 6
 * and the select-all box in step. rejectHelper saves the flags, collects the marked helpers' ids
 * and phones, rebuilds the list without them and posts the rejection. A refresh_helper_list
 * broadcast, received only while the activity is resumed, presses the reject button when no row is
 * selected.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class helper_list extends BaseActivity2 {
	LayoutInflater inflater;
	ListView listView;
	HelperAdapter adapter;
	CheckBox selectAllBox;
	/**
	 * One flag per list position, not per helperData row; each new adapter recreates it, so every
	 * rebuild starts with nothing selected.
	 */
	public boolean[] selectedRows;
	Button rejectButton;
	TextView emptyView;

	/**
	 * Maps with keys name, distance, status, phoneNumber and row. The adapter also uses this list
	 * as its backing store, so adapter.clear() empties it.
	 */
	ArrayList helperList = new ArrayList();
	Location lastLocation = null;

	/**
	 * Set by the first Reject press made while select-all is checked, so the next press goes
	 * ahead.
	 */
	private boolean rejectPending = false;
	String statusText = "";
	/**
	 * Number of helperData rows when the list was last built; rejectHelper scans only this many
	 * rows.
	 */
	int helperCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logPrefix = "helper_list";
		AppUtils.addCrashKey(logPrefix + "_onCreate", "onCreate", "string");
		prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		setContentView(R.layout.helper_list);
		context = this;
		listView = (ListView) findViewById(android.R.id.list);
		selectAllBox = findViewById(R.id.selectAllCheck);
		rejectButton = findViewById(R.id.rejectButton);
		emptyView = findViewById(R.id.emptyView);
		loadMaster("location");
		loadMaster("defaults");
		// The list is filled before the adapter is built, because the adapter sizes selectedRows
		// from helperList at construction.
		populateList();
		adapter = new HelperAdapter(this, R.layout.helper_row, helperList);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws; the failure is recorded and
		// ignored, as is a failed register in onResume.
		try{ unregisterReceiver(refreshReceiver); } catch(Exception e)  { AppUtils.recordException(e); }
	}

	@Override
	public void onResume(){
		super.onResume();
		try{ registerReceiver(refreshReceiver, new IntentFilter("refresh_helper_list")); } catch (Exception e) { AppUtils.recordException(e); }
	}
	
	@Override
	public void onBackPressed(){
		// Clears the chosen helper's name and phone in the stored request before leaving.
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
		loadMaster("HelpRequestData");
		callHelperName = "";
		callHelperPhone = "";
		updateMaster("HelpRequestData");
		Intent mainActivity = new Intent(this, MainActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mainActivity);
		finish();
	}

	private void populateList(){
		AppUtils.addCrashKey(logPrefix + "_populateList", "populateList", "string");
		loadMaster("HelpRequestData");
		// Without an active help request, the main screen is opened on the home tab and this
		// activity is finished.
		if(myHelpStatus == false){
			Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
			mainActivity.putExtra("TabNumber", homeTab);
			startActivity(mainActivity);
			finish();
		}
		loadMaster("HelperData");
		loadMaster("HelpRegistrationData");
		loadMaster("location");
		helperCount = helperDataCount;
		HashMap map;
		String helperName, helperDistance, helperStatus, helperPhone;
		try{
			DecimalFormat formatter = new DecimalFormat("##.##");
			for(int i = 0; i< helperCount; i++){
				// A missing selection flag counts as "false", so that row is shown; rows already
				// flagged "true", such as rejected ones, are left out.
				if(helperData[i][6] == null || helperData[i][6].isEmpty()){
					helperData[i][6] = "false";
				}
				if(helperData[i][6].equals("false")){
					helperName = helperData[i][1];
					// The distance is divided by 1000 for Km and by 1609.344 otherwise, then
					// rounded to two places. For example, 2500 becomes 2.5 and prints as "2.5 Km"
					// because "##.##" drops trailing zeros; in the other unit it becomes 1.55.
					double distance = AppUtils.calculateDistance(locationLatitude, locationLongitude,
							Double.parseDouble(helperData[i][4]),
							Double.parseDouble(helperData[i][5]));
					if(distanceUnit.equals("Km")){
						helperDistance = formatter.format(AppUtils.round((distance / 1000), 2)) + " " + distanceUnit;
					}
					else{
						helperDistance = formatter.format(AppUtils.round((distance / 1609.344), 2)) + " " + distanceUnit;
					}
					// Column 8 gives the reply: "Y" is Accepted, with the phone shown only if
					// column 9 is "Y". "S" is Friend with the phone if column 7 is "Y", otherwise
					// Sent with no phone. Anything else is No Reply, with the phone if column 7 is
					// "Y".
					if(helperData[i][8].equals("Y")){
						helperStatus = "Accepted";
						if(helperData[i][9].equals("Y")){ helperPhone = helperData[i][3]; } else { helperPhone = ""; }
					}
					else if(helperData[i][8].equals("S")){
						if(helperData[i][7].equals("Y")){
							helperStatus = "Friend";
							helperPhone = helperData[i][3];
						}
						else { helperStatus = "Sent"; helperPhone = ""; }
					}
					else{
						helperStatus = "No Reply";
						if(helperData[i][7].equals("Y")){ helperPhone = helperData[i][3]; } else { helperPhone = ""; }
					}
					map = new HashMap();
					map.put("name", helperName);
					map.put("distance", helperDistance);
					map.put("status", helperStatus);
					map.put("phoneNumber", helperPhone);
					// The source index is kept because hidden rows shift positions: with row 1
					// flagged "true", list position 1 holds row 2.
					map.put("row", i);
					helperList.add(map);
				}
			}
		}
		catch(Exception e){
			// An exception, such as a non-numeric coordinate, ends the loop at that row; rows
			// added before it stay in the list.
			AppUtils.recordException(e);
		}
		// Select-all sets or clears every position and the column-6 flag of the helperData row
		// behind it. Each populateList call replaces this listener.
		selectAllBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View checkBoxView) {
				boolean isChecked = ((CheckBox)checkBoxView).isChecked();
				if(isChecked){
					for(int i=0; i<=selectedRows.length - 1; i++){
						selectedRows[i] = true;
						listView.setItemChecked(i, true);
						helperData[(Integer) ((HashMap) helperList.get(i)).get("row")][6] = "true";
					}
					adapter.notifyDataSetChanged();
				} else {
					for(int i=0; i<=selectedRows.length - 1; i++){
						selectedRows[i] = false;
						listView.setItemChecked(i, false);
						helperData[(Integer) ((HashMap) helperList.get(i)).get("row")][6] = "false";
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * A new adapter is built after each populateList; its constructor sizes selectedRows to the
	 * list, which resets every selection.
	 */
	private class HelperAdapter extends ArrayAdapter  {
		ViewHolder holder;
		public HelperAdapter(Context context, int textViewResourceId, ArrayList objects) {
			super(context, textViewResourceId, objects);
			selectedRows = new boolean[objects.size()];
		}		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// Recycled rows reuse the ViewHolder stored in their tag instead of repeating the view
	    	// lookups.
	    	if(null == convertView) {
				convertView = inflater.inflate(R.layout.helper_row, null);
				holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.nameView);
				holder.distanceView = convertView.findViewById(R.id.distanceView);
				holder.statusView = convertView.findViewById(R.id.statusView);
				holder.checkBox = convertView.findViewById(R.id.checkBox);
				holder.callIcon = convertView.findViewById(R.id.callIcon);
				holder.noPhoneIcon = convertView.findViewById(R.id.noPhoneIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(((HashMap) helperList.get(position)).get("name").toString());
			holder.distanceView.setText(((HashMap) helperList.get(position)).get("distance").toString());
			holder.statusView.setText(((HashMap) helperList.get(position)).get("status").toString());
			// The call icon appears only when the device can place calls and the row has a phone
			// number; otherwise the no-phone icon is shown.
			if(AppUtils.isPhoneCapable()){
				if("".equals(((HashMap) helperList.get(position)).get("phoneNumber"))){
					holder.callIcon.setVisibility(View.GONE);
					holder.noPhoneIcon.setVisibility(View.VISIBLE);
				}
				else{
					holder.callIcon.setVisibility(View.VISIBLE);
					holder.noPhoneIcon.setVisibility(View.GONE);
				}
			}
			else{
				holder.callIcon.setVisibility(View.GONE);
				holder.noPhoneIcon.setVisibility(View.VISIBLE);
			}
			// Bound from selectedRows rather than from the recycled view, so a row keeps its state
			// while scrolling.
			holder.checkBox.setChecked(selectedRows[position]);
			holder.checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View checkBoxView) {
					// Map the list position to its row in helperData, as recorded by populateList
					int iIndex = (Integer) ((HashMap) helperList.get(position)).get("row");
					boolean isChecked = ((CheckBox)checkBoxView).isChecked();
					if(isChecked){
						selectedRows[position] = true;
						listView.setItemChecked(position, true);
						helperData[iIndex][6] = "true";
						// Select-all is ticked only when every position is selected; the first
						// unselected position returns early.
						for(int i=0; i<=selectedRows.length - 1; i++){
							if(!selectedRows[i]){
								return;
							}
						}
						selectAllBox.setChecked(true);
					} else {
						selectedRows[position] = false;
						// Unchecking any row also unticks select-all.
						selectAllBox.setChecked(false);
						listView.setItemChecked(position, false);
						helperData[iIndex][6] = "false";
					}
				}
			});
			holder.callIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View checkBoxView) {
					// Reloaded so updateMaster writes back the stored request fields.
					loadMaster("HelpRequestData");
					// Map the list position to its row in helperData, as recorded by populateList
					int iIndex = (Integer) ((HashMap) helperList.get(position)).get("row");
					// The number is read again from helperData: a "Y" in column 9 or column 7
					// gives a tel: URI of the trimmed number. Otherwise the phone is empty and
					// callHelper does nothing.
					if(helperData[iIndex][9].equals("Y") || helperData[iIndex][7].equals("Y")){
						callHelperPhone = "tel:" + helperData[iIndex][3].trim();
					}
					else{
						callHelperPhone = "";
					}
					callHelperName = helperData[iIndex][1];
					// Saved before callHelper, so the stored request records which helper was
					// chosen.
					updateMaster("HelpRequestData");
					callHelper();
				}
			});
	    	return convertView;
	    }
	    private class ViewHolder {
	        TextView nameView;
	        TextView distanceView;
	        TextView statusView;
	        CheckBox checkBox;
	        ImageView callIcon, noPhoneIcon;
	    }
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			// A refresh is skipped while any row is selected so the user's choices stay. With
			// nothing selected, the reject button is pressed programmatically.
			Boolean rowSelected = false;
			String message = intent.getStringExtra("message");
			for(int i=0; i<=selectedRows.length - 1; i++){
				if(selectedRows[i]){ rowSelected = true; break; }
			}
			if(rowSelected){
				statusText = "Updated data is available. Automatic refresh is disabled as row is selected!!";
				AppUtils.showToast("Updated data is available. Automatic refresh is disabled as row is selected!!", Toast.LENGTH_LONG); }
			else{
				rejectButton.performClick();
			}
		}
	};

	public void callHelper(){
		AppUtils.addCrashKey(logPrefix + "_callHelper", "callHelper", "string");
		// ACTION_CALL places the call directly. Without the CALL_PHONE permission the method
		// returns without calling and without asking for it.
		if(!callHelperPhone.equals("") && callHelperPhone != null) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(callHelperPhone));
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				return;
			}
			startActivity(intent);
		}
	}
	
	public void mapView(View mapButton){
		AppUtils.addCrashKey(logPrefix + "_mapView", "mapView", "string");
		// The device, r, x, y and s parameters are joined and sent Base64-encoded, with no line
		// breaks or '=' padding, as k to the helper map page. s is p when defaultsServer contains
		// /prod/src/ in any letter case, and d otherwise.
		String param = "" + prefMyDevice;
		param += "&r=" + helpRequestId;
		param += "&x=" + locationLatitude;
		param += "&y=" + locationLongitude;
		String app;
		if(defaultsServer.toLowerCase().contains("/prod/src/".toLowerCase())){ app = "&s=p"; } else { app = "&s=d"; }
		param += app;
		param = Base64.encodeToString(param.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
		String url = trackmeServer + "helperData.html?k=" + param;
		Intent mapIntent = new Intent(this, map.class);
		mapIntent.putExtra("url", url);
		mapIntent.putExtra("title", "Tracking: Helper Locations");
		startActivity(mapIntent);
	}
	
	public void refreshList(View buttonView){
		// Clearing the adapter also empties helperList, its backing list, so populateList appends
		// to an empty list instead of duplicating rows. The new adapter then resizes selectedRows.
		if(adapter != null) { adapter.clear(); adapter.notifyDataSetChanged(); listView.setAdapter(null); }
		populateList();
		adapter = new HelperAdapter(this, R.layout.helper_row, helperList);
		listView.setAdapter(adapter);
	}	
	
	public void rejectHelper(final View buttonView){
		AppUtils.addCrashKey(logPrefix + "_rejectHelper", "rejectHelper", "string");
		String helperIds = "";
		String helperPhones = "";
		int counter = 0;
		// Rejecting the whole list needs a second press to confirm
		if(rejectPending == false && selectAllBox.isChecked()){
			rejectPending = true;
			statusText = "Current list of helpers will be rejected. Please press Reject again to confirm!!";
			AppUtils.showToast("Current list of helpers will be rejected. Please press Reject again to confirm!!", Toast.LENGTH_LONG);
		}
		else{
			// Saving first keeps the "true" flags when populateList reloads HelperData, so the
			// rejected rows stay hidden after the rebuild.
			updateMaster("HelperData");
			loadMaster("HelpRequestData");
			loadMaster("HelpRegistrationData");
			loadMaster("defaults");
			// The marked rows' ids (column 2) and phones (column 3) are joined with commas in the
			// same order; rows 0 and 3 marked give "A,B" for ids and two matching phone entries.
			for(int i = 0; i<helperCount; i++){
				if(helperData[i][6].equals("true")){
					if(counter > 0) { helperIds += ","; helperPhones += ","; }
					helperIds += helperData[i][2]; helperPhones += helperData[i][3];
					counter++;
				}
			}
			if(adapter != null) { adapter.clear(); adapter.notifyDataSetChanged(); listView.setAdapter(null); }
			populateList();
			adapter = new HelperAdapter(this, R.layout.helper_row, helperList);
			listView.setAdapter(adapter);
			// The server is told only if at least one helper was marked; the help status is sent
			// as "true" or "false".
			if(counter > 0) {
				ServerUtilities.postHelperStatusUpdate(context, defaultsServer, "rejectHelp", helpRequestId, Boolean.toString(myHelpStatus), helperIds, helperPhones);
			}
		}
	}
}
