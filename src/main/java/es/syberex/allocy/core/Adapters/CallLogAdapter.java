/*
 * Feeds a list view with call-log rows and lets the user narrow them with a typed search. The
 * constructor and dataChanged first cut the incoming calls down to the stored SIM reference
 * through simCalls. They keep that cut list as the search source and show all of it. ItemFilter
 * matches the search text against each call's name or number on a worker thread and publishes the
 * matches back as filteredData. getView binds one row with the call-type icon, the name or number,
 * a saved name from serverList when the normalised numbers match, the relative date and the
 * duration, and passes taps to the ItemClickListener with CALL or GO_DETAIL.
 */
package es.syberex.allocy.core.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.CallDetailsModel;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.HelperTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter for call logs.
 */
public class CallLogAdapter extends BaseAdapter implements Filterable {

    /**
     * Click type sent when the row's info button is tapped; detailId is then 0.
     */
    private static final String CALL = "call";
    /**
     * Click type sent when the row itself is tapped, with the call id as detailId.
     */
    private static final String GO_DETAIL = "detail";
    /**
     * What the list currently shows: callLogData itself or the latest filter result. getCount,
     * getItem and getView all read it.
     */
    private List<CallDetailsModel> filteredData;
    private final ItemFilter mFilter = new ItemFilter();
    /**
     * Saved contacts whose names label matching call numbers in checkCompanyIcon; null or empty
     * skips that lookup.
     */
    private List<ContactModel> serverList;
    private final LayoutInflater mInflater;
    /**
     * Read once from HelperTools at construction; only "id" and "like" make simCalls drop calls.
     */
    private final String callLogFilterType;
    /**
     * Stored SIM reference; simCalls keeps a call when this string contains the call's account.
     */
    private final String callLogFilter;
    /**
     * The unfiltered source, the calls of the SIM found at validation. Every filter pass searches
     * this list. Only the constructor and dataChanged replace it.
     */
    private List<CallDetailsModel> callLogData;
    /**
     * Null until addItemClickListener is called; taps before that do nothing.
     */
    private ItemClickListener mItemClickListenerDetail;

    /**
     * Constructor.
     *
     * @param context       App context.
     * @param callLogList   Data to show.
     * @param serverListData Provider Serve list.
     */
    public CallLogAdapter(Context context, List<CallDetailsModel> callLogList, List<ContactModel> serverListData) {
        callLogFilterType = HelperTools.getCallLogFilterType(context);
        callLogFilter = HelperTools.getCallLogSIMReference(context);
        // Both lists start as the same reference, so every call of the SIM is shown until a
        // filter is applied.
        callLogData = simCalls(callLogList);
        serverList = serverListData;
        filteredData = callLogData;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the listener for row clicks.
     *
     * @param itemClickListener Delegation object.
     */
    public void addItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListenerDetail = itemClickListener;
    }

    @Override
    public int getCount() {
        // simCalls passes a null input straight through, so this list can be null and the adapter
        // then reports no rows.
        if (filteredData != null)
            return filteredData.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id points to a different call once a filter
        // changes the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        final CallDetailsModel item = filteredData.get(position);
        // Holder pattern: a new row caches its child views in its tag and a recycled row reuses
        // them, so each value below is set again on every bind.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_call_log, parent, false);
            mViewHolder.callType = convertView.findViewById(R.id.call_type);
            mViewHolder.contactName = convertView.findViewById(R.id.contact_name);
            mViewHolder.contactFireName = convertView.findViewById(R.id.contact_fire_name);
            mViewHolder.callLocation = convertView.findViewById(R.id.call_location);
            mViewHolder.date = convertView.findViewById(R.id.date);
            mViewHolder.callTime = convertView.findViewById(R.id.time);
            mViewHolder.callLogInfo = convertView.findViewById(R.id.info_call_contact);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        if (item != null) {
            // Listeners are set on every bind because a recycled view would otherwise report the
            // previous row's number.
            mViewHolder.callLogInfo.setOnClickListener(view -> {
                if (mItemClickListenerDetail != null) {
                    mItemClickListenerDetail.onItemClick(item.getPhone_number(), CALL, 0);
                }
            });
            // Without a number, both text fields show the unknown-number string. With a number,
            // the name falls back to the number when no stored name exists.
            if (item.getPhone_number() == null || item.getPhone_number().isEmpty()) {
                mViewHolder.contactName.setText(R.string.unknow_number);
                mViewHolder.callLocation.setText(R.string.unknow_number);
            } else {
                mViewHolder.callLocation.setText(item.getPhone_number());
                if (item.getPhone_name() != null)
                    mViewHolder.contactName.setText(item.getPhone_name());
                else
                    mViewHolder.contactName.setText(item.getPhone_number());
            }
            // checkCompanyIcon runs after the number is written, because it may replace
            // callLocation with the number plus a saved name.
            formatCallType(mViewHolder, convertView, item.getCall_type());
            checkCompanyIcon(mViewHolder, item.getPhone_number(), convertView);
            // The date is shown relative to now, and the duration is formatted by HelperTools.
            mViewHolder.date.setText(HelperTools.getDiffTimeToCurrent(item.getCall_date()));
            mViewHolder.callTime.setText(HelperTools.getDurationString(item.getCall_duration()));

            HelperTools.showInfo("filter type " + callLogFilterType + " filter account " + callLogFilter + " callLogAccount " + item.getPhone_Account(), CallLogAdapter.class);
            // Tapping the whole row asks for the detail view and passes the call id.
            convertView.setOnClickListener(view -> {
                if (mItemClickListenerDetail != null) {
                    mItemClickListenerDetail.onItemClick(item.getPhone_number(), GO_DETAIL, item.getCall_id());
                }
            });
        }
        return convertView;
    }

