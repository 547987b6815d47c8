/*
 * Checks the service's sync against the test server. The tests cover the first sync at launch and
 * a later sync that stores new and edited events and refreshes the shown list. They also check
 * that bookmarks survive syncs, that a new message is stored and shown exactly once, and that a
 * toast appears when no server answers. Later syncs are caused by editing the server's data files
 * and then moving the looper past the service's 60 s repeat.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {
    /** A row for the stand-in's events.tsv: an event that the first sync did not have. */
    static final String NEW_EVENT =
            "5\tCampus Run/校園跑\t08:00:00\t08:30:00\tA morning run/晨跑\tCoach Lam/林教練\tAtrium/中庭\tGeneral/綜合\n";

    @Test
    public void startShowsEventsListAndSyncsAtOnce() throws Exception {
        MainActivity activity = launchAndSync();
        assertFalse(((EventFragment) shown(activity)).isShowingBookmark());
        assertSame(activity, MainActivity.getInstance());
        assertEquals(4, activity.getDatabaseHelper().getEventDao().countOf());
    }

    @Test
    public void laterSyncStoresNewAndEditedEventsAndRefreshesTheList() throws Exception {
        final MainActivity activity = launchAndSync();
        File events = new File(data, "events.tsv");
        // Renaming an existing event and appending a new one tests both update and insert in a
        // single sync.
        String tsv = new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8)
                .replace("Robotics Demo/", "Drone Show/")
                + NEW_EVENT;
        Files.write(events.toPath(), tsv.getBytes(StandardCharsets.UTF_8));
        nextSync();
        waitFor(() -> shownRows(activity).size() == 5);
        // The new event starts at 08:00, earliest of all, so it comes first.
        assertEquals("Campus Run|08:00-08:30|Atrium", shownRows(activity).get(0));
        assertTrue(shownRows(activity).contains("Drone Show|11:00-12:00|Atrium"));
        assertEquals(5, activity.getDatabaseHelper().getEventDao().countOf());
    }

    @Test
    public void bookmarkStaysThroughLaterSyncs() throws Exception {
        final MainActivity activity = launchAndSync();
        menu(activity, R.id.menu_events);
        tapRow(activity, "Lab Tour");
        activity.findViewById(R.id.bookmarkBtn).performClick();
        menu(activity, R.id.menu_bookmarks);
        Files.write(new File(data, "events.tsv").toPath(),
                NEW_EVENT.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        nextSync();
        waitFor(() -> activity.getDatabaseHelper().getEventDao().countOf() == 5);
        // One more idle lets the refreshed bookmark list finish rebuilding before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The new event is not bookmarked, so the list still shows only Lab Tour.
        assertEquals(Arrays.asList("Lab Tour|10:15-11:00|Room 2407"), shownRows(activity));
    }

    @Test
    public void newMessageIsStoredAndShownOnce() throws Exception {
        final MainActivity activity = launchAndSync();
        // The first sync's message has already opened one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Enjoy the Info Day!", message(ShadowDialog.getLatestDialog()));

        Files.write(new File(data, "messages.tsv").toPath(),
                "2\tBus/巴士\tThe last bus leaves at 18:00/尾班車18:00開出\t12:00:00\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        nextSync();
        waitFor(() -> activity.getDatabaseHelper().getMessageDao().countOf() == 2);
        // Only one more dialog opens, because the message already stored is not shown again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("The last bus leaves at 18:00", message(ShadowDialog.getLatestDialog()));
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void unreachableServerToasts() throws Exception {
        // Points the app at a port where the test started no server, so the sync's request fails
        // and the app toasts.
        System.setProperty("infoday.server", "http://127.0.0.1:1");
        launch();
        waitFor(() -> "Unable to connect to server".equals(ShadowToast.getTextOfLatestToast()));
    }
}
