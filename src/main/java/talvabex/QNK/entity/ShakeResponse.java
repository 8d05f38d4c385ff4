/*
 * Holds errno, errmsg and seq as strings, all null until set.
 */
package talvabex.QNK.entity;

public class ShakeResponse {
	public String errno;
	public String errmsg;
	public String seq;
}
