/*
 * Binds contact-data rows, each a string map, to a list view and overlays the status of a matching
 * remote user model. For each row, getView resolves the icon resource by name and fills in the
 * data and type. When the row has a positive firebaseId and is not an email, getView looks the id
 * up in fireData. A hit shows the model's name and app icon and colours the icon border through
 * setFirebaseStatus. A miss, or a row that skips the lookup, hides them and gets a gray border. A
 * row click reports its data, action, the matched iCall and the status text to the
 * ItemClickListener. dataChanged swaps both sources together.
 */
package es.syberex.allocy.core.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Models.UserModel;
import es.syberex.allocy.core.Utils.HelperTools;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class UserDataAdapter extends BaseAdapter {
    /**
     * One map per row, read by the keys icon, iconType, data, dataType and firebaseId. Every
     * non-null map must carry dataType, because getView passes it to Objects.requireNonNull.
     */
    private List<HashMap<String, String>> userData;
    /**
     * Remote user models keyed by the integer form of a row's firebaseId.
     */
    private SparseArray<UserModel> fireData;
    private final LayoutInflater mInflater;
    private final Fragment fragment;
    private static final String CALL = "call";
    private static final String SEND_EMAIL = "email";

    private ItemClickListener mItemClickListenerDetail;

    @SuppressLint("UseSparseArrays")
    public UserDataAdapter(Context mContext, List<HashMap<String, String>> userDataRec, Fragment fragmentRec, SparseArray<UserModel> fireDataRec) {
        this.fragment = fragmentRec;
        this.fireData = fireDataRec;
        this.userData = userDataRec;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HelperTools.showInfo("UserDataAdaoter new",UserDataAdapter.class);
    }

    public void addItemClickListener(ItemClickListener mItemClickListenerDetail) {
        this.mItemClickListenerDetail = mItemClickListenerDetail;
    }

    private static class ViewHolder {
        private ImageView icon;
        private ImageView appIcon;
        private TextView data;
        private TextView dataType;
        private TextView firebaseStatus;
        private TextView firebaseNameView;
    }

    @Override
    public int getCount() {
        return userData.size();
    }

    public Object getItem(int i) {
        return userData.get(i);
    }


    public long getItemId(int i) {
        return i;
    }

    /**
     * Only swaps the references and logs. Rows bound from now on read the new lists.
     */
    public void dataChanged(List<HashMap<String, String>> userDataRec, SparseArray<UserModel> fireDataRec) {
        this.userData = userDataRec;
        this.fireData = fireDataRec;
        HelperTools.showInfo("UserDataAdaoter dataChanged",UserDataAdapter.class);
    }

    /**
     * Cleared on every bind and written only while binding a row that has a matching UserModel.
     * getView copies it into rowICall before the click listener is created.
     */
    private String firebaseICall;

    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;
        HelperTools.showInfo(" getView " + position,UserDataAdapter.class);

        // Read before the holder work so the click lambda below can capture this row's own map.
        final HashMap<String, String> userInfo = userData.get(position);

        if (convertView == null) {
            mViewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.user_data_row, parent, false);
            mViewHolder.icon = convertView.findViewById(R.id.data_icon);
            mViewHolder.appIcon = convertView.findViewById(R.id.app_ico);
            mViewHolder.data = convertView.findViewById(R.id.data);
            mViewHolder.dataType = convertView.findViewById(R.id.data_type);
            mViewHolder.firebaseNameView = convertView.findViewById(R.id.contact_fire_name);
            mViewHolder.firebaseStatus = convertView.findViewById(R.id.firebase_status);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // A null map gets no new content and no click listener; the view is returned as it came.
        if (userInfo != null) {
            // getIdentifier looks the name up under the given resource type in the activity's
            // package and returns 0 when nothing matches.
            int drawableId = fragment.getResources().getIdentifier(userInfo.get("icon"), userInfo.get("iconType"), fragment.requireActivity().getPackageName());
            HelperTools.showInfo(" icon " + userInfo.get("icon") + " icontype " + userInfo.get("iconType") + " id " + drawableId+ " userInfo.get(\"dataType\")"+ userInfo.get("dataType"),UserDataAdapter.class);

            mViewHolder.icon.setImageResource(drawableId);
            mViewHolder.data.setText(userInfo.get("data"));
            mViewHolder.dataType.setText(userInfo.get("dataType"));

            // Stays 0 when the map has no firebaseId, and the check below treats 0 as no remote
            // user.
            int firebaseUid = 0;
            if (userInfo.get("firebaseId") != null) {
                firebaseUid = HelperTools.stringToInt(userInfo.get("firebaseId"));
            }
            // Status text starts at "3" on every bind, and a row without a matched model passes
            // that "3" to the click listener.
            mViewHolder.firebaseStatus.setText("3");
            firebaseICall = null;
            // Example: firebaseId "12" with a dataType other than "email". If it parses to 12 and
            // fireData holds a model at 12 with stat "1", the row gets a green border, status text
            // "1", and a visible app icon and name.
            if (firebaseUid>0 && !Objects.requireNonNull(userInfo.get("dataType")).equals(SEND_EMAIL)) {
                HelperTools.showInfo("firebase id "+ firebaseUid,UserDataAdapter.class);
                if (fireData.get(firebaseUid) != null) {
                    final UserModel userModel = fireData.get(firebaseUid);
                    if (userModel.getName() != null) {
                        mViewHolder.firebaseNameView.setText(userModel.getName());
                    }

                    if (userModel.getName() != null) {
                        mViewHolder.firebaseNameView.setText(userModel.getName());
                    }
                    // A matched model must carry a non-null iCall, or binding throws a
                    // NullPointerException.
                    firebaseICall = Objects.requireNonNull(userModel.getICall());
                    HelperTools.showInfo("setFirebaseStatus "+ mViewHolder.dataType.getText(),UserDataAdapter.class);
                    setFirebaseStatus(mViewHolder, userModel.getStat());
                    mViewHolder.appIcon.setVisibility(View.VISIBLE);
                    mViewHolder.firebaseNameView.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.appIcon.setVisibility(View.GONE);
                    mViewHolder.firebaseNameView.setVisibility(View.GONE);
                    mViewHolder.firebaseNameView.setText("");
                    mViewHolder.icon.setBackgroundResource(R.drawable.gray_border);
                }
            } else {
                mViewHolder.appIcon.setVisibility(View.GONE);
                mViewHolder.firebaseNameView.setVisibility(View.GONE);
                mViewHolder.firebaseNameView.setText("");
                mViewHolder.icon.setBackgroundResource(R.drawable.gray_border);
            }
            // Email rows always end with the app icon hidden.
            if (Objects.requireNonNull(userInfo.get("dataType")).equals(SEND_EMAIL)) {
                mViewHolder.appIcon.setVisibility(View.GONE);
            }
            // keep this row's iCall, the field is overwritten by later rows
            final String rowICall = firebaseICall;

            // Register a listener through addItemClickListener before any row is clicked, since it
            // is called without a null check. Email rows send the data text, "email", 0 and an
            // empty status. Other rows send "call", the parsed rowICall and the current status
            // text.
            convertView.setOnClickListener(v -> {
                if (Objects.requireNonNull(userInfo.get("dataType")).equals(SEND_EMAIL)) {
                    mItemClickListenerDetail.onItemClick(mViewHolder.data.getText().toString(), SEND_EMAIL, 0, "");
                } else {
                    mItemClickListenerDetail.onItemClick(mViewHolder.data.getText().toString(), CALL, HelperTools.stringToInt(rowICall), mViewHolder.firebaseStatus.getText().toString());
                }
            });
        }
        return convertView;
    }

    /**
     * Sets the icon border for the four listed codes. Any other code leaves the border as it was,
     * but is still written to firebaseStatus, which the click listener reads.
     */
    private void setFirebaseStatus(ViewHolder mViewHolder, String stat) {
        //RED 0
        //GREEN 1
        //BLUE 2
        //YELLOW 4
        switch (stat) {
            case "0":
                mViewHolder.icon.setBackgroundResource(R.drawable.red_border);
                break;
            case "1":
                mViewHolder.icon.setBackgroundResource(R.drawable.green_border);
                break;
            case "2":
                mViewHolder.icon.setBackgroundResource(R.drawable.blue_border);
                break;
            case "4":
                mViewHolder.icon.setBackgroundResource(R.drawable.yelow_border);
                break;
        }
        mViewHolder.firebaseStatus.setText(stat);
    }

    public interface ItemClickListener {
        /**
         * clickType receives the action constant, "call" or "email". iCall receives the iCall
         * as an int, and 0 for email.
         */
        void onItemClick(String data, String clickType, int iCall, String status);
    }


}
