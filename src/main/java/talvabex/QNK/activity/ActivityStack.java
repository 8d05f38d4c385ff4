/*
 * Abstract ActivityGroup that shows one child activity at a time inside the LinearLayout a
 * subclass returns from getMainView. Children are tracked in a stack of tag and view pairs.
 * addView starts a child through the LocalActivityManager, swaps its view in and pushes it. pop
 * destroys the top child and shows the one below, clearStack keeps only the bottom child, and
 * clearAll destroys every child. onCreate must run first, since it creates the stack.
 */
package talvabex.QNK.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Stack;

import talvabex.QNK.entity.StackElement;

public abstract class ActivityStack extends ActivityGroup
{
	Stack<StackElement> stack;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		stack = new Stack<StackElement>();
	}

	void addView(Intent intent, String id)
	{
		// The tag is the LocalActivityManager id; the Class overload uses the class name, so each
		// class gets one fixed id.
		String tag = id;
		getMainView().removeAllViews();
		View view = getLocalActivityManager().startActivity(tag,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		// 将view加入主视图
		getMainView().addView(view,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		getMainView().requestFocus();

		StackElement component = new StackElement(tag, view);
		// 将stackView压栈
		stack.add(component);
	}

	void addView(Context context, Class<?> clazz)
	{
		Intent intent = new Intent(context, clazz);
		addView(intent, clazz.getName());
	}

	/**
	 * Returns the size after popping; with one element it only shows that element again, so the
	 * bottom child is never destroyed here.
	 */
	int pop()
	{
		StackElement component = null;
		int size = stack.size();
		if (size > 1)
		{
			StackElement old = stack.pop();
			getLocalActivityManager().destroyActivity(old.getTag(), true);
			component = stack.peek();
		} else if (size == 1)
		{
			component = stack.peek();
		}
		getMainView().removeAllViews();
		getMainView().addView(component.getView());
		getMainView().requestFocus();
		return stack.size();
	}

	void clearStack()
	{
		int size = stack.size();
		if (size > 1)
		{
			// 清除除首页以外的所有activity
			for (int i = 0; i < size - 1; i++)
			{
				// Each pop destroys the top child and shows the one below it.
				pop();
			}
		}
	}

	/**
	 * Destroys all children as finishing but leaves the main view's current content in place.
	 */
	void clearAll()
	{
		StackElement component;
		int size = stack.size();
		if (size > 0)
		{
			// 清除所有activity
			for (int i = 0; i < size; i++)
			{
				component = stack.pop();
				getLocalActivityManager().destroyActivity(component.getTag(),true);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		return super.dispatchKeyEvent(event);
	}
	
	abstract LinearLayout getMainView();
}
