/*
 * Declares a callback that loads an image from a URL into an ImageView, passing along an extra
 * holder object.
 */
package app.ui.holder;

import android.widget.ImageView;

public interface ImageLoader {
    void load(ImageView imageView, String imageUrl, Object holder);
}
