package listeners;

/**
 * run is an empty default, so a subclass overrides it to handle the response.
 */
public class ResponseCallback {
	public void run(String response) {
		// do nothing
	}
}
