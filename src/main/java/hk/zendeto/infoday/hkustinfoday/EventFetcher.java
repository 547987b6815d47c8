/*
 * Background thread that posts a list request to the event server every 10 seconds until it is
 * interrupted. The shared static response handler turns each numeric key of a successful reply
 * into an Event in a local list; it reads speaker, name, times, description and venue, but not
 * category, id or the bookmark flag. Replies with another status, or that fail to parse, change
 * nothing.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.Application;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This thread fetches events from backend server
 */

public class EventFetcher extends Thread {
    private ArrayList<Event> mFetchedEvents;
    private Application mApplication;
    private static String baseURL = "http://infoday.zendeto.hk/admin_page";
    AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Static, so a single handler instance serves every EventFetcher.
     */
    private static JsonHttpResponseHandler mEventFetchingResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ArrayList<Event> newEvent = new ArrayList<>();
            try {
                // The "status" key stays in the object, so the loop also visits it; parseInt fails
                // on it and the catch skips it, as it does for any other non-numeric key.
                if (response.get("status").equals("success")) {
                    Iterator<String> itr = response.keys();
                    while(itr.hasNext()) {
                        String key = itr.next();
                        // A missing field throws JSONException inside this try, and catch
                        // (Exception) drops only that one entry, so the loop carries on.
                        try {
                            int eventID = Integer.parseInt(key);
                            JSONObject value = response.getJSONObject(key);
                            Event newSingleEvent = new Event();
                            newSingleEvent.speaker = value.getString("speaker");
                            newSingleEvent.name = value.getString("name");
                            newSingleEvent.endTime = value.getString("endtime");
                            newSingleEvent.time = value.getString("time");
                            newSingleEvent.description = value.getString("description");
                            newSingleEvent.venue = value.getString("venue");
                            newEvent.add(newSingleEvent);
                        } catch (Exception e) {
                            // The key could not be converted to int - something went wrong
                        }
                    }
                } else {
                    // Error:  The response from the servers indicates some glitch with the backend
                }
            } catch (JSONException e) {
                // Error: The response from the servers is not a JSONObject
            }
        }

    };

    public EventFetcher (Application application) {
        mFetchedEvents = new ArrayList<>();
        mApplication = application;
    }

    private void fetchEvents() {
        String url = baseURL + "/action.php";
        RequestParams params = new RequestParams();
        params.put("action", "l");
        // client.post returns at once and the handler runs when the reply arrives, so the loop
        // never waits for a response.
        client.post(url, params, mEventFetchingResponseHandler);
    }

    private void fetchMessage() {

    }

    @Override
    public void run() {
        // Only an interrupt ends the loop. An interrupt that arrives outside sleep still stops the
        // thread, because the interrupt flag stays set and the next sleep throws at once.
        while (true) {
            fetchEvents();
            try {
                // 10000 ms means 10 s between sends, counted from when each request was sent, not
                // from its reply.
                sleep(10000);
            } catch (InterruptedException e) {
                // Stop this thread when there is exception
                break;
            }
        }
    }

}
