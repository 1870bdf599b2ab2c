package ralrevo.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * The dialog is shown in the constructor, so creating an instance is enough. It is usually an
 * anonymous subclass overriding Callback or CancelCallback.
 */
public class DialogMessage
{
	private AlertDialog dialog;
	private boolean answered = false;
    public Bundle returnValue;
    
    public void Callback(Bundle data)
    {
    	// Placeholder for overriding class
    }
    
    public void CancelCallback()
    {
    	// Placeholder for overriding class
    }
    
	public DialogMessage(Context context, String message, String button1, String button2, Bundle returnvalue)
	{
		// Create dialog
		returnValue = returnvalue;
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert);
		builder.setMessage(message);
		// Back dismisses the dialog without calling either callback.
		builder.setCancelable(true);
        // A null button text leaves that button out.
        if (button1 != null) builder.setPositiveButton(button1, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int id)
        	{
        		onPositiveButton();
			}
        });
        if (button2 != null) builder.setNegativeButton(button2, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int id)
        	{
        		answered = true;
        		dialog.dismiss();
        		CancelCallback();
			}
        });
		dialog = builder.create();
		
		// Show dialog
		dialog.show();
	}
	
	public DialogMessage(Context context, String message, String button1, String button2, Bundle returnvalue, int timeout)
	{
		// Create dialog
		this(context, message, button1, button2, returnvalue);
		
		// Set close delay
	    Handler handler;
	    handler = new Handler();
	    // timeout is in seconds, so 5 gives 5000 ms. Unless a button was tapped first, CancelCallback
	    // runs after the delay even if dismiss throws.
	    handler.postDelayed(new Runnable()
	    {
	             @Override
	             public void run()
	             {
	     		if (answered) return;
	     		try
	     		{
	            	 dialog.dismiss();
				}
	     		catch (Exception e) {}
				CancelCallback();
	             }
	    }, timeout * 1000);
	}
	
	private void onPositiveButton()
	{
		// Callback
		answered = true;
		Callback(returnValue);
	}
}
