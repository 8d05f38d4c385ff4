/*
 * Holds one message's fields as strings, each starting empty.
 */
package talvabex.QNK.entity;

public class MessageEntity {
    public String id="";
    public String content="";
    public String title="";
    public String status="";
    public String sendTime="";
}
