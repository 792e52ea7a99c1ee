/*
 * Backs a list view of group-name strings with a text filter and a delete button on each row. The
 * adapter keeps two lists. The full list is set by the constructor or by dataChanged. The shown
 * list is what getCount, getItem and getView read. ItemFilter matches against the full list, swaps
 * the result in as the shown list and redraws. A row's button passes that row's group string to
 * the registered listener.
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
import android.widget.TextView;

import es.syberex.allocy.R;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends BaseAdapter implements Filterable {
    /**
     * Full, unfiltered list. performFiltering reads from it, so narrowing one search and then
     * widening it never loses items.
     */
    private List<String> mDataSource;
    private final LayoutInflater mInflater;
    private ItemClickListener mItemClickListener;

    //filter
    private List<String> filteredData;
    /**
     * One filter instance is returned by every getFilter call.
     */
    private final ItemFilter mFilter = new ItemFilter();

    public interface ItemClickListener {
        void onItemClick(String selectedGroup);
    }

    public GroupsAdapter(Context mContext, List<String> items) {
        this.mDataSource = items;
        this.filteredData = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItemClickListener(ItemClickListener mItemClickListenerDetail) {
        this.mItemClickListener = mItemClickListenerDetail;
    }

    private static class ViewHolder {
        private TextView name_label;
        private Button deleteButton;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public String getItem(int i) {
        return  filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Points both lists at the same new reference and redraws. Any filter result in effect is
     * dropped until the filter runs again.
     */
    public void dataChanged(List<String> items) {
        this.mDataSource = items;
        this.filteredData = items;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;

        if (convertView == null) {
            mViewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.row_groups, parent, false);
            mViewHolder.name_label = convertView.findViewById(R.id.group_name);
            mViewHolder.deleteButton = convertView.findViewById(R.id.icon_del);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        final String selectedGroup = getItem(position);
        mViewHolder.name_label.setText(selectedGroup);
        // The listener is reset on every bind, so a recycled row's button reports the group it now
        // shows. mItemClickListener is read at click time, so a listener added after binding still
        // gets clicks.
        mViewHolder.deleteButton.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(selectedGroup);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        /**
         * Runs off the UI thread. Matching is a case-insensitive substring test that keeps source
         * order and duplicates. With constraint "ab", "Abc" and "cab" pass and "acb" does not. An
         * empty constraint keeps every item.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = mDataSource;

            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                if (list.get(i).toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        /**
         * Runs on the UI thread. The cast holds because performFiltering stores an
         * ArrayList<String>. mDataSource is left untouched, so the next filter starts from the
         * full list.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}
