/*
 * Runs a WebSocket server, built on the Java-WebSocket library, that pushes bundle data to clients
 * as JSON text frames. onOpen and onClose keep the connections list in step with the library's
 * sockets, and each access to that list synchronizes on it. The three send methods mirror the TCP
 * server: changes only, the full bundle to new clients, or the full bundle to all. Each
 * ClientConnection remembers the last bundle it sent, which is what changes are measured against.
 * Incoming messages are only logged.
 */
package net.ralrevo.share;

import android.os.Bundle;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import util.BundleToJSON;

public class WebSocketData extends WebSocketServer {
	private ArrayList<ClientConnection> connections; 

	public WebSocketData(int port) throws UnknownHostException {
		super(new InetSocketAddress(port));
		connections = new ArrayList<ClientConnection>();
		Log.d("WebSocketData","init port "+port);
	}

	public WebSocketData(InetSocketAddress address) {
		super(address);
		connections = new ArrayList<ClientConnection>();
		Log.d("WebSocketData","init address "+address.toString());
	}

	@Override
	public void onOpen( WebSocket conn, ClientHandshake handshake ) {
		synchronized (connections) {
			connections.add(new ClientConnection(conn));
		}
		Log.d("WebSocketData","onOpen "+conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
		removeWebSocketConnection(conn);
		Log.d("WebSocketData","onClose "+conn.getRemoteSocketAddress());
	}

	@Override
	public void onMessage( WebSocket conn, String message ) {
		Log.d("WebSocketData","onMessage "+conn.getRemoteSocketAddress()+" "+message);
	}

	@Override
	public void onError( WebSocket conn, Exception ex ) {
		ex.printStackTrace();
	}


	public boolean hasNewConnections() {
		synchronized (connections) {
			for (ClientConnection c : connections) {
				if (c != null) {
					// A connection stops counting as new as soon as any send method reaches it.
					if (c.isNew) return true;
				}
			}
		}
		return false;
	}

	public void sendBundle(Bundle bundle) {
		Log.d("WebSocketServer","message ("+connections.size()+") ");
		synchronized (connections) {
			for (ClientConnection c : connections) {
				if (bundle != null) {
					c.send(bundle, true);
				}
			}
		}
	}

	public void sendBundleToNewConnections(Bundle bundle) {
		Log.d("WebSocketServer","message ("+connections.size()+") ");
		synchronized (connections) {
			for (ClientConnection c : connections) {
				if (c.isNew) {
					if (bundle != null) {
						c.send(bundle, false);
					}
				}
			}
		}
	}

	public void sendBundleFull(Bundle bundle) {
		Log.d("WebSocketServer","message NO DELTA ("+connections.size()+") ");

		synchronized (connections) {
			for (ClientConnection c : connections) {
				if (bundle != null) {
					c.send(bundle, false);
				}
			}
		}
	}

	private void removeWebSocketConnection(WebSocket socket) {
		synchronized (connections) {
			for (ClientConnection c : connections) {
				if (c.socket == socket) {
					connections.remove(c);
					// Leaving the loop right after the removal keeps the for-each from advancing
					// its iterator over a modified list.
					break;
				}
			}
		}
	}

	class ClientConnection {
		boolean isNew = true;
		WebSocket socket;
		Bundle bundle;

		public ClientConnection(WebSocket s) {
			socket = s;
			// Starts from an empty bundle, so the first delta is taken against no delivered
			// values.
			bundle = new Bundle();
			isNew = true;
		}

		public void send(Bundle b, boolean checkDelta) {
			// Cleared before anything is written, so a connection reached once by sendBundle is
			// skipped by sendBundleToNewConnections afterwards.
			isNew = false;
			if (checkDelta) {
				// only send the values that changed since the last message
				Bundle delta = BundleToJSON.getDelta(bundle, b);
				// A null delta means nothing changed, so nothing is sent and the remembered bundle
				// stays as it was.
				if (delta != null) {
					String json = BundleToJSON.toString(delta);
					Log.d("WebSocketServer","send1 "+checkDelta+" ("+socket.getRemoteSocketAddress()+") "+json);
					this.socket.send(json);
					Log.d("WebSocketServer","send2 "+checkDelta+" ("+socket.getRemoteSocketAddress()+") "+json);
					// Stores the full new bundle rather than the delta, so the next comparison
					// uses the latest complete state.
					bundle = b;
				}
			}else{
				String json = BundleToJSON.toString(b);
				Log.d("WebSocketServer","send1 "+checkDelta+" ("+socket.getRemoteSocketAddress()+") "+json);
				this.socket.send(json);
				Log.d("WebSocketServer","send2 "+checkDelta+" ("+socket.getRemoteSocketAddress()+") "+json);
				bundle = b;
			}
		}
	}
}
