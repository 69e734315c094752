/*
 * Lets the user store up to three broadcast group names, send a short text message to one of those
 * groups (or as the active vehicle's driver when vehicle tracking is on), and open the stored
 * messages. onCreateView inflates the layout, sets up the ad banner and then calls setUpViews,
 * which binds the views and attaches the click handlers. Each handler reads and writes shared
 * fields inherited from CitizenBaseFragment. It loads a master-data section before using it and
 * saves it with updateMasterData around the ServerUtilities post. The host activity must implement
 * OnFragmentInteractionListener. The page-change listener added to the activity's ViewPager is
 * removed again in onDestroyView.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BroadcastFragment extends CitizenBaseFragment {

	View rootView;
	EditText group1Field, group2Field, group3Field, messageField;
	RadioButton selectedRadio, driverRadio;
	RadioGroup groupRadioGroup;
	Button viewMessagesButton, registerButton, sendButton;
	private String firstArg;
	private String secondArg;

	/**
	 * Holds the text of the checked radio button. The send handler compares it with the literals
	 * "Group 1", "Group 2", "Group 3" and "Driver", so a match depends on the button texts. The
	 * default means a send without touching the radio group targets bGroup1.
	 */
	private String selectedGroup = "Group 1";
	/**
	 * Group name resolved for the current send; an empty value stops the send with "Invalid
	 * Group".
	 */
	private String targetGroup = "";
	public String messageText = "";
	/**
	 * Limit on the trimmed message length: a 160-character message is sent and a 161-character one
	 * is refused.
	 */
	public int maxMessageLength = 160;
	public String driverFlag = "No";
	private String senderName = "";
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Filled during a send from the address lookup; only locationName reaches the server, as
	 * senderAddress.
	 */
	String locationName = "", locationState = "", locationZip = "", senderAddress = "", vehicleActiveDummy = "";
	Context context;

	private OnFragmentInteractionListener listener;

	/**
	 * The five master-data sections are loaded first so the inherited group names, flags and
	 * server settings read below and in the handlers are current.
	 */
	private void setUpViews(){
		AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");
		loadMasterData("HelpRegistrationData");
		loadMasterData("Broadcast");
		loadMasterData("HelpRequestData");
		loadMasterData("defaults");
		loadMasterData("subscription");
		context = getActivity();
		viewMessagesButton = (Button) rootView.findViewById(R.id.viewMessagesButton);
		registerButton = (Button) rootView.findViewById(R.id.registerButton);
		sendButton = (Button) rootView.findViewById(R.id.sendButton);
		driverRadio = (RadioButton) rootView.findViewById(R.id.driverRadio);
		group1Field = (EditText) rootView.findViewById(R.id.group1Field);
		group1Field.setText(bGroup1);
		group2Field = (EditText) rootView.findViewById(R.id.group2Field);
		group2Field.setText(bGroup2);
		group3Field = (EditText) rootView.findViewById(R.id.group3Field);
		group3Field.setText(bGroup3);
		groupRadioGroup = (RadioGroup) rootView.findViewById(R.id.groupRadioGroup);
		messageField = (EditText) rootView.findViewById(R.id.messageField);
		// The weight sum follows whether the Driver button takes space in the row: 3.85 with it
		// shown, 3.0 when it is GONE.
		if(vehicleTrackerFlag){ driverRadio.setVisibility(View.VISIBLE); groupRadioGroup.setWeightSum(3.85f); } else { driverRadio.setVisibility(View.GONE); groupRadioGroup.setWeightSum(3.0f);}
		groupRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id belongs to one of the group's buttons, so it is looked up in
				// rootView and that button's label becomes the selection.
				selectedRadio = (RadioButton) rootView.findViewById(checkedId);
				selectedGroup = (String) selectedRadio.getText();
			}
		});
		viewMessagesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View buttonView) {
				Cursor cursor = databaseHelper.fetchTable("group_broadcast");
				// The value in the "id" column of the cursor's current row is used as the message
				// count; 0 or less shows the "No messages found" toast instead of opening a
				// screen.
				int messageCount = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				cursor.close();
				if(messageCount > 0){
					// Free-version users without premium and without an active subscription get an
					// alert screen for the latest message instead of the list; that message's row
					// id and type travel in the intent.
					if(AppUtils.isFreeVersion && !isPremium && !subscriptionStatus.equals("Active")){
						Cursor oCursor = databaseHelper.fetchLatestMessage();
						currentRowId = Integer.parseInt(oCursor.getString(oCursor.getColumnIndexOrThrow("id")));
						broadcastMessageType = oCursor.getString(oCursor.getColumnIndexOrThrow("messageType"));
						oCursor.close();
						Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
						intent.putExtra("alertType", "alert7");
						intent.putExtra("id", currentRowId);
						intent.putExtra("type", broadcastMessageType);
						intent.putExtra("subType", "");
						startActivity(intent);
					} else {
						// Every other user opens the list of received messages.
						broadcastMessageType = "Received";
						Intent messageListActivity = new Intent(getActivity(), group_message_list.class);
						messageListActivity.putExtra("type", broadcastMessageType);
						startActivity(messageListActivity);
					}
				}
				else{
					statusMessage = "No messages found!!";
					AppUtils.showToast("No messages found!!", Toast.LENGTH_SHORT);
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View buttonView) {
				// Choosing Driver sends under the vehicle name with driverFlag "Yes". Each press
				// starts from the user's name and driverFlag "No".
				driverFlag = "No"; senderName = myName;
				if(selectedGroup.equals("Group 1")){ targetGroup = bGroup1; }
				else if(selectedGroup.equals("Group 2")){ targetGroup = bGroup2; }
				else if(selectedGroup.equals("Group 3")){ targetGroup = bGroup3; }
				else if(selectedGroup.equals("Driver")){ targetGroup = vehicleActiveName; senderName = vehicleActiveName; driverFlag = "Yes"; }
				// A group that has no name stored, for example Group 2 with bGroup2 empty, ends
				// the send here.
				if(targetGroup.equals("")){
					statusMessage = "Invalid Group";
					AppUtils.showToast("Invalid Group", Toast.LENGTH_SHORT);
				}
				else{
					messageText = messageField.getText().toString().trim();
					// The text is trimmed before the empty and length checks and before it is
					// sent.
					if(messageText.trim().length() > 0){
						// Counted after trimming, so surrounding spaces do not count toward the
						// limit.
						if(messageText.trim().length() > maxMessageLength){
							statusMessage = "Message length is greater than 160 characters!!";
							AppUtils.showToast("Message length is greater than 160 characters!!", Toast.LENGTH_SHORT);}
						else{
							// The Runnable is called through run(), not handed to a thread, so
							// every step below finishes on the click's thread before onClick
							// returns.
							new Runnable(){
								@Override
								public void run() {
									// Reloads the stored location so the latitude and longitude
									// copied below are the saved ones.
									loadMasterData("location");
									currentRowId = -1;
									broadcastRStatus = "New";
									broadcastMessageType = "Sent";
									broadcastGroup = targetGroup;
									// Date uses day, short month name and four-digit year; time
									// uses a 12-hour clock with an AM/PM marker.
									SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
									broadcastDate = sdf.format(Calendar.getInstance().getTime());
									sdf = new SimpleDateFormat("hh:mm a");
									broadcastTime = sdf.format(Calendar.getInstance().getTime());
									broadcastMessage = messageText;
									broadcastFrom = senderName;
									broadcastPhone = myPhone;
									broadcastLat = Double.toString(latitude);
									broadcastLong = Double.toString(longitude);
									broadcastCount = "";
									broadcastDStatus = "No";
									broadcastHelpId = "";
									// A missing isOnline preference counts as online. Online, the
									// lookup's first, third and fourth entries give name, state
									// and zip, and the second goes to vehicleActiveDummy.
									if(prefs.getBoolean("isOnline", true)){
										ArrayList locationValues = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
										locationName = (String)locationValues.get(0);
										vehicleActiveDummy = (String)locationValues.get(1);
										locationState = (String)locationValues.get(2);
										locationZip = (String)locationValues.get(3);
									}
									else {
										// Offline, the zip is marked as not available and the
										// sender address ends up empty.
										locationZip = "NOT AVAILABLE";
										locationName = "";
									}
									senderAddress = locationName;
									// The organisation, vehicle and route codes are joined with no
									// separator and sent as the message body name.
									String messageBodyName = vehicleActiveOrgCode + vehicleActiveVehCode + vehicleActiveRouteCode;
									// The Broadcast section is saved before the server post, so
									// the local record is written first.
									updateMasterData("Broadcast");
									ServerUtilities.postGroupBroadcast(getActivity(), serverUrl, deviceName, myPhone, senderName, senderAddress
											, fcmToken, broadcastLat, broadcastLong, broadcastGroup, broadcastMessage, driverFlag, messageBodyName, currentRowId);
									statusMessage = "Broadcast Message Sent!!";
									AppUtils.showToast("Broadcast Message Sent!!", Toast.LENGTH_SHORT);
								}
							}.run();
						}
					}
					else{
						statusMessage = "No message to send!!";
						AppUtils.showToast("No message to send!!", Toast.LENGTH_SHORT);
					}
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View buttonView){
				// Reloaded before the group names are overwritten, so the save below writes them
				// together with the section's current other values.
				loadMasterData("HelpRegistrationData");
				bGroup1 = group1Field.getText().toString();
				bGroup2 = group2Field.getText().toString();
				bGroup3 = group3Field.getText().toString();
				// The checks use trimmed lengths, but the untrimmed text is what is stored and
				// posted. The first group over 60 characters is reported and nothing is posted or
				// saved, though the bGroup values already hold the new text.
				if(bGroup1.trim().length() > 60){
					statusMessage = "Group-1 length is greater than 60 characters!!";
					AppUtils.showToast("Group-1 length is greater than 60 characters!!", Toast.LENGTH_SHORT);
				}
				else if(bGroup2.trim().length() > 60){
					statusMessage = "Group-2 length is greater than 60 characters!!";
					AppUtils.showToast("Group-2 length is greater than 60 characters!!", Toast.LENGTH_SHORT);
				}
				else if(bGroup3.trim().length() > 60){
					statusMessage = "Group-3 length is greater than 60 characters!!";
					AppUtils.showToast("Group-3 length is greater than 60 characters!!", Toast.LENGTH_SHORT);
				}
				else{
					// Posted to the server before the section is saved locally.
					ServerUtilities.postGroupRegister(getActivity(), serverUrl, deviceName, myPhone, fcmToken,
							bGroup1, bGroup2, bGroup3);
					updateMasterData("HelpRegistrationData");
				}
			}
		});

		// Added on every onCreateView and removed in onDestroyView, so one listener exists per
		// live view; it reacts only when the selected page index equals groupTab.
		viewPager = (ViewPager)getActivity().findViewById(R.id.viewPager);
		pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) { if(position == groupTab){ BroadcastFragment.this.onPageSelected(); } }
		};
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	// Called when this fragment's page becomes the selected one; nothing to do yet
	private void onPageSelected(){
	}

	/**
	 * Ads show only when the runAds preference is true; it defaults to false. Otherwise any ad
	 * views are removed and the container is INVISIBLE, so it still takes its layout space.
	 */
	private void setUpAds(){
		adContainer = (LinearLayout) rootView.findViewById(R.id.adContainer);
		if(prefs.getBoolean("runAds", false)){
			adContainer.setVisibility(View.VISIBLE);
			AppUtils.loadBannerAd(adContainer, AdSize.BANNER);
		}
		else{
			adContainer.removeAllViews();
			adContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreateView and setUpViews build crash keys from logTag, and both run
		// after onCreate.
		logTag = "group_broadcast";
		// setUpAds and the send handler read this preference file, so it must be set before
		// onCreateView.
		prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		if (getArguments() != null) {
			firstArg = getArguments().getString("param1");
			secondArg = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
		rootView = inflater.inflate(R.layout.broadcast_layout, container, false);
		setUpAds();
		setUpViews();
		return rootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Without this, every recreated view would leave an old listener on the activity's
		// ViewPager that still calls into this fragment.
		viewPager.removeOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void onDetach(){
		super.onDetach();
		listener = null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that does not implement the interface fails at once with a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	public interface OnFragmentInteractionListener {
	}
}
