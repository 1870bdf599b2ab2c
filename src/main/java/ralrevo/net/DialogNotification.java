/*
 * Shows the page named by the "url" intent extra in a WebView; without the extra the view stays
 * blank. The WebViewClient loads every link the page follows into the same WebView and returns
 * true, so navigation never leaves this screen.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DialogNotification extends Activity
{

	private Resources res;

	public WebView message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DialogNotification", "onCreate " + (savedInstanceState == null));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

		res = this.getResources();
		message = (WebView) findViewById(R.id.webMessage);
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true; // always handle it
			}
		};
		message.setWebViewClient(webViewClient);

		if (this.getIntent().hasExtra("url")) {
			Log.d("www", getIntent().getStringExtra("url"));
			message.loadUrl(getIntent().getStringExtra("url"));
		}

	}

}
