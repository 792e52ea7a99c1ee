/*
 * Lists contacts with a checkbox for picking several, plus a case-insensitive search over name and
 * phone. Selection lives on each ContactModel through setSelected, so it survives filtering and
 * row recycling. setContactSelected sets it for every shown row at once. mDataSource is the full
 * list searched by ItemFilter and filteredData the shown subset. getView binds the photo, name,
 * number and department and routes a tap anywhere on the row to the checkbox.
 */
package es.syberex.allocy.core.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter for Contacts.
 */
public class ContactAddAdapter extends BaseAdapter implements Filterable {

    /**
     * A single filter instance reused for each search; it reads mDataSource when it runs.
     */
    private final ItemFilter mFilter = new ItemFilter();
    private final LayoutInflater mInflater;
    /**
     * Full list searched by the filter; only the constructor and dataChanged replace it.
     */
    private List<ContactModel> mDataSource;
    /**
     * Shown rows; this starts as the same list as mDataSource.
     */
    private List<ContactModel> filteredData;

    /**
     * Constructor.
     *
     * @param context App context.
     * @param items   Data to show.
     */
    public ContactAddAdapter(Context context, List<ContactModel> items) {
        mDataSource = items;
        filteredData = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id changes meaning when filtering reorders the
        // rows.
        return position;
    }

    /**
     * Change contact selected to true or false.
     *
     * @param isSelect If the row is selected.
     */
    public void setContactSelected(boolean isSelect) {
        // Only the rows currently shown change, so while a search is active, hidden contacts keep
        // their previous state.
        for (int cont = 0; cont < filteredData.size(); cont++) {
            filteredData.get(cont).setSelected(isSelect);
        }
        // Redraws so the checkboxes reflect the new state.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder mViewHolder;
        final ContactModel item = (ContactModel) getItem(position);
        // A recycled row reuses the holder from its tag, and each value below is set again on
        // every bind.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_add_contact, parent, false);
            mViewHolder.contactImage = convertView.findViewById(R.id.list_image);
            mViewHolder.contactName = convertView.findViewById(R.id.contact_name);
            mViewHolder.contactNumber = convertView.findViewById(R.id.contact_number);
            mViewHolder.contactCompanyName = convertView.findViewById(R.id.company_name);
            mViewHolder.appIco = convertView.findViewById(R.id.app_ico);
            mViewHolder.selContact = convertView.findViewById(R.id.sel_contact);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.contactName.setText(item.getContactName());
        mViewHolder.contactNumber.setText(item.getContactPhone());
        mViewHolder.contactCompanyName.setText(item.getDepartment());
        // An empty URL falls through to the display photo for a positive contact user id, then to
        // the grey placeholder.
        String url = item.getContactUrlPhoto();
        mViewHolder.contactImage.setBackgroundResource(R.drawable.gray_border);
        if (url.length() > 0) {
            GlideApp.with(convertView.getContext())
                    .load(url)
                    .error(R.drawable.user_grey_300)
                    .into(mViewHolder.contactImage);
        } else {
            if (item.getContactIdUser() > 0) {
                Bitmap bm = HelperTools.openDisplayPhoto(convertView.getContext(), item.getContactIdUser());
                if (bm != null) {
                    GlideApp.with(convertView.getContext())
                            .load(bm)
                            .error(R.drawable.user_grey_300)
                            .into(mViewHolder.contactImage);
                } else {
                    GlideApp.with(convertView.getContext())
                            .load(R.drawable.user_grey_300)
                            .into(mViewHolder.contactImage);
                }
            } else {
                GlideApp.with(convertView.getContext())
                        .load(R.drawable.user_grey_300)
                        .into(mViewHolder.contactImage);
            }
        }

        // Runs before the department text is set again below. It settles only visibility and
        // colour, so this order does not change the text shown.
        checkFirebaseInfo(convertView, mViewHolder, item);

        String firebaseCompany = item.getDepartment();
        mViewHolder.contactCompanyName.setBackgroundResource(R.drawable.contact_name);
        mViewHolder.contactCompanyName.setText(firebaseCompany);
        // The checked state comes from the model, not the view, so a recycled checkbox shows its
        // current contact's state.
        mViewHolder.selContact.setChecked(item.getSelected());

        // A tap on the row clicks the checkbox, which fires the checkbox listener below and
        // toggles the model.
        convertView.setOnClickListener(view -> {
            CheckBox checkBox = view.findViewById(R.id.sel_contact);
            checkBox.performClick();
        });
        mViewHolder.selContact.setChecked(item.getSelected());
        // The row view is kept under a resource-id key, and the position is kept as the plain tag.
        mViewHolder.selContact.setTag(R.integer.btnplusview, convertView);
        mViewHolder.selContact.setTag(position);
        // The box toggles itself on click, and this listener flips the model flag to match,
        // keeping the two in step.
        mViewHolder.selContact.setOnClickListener(v -> {
            item.setSelected(!item.getSelected());
        });
        return convertView;
    }

    /**
     * When getFirebaseIdUser() is 0, the department is hidden and given the half-black colour. Any
     * other id shows it in the app colour.
     */
    private void checkFirebaseInfo(View convertView, ViewHolder mViewHolder, ContactModel contactSel) {
        if (contactSel.getFirebaseIdUser() == 0) {
            mViewHolder.contactNumber.setText(contactSel.getContactPhone());
            mViewHolder.contactCompanyName.setVisibility(View.GONE);
            mViewHolder.contactCompanyName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                    R.color.half_black));
        } else {
            mViewHolder.contactCompanyName.setVisibility(View.VISIBLE);
            mViewHolder.contactCompanyName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                    R.color.colorAlloCy));
        }
    }

    /**
     * Update DataSource.
     *
     * @param phoneList New data list.
     */
    public void dataChanged(List<ContactModel> phoneList) {
        // Both fields take the new list, so an active search result is dropped.
        mDataSource = phoneList;
        filteredData = phoneList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Custom filter to search contacts.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on name or phone: "rec" keeps "Reception" and "911"
            // keeps "600911222".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Searches the full list each time, so both narrowing and widening the text work.
            final List<ContactModel> list = mDataSource;

            int count = list.size();
            final ArrayList<ContactModel> nlist = new ArrayList<>(count);

            String filterableString;
            String filterableNumer;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getContactName();
                filterableNumer = list.get(i).getContactPhone();
                if (filterableString.toLowerCase().contains(filterString) || filterableNumer.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the cast matches the ArrayList built in performFiltering.
            filteredData = (ArrayList<ContactModel>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Child views found once per inflated row and kept in the row's tag.
     */
    private static class ViewHolder {
        private TextView contactName;
        private TextView contactNumber;
        private ImageView contactImage;
        private TextView contactCompanyName;
        private ImageView appIco;
        private CheckBox selContact;
    }
}
