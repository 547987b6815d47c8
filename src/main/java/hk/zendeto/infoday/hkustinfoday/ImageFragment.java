/*
 * Shows a drawable, passed as an argument, in a zoomable TouchImageView and forwards the back key
 * to MainActivity. In map mode a floating button opens a menu built from the venues of all stored
 * events plus two fixed entries. Choosing one swaps the image for the drawable that Localizer
 * resolves from that venue's English name, falling back to the campus map. Database access goes
 * through MainActivity's shared DatabaseHelper rather than one owned by this fragment.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ortiz.touch.TouchImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ImageFragment.OnImageFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ImageFragment#newInstance(int, boolean)} factory method to
 * create an instance of this fragment.
 */
public class ImageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_DRAWABLE = "drawable";
    /**
     * Argument key for the flag that turns on the venue filter button.
     */
    private static final String ARG_MAP_MODE = "mode";

    private int mDrawable;
    private boolean mMapMode;

    private OnImageFragmentInteractionListener mListener;

    public ImageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param drawable ID of a drawable
     * @return A new instance of fragment ImageFragment.
     */
    @SuppressWarnings("SameParameterValue")
    public static ImageFragment newInstance(int drawable) {
        // Single-argument form that always creates the fragment with map mode off.
        return newInstance(drawable, false);
    }

    public static ImageFragment newInstance(int drawable, boolean mapMode) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawable);
        args.putBoolean(ARG_MAP_MODE, mapMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDrawable = getArguments().getInt(ARG_DRAWABLE);
            mMapMode = getArguments().getBoolean(ARG_MAP_MODE);
        }
    }

    private TouchImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_image, container, false);

        imageView = (TouchImageView) view.findViewById(R.id.imageView);
        imageView.setImageDrawable(getResources().getDrawable(mDrawable, null));


        // Only the key-down of back is consumed and sent to MainActivity. The matching key-up and
        // all other keys return false and pass on.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainActivity.getInstance().onImageFragmentInteraction();
                        return true;
                    }
                }
                return false;
            }
        });

        // The filter button is made visible and given a listener only in map mode.
        if (mMapMode) {
            FloatingActionButton actionButton = (FloatingActionButton) view.findViewById(R.id.mapFilterBtn);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    // Built fresh on each tap and captured by the item listener below, which maps
                    // the chosen title back to a raw venue string.
                    final List<String> map = uniqueVenues();
                    for (String item : map) {
                        // Entries containing "Campus Map" are left out of the menu. They stay in
                        // the captured list, and the campus map remains the fallback image.
                        if (!item.contains("Campus Map")) {
                            popupMenu.getMenu().add(Localizer.localize(item));
                        }
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String itemSelected = (String) item.getTitle();
                            // A trailing slash is appended to titles containing "a" before the
                            // substring search. The first venue that contains the result is used.
                            if (itemSelected.contains("a")) {
                                itemSelected += "/";
                            }
                            String orgMapString = null;
                            for (String mapString : map) {
                                if (mapString.contains(itemSelected)) {
                                    orgMapString = mapString;
                                    break;
                                }
                            }

                            // If no venue matched, orgMapString is still null here, and
                            // getMapString turns null into the campus map name.
                            int resID = Localizer.getLocalizedMapResources(orgMapString);
                            imageView.setImageResource(resID);
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
            return view;
        }

        @Override
        public void onAttach(Context context){
            super.onAttach(context);
            // The host activity must implement the listener, or attaching fails with a
            // RuntimeException.
            if(context instanceof OnImageFragmentInteractionListener){
                mListener = (OnImageFragmentInteractionListener)context;
            }else{
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }

        @Override
        public void onDetach(){
        super.onDetach();
        mListener = null;
    }

        /**
         * This interface must be implemented by activities that contain this
         * fragment to allow an interaction in this fragment to be communicated
         * to the activity and potentially other fragments contained in that
         * activity.
         */
        public interface OnImageFragmentInteractionListener {
            void onImageFragmentInteraction();
        }

        /**
         * Returns the distinct venues of all events plus two fixed bilingual entries, sorted, or
         * null if the query fails or yields null. The fixed entries are added without a duplicate
         * check.
         */
        private ArrayList<String> uniqueVenues() {
            // Borrows the activity's shared helper, so it is not closed here.
            DatabaseHelper databaseHelper = MainActivity.getInstance().getDatabaseHelper();
            List<Event> res;

            ArrayList<String> venues = null;
            try {
                res = databaseHelper.getEventDao().queryForAll();
                if (res == null) {
                    return venues;
                }

            } catch (SQLException e) {
                return venues;
            }
            venues = new ArrayList<>();
            // Collect the venue list
            for (Event event : res) {
                if (!venues.contains(event.venue)) {
                    venues.add(event.venue);
                }
            }

            // special case: campus map
            venues.add("Food and Beverage/食物與飲品");
            venues.add("Campus Map/校園地圖");

            Collections.sort(venues);
            return venues;
        }
    }
