/*
 * Shows a multi-choice alert dialog from its constructor and keeps the ticks in a working array.
 * OK dismisses the dialog, writes the ticks into the caller's selected array and passes the
 * working array to Callback; Cancel runs CancelCallback and leaves selected unchanged.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

@SuppressLint("InlinedApi")
public class DialogChooseMultiple {
	private boolean[] values;
	public DialogChooseMultiple(Context context, String title, final String items[], final boolean selected[]) {
		// Working copy of selected, so ticks reach the caller's array and Callback only on OK.
		values = selected.clone();
		Resources res = context.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.alert);
		alert.setTitle(title);
		alert.setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
				Log.d("Choose", "selected "+item);
		        // The item index follows the items array, so selected needs one flag per item.
		        values[item] = isChecked;
		    }
		});
		alert.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Copies values.length entries, the same length as selected since values was
				// cloned from it.
				System.arraycopy(values, 0, selected, 0, values.length);
				onPositiveButton();
			}
		});
		alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				CancelCallback();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	public void Callback(boolean[] selected) { }
	
	public void CancelCallback() { }

	private void onPositiveButton() {
		Callback(values);
	}
}
