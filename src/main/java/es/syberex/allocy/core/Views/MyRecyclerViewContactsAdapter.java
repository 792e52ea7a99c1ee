/*
 * Binds contact rows to either a grid or a list layout and filters them by name or phone. Two
 * lists are kept: mDataSource holds the full data and filteredData holds what is shown. The filter
 * always searches the full list and replaces the shown list. Every time the shown list changes,
 * updateMapIndex rewrites the caller's letter map in place, because the fast-scroll view reads
 * that same map object. Row taps reach a single listener, together with a tag worked out from the
 * contact's state and timestamp.
 */
package es.syberex.allocy.core.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;
import es.syberex.allocy.databinding.ContactViewHolderBinding;
import es.syberex.allocy.databinding.ContactViewHolderListBinding;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the contacts grid (contact_view_holder) and list (contact_view_holder_list).
 * It keeps the fast-scroll index: each letter of the map points at the first shown row whose
 * name starts with it, or at the next row after it when no name does.
 */
public class MyRecyclerViewContactsAdapter extends RecyclerView.Adapter<MyRecyclerViewContactsAdapter.ViewHolder> implements Filterable {

    /**
     * Tags handed to the click listener so it knows which action to take.
     */
    private static final String CALL = "call";
    private static final String GO_DETAIL = "detail";
    private static final String INACTIVITY = "inactivity";
    private static final String SYNC_SERVER_TIME = "sync";
    /** A state older than this (Firebase f, milliseconds) is stale. */
    private static final long STALE_MILLIS = 24 * 60 * 60 * 1000L;
    /** A state newer than the phone's clock by more than this means the clock is off. */
    private static final long CLOCK_TOLERANCE_MILLIS = 60 * 1000L;

    private final ItemFilter mFilter = new ItemFilter();
    /**
     * Owned by the caller and updated in place: its key set fixes which letters exist, and only
     * the values change here.
     */
    private final HashMap<String, Integer> mapIndex;
    private List<ContactModel> mDataSource;
    /**
     * The same list object as mDataSource until a filter publishes results.
     */
    private List<ContactModel> filteredData;
    private ItemClickListener mItemClickListener;

    public MyRecyclerViewContactsAdapter(List<ContactModel> items, HashMap<String, Integer> mapIndex) {
        mDataSource = items;
        filteredData = items;
        this.mapIndex = mapIndex;
        // Fills the map for the initial list before any filter has run.
        updateMapIndex();
    }

    public void addItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /** Letter to first row, read by the fast-scroll list. */
    public HashMap<String, Integer> getMapIndex() {
        return mapIndex;
    }

