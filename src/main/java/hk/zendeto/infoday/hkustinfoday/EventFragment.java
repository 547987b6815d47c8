/*
 * Shows events from the app database in a RecyclerView, either all events or only bookmarked ones,
 * and lets the user narrow the list by category from a popup menu. onCreateView calls
 * reloadEvents, which creates the DatabaseHelper on first use and fills the shared events list.
 * That helper is then used by uniqueCategories and by the category filter, and onDestroy closes
 * it. Each query clears and refills the same events list the adapter was built with, then calls
 * notifyDataSetChanged. venueList keeps the raw category strings behind the localized menu titles
 * so a chosen title can be mapped back to a database value.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class EventFragment extends Fragment {

    /**
     * Argument key for the column count; onCreate reads it back from the bundle, which the
     * fragment manager keeps when it re-creates the fragment.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column linear list; any larger value gives a grid with
     * that many columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private EventRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private static final String ARG_IS_BOOKMARK = "is-bookmark";

    private boolean mIsBookmark = false;
    /**
     * Raw category strings in the same order as the popup menu items. It is refilled on each
     * button tap so a localized title can be matched back to its stored category.
     */
    private ArrayList<String> venueList = new ArrayList<>();

    public boolean isShowingBookmark() {
        return mIsBookmark;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EventFragment() {
    }

    /**
     * Adds a fixed gap, in pixels, below every item; the other edges get no offset.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    @SuppressWarnings("unused")
    public static EventFragment newInstance(int columnCount, boolean isBookmark) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_IS_BOOKMARK, isBookmark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay in place: a single column, showing all events.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            mIsBookmark = getArguments().getBoolean(ARG_IS_BOOKMARK);
        }
    }

    /**
     * A single list instance shared with the adapter. Reloads clear and refill it instead of
     * replacing it, so the adapter keeps seeing the same list and only needs notifyDataSetChanged.
     */
    private List<Event> events = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_view_fragment, container, false);

        // Must run before anything else touches the database, because it creates databaseHelper,
        // which the filter button and uniqueCategories rely on.
        reloadEvents();

        // Set the adapter
        adapter = new EventRecyclerViewAdapter(events, mListener);
        // If the layout has no RecyclerView under this id, the list is left unset but the filter
        // button below is still wired.
        if (view.findViewById(R.id.eventList) instanceof RecyclerView) {
            Context context = view.findViewById(R.id.eventList).getContext();
            recyclerView = (RecyclerView) view.findViewById(R.id.eventList);
            // Set layout manager to position the items
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Put a 1px space between the items in the RecyclerView
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(1));
            recyclerView.setAdapter(adapter);
        }

        FloatingActionButton filterButton = (FloatingActionButton) view.findViewById(R.id.filterBtn);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared on every tap so its order matches the menu built below.
                venueList.clear();
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                String[] list = uniqueCategories();
                // A null result means the category query failed, so no menu is shown.
                if (list == null) {
                    Toast.makeText(MainActivity.getInstance(), "Cannot connect to database at this moment",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                for (String aList : list) {
                    popupMenu.getMenu().add(Localizer.localize(aList));
                    venueList.add(aList);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The title is the localized text, e.g. only the English half of a stored
                        // "English/Chinese" category, so it must be mapped back before querying.
                        String categorySelected = (String) item.getTitle();
                        // Titles containing "a" get a trailing slash. The loop below then replaces
                        // the title with the first raw entry containing it, e.g. "Mathematics"
                        // becomes "Mathematics/" and matches "Mathematics/X".
                        if (categorySelected.contains("a")) {
                            categorySelected += "/";
                        }

                        // The localized "All" entry reloads the full list, still limited to
                        // bookmarks in bookmark mode, instead of querying one category.
                        if (!categorySelected.equals(getString(R.string.all))) {
                            for (int i = 0; i < venueList.size(); i++) {
                                if (venueList.get(i).contains(categorySelected)) {
                                    categorySelected = venueList.get(i);
                                    break;
                                }
                            }

                            try {
                                QueryBuilder<Event, Integer> queryBuilder = databaseHelper.getEventDao().queryBuilder();

                                // In bookmark mode both conditions must hold, so the filter never
                                // shows events outside the bookmark list.
                                if (mIsBookmark) {
                                    queryBuilder.where().eq("category", categorySelected).and().eq("isBookmarked", true);
                                } else {
                                    queryBuilder.where().eq("category", categorySelected);
                                }
                                // Results are ordered by time ascending, the same order
                                // reloadEvents uses.
                                queryBuilder.orderBy("time", true);
                                List<Event> results = queryBuilder.query();
                                events.clear();
                                events.addAll(results);
                                adapter.notifyDataSetChanged();
                            } catch (SQLException e) {
                                // On a query error the list is left as it was and the click is
                                // reported as not handled.
                                return false;
                            }
                        } else {
                            reloadEvents();
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return view;
    }

    private DatabaseHelper databaseHelper;
    /**
     * On the first call it creates the helper, then loads events ordered by time, keeping only
     * bookmarked ones in bookmark mode. If getEventDao fails, the previous contents stay. If the
     * query itself fails, the list was already cleared and stays empty. The finally block then
     * also shows the "No events" toast.
     */
    private void reloadEvents() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(MainActivity.getInstance());
        }
        try {
            QueryBuilder<Event, Integer> qb = databaseHelper.getEventDao().queryBuilder();
            qb.orderBy("time", true);
            if (mIsBookmark) {
                qb.where().eq("isBookmarked", mIsBookmark);
            }
            events.clear();
            events.addAll(qb.query());
        } catch (SQLException e) {
            Toast.makeText(MainActivity.getInstance(), "Cannot connect to database at this moment",
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (events.isEmpty()) {
                Toast.makeText(MainActivity.getInstance(), "No events to show", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    /**
     * Returns the distinct categories of all events, or of bookmarked events only, plus the
     * localized "All" string, sorted together. "All" is sorted with the rest rather than pinned
     * first. For example {All, Science, Arts} becomes [All, Arts, Science]. It returns null if the
     * query fails or yields null.
     */
    private String[] uniqueCategories (){
        List<Event> res;

        String[] result = null;
        try {
            if (!mIsBookmark) {
                res = databaseHelper.getEventDao().queryForAll();
            }
            else {
                QueryBuilder<Event, Integer> qb = databaseHelper.getEventDao().queryBuilder();
                qb.where().eq("isBookmarked", true);
                qb.orderBy("time", true);
                res = qb.query();
            }

            if (res == null) {
                return result;
            }

        } catch (java.sql.SQLException e) {
            return result;
        }

        ArrayList<String> categories = new ArrayList<>();
        categories.add(getString(R.string.all));

        // Calculate the unique categories
        for(Event event : res) {
            // The list lookup keeps each category once, in first-seen order, before sorting.
            if(!categories.contains(event.category)) {
                categories.add(event.category);
            }
        }

        // Sort
        Collections.sort(categories);
        result = new String[categories.size()];
        for (int i=0; i<result.length; i++) {
            result[i] = categories.get(i);
        }

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Event item);
    }
}
