package layer;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the reader's overlay layers: a FrameLayout that the reader adds over its page view and
 * fills with its own content.
 */
public class BaseLayer extends FrameLayout {

    public BaseLayer(Context context) {
        super(context);
    }
}
