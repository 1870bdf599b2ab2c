/*
 * Runs a plain TCP server that pushes bundle data to connected clients as newline-terminated JSON.
 * startTCP starts a background thread that accepts sockets and wraps each one in a ClientThread
 * kept in the shared output list, and every method here locks that list before touching it. The
 * send methods choose, per client, between sending only what changed since the last delivered
 * bundle and sending the whole bundle. Each client writes through its own AsyncTask, and a client
 * whose write failed is closed and dropped the next time any send method walks the list.
 */
package net.ralrevo.share;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import util.BundleToJSON;

public class TCPServerDL extends ServerSocket implements Runnable {
	private Thread serverThread = null;
	private ArrayList<ClientThread> output = new ArrayList<ClientThread>();

		
	public TCPServerDL(int port) throws IOException {
		super(port);
	}

	@Override
	public void run() {
		Log.d("TCP Socket", "ServerThread.run");
		// Closing the server socket in stopTCP makes accept throw; the exception is printed and
		// this check then ends the loop.
		while(!isClosed()) {
			try {
				Socket client = accept(); 
				
				ClientThread t = new ClientThread(client);
				synchronized (output) {
					output.add(t);
				}
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
    public void startTCP() {
        Log.d("TCP Socket", "startTCP");
        
        serverThread = new Thread(this);
        serverThread.start();	
    }
    
    public void stopTCP() {
        Log.d("TCP Socket", "stopTCP");
        try {
        	synchronized (output) {
				for (int i=0; i<output.size(); i++) {
					ClientThread t = output.get(i);
					t.close();				
				}
				output.clear();
        	}
			close();	
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
    }
    
    public boolean hasNewConnections() {
    	synchronized (output) {
    		for (int i=0; i<output.size(); i++) {
    			ClientThread t = output.get(i);  
    			if (t.isNew) return true;
    		}
    	}
    	return false;
    }

	public void sendBundle(Bundle bundle) {
		Log.d("TCP Socket", "sendBundle ("+output.size()+") ");
		synchronized (output) {
			for (int i=0; i<output.size(); i++) {
				ClientThread t = output.get(i); 
				if (t.isRunning) {
					t.send(bundle, true);
				}else{
					t.close();
					output.remove(i);
					// Stepping the index back keeps the element that shifted into slot i from
					// being skipped: removing at i = 2 leaves i at 2 after the loop increment.
					i--;
				}
			}
		}
		
	}
	
	public void sendBundleToNewConnections(Bundle bundle) {
		Log.d("TCP Socket", "sendBundleToNewConnections ("+output.size()+") ");
		synchronized (output) {
			for (int i=0; i<output.size(); i++) {
				ClientThread t = output.get(i); 
				if (t.isRunning) {
					if (t.isNew) {
						// The client stays new until this full write completes; onPostExecute
						// clears isNew when it sees this flag.
						t.sendingToNew = true;
						t.send(bundle, false);
					}
				}else{
					t.close();
					output.remove(i);
					i--;
				}
			}
		}
		
	}

	public void sendBundleFull(Bundle bundle) {
		Log.d("TCP Socket", "sendBundleFull ("+output.size()+") ");
		synchronized (output) {
			for (int i=0; i<output.size(); i++) {
				ClientThread t = output.get(i); 
				if (t.isRunning) {
					t.send(bundle, false);
				}else{
					t.close();
					output.remove(i);
					i--;
				}
			}
		}
		
	}
	
	class ClientThread {
		boolean isRunning = true;
		boolean isNew = true;
		boolean sendingToNew = false;
		boolean sending = false;
		Socket client;
		OutputStreamWriter writer;
		Bundle bundle;
		Bundle pending;
		Task task;
		
	    ClientThread(Socket c) throws IOException {
    		client = c;
			client.setTcpNoDelay(true);
			client.setPerformancePreferences(0, 10, 0);
			// TCP_NODELAY sends small messages at once, the preferences rank latency above
			// connection time and bandwidth, and a zero linger makes close reset the connection
			// and drop unsent data.
			client.setSoLinger(true, 0);
    		writer = new OutputStreamWriter(new BufferedOutputStream(client.getOutputStream()));
    		isNew = true;
    		sendingToNew = false;
    	}
	    
	    public void send(Bundle b, boolean checkDelta) {
	    	if (b != null){
	    		// With checkDelta the bundle is cut down to values that differ from those already
	    		// delivered, and getDelta may return null.
	    		if (checkDelta) b = BundleToJSON.getDelta(bundle, b);
	    		// collect data queued while a previous write is still in progress
	    		if (pending == null) {
	    			pending = (b != null) ? new Bundle(b) : null;
	    		}else{
	    			pending.putAll(b);
	    		}
				// Only one Task runs per client at a time; data merged into pending while a write
				// is in flight goes out with the next send call after that write finishes.
				if (!sending) {
					sending = true;
			    	task = new Task();
			    	task.execute(new Bundle[]{pending});
		    		pending = null;
				}
	    	}
	    }
	    
		public void close() {
			try {task.cancel(true);} catch (Exception e) {Log.d("TCP Socket", "closing task error"+e.toString());e.printStackTrace();}
			try {client.close();} catch (Exception e) {Log.d("TCP Socket", "closing client error"+e.toString());e.printStackTrace();}
		}
	    
	    class Task  extends AsyncTask<Bundle, Void, Bundle> { 

	    	@Override
	    	protected Bundle doInBackground(Bundle... params) {        
	    		try {
	        		String message = BundleToJSON.toString(params[0]);
	        		Log.d("TCP Socket","message "+message);
					writer.write(message+"\n");
					writer.flush();
						
				} catch (Exception e) {
					Log.d("TCP Socket","message error"+e.toString());
					e.printStackTrace();
					// Marks the client dead so the next send method on the server closes it and
					// removes it.
					isRunning = false;
				}       		
	    		
	    		if (!isRunning) {
	        		close();
	        	}
	    		
	    		return params[0];
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Bundle result) {
	    		super.onPostExecute(result);
		    	// Runs on the main thread and merges the written bundle into bundle, so later
		    	// deltas are taken against everything delivered so far.
		    	if (result != null) {
		    		if (bundle == null) {
		    			bundle = result;
		    		}else{
		    			bundle.putAll(result);
		    		}
		    	}
	    		if (sendingToNew) isNew = false;
	    		sending = false;
	    	}
	    }	    
	}
}
