// Stands in for Glide (com.github.bumptech.glide), a library served only as an AAR whose
// dependencies are not reachable here. Only the members the app calls; they show the drawable.
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

public final class Glide {
    private Glide() {}

    public static RequestManager with(Activity activity) {
        return new RequestManager();
    }

    public static final class RequestManager {
        public RequestBuilder load(Drawable drawable) {
            return new RequestBuilder(drawable);
        }
    }

    public static final class RequestBuilder {
        private final Drawable drawable;

        RequestBuilder(Drawable drawable) {
            this.drawable = drawable;
        }

        public DrawableImageViewTarget into(DrawableImageViewTarget target) {
            target.setDrawable(drawable);
            return target;
        }
    }
}
