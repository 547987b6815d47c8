/*
 * Walks the app's screens through the UI, each test starting the app against the same server data
 * of four events and one message. The tests cover the events list's time order and category
 * filter, the bookmarks list, event details and the way back to the list. They also cover the
 * bookmark switch with its reminder row, reminders notified when due, and the campus map with its
 * venue filter and full-screen zoom. A final test checks Chinese text under a zh locale. Database
 * failures are caused by dropping tables or deleting rows directly through the helper.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {
    MainActivity activity;

    @Test
    public void eventsListInTimeOrder() throws Exception {
        activity = launch();
        // The empty list toasts before the first sync has stored anything.
        assertTrue(ShadowToast.showedToast("No events to show"));
        waitFor(() -> activity.getDatabaseHelper().getMessageDao().countOf() > 0);
        // Choosing Events again rebuilds the list from the database, which is now filled.
        menu(activity, R.id.menu_events);
        // Sorted by start time, earliest first.
        assertEquals(Arrays.asList("Welcome Talk|09:30-10:00|Lecture Theater A", "Lab Tour|10:15-11:00|Room 2407",
                "Robotics Demo|11:00-12:00|Atrium", "Coffee Chat|13:00-13:30|Food and Beverage"), shownRows(activity));
    }

    @Test
    public void categoryFilter() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        // The categories come from the stored events, in alphabetical order after All.
        assertEquals(Arrays.asList("All", "Business and Management", "Engineering", "General", "Science"),
                titles(openFilter(activity, R.id.filterBtn)));
        filter(activity, R.id.filterBtn, "Business and Management");
        assertEquals(Arrays.asList("Coffee Chat|13:00-13:30|Food and Beverage"), shownRows(activity));
        filter(activity, R.id.filterBtn, "All");
        assertEquals(4, shownRows(activity).size());
    }

    @Test
    public void filterWhenTheDatabaseFailsToasts() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        // Dropping the events table makes the filter's query fail, and the list reports this with
        // a toast.
        TableUtils.dropTable(activity.getDatabaseHelper().getConnectionSource(), Event.class, false);
        activity.findViewById(R.id.filterBtn).performClick();
        assertEquals("Cannot connect to database at this moment", ShadowToast.getTextOfLatestToast());
    }

    /** Bookmarks events as the detail's switch stores them. */
    void bookmark(int... ids) throws Exception {
        for (int id : ids) {
            Event event = activity.getDatabaseHelper().getEventDao().queryForId(id);
            event.isBookmarked = true;
            activity.getDatabaseHelper().getEventDao().update(event);
        }
    }

    @Test
    public void bookmarksListWithItsFilter() throws Exception {
        activity = launchAndSync();
        // Ids 3 and 4 are Lab Tour and Coffee Chat in the server data, as the expected rows show.
        bookmark(3, 4);
        menu(activity, R.id.menu_bookmarks);
        assertEquals(Arrays.asList("Lab Tour|10:15-11:00|Room 2407", "Coffee Chat|13:00-13:30|Food and Beverage"),
                shownRows(activity));
        // The bookmark list's filter offers only the categories of bookmarked events.
        assertEquals(Arrays.asList("All", "Business and Management", "Science"), titles(openFilter(activity, R.id.filterBtn)));
        filter(activity, R.id.filterBtn, "Science");
        assertEquals(Arrays.asList("Lab Tour|10:15-11:00|Room 2407"), shownRows(activity));
    }

    @Test
    public void detailsShowTheEventAndBackReturnsToItsList() throws Exception {
        activity = launchAndSync();
        bookmark(4);
        menu(activity, R.id.menu_bookmarks);
        tapRow(activity, "Coffee Chat");
        assertTrue(shown(activity) instanceof EventDetailFragment);
        assertEquals("Coffee Chat", text(activity.getWindow().getDecorView(), R.id.name));
        assertEquals("13:00-13:30", text(activity.getWindow().getDecorView(), R.id.time));
        assertEquals("Mr. Ho", text(activity.getWindow().getDecorView(), R.id.speaker));
        assertEquals("Meet our business students", text(activity.getWindow().getDecorView(), R.id.description));
        // The detail's map shows the drawable for the event's venue.
        assertEquals(R.drawable.food_and_beverage, shownDrawable(activity, R.id.mapView));
        pressBack(activity);
        // Back returns to the list the detail came from, still limited to bookmarks.
        assertTrue(((EventFragment) shown(activity)).isShowingBookmark());
        assertEquals(1, shownRows(activity).size());
    }

    @Test
    public void detailOfAnEventNoLongerStoredReturnsToTheList() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        // Deleting the row after the list was drawn leaves a row whose event the detail can no
        // longer load.
        activity.getDatabaseHelper().getEventDao().deleteById(3);
        tapRow(activity, "Lab Tour");
        assertEquals("Unable to get Event Details", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof EventFragment);
    }

    @Test
    public void bookmarkSwitchStoresBookmarkAndReminder() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        tapRow(activity, "Lab Tour");
        Switch bookmarkSwitch = (Switch) activity.findViewById(R.id.bookmarkBtn);
        // Turning the switch on stores the bookmark and one Alarms row for its reminder; turning
        // it off removes both.
        bookmarkSwitch.performClick();
        assertTrue(activity.getDatabaseHelper().getEventDao().queryForId(3).isBookmarked);
        assertEquals(1, activity.getDatabaseHelper().getTimeDao().countOf());
        assertEquals(activity.getString(R.string.set_bookmarked), ShadowToast.getTextOfLatestToast());
        bookmarkSwitch.performClick();
        assertFalse(activity.getDatabaseHelper().getEventDao().queryForId(3).isBookmarked);
        assertEquals(0, activity.getDatabaseHelper().getTimeDao().countOf());
        assertEquals(activity.getString(R.string.set_unbookmarked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dueReminderIsNotifiedAndDeleted() throws Exception {
        activity = launchAndSync();
        // An alarm time of 1 is long past and Long.MAX_VALUE is never due, so the next sync
        // notifies and deletes only the first.
        activity.getDatabaseHelper().getTimeDao().create(new Alarms(1));
        activity.getDatabaseHelper().getTimeDao().create(new Alarms(Long.MAX_VALUE));
        nextSync();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(activity.getString(R.string.reminder),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Long.MAX_VALUE, activity.getDatabaseHelper().getTimeDao().queryForAll().get(0).time);
        assertEquals(1, activity.getDatabaseHelper().getTimeDao().countOf());
    }

    @Test
    public void campusMapWithVenueFilter() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_map);
        assertEquals(R.drawable.campus_map, shownDrawable(activity, R.id.imageView));
        // Venues are taken from the stored events, and the map's own entry is not offered.
        List<String> venues = titles(openFilter(activity, R.id.mapFilterBtn));
        assertTrue(venues.containsAll(Arrays.asList("Atrium", "Food and Beverage", "Lecture Theater A", "Room 2407")));
        assertFalse(venues.contains("Campus Map"));
        filter(activity, R.id.mapFilterBtn, "Food and Beverage");
        assertEquals(R.drawable.food_and_beverage, shownDrawable(activity, R.id.imageView));
        // A venue without its own drawable falls back to the whole campus map.
        filter(activity, R.id.mapFilterBtn, "Atrium");
        assertEquals(R.drawable.campus_map, shownDrawable(activity, R.id.imageView));
    }

    @Test
    public void detailMapZoomsFullScreenAndBackReturns() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        tapRow(activity, "Lab Tour");
        activity.findViewById(R.id.mapView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ImageFragment);
        assertEquals(R.drawable.campus_map, shownDrawable(activity, R.id.imageView));
        // The zoomed view hides the venue filter, which only the map screen shows.
        assertEquals(View.GONE, activity.findViewById(R.id.mapFilterBtn).getVisibility());
        // Back pops the zoom that was pushed onto the back stack, restoring the detail.
        pressBack(activity);
        assertEquals("Lab Tour", text(activity.getWindow().getDecorView(), R.id.name));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsChineseHalves() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_events);
        assertEquals("歡迎講座|09:30-10:00|演講廳甲", shownRows(activity).get(0));
        tapRow(activity, "歡迎講座");
        assertEquals("陳教授", text(activity.getWindow().getDecorView(), R.id.speaker));
    }
}
