// Stands in for Glide's DrawableImageViewTarget (com.github.bumptech.glide), a library served
// only as an AAR whose dependencies are not reachable here. Only the members the app calls.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DrawableImageViewTarget {
    private final ImageView view;

    public DrawableImageViewTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    public void setDrawable(Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
