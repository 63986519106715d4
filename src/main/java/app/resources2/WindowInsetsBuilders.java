/*
 * Offers one static factory that returns a new WindowInsets.Builder.
 */
package app.resources2;

import android.view.WindowInsets;

public abstract class WindowInsetsBuilders {

    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();

    }
}
