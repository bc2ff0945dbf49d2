// Stands in for androidx.appcompat's AppCompatResources, a library served only as an AAR whose
// dependencies are not reachable here. Only the member the app calls.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {
    private AppCompatResources() {}

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
