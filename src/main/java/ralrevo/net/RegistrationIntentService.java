/*
 * Fetches a GCM registration token on the IntentService worker thread and posts it to the tracking
 * server's notification endpoint, logging the reply or the error. If fetching the token throws,
 * nothing is posted.
 */
package ralrevo.net;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService  extends IntentService
{
    public RegistrationIntentService()
    {
        super("SRGCM");
        Log.d("SRGCM", "RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is why it runs in onHandleIntent rather than
            // on the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            sendRegistrationToServer(token);

        } catch (Exception e) {
            // Registration failed; nothing is sent
        }
    }

    private void sendRegistrationToServer(String token)
    {
        Post postNotification = new Post(this, token, RalreVo.TRACKING_URL + "notification.php") {
            @Override
            public void Callback(String response)
            {
                Log.d("SRGCM", "Registration response:" + response);
            }

            @Override
            public void ErrorCallback(String response)
            {
                Log.d("SRGCM", "Registration error:" + response);
            }
        };

        // The Callback and ErrorCallback overrides here only log the outcome.
        postNotification.execute();
    }
}
