/*
 * A Runnable on the view's own queue moves one page forward and posts itself again every INTERVAL
 * ms. Attaching to a window starts the chain; detaching or stopAutoScroll removes it.
 */
package talvabex.QNK.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose pages advance by themselves every few seconds until stopAutoScroll().
 */
public class AutoScrollViewPager extends ViewPager {
    static final long INTERVAL = 3000;
    private boolean autoScroll = true;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // With no adapter or only one page nothing moves, but the chain keeps running.
            if (autoScroll && getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            if (autoScroll) {
                postDelayed(this, INTERVAL);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            postDelayed(next, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    /**
     * Nothing sets autoScroll back to true, so after this a later attach does not restart the
     * scrolling.
     */
    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(next);
    }
}
