/*
 * Shows a Christmas event dialog with a close button, guarded by a static flag so only one show
 * request can be pending or visible at a time. show sets the flag and hands construction to a
 * Runnable given to c.g().d().post. The constructor builds and displays the dialog, and its
 * dismiss listener clears the flag through a Runnable given to c.g().d().a.
 */
package com.garsanex.android.islandcn.christmas;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.g.c;

public class ChristmasEventDialog
{
    /**
     * Set before the dialog exists and cleared only after it is dismissed, so calls to show in
     * between are ignored.
     */
    private static boolean isShowing = false;

    private Dialog dialog;

    public static void show()
    {
        if (!isShowing)
        {
            isShowing = true;
            c.g().d().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new ChristmasEventDialog();
                }
            });
        }
    }

    public ChristmasEventDialog()
    {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.christmas_event_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                c.g().d().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isShowing = false;
                    }
                });
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog();
            }
        });

        dialog.show();
    }

    private void dismissDialog()
    {
        SoundPlayer.play(R.raw.mouse_click);

        dialog.dismiss();
    }
}
