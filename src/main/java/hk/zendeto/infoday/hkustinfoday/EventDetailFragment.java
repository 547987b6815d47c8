/*
 * Shows one event, loaded by id from the local database, and lets the user bookmark it. onCreate
 * loads the event, and any failure sends the host back to the event list through the listener set
 * in onAttach. onCreateView then fills in the text, the venue map and the bookmark switch.
 * Toggling the switch saves the flag and registers or removes a reminder with the event service,
 * keyed by a trigger time 30 minutes before the event starts.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link EventDetailFragment.OnEventDetailFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EventDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventDetailFragment extends Fragment {

    private static final String ARG_EVENT_ID = "event-id";
    /**
     * Tells the host which list to go back to, the bookmark list or the full event list.
     */
    private static final String ARG_IS_BOOKMARK = "is-previous-view-bookmark";

    private int eventID;

    private DatabaseHelper databaseHelper;
    private Event event;
    private boolean isPreviousViewBookmarkPage;

    private OnEventDetailFragmentInteractionListener mListener;

    public EventDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle, which Android restores when it recreates the
     * fragment; plain fields would not survive that.
     */
    public static EventDetailFragment newInstance(int eventID, boolean fromBookmark) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID, eventID);
        args.putBoolean(ARG_IS_BOOKMARK, fromBookmark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the MainActivity singleton already existing and holding an open helper.
        databaseHelper = MainActivity.getInstance().getDatabaseHelper();
        if (databaseHelper == null) {
            Toast.makeText(MainActivity.getInstance(), "Unable to connect to database", Toast.LENGTH_SHORT).show();
            // Lifecycle order runs onAttach before onCreate, so mListener is already set when this
            // is called.
            returnToEventView();
        } else {
            if (getArguments() != null) {
                eventID = getArguments().getInt(ARG_EVENT_ID);
                isPreviousViewBookmarkPage = getArguments().getBoolean(ARG_IS_BOOKMARK);
                try {
                    // Looks up by the "id" column; an empty result means no such event, and event
                    // stays null.
                    List<Event> eventList = databaseHelper.getEventDao().queryForEq("id", eventID);
                    if (eventList.size() > 0) {
                        event = eventList.get(0);
                    } else {
                        // Well, such ID does not exist - something went wrong.
                    }
                } catch (SQLException setEventError) {
                }

            }
            // Covers every failure above in one place: missing arguments, no matching row, or an
            // SQL error all leave event null.
            if (event == null) {
                Toast.makeText(MainActivity.getInstance(), "Unable to get Event Details", Toast.LENGTH_SHORT).show();
                returnToEventView();
            }
        }
    }

    public void returnToEventView() {
        mListener.onEventDetailFragmentInteraction(isPreviousViewBookmarkPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate found no event and has already asked to return to the list.
        if (event == null) {
            return null;
        }

        View mainView = inflater.inflate(R.layout.fragment_event_detail, container, false);

        // The view has to hold focus, or the key listener below never receives the back key.
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();

        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one press from returning twice, once on down
                // and once on up; returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Go back to the list of events
                    returnToEventView();
                    return true;
                }
                return false;
            }
        });

        // Set basic info
        TextView textView = (TextView) mainView.findViewById(R.id.name);
        textView.setText(Localizer.localize(event.name));
        textView = (TextView) mainView.findViewById(R.id.time);
        // Keeps "HH:mm" from each time, so "10:00:00" and "11:30:00" display as "10:00-11:30".
        textView.setText(event.time.substring(0, 5) + "-" + event.endTime.substring(0, 5));
        textView = (TextView) mainView.findViewById(R.id.speaker);
        textView.setText(Localizer.localize(event.speaker));
        textView = (TextView) mainView.findViewById(R.id.description);
        textView.setText(Localizer.localize(event.description));

        Switch bookmarkBtn = (Switch) mainView.findViewById(R.id.bookmarkBtn);
        // The checked state is set before the listener is attached, so showing the stored state
        // does not count as a press.
        bookmarkBtn.setChecked(event.isBookmarked);
        bookmarkBtn.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onBookmarkButtonPressed();
            }
        });

        final int resId = Localizer.getLocalizedMapResources(event.venue);
        ImageView imageView = (ImageView) mainView.findViewById(R.id.mapView);
        // Frees the bitmap of any drawable the layout already holds; the cast requires that
        // drawable to be a BitmapDrawable.
        if (imageView.getDrawable() != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap b = drawable.getBitmap();
            b.recycle();
        }
        imageView.setImageDrawable(getResources().getDrawable(resId, null));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same resource id is passed on, so the zoomed photo matches the map shown
                // here.
                MainActivity.getInstance().zoomPhoto(resId);
            }
        });

        return mainView;
    }

    /**
     * Flips and saves the flag first, then adds or removes the reminder. If the reminder cannot be
     * stored, the flag is flipped back, saved and the switch reverted, and no toast is shown.
     */
    public void onBookmarkButtonPressed() {
        try {
            event.isBookmarked = !event.isBookmarked;
            databaseHelper.getEventDao().update(event);
            String infoString = getResources().getString(event.isBookmarked ? R.string.set_bookmarked : R.string.set_unbookmarked);
            // Computed once for both branches; removeAlarm matches rows by exact time, so
            // unbookmarking must produce the same value that bookmarking stored.
            long alarmTriggerTime = getTriggerTime();
            if (event.isBookmarked) {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                if (!MainActivity.getInstance().getEventFetchingService().setAlarm(alarmManager, alarmTriggerTime)) {
                    event.isBookmarked = !event.isBookmarked;
                    databaseHelper.getEventDao().update(event);
                    Switch bookmarkBtn = (Switch) getView().findViewById(R.id.bookmarkBtn);
                    bookmarkBtn.toggle();
                    return;
                }
            } else {
                MainActivity.getInstance().getEventFetchingService().removeAlarm(alarmTriggerTime);
            }
            // Reached only when both the update and the reminder change worked.
            Toast.makeText(MainActivity.getInstance(), infoString, Toast.LENGTH_SHORT).show();
        } catch (SQLException updateError) {
            Toast.makeText(MainActivity.getInstance(), getResources().getString(R.string.bookmark_fail), Toast.LENGTH_SHORT).show();
        }
    }

    // Container Activity must implement this interface
    public interface OnEventDetailFragmentInteractionListener {
        void onEventDetailFragmentInteraction(boolean isFromBookmarkActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEventDetailFragmentInteractionListener) {
            mListener = (OnEventDetailFragmentInteractionListener) context;
        } else {
            // Fails fast when the host activity does not implement the listener, because
            // returnToEventView would otherwise have nothing to call.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        mListener = null;
    }

    /**
     * Returns the event's start time minus 30 minutes in epoch milliseconds, or 0 when a parse
     * fails.
     */
    private long getTriggerTime() {
        long triggerTime = 0;
        long currentTimeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateToday = "2016-09-24";
        try {
            // The parse and format round trip makes sure the fixed date string is in yyyy-MM-dd
            // form before it is joined to the event time.
            dateToday = sdf.format(sdf.parse(dateToday));
        } catch (Exception e) {
            return triggerTime;
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate;
        try {
            // event.time must be "HH:mm:ss"; a start of "10:00:00" parses to that day at 10:00
            // local time.
            parsedDate = sdf.parse(dateToday + " " + event.time);
            triggerTime = parsedDate.getTime();
            // 30*60*1000 = 1,800,000 ms, so that start becomes a trigger at 09:30:00.
            triggerTime = triggerTime - (30*60*1000);
        } catch (Exception e) {

        }
        return triggerTime;
    }

}
