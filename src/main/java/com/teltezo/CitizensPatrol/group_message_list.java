/*
 * Lists broadcast messages from the inherited broadcasts table, filtered to "Received" or "Sent"
 * by a radio group. The user can mark rows for deletion or open one in generic_alert. refreshList
 * drives every reload: it empties the adapter and calls populateList, which calls
 * loadMaster("Broadcast") and builds messageList. It then attaches a new MessageAdapter, whose
 * constructor resets checkedStates. Row position i, checkedStates[i] and broadcasts[i] stay
 * aligned, and selections are also written to column 12 of broadcasts, which deleteMessage reads.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class group_message_list extends BaseActivity2 {

    Button refreshButton;
    RadioGroup filterGroup;
    RadioButton selectedRadio;
    ListView listView;
    TextView emptyView;

    MessageAdapter messageAdapter;
    LayoutInflater inflater;
    /**
     * One map per row. MessageAdapter wraps this same list, so the adapter's clear() in
     * refreshList empties it before populateList refills it.
     */
    ArrayList messageList = new ArrayList();
    private String listType = null;
    /**
     * Set by the first Delete press while select-all is ticked. Any checkbox click and every
     * populateList call reset it, so a changed selection needs a fresh confirmation.
     */
    private boolean confirmPending = false;
    /**
     * Position of the tapped row; openMessageDetails uses it as the index into broadcasts.
     */
    private int selectedPosition;
    CheckBox selectAllBox;
    /**
     * One flag per list row, recreated all false by each new MessageAdapter. It keeps checkbox
     * state across row recycling.
     */
    public boolean[] checkedStates;
    String statusText = "";


    /**
     * Any broadcast delivered for the "refresh_broadcast_list" action reloads the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String alertMessage = intent.getStringExtra("message");
            refreshList();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logPrefix is set before addCrashKey so the key reads "group_message_list_onCreate".
        logPrefix = "group_message_list";
        AppUtils.addCrashKey(logPrefix+"_onCreate","onCreate","string");
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        setContentView(R.layout.group_message_list);
        context = this;

        Intent intent = getIntent();
        listType = intent.getStringExtra("ListType");
        listView  = findViewById(android.R.id.list);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });
        filterGroup = findViewById(R.id.message_filter);
        selectAllBox = findViewById(R.id.select_all);
        emptyView = findViewById(R.id.empty_list);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                broadcastMessageType = extras.getString("type");
            }catch(Exception e){
                AppUtils.recordException(e);
            }
        }
        // An empty "type" extra falls back to "Received".
        if (broadcastMessageType.equals("")){
            broadcastMessageType = "Received";
        }
        // The first load runs before the filter listener is attached in the next step, so the
        // radio checks made while populating do not fire that listener.
        refreshList();

        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                selectedRadio = findViewById(checkedId);

                // The radio label becomes the type, so labels must read exactly "Received" or
                // "Sent" for populateList to add any rows.
                broadcastMessageType = (String) selectedRadio.getText();

                refreshList();

            }

        });

       selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the selection cancels any pending delete confirmation.
                confirmPending = false;
                if (((CheckBox)v).isChecked()) {
                    // Each row gets its checkedStates flag, its ListView check state and the "Yes"
                    // or "No" marker in broadcasts column 12. The loop bound is
                    // checkedStates.length, which is the current row count.
                    for (int i = 0; i<=checkedStates.length-1 ; i++){
                        checkedStates[i] = true;
                        listView.setItemChecked(i,true);
                        broadcasts[i][12] = "Yes";
                    }
                    messageAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 0; i<=checkedStates.length-1 ; i++){
                        checkedStates[i] = false;
                        listView.setItemChecked(i,false);
                        broadcasts[i][12] = "No";
                    }
                    messageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private class MessageAdapter extends ArrayAdapter {
        public MessageAdapter(Context context, int resource, ArrayList objects) {
            super(context, resource, objects);
            // Sized to the list handed in, so every refresh starts with nothing selected.
            checkedStates= new boolean[objects.size()];
        }

        MessageViewHolder holder;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled. A new row caches its views in a MessageViewHolder tag, and a reused
        // row reads them back.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.group_message_row, null);

            holder = new MessageViewHolder();
            holder.dateView = convertView.findViewById(R.id.message_date);
            holder.timeView = convertView.findViewById(R.id.message_time);
            holder.groupView = convertView.findViewById(R.id.message_group);
            holder.messageView = convertView.findViewById(R.id.message_text);
            holder.selectBox = convertView.findViewById(R.id.message_select);
            holder.newIcon = convertView.findViewById(R.id.new_icon);
            holder.readIcon = convertView.findViewById(R.id.read_icon);
            holder.row = convertView.findViewById(R.id.message_row);
            convertView.setTag(holder);
        }else {
            holder = (MessageViewHolder)convertView.getTag();
        }

        holder.dateView.setText(((HashMap)messageList.get(position)).get("date").toString());
        holder.timeView.setText(((HashMap)messageList.get(position)).get("time").toString());

        holder.groupView.setText(((HashMap)messageList.get(position)).get("group").toString());
        holder.messageView.setText(((HashMap)messageList.get(position)).get("message").toString());
        // "New" rows get blue bold italic text and the new icon; any other status gets black
        // italic text and the read icon. Both branches set all four attributes so a recycled row
        // drops the previous row's look.
        if (((HashMap)messageList.get(position)).get("readStatus").equals("New")) {
            holder.messageView.setTextColor(Color.BLUE);
            holder.messageView.setTypeface(null,Typeface.BOLD_ITALIC);
            holder.newIcon.setVisibility(View.VISIBLE);
            holder.readIcon.setVisibility(View.GONE);
        } else {
            holder.messageView.setTextColor(Color.BLACK);
            holder.messageView.setTypeface(null,Typeface.ITALIC);
            holder.newIcon.setVisibility(View.GONE);
            holder.readIcon.setVisibility(View.VISIBLE);
        }

            // Restores this row's check from checkedStates, because a recycled checkbox keeps
            // whatever the previous row showed.
            holder.selectBox.setChecked(checkedStates[position]);

        // Listeners are set on every getView call so the captured position matches the row now
        // shown.
        holder.selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPending = false;
                if (((CheckBox)v).isChecked()) {
                    checkedStates[position] = true;
                    listView.setItemChecked(position,true);
                    broadcasts[position][12] = "Yes";
                    // Tick "select all" only once every row is checked
                    for (int i = 0; i <= checkedStates.length-1 ; i++){
                        if (!checkedStates[i]) {
                            return;
                        }
                    }
                    selectAllBox.setChecked(true);



                } else {
                    checkedStates[position] = false;
                    listView.setItemChecked(position,false);
                    broadcasts[position][12] = "No";
                    // Unchecking any row unticks select-all. setChecked does not fire that box's
                    // click listener, so the other rows stay marked.
                    selectAllBox.setChecked(false);
                }
            }
        });

        // The row container and the message text both open the tapped message.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                openMessageDetails();
            }
        });
            holder.messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    openMessageDetails();

                }
            });

        return convertView;
    }

        private class MessageViewHolder {

            TextView dateView;
            TextView timeView;
            TextView groupView;
            TextView messageView;
            LinearLayout row;
            CheckBox selectBox;
            ImageView newIcon;
            ImageView readIcon;

        }
    }
    private void openMessageDetails(){

        AppUtils.addCrashKey(logPrefix+"_getMessageDetails","getMessageDetails","string");
        // Columns are read as 0 id, 1 type, 2 text, 3 from, 4 group, 5 date, 6 time, 7 phone, 8
        // latitude, 9 longitude, 10 count, 11 read status and 13 help id. Column 0 must parse as
        // an int.
        currentId = Integer.parseInt(broadcasts[selectedPosition][0]);
        broadcastMessageType = broadcasts[selectedPosition][1];
        broadcastMessage = broadcasts[selectedPosition][2];
        broadcastFrom = broadcasts[selectedPosition][3];
        broadcastGroup = broadcasts[selectedPosition][4];
        broadcastDate = broadcasts[selectedPosition][5];
        broadcastTime = broadcasts[selectedPosition][6];
        broadcastPhone = broadcasts[selectedPosition][7];
        broadcastLat = broadcasts[selectedPosition][8];
        broadcastLong = broadcasts[selectedPosition][9];
        broadcastCount = broadcasts[selectedPosition][10];
        // broadcastRStatus is set to "Old" and broadcastDStatus to empty before the fields are
        // handed to updateMaster("Broadcast").
        broadcastRStatus = "Old";
        broadcastDStatus = "";
        broadcastHelpId = broadcasts[selectedPosition][13];
        updateMaster("Broadcast");

        // generic_alert receives alertType "alert7", the row id and its type; this activity then
        // finishes.
        Intent intent = new Intent(getApplicationContext(), generic_alert.class);
        String alertType = "alert7";
        intent.putExtra("alertType", alertType);
        intent.putExtra("id", currentId);
        intent.putExtra("type", broadcastMessageType);
        intent.putExtra("subType", "");
        startActivity(intent);
        finish();

    }
    public void deleteMessage(View view){

        AppUtils.addCrashKey(logPrefix+"_deleteMessage","deleteMessage","string");
        // Clearing the whole history needs a second press to confirm
        if ((!confirmPending)&&(selectAllBox.isChecked())){
            confirmPending = true;
            statusText = broadcastMessageType + " Message history will be cleared. Please press Delete again to confirm!!";
            AppUtils.showToast(statusText,Toast.LENGTH_LONG);

        }else {
            // setChecked does not run the select-all click listener, so the "Yes" markers in
            // column 12 survive for the loop below.
            selectAllBox.setChecked(false);

            // Deletes, by the id in column 0, every row among the first broadcastRowCount rows
            // whose column 12 is "Yes".
            for(int i = 0; i < broadcastRowCount ; i++){
                if (broadcasts[i][12].equals("Yes")){
                    database.deleteRecord(Integer.valueOf(broadcasts[i][0]));
                }
            }
            // Reloading also clears confirmPending, through populateList.
            refreshList();

        }
    }
    public void refreshList() {
        AppUtils.addCrashKey(logPrefix+"_refreshList","refreshList","string");
        // clear() empties messageList as well, because the adapter wraps it. The old adapter is
        // detached before the new one is built.
        if (messageAdapter != null) {
            messageAdapter.clear();
            messageAdapter.notifyDataSetChanged();
            listView.setAdapter(null);
        }
        populateList();
        // Unticks select-all to match the all-false checkedStates of the adapter created next.
        selectAllBox.setChecked(false);
        messageAdapter = new MessageAdapter(getApplicationContext(),R.layout.group_message_row,messageList);
        listView.setAdapter(messageAdapter);
        // emptyView is shown whenever the new adapter has no rows.
        listView.setEmptyView(emptyView);
    }
    private void populateList(){
        AppUtils.addCrashKey(logPrefix+"_populateList","populateList","string");

        confirmPending = false;
        loadMaster("Broadcast");
        // Both branches build rows from broadcasts in index order, so row i matches broadcasts[i].
        // Received rows also carry sender, phone and coordinates, while Sent rows carry the count.
        // A type that is neither value leaves the list empty.
        if (broadcastMessageType.equals("Received")) {


            if (broadcastRowCount > 0) {
                for (int i = 0 ; i < broadcastRowCount ; i++ ) {
                    HashMap data = new HashMap<>();
                    data.put("message",AppUtils.fromHtml(broadcasts[i][2]));
                    data.put("from",broadcasts[i][3]);
                    data.put("group",broadcasts[i][4]);
                    data.put("date",broadcasts[i][5]);
                    data.put("time",broadcasts[i][6]);
                    data.put("phone",broadcasts[i][7]);
                    data.put("latitude",broadcasts[i][8]);
                    data.put("longitude",broadcasts[i][9]);
                    data.put("readStatus",broadcasts[i][11]);
                    messageList.add(data);
                    // Checking the matching radio keeps the filter in step with
                    // broadcastMessageType when the type came from the intent.
                    selectedRadio = findViewById(R.id.filter_received);
                    selectedRadio.setChecked(true);
                }
            }else{
                // With no rows, a toast reports it and messageList stays empty, so emptyView
                // shows.
                statusText = "No Received messages!!";
                AppUtils.showToast(statusText,Toast.LENGTH_SHORT);
            }
        }
        if (broadcastMessageType.equals("Sent")) {


            if (broadcastRowCount > 0) {
                for (int i = 0 ; i < broadcastRowCount ; i++ ) {
                    HashMap data = new HashMap<>();
                    data.put("message",AppUtils.fromHtml(broadcasts[i][2]));
                    data.put("group",broadcasts[i][4]);
                    data.put("date",broadcasts[i][5]);
                    data.put("time",broadcasts[i][6]);
                    data.put("count",broadcasts[i][10]);
                    data.put("readStatus",broadcasts[i][11]);
                    messageList.add(data);
                    selectedRadio = findViewById(R.id.filter_sent);
                    selectedRadio.setChecked(true);
                }
            }else{
                statusText = "No Sent messages!!!!";
                AppUtils.showToast(statusText,Toast.LENGTH_SHORT);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws, so the failure is recorded
            // instead of being raised.
            unregisterReceiver(refreshReceiver);
        }catch(Exception e){
            AppUtils.recordException(e);
        }


    }
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Registered only while resumed, matching the unregister in onPause.
            registerReceiver(refreshReceiver, new IntentFilter("refresh_broadcast_list"));
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

    }
    }
