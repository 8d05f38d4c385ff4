/*
 * Holds one transfer record: outgoing and incoming organisations and dates, result and status, all
 * as strings starting empty.
 */
package talvabex.QNK.entity;

public class TransferEntity {
    public String id="";
    public String outOrg="";
    public String outDate="";
    public String inOrg="";
    public String inDate="";
    public String inResult="";
    public String processor="";
    public String selfReceive="";
    public String memo="";
    public String status="";
}
