/*
 * Pairs an organisation id with its name, both set by the constructor.
 */
package talvabex.QNK.entity;

public class OrgsEntity {
    public String id = "";
    public String orgName = "";
	public OrgsEntity(String id, String orgName){
		this.id = id;
		this.orgName = orgName;			
	}
}
