/*
 * Activity base whose subclasses must implement BindView.
 */
package talvabex.QNK.activity;

import android.app.Activity;

public abstract class BaseActivity extends Activity
{
	abstract void BindView();
}
