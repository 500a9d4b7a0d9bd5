package app.ui.holder.model;

/**
 * An interface describing a post, with a nested type for posts that carry an image URL
 */
public interface ImagePost extends Post {

    interface ImageAttachment extends Post {

        String getImageUrl();
    }
}
