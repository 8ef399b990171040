package imaging;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.welvidex.ebooklib.R;

/**
 * Glide settings shared by the cover and logo images: the placeholder cover while loading and on
 * failure, and a cross-fade when the image arrives.
 */
public class ImageOptions {

    public static RequestOptions defaultOptions() {
        return new RequestOptions().placeholder(R.drawable.img_placeholder_cover).error(R.drawable.img_placeholder_cover);
    }

    public static DrawableTransitionOptions defaultTransition() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
