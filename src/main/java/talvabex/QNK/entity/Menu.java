/*
 * Holds a menu entry's id and name, both set by the constructor.
 */
package talvabex.QNK.entity;

public class Menu {
    public String id = "";
    public String name = "";

    public Menu(String id, String name) {
	this.id = id;
	this.name = name;
    }
}
