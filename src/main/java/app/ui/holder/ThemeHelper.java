/*
 * Gives subclasses a stored Context and its Resources, plus helpers that turn resource ids into
 * dimensions, drawables and colors, and theme attributes into colors. Every helper works against
 * the context passed to the constructor, so a subclass sees the theme of that context.
 */
package app.ui.holder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.ui.posts.Attrs;

public abstract class ThemeHelper {
    protected Context context;
    protected Resources resources;

    protected ThemeHelper(Context context, AttributeSet attrs) {
        this.context = context;
        resources = context.getResources();
    }

    protected final int getAccentColor() {
        return getThemeColor(Attrs.colorAccent);
    }

    protected final int getDimensionPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }

    protected final Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    protected final int getThemeColor(int themeAttr) {
        TypedValue value = new TypedValue();
        // A fresh TypedValue has data 0, so no style resource is named and the attribute is looked
        // up in the context's theme; if it is missing, getColor falls back to 0. Recycling
        // afterwards hands the array back for reuse, so it must not be read after this.
        TypedArray arr = context.obtainStyledAttributes(value.data, new int[]{themeAttr});
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }

    protected final Drawable getDrawableCompat(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    protected final int getColorCompat(int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
