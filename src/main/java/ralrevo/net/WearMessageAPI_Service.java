package ralrevo.net;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Allows wearable device to use message rather than datapath
 * 
 *
 */
public class WearMessageAPI_Service extends WearableListenerService {
	
	// Messenger to/from core service
	Messenger coreService = null;
	final Messenger coreMessenger = new Messenger(new IncomingHandler());
	// coreConnection status
	boolean coreBound;	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gms.wearable.WearableListenerService#onMessageReceived(com.google.android.gms.wearable.MessageEvent)
	 * message received from MessageApi
	 * check that ralrevo service is running, if not start and bind to it
	 */
	
	public void onMessageReceived(MessageEvent messageEvent) {
		// Only "/open" is handled here; every other path gets the default listener behaviour.
		if (messageEvent.getPath().equals("/open")) {
			Log.w("WearMessagesAPI_Service", "openning");
			//start the service if not running
			if (!RalreVoService.isRunning()) {
				// Starting the service before binding keeps it running after this listener unbinds
				// or is destroyed.
				startService (new Intent(this, RalreVoService.class));
				doBindService();
			}			
		} else super.onMessageReceived(messageEvent);
	}
	
	/**
	 * Bind to the ralrevo core service
	 */
	void doBindService() {
		// coreBound records that a bind was requested, not that onServiceConnected has run, so
		// coreService may still be null.
		bindService(new Intent(this, RalreVoService.class), coreConnection, Context.BIND_AUTO_CREATE);
		coreBound = true;
	}
	
	/**
	 * Handler of incoming messages from service.
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 101 and 102 are consumed without action; any other code goes to the default
			// Handler handling.
			case RalreVoService.RESPONSE_REGISTER:
			case RalreVoService.RESPONSE_UNREGISTER:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Class for interacting with the Core service interface
	 */
	private ServiceConnection coreConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the object we can use to
	        // interact with the service.
	        coreService = new Messenger(service);
	        try {
	            Message msg = Message.obtain(null, RalreVoService.REQUEST_REGISTER);
	            // replyTo lets the core service send its replies to IncomingHandler.
	            msg.replyTo = coreMessenger;
	            coreService.send(msg);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even
	            // do anything with it; we can count on soon being
	            // disconnected (and then reconnected if it can be restarted)
	            // so there is no need to do anything here.
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        coreService = null;
	    }
	};
}
