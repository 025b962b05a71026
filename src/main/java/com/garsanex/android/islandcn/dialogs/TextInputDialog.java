/*
 * Shows a modal text prompt and reports the outcome to a TextInputListener. show() posts
 * construction through c.g().d(). The constructor loads the layout, attaches the button and cancel
 * handlers, hides any title, caption or description view whose text is null, and shows the dialog.
 * There is no static guard, so each call builds a new dialog even if one is already open.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;

import org.cocos2d.g.c;

public class TextInputDialog
{
    public interface TextInputListener
    {
        void onConfirm(String text);

        void onSkip();

        void onCancel();
    }

    /**
     * Created at instance initialisation, before the constructor body sets its content view.
     */
    final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

    public static void show(final String title, final String caption, final String text, final String hintText, final TextInputListener listener)
    {
        c.g().d().post(new Runnable()
        {
            @Override
            public void run()
            {
                // initialText is always null from this entry point, so the edit field starts empty
                // apart from any hint.
                new TextInputDialog(title, caption, text, hintText, null, listener);
            }
        });
    }

    private TextInputDialog(String title, String caption, String text, String hintText, String initialText, final TextInputListener listener)
    {
        dialog.setContentView(R.layout.text_input_view);
        Button okbtn = (Button) dialog.findViewById(R.id.but_first);

        okbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is read at click time. The listener runs before dismiss, while the
                // dialog is still shown.
                EditText et = (EditText) dialog.findViewById(R.id.textinput_edit);
                String text = et.getText().toString();
                // A null listener is allowed, and every button still closes the dialog.
                if (listener != null)
                    listener.onConfirm(text);
                dialog.dismiss();
            }
        });

        okbtn = (Button) dialog.findViewById(R.id.but_second);
        okbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onSkip();
                dialog.dismiss();
            }
        });

        // The close button reports onSkip, the same as the second button, not onCancel.
        okbtn = (Button) dialog.findViewById(R.id.but_close);
        okbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onSkip();
                dialog.dismiss();
            }
        });

        // Only a cancel, such as the back key, reports onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null)
                    listener.onCancel();
                dialog.dismiss();
            }
        });

        TextView tv = (TextView) dialog.findViewById(R.id.textinput_title);
        if (title != null)
            tv.setText(title);
        else
        {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) dialog.findViewById(R.id.textinput_caption);
        if (caption != null)
            tv.setText(caption);
        else
        {
            tv.setVisibility(View.GONE);

        }

        tv = (TextView) dialog.findViewById(R.id.textinput_text);
        if (text != null)
            tv.setText(text);
        else
        {
            // A null text hides the description container as well as the text view.
            RelativeLayout description1 = (RelativeLayout) dialog.findViewById(R.id.layout_description1);
            tv.setVisibility(View.GONE);
            description1.setVisibility(View.GONE);
        }

        EditText et = (EditText) dialog.findViewById(R.id.textinput_edit);
        // Hint and initial text are applied independently, each only when it is non-null.
        if (hintText != null)
            et.setHint(hintText);
        if (initialText != null)
            et.setText(initialText);

        dialog.show();
    }
}
