package app.ui.holder.model;

import java.util.Date;

/**
 * An interface describing a post
 */
public interface Post {

    String getId();
    String getText();
    Date getCreatedAt();
    User getUser();
}
