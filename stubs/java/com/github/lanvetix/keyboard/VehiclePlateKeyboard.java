// Stand-in for the lanvetix vehicle plate keyboard (a small working replacement): a dialog with a text field filled
// with the plate; committing hands on the upper-cased text.
package com.github.lanvetix.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class VehiclePlateKeyboard {
    public static void create(Activity activity, final OnCommitListener listener, String plate) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(plate);
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCommit(input.getText().toString().toUpperCase());
                    }
                })
                .show();
    }
}
