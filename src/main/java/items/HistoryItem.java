/*
 * Plain record of one history entry, with public fields and zero defaults.
 */
package items;

public class HistoryItem{
	public String filename = "";
	public Long timestart = (long) 0;
	public Long timefinish = (long) 0;
	public float distance = (float) 0;
	public boolean uploaded = false;
	public boolean current = false;
}
