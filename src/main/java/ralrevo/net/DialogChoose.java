/*
 * Builds and shows a single-choice alert dialog as soon as it is constructed, so callers subclass
 * it inline and override only the callbacks they need. The index last tapped is kept in value,
 * starting at selectedIndex; OK passes it to both Callback overloads, the second along with the
 * bundle given at construction. Cancel and the back key both run CancelCallback, and the optional
 * neutral button runs NeutralCallback.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

@SuppressLint("InlinedApi")
public class DialogChoose {
	private int value;
	public Bundle returnValue;
	public DialogChoose(Context context, String title, final String items[],
			int selectedIndex, final String neutralbutton, Bundle bundle) {
		value = selectedIndex;
		returnValue = bundle;
		Resources res = context.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alert);
		alert.setTitle(title);
		alert.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// A tap only records the row; nothing is reported until OK.
						value = item;
					}
				});
		alert.setPositiveButton(res.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("Dialog", "positive");
						dialog.dismiss();
						onPositiveButton();
					}
				});
		// The neutral button exists only when a label is given.
		if (neutralbutton != null) {
			alert.setNeutralButton(neutralbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.d("Dialog", "neutral");
							dialog.dismiss();
							onNeutralButton();
						}
					});
		}
		alert.setNegativeButton(res.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("Dialog", "negative");
						dialog.dismiss();
						// Exceptions thrown by an override are caught and dropped, here and in the
						// cancel listener.
						try { CancelCallback(); }
						catch (Exception e) {};
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.d("Dialog", "cancel");
				dialog.dismiss();
				try { CancelCallback(); }
				catch (Exception e) {};
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	/**
	 * The shorter constructors pass null for whichever of the neutral label and bundle they omit.
	 */
	public DialogChoose(Context context, String title, final String items[], int selectedIndex)
	{
		this(context, title, items, selectedIndex, null, null);
	}
	
	public DialogChoose(Context context, String title, final String items[], int selectedIndex, String neutralbutton)
	{
		this(context, title, items, selectedIndex, neutralbutton, null);
	}
	
	public DialogChoose(Context context, String title, final String items[], int selectedIndex, Bundle bundle)
	{
		this(context, title, items, selectedIndex, null, bundle);
	}
	
	public void Callback(int selectedIndex) { }
	
	public void Callback(int selectedIndex, Bundle bundle) { }
	
	public void CancelCallback() { }

	public void NeutralCallback() { }
	
	private void onPositiveButton() {
		// Both overloads run, in this order; the bundle is null unless one was supplied.
		Callback(value);
		Callback(value, returnValue);
	}
	private void onNeutralButton() {
		NeutralCallback();
	}
}
