/*
 * Hosts every screen of the app in one content container, swapping fragments on menu choices and
 * on list, detail and image callbacks. It owns what those screens share: the database helper, a
 * Volley request queue and the bound EventFetchingService. onCreate publishes the activity through
 * a static instance and then binds the service. Once the service connects, the activity registers
 * as its client and starts it. The service calls back with fresh events, which rebuild a shown
 * events list, and with new messages, which are stored and shown in dialogs. onDestroy stops the
 * service and unbinds it.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements EventFetchingService.Callbacks,
        EventFragment.OnListFragmentInteractionListener,
        EventDetailFragment.OnEventDetailFragmentInteractionListener,
        ImageFragment.OnImageFragmentInteractionListener,
        PhotoFragment.OnPhotoFragmentInteractionListener {

    /**
     * Set in onCreate and never cleared; getInstance and getUUID read it, so an activity must have
     * been created before they are called.
     */
    private static MainActivity instance;
    private DatabaseHelper databaseHelper;
    private EventFetchingService eventFetchingService;
    private RequestQueue requestQueue;

    /**
     * Registration and start wait for the binding to arrive, so the service has a client before it
     * can report back.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            eventFetchingService = ((EventFetchingService.EventFetchingBinder) service).getServiceInstance();
            eventFetchingService.registerClient(MainActivity.this);
            eventFetchingService.startService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Null while unbound; onDestroy checks it before stopping the service.
            eventFetchingService = null;
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * One random id for this install, kept in the shared preferences.
     */
    public static String getUUID() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        // The first call stores a new random UUID, and later calls, even after a restart, read it
        // back, so the id changes only if the app's preferences are cleared.
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public EventFetchingService getEventFetchingService() {
        return eventFetchingService;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first fragment is shown and the service is bound, so getInstance and
        // getUUID already work while those steps run.
        instance = this;
        Localizer.setApplication(this);
        databaseHelper = new DatabaseHelper(this);
        requestQueue = Volley.newRequestQueue(this);
        // A recreated activity keeps the fragment the manager restored, so only a fresh start
        // shows the events list.
        if (savedInstanceState == null) {
            // The events list is the only screen shown before any menu choice.
            showFragment(EventFragment.newInstance(1, false));
        }
        bindService(new Intent(this, EventFetchingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (eventFetchingService != null) {
            eventFetchingService.stopService();
        }
        // Unbinds even when the service never connected, because onCreate always called
        // bindService.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private void showFragment(Fragment fragment) {
        // Replaces without adding to the back stack, so menu and list navigation cannot be undone
        // with the back key.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_events:
                showFragment(EventFragment.newInstance(1, false));
                return true;
            case R.id.menu_bookmarks:
                showFragment(EventFragment.newInstance(1, true));
                return true;
            case R.id.menu_map:
                showFragment(ImageFragment.newInstance(R.drawable.campus_map, true));
                return true;
            case R.id.menu_photos:
                showFragment(new PhotoFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(Event item) {
        // The cast requires that taps come only from an EventFragment being shown; the bookmark
        // flag passes through so that the detail can lead back to the same list.
        showFragment(EventDetailFragment.newInstance(item.id, ((EventFragment) shownFragment()).isShowingBookmark()));
    }

    @Override
    public void onEventDetailFragmentInteraction(boolean isFromBookmarkActivity) {
        showFragment(EventFragment.newInstance(1, isFromBookmarkActivity));
    }

    /**
     * Shows a drawable full screen; the back key returns to the screen it came from.
     */
    public void zoomPhoto(int drawable) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ImageFragment.newInstance(drawable))
                .addToBackStack(null).commit();
    }

    @Override
    public void onImageFragmentInteraction() {
        // Pops the entry that zoomPhoto pushed, returning to the screen it replaced.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void updateClient(ArrayList<Event> events) {
        // Builds the shown list's view anew, which reloads its events from the database.
        Fragment shown = shownFragment();
        if (shown instanceof EventFragment) {
            // Any screen other than an events list ignores the update.
            getSupportFragmentManager().beginTransaction().detach(shown).attach(shown).commit();
        }
    }

    @Override
    public void updateClientOnMessage(ArrayList<Message> messages) {
        for (Message message : messages) {
            try {
                databaseHelper.getMessageDao().create(message);
            } catch (SQLException e) {
                // A failed store still shows the message's dialog below; only the saving is lost.
                Toast.makeText(this, "Unable to connect to database", Toast.LENGTH_SHORT).show();
            }
            // Each message gets its own dialog, so several messages in one update open several
            // stacked dialogs.
            new AlertDialog.Builder(this).setTitle(Localizer.localize(message.title))
                    .setMessage(Localizer.localize(message.message)).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
