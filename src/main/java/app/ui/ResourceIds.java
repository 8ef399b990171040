package app.ui;

import android.view.View;

/**
 * View ids of the thumbnail item that ThumbnailAdapter builds in code: the page image and the
 * bookmark mark shown over it.
 */
public class ResourceIds {

    public static final int thumbnailImage = View.generateViewId();

    public static final int pageMark = View.generateViewId();
}
