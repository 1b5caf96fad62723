package cz.bratevo.auditpro.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows titled messages with an OK button on behalf of a context. The dialog is built when
 * showMessage is called, so the context may be handed in before it is fully created.
 */
public class ContextDialog {

    private final Context context;

    public ContextDialog(Context context) {
        this.context = context;
    }

    public AlertDialog showMessage(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