    /**
     * Maps the call type string to an icon and tint. Outgoing, incoming and missed each have their
     * own icon, while rejected and blocked share the red block icon. Any other value leaves the
     * image and tint as they were.
     */
    private void formatCallType(ViewHolder mViewHolder, View convertView, String callTypeEng) {
        switch (callTypeEng) {
            case "OUTGOING":
                mViewHolder.callType.setImageResource(R.drawable.ic_outgoing_call_allocy);
                mViewHolder.callType.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.colorNotAvailable));
                break;
            case "INCOMING":
                mViewHolder.callType.setImageResource(R.drawable.ic_received_call_allocy);
                mViewHolder.callType.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.colorOrange));
                break;
            case "MISSED":
                mViewHolder.callType.setImageResource(R.drawable.ic_refused_call_allocy);
                mViewHolder.callType.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.colorRed));
                break;
            case "REJECTED":
            case "BLOCKED":
                mViewHolder.callType.setImageResource(R.drawable.ic_block_black_24dp);
                mViewHolder.callType.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.colorRed));
                break;
            default:
                break;
        }
    }

    /**
     * Resets visibility on each bind, then takes the first contact whose normalised phone equals
     * the call's. A match rewrites callLocation as "number - name" in the app colour, e.g.
     * "600111222 - Reception"; no match tints it gray. A null or empty serverList changes neither
     * text nor colour.
     */
    private void checkCompanyIcon(ViewHolder mViewHolder, String callPhone, View convertView) {
        mViewHolder.contactFireName.setVisibility(View.GONE);
        mViewHolder.callLocation.setVisibility(View.VISIBLE);
        if (serverList != null && serverList.size() > 0) {
            // The empty string marks no match, so a matching contact with an empty name is treated
            // as no match.
            String savedPhoneName = "";
            for (ContactModel contact : serverList) {
                if (HelperTools.normalizePhone(callPhone).equals(HelperTools.normalizePhone(contact.getContactPhone()))) {
                    savedPhoneName = contact.getContactName();
                    break;
                }
            }
            if (!savedPhoneName.equals("")) {
                mViewHolder.callLocation.setText(String.format("%s - %s", callPhone, savedPhoneName));
                mViewHolder.callLocation.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.colorAlloCy));
            } else {
                mViewHolder.callLocation.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.colorGray));
            }
        }
    }

    /**
     * With filter type "id" or "like" only the calls whose account the stored SIM reference
     * contains; a call whose account is null is not one of them. Any other type keeps every call.
     */
    private List<CallDetailsModel> simCalls(List<CallDetailsModel> calls) {
        // A null input is returned as is, which leaves filteredData null and getCount at 0.
        if (calls == null || !("id".equals(callLogFilterType) || "like".equals(callLogFilterType))) {
            return calls;
        }
        List<CallDetailsModel> simCalls = new ArrayList<>();
        for (CallDetailsModel call : calls) {
            // The test is containment, not equality: a reference "SIM-1,SIM-2" keeps a call whose
            // account is "SIM-2".
            if (call.getPhone_Account() != null && callLogFilter.contains(call.getPhone_Account())) {
                simCalls.add(call);
            }
        }
        return simCalls;
    }

    /**
     * Update adapter data.
     *
     * @param newData List with data for the Adapter.
     * @param serverListData Provider Serve list.
     */
    public void dataChanged(List<CallDetailsModel> newData, List<ContactModel> serverListData) {
        // Replaces both lists and drops any filter result in effect; the search text is not
        // applied again.
        callLogData = simCalls(newData);
        serverList = serverListData;
        filteredData = callLogData;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A single filter instance; it reads callLogData at the time it runs.
        return mFilter;
    }

    public interface ItemClickListener {
        /**
         * clickType is CALL or GO_DETAIL; detailId is the call id for GO_DETAIL and 0 for CALL.
         */
        void onItemClick(String phoneNumber, String clickType, int detailId);
    }

    /**
     * Child views found once per inflated row and kept in the row's tag.
     */
    private static class ViewHolder {
        private ImageView callType;
        private TextView contactName;
        private TextView contactFireName;
        private TextView callLocation;
        private TextView date;
        private TextView callTime;
        private Button callLogInfo;
        private ImageView simIcon;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on name or number: "rec" keeps "Reception" and
            // "611" keeps "600611222".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Searches the SIM-filtered source, not the current view, so each new search starts
            // from all of that SIM's calls.
            final List<CallDetailsModel> list = callLogData;
            int count = list.size();
            final ArrayList<CallDetailsModel> nlist = new ArrayList<>(count);
            String filterableString;
            String filterablePhone;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getPhone_name();
                filterablePhone = list.get(i).getPhone_number();
                if ((filterableString != null && filterableString.toLowerCase().contains(filterString))
                        || (filterablePhone != null && filterablePhone.toLowerCase().contains(filterString))) {
                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; swapping the list and notifying redraws the view with the
            // matches.
            filteredData = (ArrayList<CallDetailsModel>) results.values;
            notifyDataSetChanged();
        }
    }
}
