/*
 * Shows a numbered list of FAQs read from the faqs string array, followed by one blank row. Each
 * entry is split on "; " into a question and an answer. FaqAdapter draws each row from faqList and
 * tracks a single expandedPosition, so at most one answer is visible at a time. Tapping a row
 * stores or clears that position and redraws the list. The list is rebuilt in onViewCreated each
 * time the view is created.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activities that contain this fragment must implement the
 * {@link FaqInteractionListener} interface
 * to handle interaction events.
 */
public class FaqsFragment extends CitizenBaseFragment {

    ListView listView;
    FaqAdapter adapter;
    View rootView;
    LayoutInflater inflater;
    /**
     * Index of the row whose answer is showing; -1 means every row is collapsed.
     */
    private int expandedPosition = -1;
    private String firstArg;
    private String secondArg;

    /**
     * Holds one map per row with the keys "number", "faq" and "faqdetail". The adapter is built on
     * this same list.
     */
    ArrayList faqList = new ArrayList();
    private FaqInteractionListener listener;

    public FaqsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "faqs_frag";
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
        // Inflate the layout for this fragment
        AppUtils.addCrashKey(logTag+"_onCreateView","onCreateView","string");

        rootView= inflater.inflate(R.layout.faqs, container, false);

        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ArrayAdapter keeps the list it was given, so clear() also empties faqList. This stops
        // the rebuild below from appending a second copy of every FAQ.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setAdapter(null);
        }
        listView = rootView.findViewById(android.R.id.list);
        String[] lstFaqs = getResources().getStringArray(R.array.faqs);
        String[] faqText;
        int i = 0;
        // Each entry holds the question and its answer separated by "; "
        while (i < lstFaqs.length){
            faqText = lstFaqs[i].split("; ");
            // Numbers are 1-based, so entry i is shown as i+1 followed by a dot.
            String number = (i+1)+".";
            HashMap faq = new HashMap<>();
            faq.put("number",number);
            faq.put("faq",faqText[0]);
            faq.put("faqdetail",faqText[1]);
            faqList.add(faq);
            i++;
        }
        // This all-empty row comes after the last FAQ, so the list has one more row than the
        // string array.
        HashMap faq = new HashMap<>();
        faq.put("number","");
        faq.put("faq","");
        faq.put("faqdetail","");
        faqList.add(faq);

        adapter = new FaqAdapter(getActivity(),R.layout.faq_list_row,faqList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FaqInteractionListener, or attach fails with a RuntimeException.
        // The reference is cleared in onDestroyView.
        if (context instanceof FaqInteractionListener) {
            listener = (FaqInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");        }
    }

    public interface FaqInteractionListener {
    }

    private class FaqAdapter extends ArrayAdapter {
        public FaqAdapter(Context context, int resource, ArrayList objects) {
            super(context, resource, objects);
        }
        @Override
        public int getCount() {
            // Returns the size of faqList, the same list the adapter was built on, so the blank
            // row is counted.
            return faqList.size();
        }
        FaqViewHolder holder;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row already carries its FaqViewHolder in its tag, so the view lookups run
            // only for newly inflated rows.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.faq_list_row, null);

                holder = new FaqViewHolder();
                holder.containerLayout = convertView.findViewById(R.id.faq_row);
                holder.numberView = convertView.findViewById(R.id.faq_number);
                holder.faqView = convertView.findViewById(R.id.faq_question);
                holder.detailView = convertView.findViewById(R.id.faq_detail);
                convertView.setTag(holder);
            }else{
                holder = (FaqViewHolder)convertView.getTag();
            }

            holder.numberView.setText(((HashMap)faqList.get(position)).get("number").toString());
            holder.faqView.setText(((HashMap)faqList.get(position)).get("faq").toString());
            holder.detailView.setText(((HashMap)faqList.get(position)).get("faqdetail").toString());


            // Visibility is set in both branches because a recycled row may still show the
            // previous row's answer.
            if (position == expandedPosition) {
                holder.detailView.setVisibility(View.VISIBLE);
            } else {
                holder.detailView.setVisibility(View.GONE);
            }
            // Tapping a row expands it, tapping the expanded row collapses it
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with row 2 open, tapping row 4 sets expandedPosition to 4 and the
                    // redraw hides row 2. Tapping row 4 again sets it to -1.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                    } else {
                        expandedPosition = position;
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;

        }
        private class FaqViewHolder {
            TextView numberView;
            TextView faqView;
            TextView detailView;
            LinearLayout containerLayout;
        }
    }
}
