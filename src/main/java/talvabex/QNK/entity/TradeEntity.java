/*
 * Holds trade fields as strings, each starting empty.
 */
package talvabex.QNK.entity;

public class TradeEntity {
	public String out_trade_no = "";
	public String subject = "";
	public String body = "";
	public String total_fee = "";
}
