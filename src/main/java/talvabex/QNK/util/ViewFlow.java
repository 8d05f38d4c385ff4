package talvabex.QNK.util;

/**
 * The horizontally switching view a FlowIndicator is bound to; it holds only what FlowIndicator
 * names.
 */
public class ViewFlow {

    /** What a FlowIndicator listens to. */
    public interface ViewSwitchListener {
    }
}
