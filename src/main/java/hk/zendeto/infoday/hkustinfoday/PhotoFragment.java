/*
 * Shows a three-column grid whose adapter starts from an empty image list. The fragment only works
 * inside a host activity that implements OnPhotoFragmentInteractionListener. onAttach checks and
 * keeps that listener before the view is made, so the adapter receives it; onDetach drops it.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A fragment showing the photo wall: a grid of the server's images with their likes.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPhotoFragmentInteractionListener}
 * interface.
 */
public class PhotoFragment extends Fragment {

    private static final int COLUMN_COUNT = 3;
    private OnPhotoFragmentInteractionListener mListener;

    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_photo_list, container, false);
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), COLUMN_COUNT));
        // The list starts empty, and the cells fill later once the server's reply arrives, which
        // is what PhotoTest waits for.
        recyclerView.setAdapter(new PhotoRecyclerViewAdapter(new ArrayList<Image>(), mListener));
        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoFragmentInteractionListener) {
            mListener = (OnPhotoFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a wrong host shows up at once rather than at the first
            // callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnPhotoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its old activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment. It has no
     * method yet, as the photo wall tells the activity nothing.
     */
    public interface OnPhotoFragmentInteractionListener {
    }
}
