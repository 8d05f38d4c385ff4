/*
 * Plays a frame animation once and reports its start and end through callbacks posted to the
 * view's message queue. The end is not read from the drawable. It is estimated as the sum of the
 * frame durations and scheduled with postDelayed. Only the latest end callback is kept, so loading
 * again cancels the earlier one.
 */
package talvabex.QNK.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays an animation-list drawable once and tells a listener, on the UI thread,
 * when it starts and when its last frame has shown.
 */
public class AnimationImageView extends ImageView {

	public interface OnFrameAnimationListener {
		void onStart();

		void onEnd();
	}

	private Runnable pendingEnd;

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAnimation(int resId) {
		loadAnimation(resId, null);
	}

	public void loadAnimation(int resId, final OnFrameAnimationListener listener) {
		// Drops the end callback of an animation that is still playing, so onEnd is never heard
		// for one that was replaced before it finished.
		if (pendingEnd != null) {
			removeCallbacks(pendingEnd);
			pendingEnd = null;
		}
		setImageResource(resId);
		Drawable drawable = getDrawable();
		long duration = 0;
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable) drawable;
			animation.setOneShot(true);
			animation.stop();
			animation.start();
			for (int i = 0; i < animation.getNumberOfFrames(); i++) {
				// Example: frames of 100, 100 and 200 ms give a duration of 400, so onEnd is
				// posted 400 ms after loading. A drawable that is not an AnimationDrawable leaves
				// 0, and onEnd follows at once.
				duration += animation.getDuration(i);
			}
		}
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
				}
			});
			pendingEnd = new Runnable() {
				@Override
				public void run() {
					pendingEnd = null;
					listener.onEnd();
				}
			};
			postDelayed(pendingEnd, duration);
		}
	}
}
