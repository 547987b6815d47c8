/*
 * Gives every test class a fresh EventServer over a temporary copy of the server data, so tests
 * can edit or delete those files freely. It also provides static helpers that act as the user and
 * as the Android host. The app in each test reaches the server through the infoday.server system
 * property, which startServer points at the server's port. Under Robolectric's paused main looper
 * nothing runs by itself. Each helper that clicks or waits idles that looper, so posted work,
 * fragment transactions and server replies are processed before assertions read the views.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import eventserver.EventServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the event server stand-in on a copy of its data, started for each test,
 * Robolectric's part of the host (binding the service as Android would) and running the main
 * looper until replies come.
 */
abstract class AppTestSupport {
    HttpServer server;
    File data;

    /** Starts the stand-in on a copy of stubs/server/data and points the app's setting at it. */
    @Before
    public void startServer() throws IOException {
        data = Files.createTempDirectory("eventserver").toFile();
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Walk yields each directory before its contents, so a directory exists before its
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The URL below is built from the port the server reports, not from the 0 passed here.
        server = EventServer.start(0, data);
        System.setProperty("infoday.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Does the host's part: the service as Android would create and bind it; then starts the app. */
    static MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        // The binder registered for the service's component is what MainActivity's bindService
        // receives, so this must happen before the activity is built.
        EventFetchingService service = Robolectric.setupService(EventFetchingService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, EventFetchingService.class), service.onBind(null));
        // setup runs the activity through create, start and resume, which shows the first fragment
        // and binds the service.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, where the server's replies arrive, until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of idling, each followed by a 10 ms sleep, limit the wait to about 10 s of
        // real time while Volley's network threads run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs the service's 60 s repeat. */
    static void nextSync() {
        // Moving the paused looper's clock forward 60 s runs whatever the service has scheduled
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    /** Launches the app and waits until the first sync has stored the stand-in's events and messages. */
    static MainActivity launchAndSync() throws Exception {
        final MainActivity activity = launch();
        // The server data must hold at least one message, or this times out.
        waitFor(() -> activity.getDatabaseHelper().getMessageDao().countOf() > 0);
        return activity;
    }

    /** Each row of the shown events list as "name|time|venue". */
    static List<String> shownRows(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.eventList);
        // Measuring and laying out by hand makes the list create its row views; the
        // 5000-pixel-tall frame is large enough that every row of the test data becomes a child.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.name) + "|" + text(list.getChildAt(i), R.id.time) + "|"
                    + text(list.getChildAt(i), R.id.venue));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses an entry of the options menu, as the action bar does. */
    static void menu(MainActivity activity, int id) {
        // Goes through the activity's onOptionsItemSelected, then idles so that the fragment
        // transaction commits.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the shown events list whose text starts with the name. */
    static void tapRow(MainActivity activity, String name) {
        List<String> rows = shownRows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the name followed by the bar stops one name from matching a longer name
            // that starts with it.
            if (rows.get(i).startsWith(name + "|")) {
                ((RecyclerView) activity.findViewById(R.id.eventList)).getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The back key, pressed and released, as the window hands it on. */
    static void pressBack(MainActivity activity) {
        // Both the press and the release are sent, because the activity acts on the key's release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the filter button and returns the list of the popup that it opens. */
    static ListView openFilter(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest popup window is taken to be the one the click opened, and its content is the
        // list of entries.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<String> titles(ListView popup) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // The entries are MenuItems, so their titles are what the popup shows.
            titles.add(((MenuItem) popup.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Opens the filter and chooses the entry with this title. */
    static void filter(MainActivity activity, int button, String title) {
        ListView popup = openFilter(activity, button);
        int position = titles(popup).indexOf(title);
        popup.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resource that an image view shows. */
    static int shownDrawable(MainActivity activity, int imageView) {
        // Compares resource ids, which Robolectric records for drawables it loaded from resources.
        return shadowOf(((ImageView) activity.findViewById(imageView)).getDrawable()).getCreatedFromResId();
    }
}
