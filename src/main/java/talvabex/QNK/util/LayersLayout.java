/*
 * Adds nothing to FrameLayout; the two-argument constructor lets layout XML inflate it.
 */
package talvabex.QNK.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer laid over a screen's content; the screens only show and hide it.
 */
public class LayersLayout extends FrameLayout {
    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
