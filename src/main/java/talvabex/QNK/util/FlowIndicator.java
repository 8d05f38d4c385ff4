/*
 * Listener for ViewFlow switches that also tracks scrolling position.
 */
package talvabex.QNK.util;


public interface FlowIndicator extends ViewFlow.ViewSwitchListener{

    public void setViewFlow(ViewFlow view);

    public void onScrolled(int h, int v, int oldh, int oldv);
}
