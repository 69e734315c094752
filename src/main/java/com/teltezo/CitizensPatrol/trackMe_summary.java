/*
 * Lists saved tracking summaries from the inherited trackMeSummaries table, lets the user tick
 * rows and delete them, and opens a detail screen for a tapped row. populateList loads master data
 * and copies each summary into a map that TrackingAdapter renders, picking icon and colours by
 * type. Each tick is mirrored in three places: checkedStates, the ListView's checked state and
 * column 4 of trackMeSummaries, which deleteMessage reads. Deleting with select-all ticked needs
 * two presses. Rows matching the active tracking key are kept, and deleted rows whose column 5 is
 * a single space are reported to the server.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class trackMe_summary extends BaseActivity2 {

    LayoutInflater layoutInflater;
    ListView listView;
    Button deleteButton;
    TextView emptyView;
    Location lastLocation = null;
    TrackingAdapter adapter;

    // Set after the first Delete press with "select all" checked; the next press deletes
    private boolean confirmPending = false;
    CheckBox selectAllCheckBox;
    /**
     * One flag per row, indexed by the same position as rows and trackMeSummaries; every new
     * TrackingAdapter reallocates it from rows.size().
     */
    public boolean[] checkedStates;
    /**
     * Backing list of the adapter; ArrayAdapter keeps this same list, so adapter.clear() in
     * refreshList empties it before populateList refills it.
     */
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    int rowCount = 0;
    /**
     * trackingKey and selectedKey are both built as date + time + column 5 of a summary; actionId
     * is the action name posted to the server.
     */
    String trackingKey = "", selectedKey = "", actionId = "", statusMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logPrefix = "trackMe_summary";
        AppUtils.addCrashKey(logPrefix + "_onCreate", "onCreate", "string");

        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setContentView(R.layout.trackme_summary);

        context = this;
        listView = findViewById(android.R.id.list);
        deleteButton = findViewById(R.id.delete_button);
        selectAllCheckBox = findViewById(R.id.select_all_checkbox);
        emptyView = findViewById(R.id.empty_view);

        // Must run before the adapter is built, because the adapter sizes checkedStates from rows
        // in its constructor.
        populateList();

        adapter = new TrackingAdapter(this, R.layout.trackme_summary_list_item, rows);

        listView.setAdapter(adapter);

        // The empty view shows whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

    }

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * the foreground; each broadcast clicks the delete button.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");

            deleteButton.performClick();

        }

    };

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that is not registered throws; the catch records it instead
            // of crashing.
            unregisterReceiver(refreshReceiver);
        }catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            registerReceiver(refreshReceiver,
                    new IntentFilter("refresh_trackme_summary"));
        }catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    private void populateList() {

        AppUtils.addCrashKey(logPrefix + "_populateList", "populateList", "string");

        String action = "defaults";
        String section = "TrackMeSummary";

        // Loads the TrackMeSummary section and then defaults; trackMeSummaryRowCount is read after
        // both loads.
        loadMaster(section);
        loadMaster(action);

        rowCount = trackMeSummaryRowCount;

        // Each reload starts with select-all unticked, matching the all-false checkedStates of the
        // adapter built afterwards.
        selectAllCheckBox.setChecked(false);

        String reportDate = "";
        String reportTime = "";
        String reportName = "";
        String reportType = "";

        try {

            // Columns used here: 1 name, 2 date, 3 time, 5 type, 6 marker. The loop is bounded by
            // rowCount, not by the table length.
            for (int i = 0; i < rowCount; i++) {
                reportDate = trackMeSummaries[i][2];
                reportTime = trackMeSummaries[i][3];

                // A null or empty name is stored as a single space.
                if (trackMeSummaries[i][1] != null && !trackMeSummaries[i][1].isEmpty())
                    reportName = trackMeSummaries[i][1];
                else
                    reportName = " ";

                // A non-empty column 6 marks the row as type "H", otherwise column 5 holds the type
                reportType = trackMeSummaries[i][6].isEmpty()? trackMeSummaries[i][5] : "H";


                HashMap<String, String> hashmap = new HashMap<String, String>();

                hashmap.put("date", reportDate);
                hashmap.put("time", reportTime);
                hashmap.put("type", reportType);
                hashmap.put("name", reportName);


                rows.add(hashmap);


            }
        }catch(Exception ex) {
            AppUtils.recordException(ex);
        }

        // Ticking or unticking select-all sets every row in all three places at once. It also
        // clears a pending confirmation, so the next Delete press with select-all ticked warns
        // again.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                confirmPending = false;

                if (((CheckBox) view).isChecked()) {
                    for (int i = 0; i <= checkedStates.length - 1; i++) {
                        checkedStates[i] = true;
                        listView.setItemChecked(i, true);
                        trackMeSummaries[i][4] = "true";
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    for (int i = 0; i <= checkedStates.length - 1; i++) {
                        checkedStates[i] = false;
                        listView.setItemChecked(i, false);
                        trackMeSummaries[i][4] = "false";
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

    }



    /**
     * Deletes ticked rows when select-all is unticked, or on the second press after select-all was
     * ticked. A first press with select-all ticked only warns and sets confirmPending.
     */
    public void deleteMessage(View view) {

        AppUtils.addCrashKey(logPrefix + "_deleteMessage", "deleteMessage", "string");

        if (confirmPending || !selectAllCheckBox.isChecked()) {
            // Select-all is cleared before deleting, so a following press is not treated as a
            // select-all press.
            selectAllCheckBox.setChecked(false);

            String requestDetail = "";
            String selectedDates = "";
            String selectedTimes = "";

            int count = 0;

            loadMaster("HelpRequestData");

            // Empty when no tracking is active or new, so no ticked row is protected then.
            // Example: active date "d", time "t" and name "n" protect only the row whose date +
            // time + column 5 equals "dtn".
            requestDetail = trackMeActive || trackMeNew?  trackMeActiveDate + trackMeActiveTime + trackMeActiveName : "";

            if (trackMeSummaryRowCount > 0) {
                // Runs over the full table length, unlike populateList, which stops at rowCount; a
                // ticked row has column 4 equal to "true".
                for (int i = 0; i < trackMeSummaries.length; i++) {

                    if (trackMeSummaries[i][4].equals("true")) {
                        trackingKey = trackMeSummaries[i][2] + trackMeSummaries[i][3] + trackMeSummaries[i][5];

                        if (!trackingKey.equals(requestDetail)) {

                            // Only rows whose column 5 is one space are collected for the server
                            // report. Ticked rows "d1"/"t1" and "d2"/"t2" give selectedDates
                            // "d1,d2", selectedTimes "t1,t2" and count 2.
                            if (trackMeSummaries[i][5].equals(" ")) {
                                if (count > 0) {
                                    selectedDates = selectedDates + ",";
                                    selectedTimes = selectedTimes + ",";
                                }

                                selectedDates = selectedDates + trackMeSummaries[i][2];
                                selectedTimes = selectedTimes + trackMeSummaries[i][3];
                                count = count + 1;
                            }

                            // Column 0 holds the numeric summary id; the details go by the same
                            // date + time + column 5 key.
                            database.deleteSummaryById(Integer.valueOf(trackMeSummaries[i][0]));

                            database.deleteDetailsByKey(trackingKey);

                        } else {
                            statusMessage ="Cannot delete tracking record when it is Active!!";
                            AppUtils.showToast("Cannot delete tracking record when it is Active!!", Toast.LENGTH_LONG);
                        }
                    }


                }
            }

            // Fires the delete button's click handling once the deletions are done.
            deleteButton.performClick();

            // The server is told only when at least one collected row was deleted; the trailing
            // zero and empty arguments are fixed values.
            if (count > 0) {
                // Both loads run before the post, which reads the inherited server, device,
                // country, phone and name fields.
                loadMaster("HelpRegistrationData");

                loadMaster("HelpRequestData");

                actionId = "deleted";

                ServerUtilities.postTrackMe(getApplicationContext(), defaultsServer, prefMyDevice, myCountry, prefMyPhone, prefMyName, actionId, selectedDates, selectedTimes, "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "", "");
            }
        } else {
            statusMessage ="All checked rows will be deleted. Please press Delete again to clear tracking history!!";
            AppUtils.showToast("All checked rows will be deleted. Please press Delete again to clear tracking history!!", Toast.LENGTH_LONG);
            confirmPending = true;
        }
    }

    /**
     * getView always inflates trackme_summary_row, whichever layout id is passed to the
     * constructor.
     */
    private class TrackingAdapter extends ArrayAdapter {

        TrackingAdapter.RowHolder holder;

        public TrackingAdapter(Context context, int simpleListItem1, ArrayList rows) {
            super(context, simpleListItem1, rows);
            // Replaces the outer checkedStates with all-false flags, so building a new adapter
            // clears every row tick.
            checkedStates = new boolean[rows.size()];
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row brings its RowHolder in the tag; only a newly inflated row does the
            // view lookups.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.trackme_summary_row, null);

                holder = new TrackingAdapter.RowHolder();

                holder.dateText = view.findViewById(R.id.date_text);
                holder.timeText = view.findViewById(R.id.time_text);
                holder.nameText = view.findViewById(R.id.name_text);
                holder.typeText = view.findViewById(R.id.type_text);
                holder.rowLayout = view.findViewById(R.id.row_layout);
                holder.rowCheckBox = view.findViewById(R.id.row_checkbox);

                holder.rowIconR = view.findViewById(R.id.row_icon_r);
                holder.rowIconV = view.findViewById(R.id.row_icon_v);
                holder.rowIconG = view.findViewById(R.id.row_icon_g);
                holder.rowIconH = view.findViewById(R.id.row_icon_h);


                view.setTag(holder);

            } else {

                holder = (TrackingAdapter.RowHolder) view.getTag();
            }

            // Values come from the maps built in populateList, keyed by date, time and name.
            holder.dateText.setText(rows.get(position).get("date").toString());
            holder.timeText.setText(rows.get(position).get("time").toString());
            holder.nameText.setText(rows.get(position).get("name").toString());

            //Identify row type

            if (rows.get(position).get("type").equals("R")) {
                // Types R, V, G and H each show only their own icon and hide typeText: R, V and G
                // draw blue, H draws red. Any other type hides all icons, shows typeText and uses
                // black normal text.
                holder.rowIconR.setVisibility(View.VISIBLE);
                holder.rowIconV.setVisibility(View.GONE);
                holder.rowIconG.setVisibility(View.GONE);
                holder.rowIconH.setVisibility(View.GONE);

                holder.typeText.setVisibility(View.GONE);

                holder.dateText.setTextColor(Color.BLUE);
                holder.dateText.setTypeface(null, Typeface.ITALIC);

                holder.timeText.setTextColor(Color.BLUE);
                holder.timeText.setTypeface(null, Typeface.NORMAL);

                holder.nameText.setTextColor(Color.BLUE);
                holder.nameText.setTypeface(null, Typeface.ITALIC);

            } else if (rows.get(position).get("type").equals("V")) {
                holder.rowIconR.setVisibility(View.GONE);
                holder.rowIconV.setVisibility(View.VISIBLE);
                holder.rowIconG.setVisibility(View.GONE);
                holder.rowIconH.setVisibility(View.GONE);

                holder.typeText.setVisibility(View.GONE);

                holder.dateText.setTextColor(Color.BLUE);
                holder.dateText.setTypeface(null, Typeface.ITALIC);

                holder.timeText.setTextColor(Color.BLUE);
                holder.timeText.setTypeface(null, Typeface.NORMAL);

                holder.nameText.setTextColor(Color.BLUE);
                holder.nameText.setTypeface(null, Typeface.ITALIC);

            } else  if (rows.get(position).get("type").equals("G")) {
                holder.rowIconR.setVisibility(View.GONE);
                holder.rowIconV.setVisibility(View.GONE);
                holder.rowIconG.setVisibility(View.VISIBLE);
                holder.rowIconH.setVisibility(View.GONE);

                holder.typeText.setVisibility(View.GONE);

                holder.dateText.setTextColor(Color.BLUE);
                holder.dateText.setTypeface(null, Typeface.ITALIC);

                holder.timeText.setTextColor(Color.BLUE);
                holder.timeText.setTypeface(null, Typeface.NORMAL);

                holder.nameText.setTextColor(Color.BLUE);
                holder.nameText.setTypeface(null, Typeface.ITALIC);

            } else  if (rows.get(position).get("type").equals("H")) {
                holder.rowIconR.setVisibility(View.GONE);
                holder.rowIconV.setVisibility(View.GONE);
                holder.rowIconG.setVisibility(View.GONE);
                holder.rowIconH.setVisibility(View.VISIBLE);

                holder.typeText.setVisibility(View.GONE);

                holder.dateText.setTextColor(Color.RED);
                holder.dateText.setTypeface(null, Typeface.ITALIC);

                holder.timeText.setTextColor(Color.RED);
                holder.timeText.setTypeface(null, Typeface.NORMAL);

                holder.nameText.setTextColor(Color.RED);
                holder.nameText.setTypeface(null, Typeface.ITALIC);

            } else {

                holder.rowIconR.setVisibility(View.GONE);
                holder.rowIconV.setVisibility(View.GONE);
                holder.rowIconG.setVisibility(View.GONE);
                holder.rowIconH.setVisibility(View.GONE);

                holder.typeText.setVisibility(View.VISIBLE);

                holder.dateText.setTextColor(Color.BLACK);
                holder.dateText.setTypeface(null, Typeface.NORMAL);

                holder.timeText.setTextColor(Color.BLACK);
                holder.timeText.setTypeface(null, Typeface.NORMAL);

                holder.nameText.setTextColor(Color.BLACK);
                holder.nameText.setTypeface(null, Typeface.NORMAL);
            }

            // Set on every bind, because a recycled view may still show another position's tick.
            holder.rowCheckBox.setChecked(checkedStates[position]);

            // A new listener per bind captures this position; any tick change cancels a pending
            // delete confirmation.
            holder.rowCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    confirmPending = false;

                    if (((CheckBox) view).isChecked()) {
                        checkedStates[position] = true;
                        listView.setItemChecked(position, true);
                        trackMeSummaries[position][4] = "true";
                        int count = 0;
                        // Counts leading ticked rows and stops at the first unticked one, so count
                        // equals the length only when every row is ticked. Flags true,false,true
                        // give count 1, and select-all stays off.
                        for (int i = 0; i <= checkedStates.length - 1; i++) {
                            if (checkedStates[i]) {
                                count = count + 1;
                            } else {
                                break;
                            }
                        }

                        if (count == checkedStates.length) selectAllCheckBox.setChecked(true);
                    } else {
                        checkedStates[position] = false;
                        // Unticking any row also unticks select-all.
                        selectAllCheckBox.setChecked(false);
                        listView.setItemChecked(position, false);
                        trackMeSummaries[position][4] = "false";
                    }
                }
            });

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Same date + time + column 5 key that deleteMessage uses for details; columns
                    // 7 and 8 go as the org and route extras.
                    selectedKey = trackMeSummaries[position][2] + trackMeSummaries[position][3] + trackMeSummaries[position][5];

                    Intent intent = new Intent(getContext(), trackMe_Detail.class);
                    intent.putExtra("detailKey", selectedKey);
                    intent.putExtra("org", trackMeSummaries[position][7]);
                    intent.putExtra("route", trackMeSummaries[position][8]);

                    startActivity(intent);
                    // This screen closes after starting the detail screen.
                    finish();
                }
            });

            return view;
        }

        private class RowHolder {

            TextView dateText;
            TextView timeText;
            TextView nameText;
            TextView typeText;

            LinearLayout rowLayout;
            ImageView rowIconR;
            ImageView rowIconV;
            ImageView rowIconG;
            ImageView rowIconH;

            CheckBox rowCheckBox;
        }
    }

    @Override
    public void onBackPressed() {

        // Back opens MainActivity on the myLocationTab tab and closes this screen instead of
        // returning to the previous one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("TabNumber", myLocationTab);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the list from scratch. Clearing the adapter empties rows, populateList refills it,
     * and the new adapter resets checkedStates to the new row count.
     */
    public void refreshList(View view) {

        if(adapter != null) {

            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setAdapter(null);
        }

        populateList();

        adapter = new TrackingAdapter(this, R.layout.trackme_summary_row, rows);

        listView.setAdapter(adapter);

    }

}
