/*
 * Binds to RalreVoService and talks to it through Messengers. The service's Messenger arrives in
 * onServiceConnected, and every outgoing message carries the client's Messenger in replyTo so that
 * replies come back to it. bound records whether doBindService was called, while service is
 * non-null only between connection and disconnection, and both must hold for a command to be sent.
 * Calls are expected in the order doBindService, then doServiceMessage any number of times, then
 * doUnbindService.
 */
package ralrevo.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Bridges a client Messenger to RalreVoService: it registers on connect, unregisters before
 * unbinding, and forwards commands while connected.
 */
public class RalreVoServiceListener
{
    private Context context;
    private boolean bound;
    private Messenger service = null;
    private final Messenger messenger;

    public RalreVoServiceListener(Context context, Messenger messenger)
    {
        this.context = context;
        this.messenger = messenger;
    }

    public void doBindService()
    {
        this.context.bindService(new Intent(this.context, RalreVoService.class), coreConnection, Context.BIND_AUTO_CREATE);
        // bound is set before the connection is established, so commands sent before
        // onServiceConnected runs are dropped because service is still null.
        this.bound = true;
        Log.d("Results", "Service binding");
    }

    public void doUnbindService()
    {
        if (this.bound) {
            if (service != null) {
                try {
                    // 2: unregister this client
                    Message msg = Message.obtain(null, RalreVoService.REQUEST_UNREGISTER);
                    msg.replyTo = this.messenger;
                    service.send(msg);
                } catch (RemoteException e) {
                }
            }
            // Detach our existing connection.
            this.context.unbindService(coreConnection);
            this.bound = false;
            Log.d("Results", "Service unbinding");
        }
    }

    public void doServiceMessage(int message, int status, Bundle bundle)
    {
        Log.d("Results", "Service command");
        if (this.bound) {
            if (service != null) {
                try {
                    // status travels as arg1 and arg2 is always 0; a failure to deliver is ignored
                    // without notice.
                    Message msg = Message.obtain(null, message, status, 0);
                    if(bundle != null) {
                        msg.setData(bundle);
                    }
                    msg.replyTo = this.messenger;
                    service.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }

    private ServiceConnection coreConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Runs on each connection, so the client registers again after the service is
            // restarted.
            RalreVoServiceListener.this.service = new Messenger(service);
            try {
                // 1: register this client
                Message msg = Message.obtain(null, RalreVoService.REQUEST_REGISTER);
                msg.replyTo = messenger;
                RalreVoServiceListener.this.service.send(msg);
            } catch (RemoteException e) {
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process dies; clearing service stops commands from being
            // sent until the system reconnects.
            RalreVoServiceListener.this.service = null;
        }
    };
};
