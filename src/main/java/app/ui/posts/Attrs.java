package app.ui.posts;

/**
 * Theme attributes the chat views' style reads.
 */
public class Attrs {
    public static final int colorAccent = android.R.attr.colorAccent;
}
