/*
 * Holds one punishment record as strings. getStatusText maps the audit codes Y, D, R and N to
 * fixed labels, and any other code to an empty string.
 */
package talvabex.QNK.entity;

public class PunishesEntity {
    public String id = "";
    public String grade = "";
    public String gradeText = "";
    public String org = "";
    public String content = "";
    public String contentText = "";
    public String punishTime = "";
    public String imgUrls = "";
    public String auditStatus = "";
    public String getStatusText(){
    	String ret = "";
    	// auditStatus must not be null, because equals is called on it.
    	if(auditStatus.equals("Y")){
    		ret = "审核通过";
    	}else if(auditStatus.equals("D")){
    		ret = "待审核";
    	}else if(auditStatus.equals("R")){
    		ret = "退回重填";
    	}else if(auditStatus.equals("N")){
    		ret = "审核不通过";
    	}    	
    	return ret;    	
    }
}
