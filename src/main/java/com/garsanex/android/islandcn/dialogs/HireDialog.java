/*
 * Shows a hire offer dialog with a title, a description, an image from the app's assets and a
 * price, and runs the caller's callback when the buy button is pressed. show() sets a static flag
 * and posts construction through c.g().d(). Further calls are ignored until the dialog is
 * dismissed and the flag is cleared.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;

import org.cocos2d.g.c;

public class HireDialog
{
    public static void show(final String name, final String info, final String imagePath, final AlertDialogHelper.Callback callback,  final int price)
    {
        if (!isShowing)
        {
            isShowing = true;
            c.g().d().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new HireDialog(name, info, imagePath, callback, price);
                }
            });
        }
    }

    private void resetShowing()
    {
        isShowing = false;
    }

    private HireDialog(final String name, final String info, final String imagePath, final AlertDialogHelper.Callback callback, int price)
    {
        // The dialog field is created by its initializer before this constructor body runs, so
        // setContentView can be called at once.
        dialog.setContentView(R.layout.hire_employer);
        final Button dismissButton = (Button)dialog.findViewById(R.id.button_close);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final ImageView mainImage = (ImageView)dialog.findViewById(R.id.main_image);
        // imagePath is an asset path. If opening or decoding it fails, only a log line is written
        // and the layout's own image stays.
        try {
            final Bitmap android = BitmapFactory.decodeStream(c.a.getAssets().open(imagePath));
            mainImage.setImageBitmap(android);

        } catch (Exception e) {
            Log.e("ExpandView", "icon lost");
        }
        Button buyBtn = (Button)dialog.findViewById(R.id.btn_buy_1);
        TextView costText = (TextView)dialog.findViewById(R.id.textView6);
        // price is passed as the only argument to the buy_for_text format.
        costText.setText(String.format(c.g().b().getResources().getString(R.string.buy_for_text), price));
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs. callback is called without a
                // null check, so callers must pass one.
                dialog.dismiss();
                callback.onClick();

            }
        });

        TextView header = (TextView)dialog.findViewById(R.id.textView4);
        TextView upText = (TextView)dialog.findViewById(R.id.info_text_up);

        header.setText(name);
        upText.setText(info);

        // The close button, the buy button and the back key all lead to dismissal, so this is the
        // only place the guard is cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                resetShowing();
            }
        });

        dialog.show();

    }

    private static boolean isShowing = false;
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
}
