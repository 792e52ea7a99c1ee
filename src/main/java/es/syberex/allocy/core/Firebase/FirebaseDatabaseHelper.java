/*
 * Fetches one user record from the realtime database under status/<cif>/<id> and hands it to a
 * callback as a UserModel. The read is a single-value request. The callback receives null both
 * when the read is cancelled and when nothing is stored at that path.
 */
package es.syberex.allocy.core.Firebase;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.syberex.allocy.core.Models.UserModel;

public class FirebaseDatabaseHelper {
    private static final   FirebaseDatabaseHelper ourInstance = new FirebaseDatabaseHelper();

    /**
     * Reassigned on every getUserFromId call, and both callbacks read this field when they fire.
     */
    private static DatabaseReference dbStatusRef;
    
    public static FirebaseDatabaseHelper getInstance() {
        return ourInstance;
    }

    private FirebaseDatabaseHelper() {
    }

    public interface GetUserInfoCallback{
        void onGetUserInfo(UserModel user);
    }

    public static void  getUserFromId(String cif, String id, final GetUserInfoCallback callback){
        
        dbStatusRef =  FirebaseDatabase.getInstance().getReference("status/" + cif);
		// getValue maps the snapshot's fields onto UserModel, and the listener is removed after
		// either outcome.
		dbStatusRef.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                callback.onGetUserInfo(snapshot.getValue(UserModel.class));
                dbStatusRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onGetUserInfo(null);
                dbStatusRef.removeEventListener(this);
            }
        });

    }


}
