package listeners;

/**
 * run is an empty default, so a subclass overrides it to act on startDuration.
 */
public class StartListener {
	public void run(int startDuration) {
		// do nothing
	}
}
