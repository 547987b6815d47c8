/*
 * Broadcast receiver that the event service creates with a reference to itself; the setter lets
 * that reference be supplied after construction.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BookmarkAlarmReceiver extends BroadcastReceiver {

    private EventFetchingService service;

    /**
     * Android creates receivers through a no-argument constructor, so in that case the service
     * reference stays null until the setter is called.
     */
    public BookmarkAlarmReceiver() {
        service = null;
    }

    public BookmarkAlarmReceiver(EventFetchingService parent) {
        service = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent.getBroadcast(context.getApplicationContext(),0, intent, 0);
    }


    public void setEventFetchingService(EventFetchingService serviceInstance) {
        service = serviceInstance;
    }

}
