/*
 * The popup is built on the first showPopup from the view set at that time, then reused, and opens
 * full width at the bottom of the root view. While it is open the row shows pressBg, and onDismiss
 * puts normalBg back. setEnabled and SetEnable both update the enable flag, so a disabled row
 * opens nothing.
 */
package talvabex.QNK.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.dravovia.qnk.R;

/**
 * A row that opens a popup holding the view given to setPopupView when it is tapped or when
 * showContextMenu() is called. Its popupbtn attributes give the backgrounds for the closed and the
 * open state.
 */
public class PopupButton extends LinearLayout implements PopupWindow.OnDismissListener {
	private final int normalBg;
	private final int pressBg;
	private View popupView;
	private PopupWindow popupWindow;
	private boolean enable = true;

	public PopupButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.popupbtn);
		// A missing attribute gives 0, and 0 means the background is left as it is.
		normalBg = ta.getResourceId(R.styleable.popupbtn_normalBg, 0);
		pressBg = ta.getResourceId(R.styleable.popupbtn_pressBg, 0);
		ta.recycle();
		if (normalBg != 0) {
			setBackgroundResource(normalBg);
		}
		setClickable(true);
	}

	public void setPopupView(View view) {
		popupView = view;
	}

	/** A tap opens the popup; the screen's own click listener, if any, is told too. */
	@Override
	public boolean performClick() {
		showPopup();
		// Returns the result of the normal click handling, not whether the popup opened.
		return super.performClick();
	}

	@Override
	public boolean showContextMenu() {
		return showPopup();
	}

	boolean showPopup() {
		// Without a view, or when disabled, nothing opens and the background does not change.
		if (!enable || popupView == null) {
			return false;
		}
		if (popupWindow == null) {
			// Focusable, so the popup takes key and touch input while open; it keeps this first
			// view even if setPopupView is called later.
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(this);
		}
		if (pressBg != 0) {
			setBackgroundResource(pressBg);
		}
		popupWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
		return true;
	}

	public void hidePopup() {
		// Does nothing when the popup was never built or is already closed.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		if (normalBg != 0) {
			setBackgroundResource(normalBg);
		}
	}

	public void SetEnable(boolean enable) {
		setEnabled(enable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enable = enabled;
	}
}
