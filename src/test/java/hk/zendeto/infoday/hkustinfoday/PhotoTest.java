/*
 * Checks the photo wall against the test server. The wall must be a three-column grid of the
 * server's images with their like counts. Its like button must toggle a photo's like and show a
 * toast when the server cannot act on that photo.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTestSupport {
    MainActivity activity;

    @Before
    public void launchPhotos() throws Exception {
        activity = launchAndSync();
        menu(activity, R.id.menu_photos);
    }

    /** The photo wall's cells, once the server's reply has filled them. */
    View cell(final int position) throws Exception {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.photoList);
        // Lays the grid out on every round, since rows appear only after layout, and waits until
        // the cell at that position exists.
        waitFor(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 5000);
            return grid.getChildCount() > position;
        });
        return grid.getChildAt(position);
    }

    @Test
    public void photoWallShowsTheServersImagesWithLikes() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.photoList);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        cell(2);
        // The server data holds three images, so they fill exactly one row of the three columns.
        assertEquals(3, grid.getChildCount());
        assertEquals("0", text(cell(0), R.id.likeCount));
        // Each cell loads its image into a web view from the server's images path; cell 2 is
        // photo3.png.
        assertEquals(System.getProperty("infoday.server") + "/images/photo3.png",
                shadowOf((WebView) cell(2).findViewById(R.id.photoWebView)).getLastLoadedUrl());
    }

    @Test
    public void likeButtonLikesAndUnlikesAndToastsWhenRefused() throws Exception {
        cell(0).findViewById(R.id.likeButton).performClick();
        waitFor(() -> "1".equals(text(cell(0), R.id.likeCount)));
        cell(0).findViewById(R.id.likeButton).performClick();
        waitFor(() -> "0".equals(text(cell(0), R.id.likeCount)));

        // Deleting this photo's file from the server's data copy makes the server refuse the next
        // like for it.
        assertTrue(new File(data, "images/photo2.png").delete());
        cell(1).findViewById(R.id.likeButton).performClick();
        waitFor(() -> "Unable to like/unlike photo at this moment".equals(ShadowToast.getTextOfLatestToast()));
    }
}
