/*
 * Drives a full start of the app under Robolectric and prints the events list it ends up showing.
 * It uses the event server given by the infoday.server property, or a default local one.
 */
package hk.zendeto.infoday.hkustinfoday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static hk.zendeto.infoday.hkustinfoday.AppTestSupport.*;

/**
 * Starts the app (MainActivity) under Robolectric, its Android host, against the event server
 * stand-in: mvn -q test -Dtest=AppLauncher [-Dinfoday.server=http://127.0.0.1:8080]
 * It does the host's part (binding the service as Android would), runs the main looper through
 * the first two syncs and prints what the Events screen then lists. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        if (System.getProperty("infoday.server") == null) {
            System.setProperty("infoday.server", "http://127.0.0.1:8080");
        }
        final MainActivity activity = AppTestSupport.launch();
        // First waits for the events to be stored, then runs the next sync, whose update rebuilds
        // the shown list from the database.
        waitFor(() -> activity.getDatabaseHelper().getEventDao().countOf() > 0);
        nextSync();
        waitFor(() -> !shownRows(activity).isEmpty());
        System.out.println("Events screen, from " + System.getProperty("infoday.server") + ":");
        for (String row : shownRows(activity)) {
            // Rows come as name|time|venue, and the bars become spaces for printing.
            System.out.println("  " + row.replace("|", "  "));
        }
    }
}
