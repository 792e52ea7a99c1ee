package es.syberex.allocy.core.Firebase;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.syberex.allocy.core.Models.UserModel;

/**
 * Singleton instance. The lookup itself is static and shares one static reference.
 */
public class FirebaseDatabaseHelper {
    private static final   FirebaseDatabaseHelper ourInstance = new FirebaseDatabaseHelper();

    private static DatabaseReference dbStatusRef;
    
    public static FirebaseDatabaseHelper getInstance() {
        return ourInstance;
    }

    private FirebaseDatabaseHelper() {
    }

    public interface GetUserInfoCallback{
        void onGetUserInfo(UserModel user);
    }

    /**
     * Reads status/<cif>/<id> once and passes the decoded UserModel to the callback. The model is
     * null when the node is absent or the read is cancelled.
     */
    public static void  getUserFromId(String cif, String id, final GetUserInfoCallback callback){
        
        // A one-element array lets the anonymous listener assign the result.
        final UserModel[] user = new UserModel[1];
        
        dbStatusRef =  FirebaseDatabase.getInstance().getReference("status/" + cif);
		dbStatusRef.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                user[0] = snapshot.getValue(UserModel.class);
                callback.onGetUserInfo(user[0]);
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
