package items;

/**
 * Row of the lists and spinners: id, title, value text and icon. next marks the current leg,
 * isactive a selected row; both are shown highlighted.
 */
public class ListItem {

	public String id;
	public String title;
	public String value;
	public int icon;
	public boolean next = false;
	public boolean isactive = false;

	public ListItem(String id, String title, String value, int icon) {
		this.id = id;
		this.title = title;
		this.value = value;
		this.icon = icon;
	}

	public ListItem(String id, String title, String value, int icon, boolean next) {
		this(id, title, value, icon);
		this.next = next;
	}
}
