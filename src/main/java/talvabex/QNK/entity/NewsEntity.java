/*
 * Holds one news item: ids and counters as ints starting at 0, and text fields as strings starting
 * empty.
 */
package talvabex.QNK.entity;

public class NewsEntity {
	public int NewsId = 0;
	public int OrganId = 0;
	public int ClassId = 0;
	public String NewsType = "";
	public String NewsTitle = "";
	public String Contents = "";
	public String Info = "";
	public int Click = 0;
	public String Creator = "";
	public String CreateTime = "";
	public int IsShow = 0;
	public int CommentCount = 0;
	public int GoodCount = 0;
	public int ShareCount = 0;
	public String IsDelete = "";
	public String ClassName = "";
	public String CreateTimeStr = "";
	public String NewsPicUrl = "";
}
