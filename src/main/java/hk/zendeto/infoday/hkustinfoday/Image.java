/*
 * Data holder for one image: its URL, whether it is liked, and its like count.
 */
package hk.zendeto.infoday.hkustinfoday;

public class Image {
    public boolean liked;
    public int likeCounts;
    public String url;

    public Image() {

    }

    public Image(boolean isLiked, int likeCount, String url) {
        this.liked = isLiked;
        this.likeCounts = likeCount;
        this.url = url;
    }
}
