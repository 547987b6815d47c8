/*
 * Bound service that keeps the local event and message data in step with the server and turns
 * stored reminder times into notifications. The client activity must call registerClient and then
 * startService. startService loads the stored events and starts a runnable that repeats every 60
 * seconds on the handler created with the service; each run requests the event list and fires any
 * due reminders. A successful event reply inserts new events, rewrites edited ones and reports the
 * new ones, then chains a message request whose unseen messages are reported the same way.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFetchingService extends Service {
    private ArrayList<Event> newEvents = new ArrayList<>();
    private ArrayList<Message> newMessages = new ArrayList<>();
    /**
     * In-memory copy of the event table: loaded in startService and extended with clones of each
     * inserted batch. The event handler matches replies against it.
     */
    private List<Event> storedEvents;
    /**
     * Set when a fetch starts and cleared only in the event handler's onSuccess, so a request that
     * has not succeeded by the next tick is cancelled before a new one is sent.
     */
    private boolean isClientInUse = false;
    private boolean isServiceStarted = false;
    private Handler handler = new Handler();
    private final IBinder mBinder = new EventFetchingBinder();
    private AsyncHttpClient client = new AsyncHttpClient();
    private DatabaseHelper databaseHelper = null;
    /**
     * startService casts this to MainActivity and the handlers cast it to Activity, so the
     * registered client has to be a MainActivity.
     */
    private Callbacks activity;
    private BookmarkAlarmReceiver bookmarkAlarmReceiver = new BookmarkAlarmReceiver(this);

    public BookmarkAlarmReceiver getBookmarkAlarmReceiver() {
        return bookmarkAlarmReceiver;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Stores one Alarms row per call, so two bookmarked events that start at the same time give
     * two rows. Returns false after showing a toast when the insert fails, and the caller uses
     * that to undo the bookmark.
     */
    public boolean setAlarm(AlarmManager alarmManager, long triggerTime) {
        boolean setAlarmResult = false;
        try {
            Dao<Alarms, Void> listOfAlarms = databaseHelper.getTimeDao();
            listOfAlarms.create(new Alarms(triggerTime));
            setAlarmResult = true;
        } catch (SQLException setAlarmError) {
            Toast.makeText(this, getResources().getString(R.string.bookmark_fail), Toast.LENGTH_SHORT).show();
        }
        return setAlarmResult;
    }


    /**
     * Deletes only the first row whose time equals triggerTime exactly, so when two events share a
     * start time, one unbookmark removes one of the two rows. Nothing happens when no row matches,
     * and an exception from a null helper is swallowed.
     */
    public void removeAlarm(long triggerTime) {
        try {
            Dao<Alarms, Void> listOfAlarms = databaseHelper.getTimeDao();
            List<Alarms> alarmsList = listOfAlarms.queryForEq("time", triggerTime);
            if (alarmsList.size() > 0) {
                listOfAlarms.delete(alarmsList.get(0));
            }
        } catch (SQLException e) {
            System.out.println("gg");
        } catch (NullPointerException removeAlarmError) {
        }

    }


    private void checkAndDispatchNotification() {
        try {
            Dao<Alarms, Void> listOfAlarms = getDatabaseHelper().getTimeDao();
            QueryBuilder<Alarms, Void> queryBuilder = listOfAlarms.queryBuilder();
            // Due means at or before now. An alarm at 09:30:00 is picked up by the first tick at
            // or after that moment, so it can be up to 60 s late.
            List<Alarms> alarmsList = queryBuilder.where().le("time", System.currentTimeMillis()).query();
            // One notification covers all due alarms, however many there are.
            if (alarmsList.size() > 0) {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mainActivity);
                    mBuilder.setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(mainActivity.getResources().getString(R.string.new_event))
                            .setContentTitle(mainActivity.getResources().getString(R.string.reminder))
                            .setContentText(mainActivity.getResources().getString(R.string.reminder_content))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                            .setContentInfo("Info");

                    NotificationManager mNotificationManager = (NotificationManager)
                            mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                    // With the fixed id 1, a new reminder replaces one that is still showing
                    // instead of stacking beside it.
                    mNotificationManager.notify(1, mBuilder.build());
                } else {
                    // Without a MainActivity to build the notification, the service falls back to
                    // a toast from its own context.
                    Toast.makeText(this, "A bookmarked event is about to begin in less than 30 minutes", Toast.LENGTH_LONG).show();
                }
            }
            // Deleting every due row makes each reminder fire once. If a delete fails, the loop
            // stops and the rows left over fire again on the next tick.
            for (Alarms alarms : alarmsList) {
                listOfAlarms.delete(alarms);
            }
        } catch (SQLException e) {

        }

    }

    /**
     * Returned from onBind so that a client in the same process can get this instance and call it
     * directly.
     */
    public class EventFetchingBinder extends Binder {
        EventFetchingService getServiceInstance() {
            return EventFetchingService.this;
        }
    }

    /**
     * Requires registerClient to have been called first. Each call posts another copy of the
     * runnable, and stopService removes them all.
     */
    public void startService() {
        try {
            databaseHelper = ((MainActivity) activity).getDatabaseHelper();
            storedEvents = databaseHelper.getEventDao().queryForAll();
            isServiceStarted = true;
        } catch (SQLException e) {
            // Well, no database connection? Send alert
            Toast.makeText((Activity) activity, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            // isServiceStarted stays false after this failure, so the runnable keeps rescheduling
            // itself without fetching.
            storedEvents = new ArrayList<>();
        }
        handler.postDelayed(serviceRunnable, 0);
    }

    private Runnable serviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (isServiceStarted) {
                // A list request that has not yet reached onSuccess is cancelled, so each tick
                // starts from one fresh request.
                if (isClientInUse) {
                    client.cancelAllRequests(true);
                }
                isClientInUse = true;
                if (activity != null) {
                    // Tries again to get the helper if it is still null.
                    if (databaseHelper == null) {
                        try {
                            databaseHelper = ((MainActivity) activity).getDatabaseHelper();
                        } catch (ClassCastException e) {
                            // Some errors occur.
                        }
                    }
                    fetchAllEvents();
                    checkAndDispatchNotification();
                }
            }
            // Reposts itself every 60 s whether or not the service is started, until stopService
            // removes it.
            handler.postDelayed(this, 60000);
        }
    };

    public void stopService() {
        isServiceStarted = false;
        // removeCallbacks drops every pending post of this runnable, not just one.
        handler.removeCallbacks(serviceRunnable);
    }


    /** The event server's address: the system property infoday.server, else the real server's. */
    static String serverURL() {
        return System.getProperty("infoday.server", "http://infoday.zendeto.hk/admin_page");
    }

    private void fetchAllEvents() {
        String url = serverURL() + "/action.php";
        RequestParams params = new RequestParams();
        // "l" asks the server for the event list.
        params.put("action", "l");
        client.post(url, params, mEventFetchingResponseHandler);
    }

    private void fetchAllMessages() {
        // Emptied before the request so that the reply reports only messages from this fetch.
        newMessages.clear();
        String url = serverURL() + "/action.php";
        RequestParams params = new RequestParams();
        // "lm" asks the server for the message list.
        params.put("action", "lm");
        client.post(url, params, mMessageFetchingResponseHandler);
    }

    /** Defines callbacks for tasks execution **/
    public interface Callbacks {
        /**
         * Both methods get lists that are cleared as soon as the call returns, so a client that
         * keeps them must copy them.
         */
        public void updateClient(ArrayList<Event> events);
        public void updateClientOnMessage(ArrayList<Message> messages);
    }

    private JsonHttpResponseHandler mMessageFetchingResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // A missing status key throws JSONException and ends in the same toast below.
                if (response.getString("status").equals("success")) {
                    // Status is fine, go on
                } else {
                    // Raise Error
                    Toast.makeText(MainActivity.getInstance(), "Unable to get messages from server", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                Toast.makeText(MainActivity.getInstance(), "Unable to get messages from server", Toast.LENGTH_SHORT).show();
                return;
            }
            List<Message> oldMessages;
            try {
                // Loaded first so each incoming message can be checked against the stored ones
                // with Message's equals.
                oldMessages = databaseHelper.getMessageDao().queryForAll();
            } catch (SQLException error) {
                Toast.makeText(MainActivity.getInstance(), "Unable to connect to database", Toast.LENGTH_SHORT).show();
                return;
            }
            // Removing "status" leaves only entry keys; each key is parsed only to skip
            // non-numeric ones.
            response.remove("status");
            Iterator<String> itr = response.keys();
            while(itr.hasNext()) {
                String key = itr.next();
                try {
                    int eventID = Integer.parseInt(key);
                    Message newSingleMessage = new Message();
                    newSingleMessage.time = response.getJSONObject(key).getString("time");
                    newSingleMessage.message = response.getJSONObject(key).getString("message");
                    newSingleMessage.title = response.getJSONObject(key).getString("title");
                    // Only messages not already stored are reported; nothing is written to the
                    // database here.
                    if (!oldMessages.contains(newSingleMessage)) {
                        newMessages.add(newSingleMessage);
                    }
                } catch (NumberFormatException | JSONException e) {
                    // The key could not be converted to int - something went wrong
                }
            }
            // Called even when no new message arrived, in which case the list is empty.
            activity.updateClientOnMessage(newMessages);
            newMessages.clear();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Unsuccessful to connect to the back-end server
            if (activity != null) {
                Toast.makeText((Activity) activity, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private JsonHttpResponseHandler mEventFetchingResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Cleared first so the next tick does not cancel a request that has already answered.
            isClientInUse = false;
            boolean firstTimeConnectingToServer;
            try {
                List<Event> oldEvents = databaseHelper.getEventDao().queryForAll();
                // An empty event table marks the first sync; a database error counts as not first.
                firstTimeConnectingToServer = oldEvents.isEmpty();
            } catch (SQLException e) {
                firstTimeConnectingToServer = false;
            }
            // Local to this reply, and the list that updateClient receives.
            ArrayList<Event> newEvents = new ArrayList<>();
            try {
                if (response.get("status").equals("success")) {
                    response.remove("status");
                    Iterator<String> itr = response.keys();
                    while(itr.hasNext()) {
                        String key = itr.next();
                        try {
                            // The key only filters out non-numeric keys, while the event's id
                            // comes from its own "id" field. A missing field throws JSONException,
                            // which only the outer catch handles, so parsing stops at that entry
                            // and the batch insert below is skipped.
                            int eventID = Integer.parseInt(key);
                            JSONObject value = response.getJSONObject(key);
                            Event newSingleEvent = new Event();
                            newSingleEvent.speaker = value.getString("speaker");
                            newSingleEvent.name = value.getString("name");
                            newSingleEvent.endTime = value.getString("endtime");
                            newSingleEvent.time = value.getString("time");
                            newSingleEvent.description = value.getString("description");
                            newSingleEvent.venue = value.getString("venue");
                            newSingleEvent.category = value.getString("category");
                            newSingleEvent.id = value.getInt("id");
                            boolean repeatedEdit = false;
                            // An id that is already stored means an edit: the row is rewritten
                            // with the server's fields but keeps the bookmark flag read back from
                            // the database, and the event is not reported as new. For example,
                            // stored event 7 is bookmarked and the server renames it; row 7 gets
                            // the new name and stays bookmarked.
                            for (Event storedEvent : storedEvents) {
                                // Check if edited
                                if (storedEvent.id == value.getInt("id") ) {
                                    newSingleEvent.speaker = value.getString("speaker");
                                    newSingleEvent.name = value.getString("name");
                                    newSingleEvent.endTime = value.getString("endtime");
                                    newSingleEvent.time = value.getString("time");
                                    newSingleEvent.description = value.getString("description");
                                    newSingleEvent.venue = value.getString("venue");
                                    newSingleEvent.category = value.getString("category");
                                    try {
                                        newSingleEvent.isBookmarked = databaseHelper.getEventDao().queryForId(newSingleEvent.id).isBookmarked;
                                        databaseHelper.getEventDao().update(newSingleEvent);
                                    } catch (Exception e) {

                                    }
                                    repeatedEdit = true;
                                    break;
                                }
                            }
                            // Only events whose id matched no stored event get this far.
                            if ((!storedEvents.contains(newSingleEvent)) && (!repeatedEdit)) {
                                newEvents.add(newSingleEvent);
                            }
                        } catch (NumberFormatException e) {
                            // The key could not be converted to int - something went wrong
                        }
                    }
                    try {
                        // Inserts the batch; clones go into storedEvents so later ticks treat
                        // these ids as stored, and the stored copies stay separate from the
                        // objects handed to the client.
                        databaseHelper.getEventDao().create(newEvents);
                        for (Event e : newEvents) {
                            storedEvents.add(e.clone());
                        }
                    } catch (SQLException error) {
                        // Unable to connect to database
                        Toast.makeText(MainActivity.getInstance(), "Cannot connect to database", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Error:  The response from the servers indicates some glitch with the backend
                }
            } catch (JSONException e) {
                // Error: The response from the servers is not a JSONObject
            } finally {
                // Runs after every reply that reaches onSuccess, including a non-success status or
                // a parse error, so messages are always fetched next.
                fetchAllMessages();
                // On the first sync every event would count as new, so the client is not told;
                // later syncs report only the new ones. The list is cleared right after the call.
                if (!firstTimeConnectingToServer) activity.updateClient(newEvents);
                newEvents.clear();
            }

        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Unsuccessful to connect to the back-end server
            if (activity != null) {
                Toast.makeText((Activity) activity, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // START_NOT_STICKY means the system does not restart the service after killing it; it runs
        // again only when started explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, and so the same service instance.
        return mBinder;
    }

    public void registerClient(Activity activity){
        // The cast throws ClassCastException when the activity does not implement Callbacks.
        this.activity = (Callbacks) activity;
    }

}
