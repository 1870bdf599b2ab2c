/*
 * Sends a file's contents as the body of an HTTP POST on a background thread and hands the trimmed
 * response text to Callback on the UI thread. Credentials are read from Settings once in the
 * constructor, and doInBackground uses them to pick the Authorization header before posting. Only
 * a 200 reply yields body text; any other status or an exception yields an empty string, and
 * status records the HTTP code that was received. Callers override Callback to receive the result
 * and then call execute.
 */
package ralrevo.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostFile extends AsyncTask<Void, Void, String>
{
    private Settings settings;
    private String serverurl = "";
    private File requestfile = null;
    private String responsedata = "";

    /**
     * HTTP status code of the reply, written on the background thread; it stays 0 if the request
     * fails before a response arrives.
     */
    public int status = 0;

    private String username = "";
    private String password = "";
    private String fb_id = "";
    private String fb_token = "";

    public PostFile(Context context, File request, String url)
    {
        this.settings = new Settings(context);
        this.username = this.settings.getString("username");
        this.password = this.settings.getString("password");
        this.fb_id = this.settings.getString("fb_id");
        this.fb_token = this.settings.getString("fb_token");

        this.serverurl = url;
        this.requestfile = request;
        Log.e("PostFile", "constructor");
    }

    /**
     * Runs on the UI thread with doInBackground's result; exceptions thrown by an overridden
     * Callback are caught and logged, so they don't propagate out of the task.
     */
    protected void onPostExecute(String string)
    {
        try{
            Callback(string);
        } catch(Exception e) {
            Log.e("Callback exeption", String.valueOf(e.getMessage()));
        }
    }

    protected String doInBackground(Void... voids)
    {
        Log.d("PostFile", "doInBackground " + this.serverurl);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(this.serverurl);

        // The fb_id and fb_token pair is used only when both are non-empty. It is sent as Basic
        // auth with login "fb" and password "id:token", so the encoded text is fb:id:token.
        if(this.fb_id.compareTo("") != 0 && this.fb_token.compareTo("") != 0) {
            Log.d("post Authorization", "with FB");
            httppost.setHeader("Authorization", this.getB64Auth("fb", this.fb_id + ":" + this.fb_token));
        } else {
            Log.d("post Authorization", "with basic");
            httppost.setHeader("Authorization", this.getB64Auth(this.username, this.password));
        }

        String response = "";

        try {
            httppost.setEntity(new FileEntity(this.requestfile, "text"));
            HttpResponse tempresponse = httpclient.execute(httppost);
            this.status = tempresponse.getStatusLine().getStatusCode();
            Log.d("PostFile", "status " + this.status);

            if(this.status == 200) {
                // Each line is rejoined with a trailing newline, so trim removes the final one
                // along with any surrounding whitespace; a body of "ok\r\n" becomes "ok".
                this.responsedata = this.inputStreamToString(tempresponse.getEntity().getContent()).toString().trim();
                Log.d("PostFile", "responsedata " + this.responsedata);
                response = this.responsedata;
            } else {
                Log.d("PostFile", "ststus " + this.status
                    + "\n" + this.inputStreamToString(tempresponse.getEntity().getContent()).toString().trim());
            }

        } catch (ClientProtocolException e) {
            Log.e("PostFile exeption1", String.valueOf(e.getMessage()));
        } catch (IOException e) {
            Log.e("PostFile exeption2", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            Log.e("PostFile exeption3", String.valueOf(e.getMessage()));
        } finally {
            // Releases the client's connections whether the request succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    private String getB64Auth(String login, String pass)
    {
        String source=login+":"+pass;
        // NO_WRAP keeps line breaks out of the encoded value, since they would otherwise split the
        // header.
        String ret="Basic "+Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        return ret;
    }

    public void Callback(String response)
    {
// Overridden when instantiated
    }

    private StringBuilder inputStreamToString(InputStream is) throws IOException
    {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line + "\n");
            }
        } finally {
            rd.close();
        }
        // Return full string
        return total;
    }
};
