package app.license;

import com.fsecure.ms.windstream.R;

/** Product features with their enabled and visible flags. */
public enum ProductFeature {
    FINDER(R.bool.finder_enabled, R.bool.finder_visible);

    public final int enabledResId;
    public final int visibleResId;

    ProductFeature(int enabledResId, int visibleResId) {
        this.enabledResId = enabledResId;
        this.visibleResId = visibleResId;
    }
}
