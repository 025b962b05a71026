/*
 * Shows the Thanksgiving event dialog at most once at a time. The static show builds a new
 * instance from a posted Runnable. The constructor inflates the layout, wires the close button and
 * shows the dialog, and its dismiss listener clears the shared isShowing flag.
 */
package com.garsanex.android.islandcn.thanksgiving;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.g.c;

public class ThanksgivingDialog {
    private static boolean isShowing = false;

    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

    public static void show(){
        // The flag is set before posting, so later show calls are ignored while the dialog is
        // queued or open.
        if (isShowing) return;

        isShowing = true;

        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                new ThanksgivingDialog();
            }
        });
    }

    public ThanksgivingDialog(){
        dialog.setContentView(R.layout.thanksgiving_day_event_view);
        // Any dismissal clears the flag, so the dialog can be shown again afterwards.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                    isShowing = false;
                    }
                });
            }
        });

        Button b = (Button)dialog.findViewById(R.id.but_close);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        dialog.show();

    }

    private void close(){
        // Plays the click sound, then dismisses, which fires the dismiss listener.
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
}
