/*
 * Static helpers the screen tests use to act like a user and read back state. They open a drawer
 * item, tap a toolbar action found by walking the view tree and read the current navigation
 * destination. They also lay out the contacts list to read its rows, find the shown dialog, and
 * write or read the database. Each action ends by idling the main looper, so work posted by a
 * click and database callbacks have run before the caller checks anything.
 */
package es.syberex.allocy.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import es.syberex.allocy.R;

/** What a person does and sees on the app's screens, for the screen tests. */
public final class Screens {

    private Screens() {
    }

    /** Opens the menu with the bottom sheet's menu button and picks the item. */
    static void drawer(newLaunchActivity activity, int item) {
        // The menu button is clicked first so the drawer opens as it would for a user, then the
        // item is picked straight through the menu.
        activity.findViewById(R.id.showMenuButton).performClick();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown button of the toolbar (or of the contextual bar a screen opened). */
    static void tapAction(newLaunchActivity activity, int item) {
        // The search starts at the decor view, so buttons of a contextual bar laid over the
        // toolbar are found too.
        assertTrue("toolbar button shown", tap(activity.getWindow().getDecorView(), item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tap(View view, int item) {
        // Depth-first search: the first shown ActionMenuItemView with this item id is clicked and
        // its click result returned. Hidden views are skipped, and false means no match anywhere
        // in the tree.
        if (view instanceof ActionMenuItemView && view.isShown()
                && ((ActionMenuItemView) view).getItemData().getItemId() == item) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), item)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int destination(newLaunchActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The rows of the contacts list as laid out on a phone screen. */
    static List<View> rows(RecyclerView list) {
        // RecyclerView creates rows only after measure and layout; a 1080 by 1920 pixel pass
        // creates only the rows that fit that height, so rows below it are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            // Every row must hold a person_name TextView.
            names.add(((TextView) row.findViewById(R.id.person_name)).getText().toString());
        }
        return names;
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is returned only while it is shown; a dismissed one gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Writes fields of a colleague's node status/B00000001/id, as the database's other clients do. */
    static void status(String id, Map<String, Object> fields) {
        // updateChildren writes only the given fields and leaves the node's other children as they
        // are; idling delivers the change to listeners.
        FirebaseDatabase.getInstance().getReference("status/B00000001/" + id).updateChildren(fields, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The database's value at the path, read as its listeners get it. */
    public static Object value(String path) {
        // A one-element array carries the snapshot value out of the listener; a cancelled read or
        // a missing node leaves null.
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value callback runs on the main looper, so idling it fills the slot before
        // the return.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
