/*
 * Loads a batch of photo entries from the server in the constructor and shows each one as a grid
 * cell. The JSON reply becomes Image objects in mValues, and each Image is shown in a WebView with
 * its like count and a like button. A like click posts the device UUID and the image key to
 * like.php, writes the returned count and state into that Image, and redraws the list. The
 * server's paging value p replaces the local one after each successful load. All requests go
 * through MainActivity's shared Volley RequestQueue, so MainActivity.getInstance() must return the
 * activity before this adapter is built.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that displays {@link Image} items loaded from the server.
 */
public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder> {
    /**
     * Attached with addMarker to the image-list request.
     */
    private final String requestTag = "requestTag";
    /**
     * Sent as the batch query parameter, so the default gives "&batch=10".
     */
    private int batch = 10;
    /**
     * Paging value sent as the p query parameter; the first request sends this starting string,
     * then a successful reply replaces it with the server's "p".
     */
    private String p = "someRandomFileName";
    private RequestQueue requestQueue;
    private ArrayList<String> urls;
    /**
     * Backing list for every position; it starts empty and grows only in parseAndLoadImageGrids.
     */
    private final List<Image> mValues;
    private final PhotoFragment.OnPhotoFragmentInteractionListener mListener;

    /**
     * Starts the asynchronous load at once, so getItemCount is 0 until the reply is parsed and
     * notifyDataSetChanged runs.
     */
    public PhotoRecyclerViewAdapter(List<Image> items, PhotoFragment.OnPhotoFragmentInteractionListener listener) {
        requestQueue = MainActivity.getInstance().getRequestQueue();
        mValues = new ArrayList<Image>();
        mListener = listener;
        loadImageURLs();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_photo, parent, false);
        // Each cell is a third of the display in each direction, for example 1080x1920 gives
        // 360x640 cells.
        Display display = MainActivity.getInstance().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        System.out.println(width);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                width / 3,
                height / 3)); //Hacky but this works
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stores the Image on the holder so the like listener reads the row's current item.
        holder.mItem = mValues.get(position);
        // The image key from the server is appended to the server base URL as a path.
        holder.mWebView.loadUrl(EventFetchingService.serverURL() + "/" + mValues.get(position).url);
        // Overview mode with a wide viewport zooms the page out to fit the small cell.
        holder.mWebView.getSettings().setLoadWithOverviewMode(true);
        holder.mWebView.getSettings().setUseWideViewPort(true);
        // The cell background shows behind the page.
        holder.mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Read from the model, so a count changed by a like shows after the next rebind.
        holder.mLikeCountView.setText(String.valueOf(holder.mItem.likeCounts));

        // Each bind sets a new listener, replacing the one from the holder's previous row.
        holder.mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = EventFetchingService.serverURL() + "/like.php";
                // The Image is captured when the button is clicked, so the request names that
                // image and the response updates it even if this holder is rebound to another row.
                final Image imageRef = holder.mItem;
                RequestQueue queue = MainActivity.getInstance().getRequestQueue();
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject responseJSON = new JSONObject(response);
                                    // Only a "success" status updates the model; "liked" is an int
                                    // where any nonzero value means liked.
                                    if (responseJSON.getString("status").equals("success")) {
                                        imageRef.likeCounts = responseJSON.getInt("count");
                                        imageRef.liked = responseJSON.getInt("liked") != 0;
                                        // Rebinds every visible row so the new count appears.
                                        PhotoRecyclerViewAdapter.this.notifyDataSetChanged();
                                    } else {
                                        // Malformed JSON: throws so the failure toast below is shown
                                        new JSONObject("{...{.}");
                                    }
                                } catch (Exception ex) {
                                    // Also reached when "status", "count" or "liked" is missing or
                                    // has the wrong type.
                                    Toast.makeText(MainActivity.getInstance(), "Unable to like/unlike photo at this moment", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors show the same message as a bad reply.
                                Toast.makeText(MainActivity.getInstance(), "Unable to like/unlike photo at this moment", Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> stringStringHashMap = new HashMap<String, String>();
                        stringStringHashMap.put("uuid", MainActivity.getUUID());
                        stringStringHashMap.put("url", imageRef.url);
                        return stringStringHashMap;
                    }
                };
                queue.add(request);
            }
        });
        holder.mWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    WebView clickedView = (WebView) v;

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    private void loadImageURLs() {
        // Creates the list the first time this method runs; later calls keep it.
        if (this.urls == null) {
            this.urls = new ArrayList<String>();
        }
        // With the default values the query is "?p=someRandomFileName&batch=10".
        String requestURL = EventFetchingService.serverURL() + "/get_image.php?p=" + p + "&batch=" + batch;

        // A null request body makes this a GET.
        JsonObjectRequest request = new JsonObjectRequest(requestURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply whose status is not "success" is ignored with no message; a missing
                    // status throws and shows the toast.
                    if (response.get("status").equals("success")) {
                        response.remove("status");
                        // Saves the server's paging value for the next request before the reply is
                        // parsed.
                        p = response.getString("p");
                        response.remove("p");
                        parseAndLoadImageGrids(response);
                    }
                } catch (JSONException jse) {
                    Toast.makeText(MainActivity.getInstance(), "Unable to load images", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.getInstance(), "Unable to load images", Toast.LENGTH_SHORT).show();
            }
        });
        request.addMarker(requestTag);
        requestQueue.add(request);
    }

    private void parseAndLoadImageGrids(JSONObject response) {
        try {
            JSONObject images;
            // Expects "images" to map each image key to an object with like_count and liked.
            images = response.getJSONObject("images");
            Iterator<String> itr = images.keys();
            while (itr.hasNext()) {
                String imageURL = itr.next();
                // For example, "a.jpg": {"like_count": 3, "liked": 1} becomes Image(true, 3,
                // "a.jpg").
                int likes = images.getJSONObject(imageURL).getInt("like_count");
                boolean liked = images.getJSONObject(imageURL).getInt("liked") != 0;

                // Entries are appended, so rows already in mValues keep their positions.
                this.mValues.add(new Image(liked, likes, imageURL));
            }
            // One refresh after the whole batch is added, not one per item.
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            // A parse error ends the loop; entries added before it stay in mValues.
            System.out.println("wtf");
        }

    }

    /**
     * Caches the cell's child views so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final WebView mWebView;
        public final ImageButton mLikeButton;
        public final TextView mLikeCountView;
        /**
         * Replaced on every bind; the like listener reads it at click time.
         */
        public Image mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mWebView = (WebView) view.findViewById(R.id.photoWebView);
            mLikeButton = (ImageButton) view.findViewById(R.id.likeButton);
            mLikeCountView = (TextView) view.findViewById(R.id.likeCount);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
