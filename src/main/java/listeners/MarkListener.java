/*
 * Callback for a mark item; the default run does nothing and returns false.
 */
package listeners;

import items.MarkItem;

public class MarkListener {
	public boolean run(MarkItem markItem) {
		return false;
	}
}
