/*
 * Shows contacts in a list with photo, name, number and department, a delete button on each row,
 * and a case-insensitive search over name and phone. mDataSource holds the full list and
 * filteredData holds what is shown. Both point to the same list after the constructor or
 * dataChanged, and ItemFilter replaces only filteredData. getView picks the photo source in order:
 * the URL, then the display photo for a positive contact user id, then a grey placeholder. Delete
 * taps go to the ItemClickListener with DELETE.
 */
package es.syberex.allocy.core.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import es.syberex.allocy.core.Models.ContactModel;
import es.syberex.allocy.core.Utils.GlideApp;
import es.syberex.allocy.core.Utils.HelperTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for contacts list.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {
    /**
     * Option string passed to the listener when a row's delete button is tapped.
     */
    private static final String DELETE = "delete";
    private final ItemFilter mFilter = new ItemFilter();
    private final LayoutInflater mInflater;
    /**
     * Full list that every search runs over; only the constructor and dataChanged replace it.
     */
    private List<ContactModel> mDataSource;
    /**
     * Rows currently shown; getCount, getItem and getView read it.
     */
    private List<ContactModel> filteredData;
    /**
     * Null until addItemClickListener is called; delete taps before that are ignored.
     */
    private ItemClickListener mItemClickListenerDetail;

    /**
     * Constructor.
     *
     * @param context Context app.
     * @param items   Data to bind.
     */
    public ContactAdapter(Context context, List<ContactModel> items) {
        mDataSource = items;
        filteredData = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the listener for row actions.
     *
     * @param itemClickListener Delegation object.
     */
    public void addItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListenerDetail = itemClickListener;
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
        // The position is used as the id, so an id names a different contact after filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        final ContactModel item = (ContactModel) getItem(position);
        // Recycled rows keep their holder in the tag, and every view below is set again on each
        // bind so no value from a former row stays.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_contact, parent, false);
            mViewHolder.contactImage = convertView.findViewById(R.id.list_image);
            mViewHolder.contactName = convertView.findViewById(R.id.contact_name);
            mViewHolder.contactNumber = convertView.findViewById(R.id.contact_number);
            mViewHolder.contactCompanyName = convertView.findViewById(R.id.company_name);
            mViewHolder.appIco = convertView.findViewById(R.id.app_ico);
            mViewHolder.deleteButton = convertView.findViewById(R.id.icon_del);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        if (item != null) {
            mViewHolder.contactName.setText(item.getContactName());
            mViewHolder.contactNumber.setText(item.getContactPhone());
            mViewHolder.contactCompanyName.setText(item.getDepartment());
            // An empty URL falls through to the local display photo or to the placeholder.
            String url = item.getContactUrlPhoto();
            mViewHolder.contactImage.setBackgroundResource(R.drawable.gray_border);

            if (url.length() > 0) {
                GlideApp.with(convertView.getContext())
                        .load(url)
                        .error(R.drawable.user_grey_300)
                        .into(mViewHolder.contactImage);
            } else {
                // A user id above 0 looks up the display photo through HelperTools. A null bitmap
                // and an id of 0 or less both show the grey placeholder.
                if (item.getContactIdUser() > 0) {
                    Bitmap bm = HelperTools.openDisplayPhoto(convertView.getContext(), item.getContactIdUser());
                    if(bm != null) {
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

            // The department text is set again here with the name-tag background.
            // checkFirebaseInfo then decides whether it is visible.
            String firebaseCompany = item.getDepartment();
            mViewHolder.contactCompanyName.setBackgroundResource(R.drawable.contact_name);
            mViewHolder.contactCompanyName.setText(firebaseCompany);

            checkFirebaseInfo(item.getContactPhone(), convertView, mViewHolder, item);
            // The listener is set on each bind so a recycled row deletes the contact it now shows.
            mViewHolder.deleteButton.setOnClickListener(view -> {
                if (mItemClickListenerDetail != null)
                    mItemClickListenerDetail.onItemClick(item, DELETE, 0);
            });

        }
        return convertView;
    }

    private void checkFirebaseInfo(String callPhone, View convertView, ViewHolder mViewHolder,
                                   ContactModel contactSel) {
        // A Firebase id of 0 hides the company name and app icon. Any other id shows the company
        // name in the app colour, and the app icon.
        if (contactSel.getFirebaseIdUser() == 0) {
            // Writes the phone again, the same value getView already set.
            mViewHolder.contactNumber.setText(callPhone);
            mViewHolder.contactCompanyName.setVisibility(View.GONE);
            mViewHolder.contactCompanyName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                    R.color.half_black));
            mViewHolder.appIco.setVisibility(View.GONE);
        } else {
            mViewHolder.contactCompanyName.setVisibility(View.VISIBLE);
            mViewHolder.contactCompanyName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                    R.color.colorAlloCy));
            mViewHolder.appIco.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public void dataChanged(List<ContactModel> phoneList) {
        // Both fields take the new list, so any active search result is dropped until the filter
        // runs again.
        mDataSource = phoneList;
        filteredData = phoneList;
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        /**
         * option is DELETE from this adapter, and detailId is always 0 here.
         */
        void onItemClick(ContactModel contact, String option, int detailId);
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on name or phone: "555" keeps a contact numbered
            // "600555111".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Reads mDataSource so each search starts from the whole list rather than from the
            // previous result.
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

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Called on the UI thread with the match list, which becomes the shown list.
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
        private Button deleteButton;
        private ImageView appIco;
    }
}
