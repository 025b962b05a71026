/*
 * Shows a modal wait window from its constructor, with an optional title and cancel button. With a
 * callback, both the cancel button and a dialog cancel such as the back key dismiss the window and
 * then run the callback. Without one the button is hidden and the dialog cannot be cancelled. Each
 * dismissal, including close(), runs c.g().q() and d.b().a(true) through c.g().d().a.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class BlockWindow {
    final Dialog dialog;

    public interface CancelCallback {
        void onCancel();
    }

    public BlockWindow(final CancelCallback cancelCallback, String title) {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.block_view);

        Button button = (Button)dialog.findViewById(R.id.but_cancel);

        // With a null callback the button becomes INVISIBLE, keeping its layout space, and
        // back-key cancelling is disabled.
        if(cancelCallback != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if(cancelCallback != null)
                        cancelCallback.onCancel();
                }
            });
        } else {
            button.setVisibility(View.INVISIBLE);
            dialog.setCancelable(false);
        }

        // Dismisses first, then calls the callback, matching the button path.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if(cancelCallback != null)
                    cancelCallback.onCancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        c.g().q();
                        d.b().a(true);
                    }
                });
            }
        });

        if(title != null)
            setTitle(title);

        dialog.show();
    }

    /**
     * Takes a View visibility constant; showing the button when no callback was given yields a
     * button with no click listener.
     */
    public void setCancelVisibility(int visibility){
        Button button = (Button)dialog.findViewById(R.id.but_cancel);
        button.setVisibility(visibility);
    }

    public void setTitle(String title) {
        TextView tmp = (TextView)dialog.findViewById(R.id.title);
        tmp.setText(title);
    }

    /**
     * Dismisses without calling the cancel callback, but the dismiss listener still runs.
     */
    public void close() {
        dialog.dismiss();
    }
}
