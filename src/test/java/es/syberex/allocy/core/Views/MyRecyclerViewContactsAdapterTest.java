/*
 * Builds the contacts adapter on three contacts with an A–E index whose values all start at 0. It
 * then checks that the constructor rewrites those values to row positions, and that the filter
 * matches the typed text against names or numbers. The filter helper runs the adapter's Filter as
 * the search box would. Android's Filter works off the main thread and delivers its result through
 * the main looper, so the helper pumps that looper until the completion listener fires.
 */
package es.syberex.allocy.core.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import es.syberex.allocy.core.Models.ContactModel;

/** The contacts list's search filter and its A-Z fast-scroll index. */
@RunWith(RobolectricTestRunner.class)
public class MyRecyclerViewContactsAdapterTest {

    @Test
    public void filterMatchesNameOrNumberAndIndexPointsAtTheShownRows() throws InterruptedException {
        LinkedHashMap<String, Integer> index = new LinkedHashMap<>();
        for (String letter : new String[]{"A", "B", "C", "D", "E"}) {
            // These values are only placeholders; the adapter replaces them, as the first
            // assertion shows.
            index.put(letter, 0);
        }
        MyRecyclerViewContactsAdapter adapter = new MyRecyclerViewContactsAdapter(Arrays.asList(
                contact("Álvaro Ruiz", "600000005"), contact("Bruno Díaz", "600000002"),
                contact("David Gómez", "600000004")), index);
        // a letter no name starts with points at the next one that has a row, or at the last row
        assertEquals(rows(0, 1, 2, 2, 2), adapter.getMapIndex());

        // An upper-case query matches a mixed-case name, so the match ignores case.
        filter(adapter, "BRU");
        assertEquals(1, adapter.getItemCount());
        filter(adapter, "0004");
        assertEquals(1, adapter.getItemCount());
        // With one row shown, every letter points at row 0, so the index follows the filtered rows
        // and not the full list.
        assertEquals(rows(0, 0, 0, 0, 0), adapter.getMapIndex());
        // Two words taken from different contacts match nothing, so the whole text is matched as
        // one piece.
        filter(adapter, "ruiz díaz");
        assertEquals(0, adapter.getItemCount());
        // A null constraint brings back all three contacts.
        filter(adapter, null);
        assertEquals(3, adapter.getItemCount());
    }

    private static ContactModel contact(String name, String phone) {
        // Only the name and phone differ between the test contacts; every other constructor
        // argument is the same for all of them.
        return new ContactModel(0, 0, "", name, phone, 2, "", "", "", "3", "", 0L, "");
    }

    private static Map<String, Integer> rows(int a, int b, int c, int d, int e) {
        Map<String, Integer> rows = new LinkedHashMap<>();
        rows.put("A", a);
        rows.put("B", b);
        rows.put("C", c);
        rows.put("D", d);
        rows.put("E", e);
        return rows;
    }

    /** Filters as the search box does and waits for the result to be shown. */
    private static void filter(MyRecyclerViewContactsAdapter adapter, String text) throws InterruptedException {
        // A one-element array lets the lambda set the flag, since a local boolean can't be
        // assigned from inside a lambda.
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        // Up to 500 rounds of 10 ms, about five seconds, before the assertion below reports that
        // filtering never finished.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            // Idling the main looper runs the posted result step and the listener on the test
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("filtered", true, done[0]);
    }
}
