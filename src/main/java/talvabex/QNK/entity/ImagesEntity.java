/*
 * Holds one image URL; the constructor sets only imgUrl and leaves id empty.
 */
package talvabex.QNK.entity;

public class ImagesEntity {
	public String imgUrl = "";
	public String id = "";
	public ImagesEntity(String url){
		imgUrl = url;
	}
}
