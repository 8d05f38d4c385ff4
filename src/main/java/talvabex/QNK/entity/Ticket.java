package talvabex.QNK.entity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Saved login state. parse never sets PassWord, SessionId or chkAutoLogin, so callers fill those
 * in. A reply without a username or with a non-numeric userId fails to parse.
 */
public class Ticket {
    public int UserId = 0;
    public String UserName = "";
    public String Nickname = "";
    public String Name = "";
    public String Email = "";
    public String Grade = "";
    public String Gender = "";
    public String HeadUrl = "";
    public String Telephone = "";
    public String SessionId = "";
    public Boolean chkAutoLogin = false;
    public String PassWord = "";
    public String leagueMemberId = "";
    
    
    @SuppressWarnings("unchecked")
    public static Ticket parse(String desText) throws ParseException {
	Ticket ticket = new Ticket();

	try {
		Object jsonContent = new JSONParser().parse(desText);

		JSONObject entity = (JSONObject) jsonContent;
		ticket.UserName = entity.get("username").toString();
		
		ticket.Nickname = (entity.get("nickname") == null) ? "" : entity.get("nickname").toString();
		ticket.Name = (entity.get("name") == null) ? "" : entity.get("name").toString();
		ticket.Email = (entity.get("email") == null) ? "" : entity.get("email").toString();
		ticket.Grade = (entity.get("grade") == null) ? "" : entity.get("grade").toString();
		ticket.Gender = (entity.get("gender") == null) ? "" : entity.get("gender").toString();
		ticket.HeadUrl = (entity.get("headUrl") == null) ? "" : entity.get("headUrl").toString();
		ticket.Telephone = (entity.get("telephone") == null) ? "" : entity.get("telephone").toString();
		// A non-numeric userId throws here, and parse then fails as a whole.
		ticket.UserId = (entity.get("userId") == null) ? 0 : Integer.parseInt(entity.get("userId").toString());
		ticket.leagueMemberId = (entity.get("leagueMemberId") == null) ? "" : entity.get("leagueMemberId").toString();
	}catch(Exception e){
	    throw new ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION, e);
	}
	return ticket;
    }
}
