/*
 * Shows the app's version history as a scrolling list and offers a button that checks for a newer
 * version. Entries come from a string array resource, and each entry is split into a title and a
 * detail that VersionAdapter binds by position. onCreateView inflates the layout and keeps
 * rootView and historyList. onViewCreated then wires the update button and builds the adapter, so
 * it depends on those views already existing. The update button loads "defaults" master data and
 * then compares the inherited latestVersion. It either opens an alert activity or shows an
 * up-to-date toast.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VersionHistoryFragment extends CitizenBaseFragment {

    private String firstArgument;
    private String secondArgument;

    View rootView;
    private FragmentInteractionListener listener;

    private RecyclerView historyList;
    /**
     * Sent as the "id" extra of the alert intent; this class never reassigns it from -1.
     */
    private int alertId = -1;

    Button checkUpdateButton;

    /**
     * Reads rootView, so it only works after onCreateView has inflated the layout; onViewCreated
     * calls it before building the list.
     */
    private void setupUpdateButton() {

        AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");

        checkUpdateButton = (Button) rootView.findViewById(R.id.check_update_button);

        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The "defaults" load runs before latestVersion is read, so the check uses
                // whatever that load leaves in the inherited fields.
                loadMasterData("defaults");

                // Strictly greater: 202 opens the alert, while 201 or less shows the up-to-date
                // toast.
                if (latestVersion > 201) {

                    Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                    intent.putExtra("alertType", "alert1");
                    intent.putExtra("id", alertId);
                    intent.putExtra("type", alertType);
                    intent.putExtra("subType", "");

                    startActivity(intent);

                }else{
                    statusMessage ="You have the latest version of the app!!";
                    AppUtils.showToast("You have the latest version of the app!!", Toast.LENGTH_SHORT);
                }


            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "version_history";


        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();


        // Arguments are optional; without them both argument fields stay null.
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_version_history, container, false);

        // Kept so onViewCreated can attach the layout manager and adapter.
        historyList = rootView.findViewById(R.id.history_list);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach, so the detached fragment no longer points at
        // the activity.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        setupUpdateButton();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        historyList.setLayoutManager(layoutManager);

        // The resource's declared order is the display order.
        String[] tempArray = getResources().getStringArray(R.array.version_history);

        String titleArray[] = new String[tempArray.length];
        String detailArray[] = new String[tempArray.length];

        // Each entry is "<title>; <detail>"
        for(int i = 0; i < tempArray.length; i++){

            String detail = tempArray[i];
            // "1.2; Bug fixes" gives title "1.2" and detail "Bug fixes". An entry without the
            // separator has no index 1 and throws. For "a; b; c" only "b" becomes the detail.
            String tempDetailArray[] = detail.split("; ");

            titleArray[i] = tempDetailArray[0];
            detailArray[i] = tempDetailArray[1];

        }

        VersionAdapter adapter = new VersionAdapter(titleArray, detailArray, getActivity());
        historyList.setAdapter(adapter);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host activity does not implement the listener interface,
        // which declares no methods.
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (FragmentInteractionListener) context;
    }

    public interface FragmentInteractionListener {
    }

    /**
     * Binds two parallel arrays by position; getItemCount uses only the names array, so the other
     * array needs at least as many entries.
     */
    public class VersionAdapter extends RecyclerView.Adapter<VersionAdapter.VersionViewHolder> {

        private String[] versionNames;
        /**
         * Holds the detail strings from onViewCreated, shown in each row's detail view.
         */
        private String[] versionDates;

        private Context context;

        public VersionAdapter(String[] names, String[] dates, Context con) {
            versionNames = names;
            versionDates = dates;
            context = con;
        }

        @Override
        public int getItemCount() {
            return versionNames.length;
        }

        @Override
        public void onBindViewHolder(final VersionViewHolder holder, int position) {
            populateRow(holder, position);

        }

        public void populateRow(VersionViewHolder holder, int pos) {

            String versionName = versionNames[pos];
            holder.titleView.setText(versionName);

            holder.detailView.setText(versionDates[pos]);

        }

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.version_history_row, parent, false);

            return new VersionViewHolder(view);
        }

        /**
         * Looks up the title and detail views once per inflated row, so binding only sets text.
         */
        public class VersionViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView detailView;

            public VersionViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.title);
                this.detailView = (TextView) itemView.findViewById(R.id.detail);
            }
        }

    }
}
