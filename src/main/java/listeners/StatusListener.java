package listeners;

/**
 * run is an empty default, so a subclass overrides it to act on statusLocation.
 */
public class StatusListener {
	public void run(int statusLocation) {
		// do nothing
	}
}