    /**
     * Shows the full new data; the caller applies its filter again.
     */
    public void dataChanged(List<ContactModel> contacts) {
        mDataSource = contacts;
        filteredData = contacts;
        updateMapIndex();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout follows the view mode setting when a holder is created; holders already
        // created keep the layout they were made with.
        if (HelperTools.isViewModeList(parent.getContext())) {
            return new ViewHolder(ContactViewHolderListBinding.inflate(inflater, parent, false));
        }
        return new ViewHolder(ContactViewHolderBinding.inflate(inflater, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ContactModel item = filteredData.get(position);
        Context context = holder.itemView.getContext();
        holder.name.setText(item.getContactName());
        holder.department.setText(item.getDepartment());
        holder.phone.setText(item.getContactPhone());

        // The URL, else the phone contact's photo, else the grey placeholder. All through Glide,
        // so a recycled row's pending load never overwrites the new photo.
        String url = item.getContactUrlPhoto();
        // An empty URL counts as none. A user id of zero or less means there is no phone contact,
        // so the placeholder is loaded.
        Object photo = url != null && !url.isEmpty() ? url : item.getContactIdUser() > 0
                ? HelperTools.openDisplayPhoto(context, item.getContactIdUser()) : null;
        GlideApp.with(context).load(photo != null ? photo : R.drawable.user_grey_300)
                .error(R.drawable.user_grey_300).into(holder.photo);

        String tag = tagForCall(item);
        // An inactive contact is drawn with state "3", which has no case in stateBorder and so
        // gets the grey border.
        holder.state.setBackgroundResource(stateBorder(INACTIVITY.equals(tag) ? "3" : item.getStat()));

        // The tag is worked out again at click time, because the clock may have moved on since the
        // row was bound.
        View.OnClickListener call = v -> onClick(item, tagForCall(item));
        holder.itemView.setOnClickListener(call);
        // Only the list layout has a call button; the grid holder leaves it null.
        if (holder.callButton != null) {
            holder.callButton.setOnClickListener(call);
        }
        holder.photo.setOnClickListener(v -> onClick(item, GO_DETAIL));
    }

    private void onClick(ContactModel item, String tag) {
        if (mItemClickListener != null) {
            // Passes the contact's raw state and Firebase call id along with the tag.
            mItemClickListener.onItemClick(item, tag, item.getStat(), item.getFirebaseIdCall());
        }
    }

    /**
     * "sync" when the last change is ahead of the phone's clock, "inactivity" when a state other
     * than "3" has not changed for a day, else "call".
     */
    private static String tagForCall(ContactModel item) {
        // Example: fecMod now+90s is more than one minute ahead, giving sync. fecMod now+30s
        // passes that check, and since now-fecMod is negative, the result is call. State "1" last
        // changed 25 hours ago gives inactivity; state "3" never does.
        long now = System.currentTimeMillis();
        // A missing date counts as 0, so any state other than "3" without a date reads as
        // inactive.
        long fecMod = item.getFecMod() == null ? 0L : item.getFecMod();
        if (fecMod > now + CLOCK_TOLERANCE_MILLIS) {
            return SYNC_SERVER_TIME;
        }
        if (!"3".equals(item.getStat()) && now - fecMod > STALE_MILLIS) {
            return INACTIVITY;
        }
        return CALL;
    }

    // 0 busy red, 1 free green, 2 meeting blue, 4 ringing yellow, else grey
    private static int stateBorder(String stat) {
        if (stat == null) {
            return R.drawable.gray_border;
        }
        switch (stat) {
            case "0":
                return R.drawable.red_border;
            case "1":
                return R.drawable.green_border;
            case "2":
                return R.drawable.blue_border;
            case "4":
                return R.drawable.yelow_border;
            default:
                return R.drawable.gray_border;
        }
    }

    @Override
    public int getItemCount() {
        return filteredData.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private static String initial(ContactModel contact) {
        String name = contact.getContactName();
        if (name == null || name.isEmpty()) {
            return "";
        }
        // NFD splits an accented first letter into its base letter and a combining mark, and only
        // the base is kept, so a name starting with "Á" is indexed under "A". Null or empty names
        // give the empty initial.
        return Normalizer.normalize(name.substring(0, 1), Normalizer.Form.NFD).substring(0, 1).toUpperCase();
    }

    /**
     * Points each letter of the map at its first shown row; a letter no name starts with gets
     * the row of the next letter that has one (the last row when none follows).
     */
    private void updateMapIndex() {
        HashMap<String, Integer> firstRows = new HashMap<>();
        // Walking backwards lets each lower row overwrite a later one, so every initial ends up at
        // its first row.
        for (int i = filteredData.size() - 1; i >= 0; i--) {
            firstRows.put(initial(filteredData.get(i)), i);
        }
        List<String> letters = new ArrayList<>(mapIndex.keySet());
        Collections.sort(letters); // "next letter" in the order the fast-scroll index shows them
        // Trailing letters with no names point at the last row; an empty list gives 0.
        int next = Math.max(filteredData.size() - 1, 0);
        // Example: letters A, B, C with rows Ana 0, Carlos 1, Clara 2. C gets 1. B has no name, so
        // it keeps next, which is 1. A gets 0.
        for (int i = letters.size() - 1; i >= 0; i--) {
            Integer first = firstRows.get(letters.get(i));
            if (first != null) {
                next = first;
            }
            mapIndex.put(letters.get(i), next);
        }
    }

    public interface ItemClickListener {
        /**
         * state is the contact's raw stat and numberInCall its Firebase call id, passed as they
         * are.
         */
        void onItemClick(ContactModel contact, String tag, String state, String numberInCall);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView department;
        final TextView phone;
        final ImageView photo;
        final TextView state;
        /**
         * Null in the grid layout, which has no separate call button.
         */
        final View callButton;

        ViewHolder(ContactViewHolderBinding binding) {
            super(binding.getRoot());
            name = binding.personName;
            department = binding.personNameFire;
            phone = binding.personPhone;
            photo = binding.personPhoto;
            state = binding.state;
            callButton = null;
        }

        ViewHolder(ContactViewHolderListBinding binding) {
            super(binding.getRoot());
            name = binding.personName;
            department = binding.personNameFire;
            phone = binding.personPhone;
            photo = binding.personPhoto;
            state = binding.state;
            callButton = binding.callContact;
        }
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The fragment filters with null until a search text arrives: that shows every row.
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase();
            // Always searches the full list, so widening a search after narrowing it brings rows
            // back.
            final List<ContactModel> list = mDataSource;
            // Sized for the case where every contact matches.
            final ArrayList<ContactModel> nlist = new ArrayList<>(list.size());
            for (ContactModel contact : list) {
                String name = contact.getContactName() == null ? "" : contact.getContactName();
                String number = contact.getContactPhone() == null ? "" : contact.getContactPhone();
                // Case-insensitive substring match on name or phone. The empty constraint is
                // contained in every string, so it keeps every row.
                if (name.toLowerCase().contains(filterString) || number.toLowerCase().contains(filterString)) {
                    nlist.add(contact);
                }
            }
            FilterResults results = new FilterResults();
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering only reads mDataSource on the filter's worker thread; the shown
            // list and the map change here, on the UI thread.
            filteredData = (List<ContactModel>) results.values;
            // The letter map follows the filtered rows, so fast scroll jumps only to rows that are
            // shown.
            updateMapIndex();
            notifyDataSetChanged();
        }
    }
}
