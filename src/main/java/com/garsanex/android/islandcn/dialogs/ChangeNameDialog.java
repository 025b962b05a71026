/*
 * Shows a dialog with a text field for entering a name and reports the outcome to a
 * TextInputDialog.TextInputListener. Each show() call posts the construction of a new dialog
 * through c.g().d(). The confirm button passes the field's current text to onConfirm, while the
 * cancel and close buttons report onSkip; each then dismisses the dialog. Null arguments hide
 * their sections. The field's text is trimmed when it loses focus, when the trim callback fires,
 * and on the Done action.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextTrimListener;
import com.garsanex.android.islandcn.R;

import org.cocos2d.g.c;

public class ChangeNameDialog {

	final Dialog dialog;


	/**
	 * Показ диалога с текстовым полем для ввода
	 * @param title 		Текст заголовка диалога.
	 * @param caption		Текст описания поля.
	 * @param description	Текст описания.
	 * @param hint			Подсказка для поля ввода.
	 * @param defaultText	Текст в поле по умолчанию.
	 * @param price			Цена.
	 * @param listener		Колбек на событие.
	 */
	public static void show(final String title,
							final String caption,
							final String description,
							final String hint,
                            final String defaultText,
							final int price,
							final TextInputDialog.TextInputListener listener)
	{
		c.g().d().post(new Runnable() {

			@Override
			public void run() {
				new ChangeNameDialog(title, caption, description, hint, defaultText, price, listener);

			}
		});
	}
	
	private ChangeNameDialog(String title,
			String caption,
			String description,
			String hint,
            String defaultText,
			int price,
			final TextInputDialog.TextInputListener listener){

		dialog = new Dialog(c.g().b(),R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.change_player_name_veiw);

		Button ok = (Button) dialog.findViewById(R.id.but_first);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The text is read at click time and passed as it is, so any trimming is only what
				// the field's listeners have already applied.
				EditText editText = (EditText)dialog.findViewById(R.id.textinput_edit);
				String str = editText.getText().toString();

				if(listener != null)
					listener.onConfirm(str);

				dialog.dismiss();
			}

		});

		Button cancel = (Button) dialog.findViewById(R.id.but_second);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(listener != null)
					listener.onSkip();

				dialog.dismiss();
			}
		});

		Button but = (Button) dialog.findViewById(R.id.but_close);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSkip();
				dialog.dismiss();
			}
		});

		// Cancelling reports onCancel, which is distinct from the onSkip sent by the cancel and
		// close buttons.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			// The dialog used here is the listener's DialogInterface parameter, which shadows the
			// field.
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener != null)
					listener.onCancel();
				dialog.dismiss();

			}
		});

		TextView titleView = (TextView) dialog.findViewById(R.id.textinput_title);
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}

		TextView descView = (TextView) dialog.findViewById(R.id.textinput_caption);
		if (caption != null) {
			descView.setText(caption);
		} else {
			descView.setVisibility(View.GONE);
		}

        TextView priceText = (TextView) dialog.findViewById(R.id.soc_text_ncost);
		View priceIcon = dialog.findViewById(R.id.soc_img_ncost);
        // A price of 0 hides the cost icon and shows the free-price string. Any other value,
        // including a negative one, is shown as its number, with the icon left as the layout
        // defines it.
        if(price == 0)
        {
            priceIcon.setVisibility(View.GONE);
            priceText.setText(R.string.soc_freePriceText);
        }
        else
        {
            priceText.setText(String.valueOf(price));
        }

		// A null description hides both the text view and its layout_description1 container, so no
		// empty block remains.
		TextView textView = (TextView) dialog.findViewById(R.id.textinput_text);
		if (description != null) {
			textView.setText(description);
		} else {
			RelativeLayout descriptionLayout = (RelativeLayout) dialog.findViewById(R.id.layout_description1);
			textView.setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.GONE);
		}

		// This is the same view the confirm button reads as an EditText; it is cast to
		// EditTextBackEvent here to attach the trim listener. hint and defaultText are applied
		// only when they are non-null.
		final EditTextBackEvent event = (EditTextBackEvent) dialog.findViewById(R.id.textinput_edit);
		if(hint != null) {
			event.setHint(hint);
		}
        if (defaultText != null) {
            event.setText(defaultText);
        }
        // Trimming on focus loss writes the trimmed text back into the field, so the confirm
        // button later reads the trimmed value.
        event.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String str = event.getText().toString().trim();
                    event.setText(str);
                }
            }
        });

        event.setTrimListener(new EditTextTrimListener() {
			@Override
			public void onTrim(EditTextBackEvent et, String text) {
				et.setText(text.trim());
			}
		});

		event.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				// Returning true for an Enter key event consumes it before the Done check. For
				// IME_ACTION_DONE, the text is trimmed and false is returned so that default
				// handling continues.
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String str = event.getText().toString().trim();
					event.setText(str);
				}

				return false;
			}
		});

		dialog.show();
	}
}
