/*
 * Sends one HTTP POST with a UTF-8 body to a given URL on an AsyncTask worker and passes the
 * trimmed response to Callback on the UI thread. The constructor reads the request, the URL and
 * the credentials from Settings. doInBackground sends the request and sets status and error, and
 * onPostExecute forwards the result only when error is false. Subclasses override Callback and
 * ErrorCallback; ErrorCallback is called from doInBackground, so it runs on the worker thread.
 */
package ralrevo.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Post extends AsyncTask<Void, Void, String>{
	private String serverurl = "";
	private String requestdata = "";
	private String responsedata = "";
	/**
	 * HTTP status code of the response; stays 0 when no response arrives.
	 */
	public int status = 0;
	public boolean error = false;

	private String username = "";
	private String password = "";
	private String fb_id = "";
	private String fb_token = "";
	private Settings settings;

	public Post(Context context, String request, String url) {
		status = 0;
		this.settings = new Settings(context);
		this.username = settings.getString("username");
		this.password = settings.getString("password");
		this.fb_id = settings.getString("fb_id");
		this.fb_token = settings.getString("fb_token");
		serverurl = url;
		requestdata = request;

		Log.d("post request " + serverurl, requestdata);
	}

	protected void onPostExecute(String result) {
		// Exceptions thrown by Callback are caught and ignored here.
		if (!error) {
			try {
				Log.d("post response " + serverurl, result);
				Callback(result);
			}
			catch (Exception e) {}
		}
	}

	protected String doInBackground(Void... arg0) {
		Log.d("post", "---------------------------------------------");
		error = false;

		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(serverurl);

		// The stored id and token are used only when both are non-empty; they are sent as Basic
		// credentials with login "fb" and password "id:token".
		if (fb_id.compareTo("") != 0 && fb_token.compareTo("") != 0) {
			Log.d("post Authorization", "with FB");
			httppost.setHeader("Authorization", getB64Auth("fb", fb_id + ":" + fb_token));
		} else {
			Log.d("post Authorization", "with basic");
			httppost.setHeader("Authorization", getB64Auth(username, password));
		}
		
		try {
			httppost.setEntity(new StringEntity(requestdata, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			status = response.getStatusLine().getStatusCode();
			// Each line gets a trailing newline while it is read; trim removes the last one and
			// any surrounding whitespace.
			responsedata = inputStreamToString(response.getEntity().getContent()).toString().trim();
		} catch (ClientProtocolException e) {
			Log.d("post doInBackground error1", String.valueOf(e));
			error = true;
			ErrorCallback(e.getMessage());
		} catch (IOException e) {
			Log.d("post doInBackground error2", String.valueOf(e));
			error = true;
			ErrorCallback(e.getMessage());
		} catch (Exception e) {
			Log.d("post doInBackground error3", String.valueOf(e));
			error = true;
			ErrorCallback(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// On failure this is still the empty string it started as.
		return responsedata;
	}

	private String getB64Auth (String login, String pass) {
	    String source = login + ":" + pass;
	    // NO_WRAP keeps the encoded value on one header line; getBytes uses the platform default
	    // charset.
	    String ret = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
	    return ret;
	} 	
	
	public void Callback (String result) {
	}

	public void ErrorCallback (String result) {
	}

	private StringBuilder inputStreamToString(InputStream is) throws IOException{
		String line = "";
		StringBuilder total = new StringBuilder();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line + "\n");
			}
		} finally {
			rd.close();
		}
		return total;
	}
}
