/*
 * Holds one payment record; isChecked is a boxed Boolean starting false.
 */
package talvabex.QNK.entity;

public class PayEntity {
	public String id = "";
	public String content = "";
	public String amount = "";
	public String status = "";
	public String payTime = "";
	public Boolean isChecked = false;
}
