package es.syberex.allocy.core.Utils;

import android.app.Application;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.syberex.allocy.core.Models.UserModel;

/**
 * Listens to status/<cif> while it lives and passes every change to the listener as the
 * colleagues' records keyed by their numeric id. removeListener stops it.
 */
public class ManageFireContactsHelper {

    private OnDataFetchListener listener;
    private final DatabaseReference statusRef;
    private final ValueEventListener valueEventListener;

    public interface OnDataFetchListener {
        void onDataFetch(SparseArray<UserModel> fireContacts);
    }

    public ManageFireContactsHelper(Application app, OnDataFetchListener listener) {
        this.listener = listener;

        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                SparseArray<UserModel> fireContacts = new SparseArray<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    int id;
                    try {
                        id = Integer.parseInt(child.getKey());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    UserModel user = child.getValue(UserModel.class);
                    if (user != null) {
                        user.setId(child.getKey());
                        fireContacts.put(id, user);
                    }
                }
                OnDataFetchListener current = ManageFireContactsHelper.this.listener;
                if (current != null) {
                    current.onDataFetch(fireContacts);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                HelperTools.showInfo("ManageFireContactsHelper onCancelled " + error, ManageFireContactsHelper.class);
            }
        };

        statusRef = FirebaseDatabase.getInstance().getReference("status/" + HelperTools.getCifDataPreferences(app));
        statusRef.addValueEventListener(valueEventListener);
    }

    public void removeListener() {
        listener = null;
        statusRef.removeEventListener(valueEventListener);
    }
}
