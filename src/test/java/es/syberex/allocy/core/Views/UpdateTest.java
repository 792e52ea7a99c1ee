/*
 * Opens the app with the extra that routes to the update screen and checks that no sign-in
 * activity is started for a result. It then records every value of the view model's
 * download-progress LiveData while the download button is pressed twice. Each try against the
 * unreachable address adds a start value and an error value, leaving an enabled retry button and
 * the error text. Finally the download task's onPostExecute is called with "OK" to stand for a
 * finished download. The button must then offer the install, which starts a package-archive view
 * intent on the provider's download path.
 */
package es.syberex.allocy.core.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.syberex.allocy.AppTestCase;
import es.syberex.allocy.R;
import es.syberex.allocy.core.newLaunchActivity;

/**
 * The update screen opened by the extra click_action=updat. The APK's address is the vendor's, which
 * can't be reached here: the download ends in the error and its retry; the finished download (the download
 * task's own end) offers the install.
 */
public class UpdateTest extends AppTestCase {

    @Test
    public void updateScreenDownloadsAndOffersTheInstall() {
        validatedPhone();
        newLaunchActivity activity = Robolectric.buildActivity(newLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("click_action", "updat")).setup().get();
        run(100);
        assertEquals(R.id.updateFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // Nothing may be started for a result, so sign-in is not launched while the update screen
        // is shown.
        assertTrue("no sign-in while updating", shadowOf(activity).getNextStartedActivityForResult() == null);
        Button button = activity.findViewById(R.id.downloadButton);
        TextView text = activity.findViewById(R.id.progressText);
        assertEquals(app.getString(R.string.launch_update_download), button.getText().toString());

        newLaunchActivityView viewModel = new ViewModelProvider(activity).get(newLaunchActivityView.class);
        List<Integer> progress = new ArrayList<>();
        // observeForever needs no lifecycle owner and delivers the current value on registration,
        // which is why the list starts with -1 before any click.
        viewModel.getDownloadProgress().observeForever(progress::add);
        for (int attempt = 1; attempt <= 2; attempt++) {
            button.performClick();
            // Worked count: one value delivered on registration, then a 0 and a -2 per try, so 3
            // values after try 1 and 5 after try 2.
            int values = 1 + 2 * attempt;
            assertTrue(runUntil(() -> progress.size() == values));
            assertEquals(app.getString(R.string.launch_update_retry), button.getText().toString());
            assertEquals(app.getString(R.string.launch_update_error), text.getText().toString());
            assertTrue(button.isEnabled());
        }
        // The list holds the registration value -1, then 0 and -2 for each of the two tries.
        assertEquals("each try starts at 0 and ends in the error", Arrays.asList(-1, 0, -2, 0, -2), progress);

        // The completion step is called directly on a new task instance, so no network is needed;
        // "OK" is the result this step treats as success.
        viewModel.new AsyncDownloadFile(app).onPostExecute("OK");
        run(100);
        assertEquals(app.getString(R.string.launch_update_done), text.getText().toString());
        assertEquals(app.getString(R.string.launch_update_install), button.getText().toString());
        button.performClick();
        // Read from the activity's shadow, because the install intent is started by the activity
        // and not by the application context.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://es.syberex.allocy.provider/download/centralita.apk", install.getData().toString());
    }
}
