// Stand-in for the android-gif-drawable library's view: a plain ImageView that shows what it is
// given, such as the first frame from the GifDrawable stand-in.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
