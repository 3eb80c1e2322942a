/*
 * Plain data for one scheduled post, with a second getter for the image and a millisecond view of
 * the timestamp.
 */
package io.pridaza.android.models;

/**
 * One post from /svc/posts/scheduled. The timestamp is in seconds, like the post_epoch the app
 * sends.
 */
public class ScheduledPosts {
    private int id;
    private String caption;
    private String image;
    /**
     * Seconds, not milliseconds. Use getDateInMillis where Calendar or Date needs millis.
     */
    private long timestamp;
    private int status;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    /** The image set by setImage. */
    public String getImagePath() { return image; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    /** The timestamp in milliseconds. */
    public long getDateInMillis() { return timestamp * 1000; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
