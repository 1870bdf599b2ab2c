/*
 * Builds and shows a numeric input alert as soon as it is constructed, prefilled with
 * currentValue. Callers override Callback and CancelCallback, which are empty here, to receive the
 * parsed number or the cancel.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;

@SuppressLint("InlinedApi")
public class DialogInputNumber {

    public DialogInputNumber(Context context, String title, final int currentValue) {
        AlertDialog.Builder popup = new AlertDialog.Builder(context, R.style.alert);
        final Resources
                res = context.getResources();
        popup.setTitle(title);

        final EditText input = new EditText(context);
        input.setText(Integer.toString(currentValue));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTextColor(Color.BLACK);
        popup.setView(input);

        popup.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Empty text yields 0, not currentValue. Example: "" gives 0 and "42" gives 42.
                if (input.getText().toString().compareTo("") == 0) {
                    DialogInputNumber.this.onPositiveButton(0);
                } else {
                    int number;
                    try {
                        number = Integer.parseInt(input.getText().toString());
                    } catch (NumberFormatException e) {
                        // A value outside the int range keeps the current value.
                        number = currentValue;
                    }
                    DialogInputNumber.this.onPositiveButton(number);
                }
            }
        });

        popup.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogInputNumber.this.onNegativeButton();
                // The cancel hook runs before the dialog is dismissed.
                dialog.dismiss();
            }
        });

        AlertDialog alert = popup.create();
        alert.show();
    }

    /**
     * Hook for the confirmed number; it does nothing unless a subclass overrides it.
     */
    public void Callback(int number) {
    }

    public void CancelCallback() {
    }

    private void onPositiveButton(int number) {
        this.Callback(number);
    }

    private void onNegativeButton() {
        this.CancelCallback();
    }

}
