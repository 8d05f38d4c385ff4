/*
 * An immutable pair of a tag and a view, both fixed at construction and only read afterwards.
 */
package talvabex.QNK.entity;

import android.view.View;

/**
 * One child activity of an ActivityStack: its tag in the local activity manager and its view.
 */
public class StackElement {
	private final String tag;
	private final View view;

	public StackElement(String tag, View view) {
		this.tag = tag;
		this.view = view;
	}

	public String getTag() {
		return tag;
	}

	public View getView() {
		return view;
	}
}
