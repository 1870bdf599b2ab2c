/*
 * Shows a text input alert prefilled with currentValue as soon as it is constructed. OK passes the
 * text exactly as typed, including an empty string, to Callback. Cancel dismisses the dialog and
 * then calls CancelCallback. Both hooks are empty here and are meant to be overridden by callers.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.EditText;

@SuppressLint("InlinedApi")
public class DialogInputText {
    public DialogInputText(Context context, String title, String currentValue) {
        AlertDialog.Builder popup = new AlertDialog.Builder(context, R.style.alert);
        final Resources
                res = context.getResources();
        popup.setTitle(title);

        final EditText input = new EditText(context);
        input.setText(currentValue);
        popup.setView(input);

        popup.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogInputText.this.onPositiveButton(input.getText().toString());
            }
        });

        popup.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Here the dialog is dismissed before the cancel hook runs.
                dialog.dismiss();

                DialogInputText.this.CancelCallback();
            }
        });

        AlertDialog alert = popup.create();
        alert.show();
    }

    public void Callback(String value) {
    }

    public void CancelCallback() {
    }

    private void onPositiveButton(String value) {
        this.Callback(value);
    }
}
