/*
 * Error reply with a numeric Code and a Message, read from and written to JSON under those two
 * keys.
 */
package talvabex.QNK.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ResponseError extends BaseEntity implements Serializable{

    public Integer Code;
    public String Message;
    
    public static ResponseError parseJson(String json){
	// Both key names must appear after the first character before any parsing is tried.
	if(json != null && json.indexOf("Code") > 0 && json.indexOf("Message") > 0){
		Object jsonContent = null;
		try {
			jsonContent = new JSONParser().parse(json);
			
			JSONObject obj = (JSONObject)jsonContent;
			// Only an object with exactly two keys counts, so a larger reply that merely contains
			// these words is not an error. For example, {"Code":5,"Message":"x"} gives Code 5.
			if(obj.size() ==  2){
				ResponseError e = new ResponseError();
				e.Code = BaseEntity.parseInt(obj.get("Code"));
				e.Message = (String)obj.get("Message");
					
				if(e.Code != null || e.Message != null)	return e;		
			}
		} catch (ParseException | ClassCastException e) {
			Utility.printStackTrace(e);
		}
	}
    	
	return null;
    }
 
    @SuppressWarnings("unchecked")
    public String toJson(){
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("Code", Code);
	map.put("Message", Message);
		
	return JSONObject.toJSONString(map);
    }
 
    @Override
    public String toString(){
	return toJson();
    }
}
