package app.ui.holder.model;

/**
 * An interface describing an user (i.e., a post's author)
 */
public interface User {

    String getId();
    String getAvatar();
}
