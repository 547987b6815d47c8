/*
 * Binds each Event of a shared list to an inflated event_row view, showing its localized name and
 * venue and a start-end time, and passes a tap on a row to the listener. The adapter keeps no
 * copy: the count and the rows come straight from the list it was given, so its owner must notify
 * it after changing that list.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link Event} items: name, time range and venue.
 */
public class EventRecyclerViewAdapter extends RecyclerView.Adapter<EventRecyclerViewAdapter.ViewHolder> {
    private final List<Event> mValues;
    private final EventFragment.OnListFragmentInteractionListener mListener;

    public EventRecyclerViewAdapter(List<Event> items, EventFragment.OnListFragmentInteractionListener listener) {
        // EventFragment refills this same list in place.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder remembers its event so that the click listener below reports the row's
        // current item, even after the holder is reused for another position.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(Localizer.localize(holder.mItem.name));
        // Keeps the first five characters of each time, so "10:15:00" and "11:00:00" show as
        // "10:15-11:00"; both times must be at least five characters long.
        holder.mTimeView.setText(holder.mItem.time.substring(0, 5) + "-" + holder.mItem.endTime.substring(0, 5));
        holder.mVenueView.setText(Localizer.localize(holder.mItem.venue));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null when the owner passes none, and the tap is then
                // ignored.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mTimeView;
        public final TextView mVenueView;
        public Event mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.name);
            mTimeView = (TextView) view.findViewById(R.id.time);
            mVenueView = (TextView) view.findViewById(R.id.venue);
        }
    }
}
