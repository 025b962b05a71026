/*
 * Builds and shows a themed dialog with a title, body text, up to two action buttons and a close
 * button. The static show overloads post a Runnable through c.g().d() that runs the constructor.
 * The constructor inflates the layout, wires every button and cancel to dismiss and then run its
 * callback, and ends by showing the dialog. setImage, setInfoHtml and setButtonStyles therefore
 * change the views of a dialog that is already on screen.
 */
package com.garsanex.android.islandcn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cocos2d.g.c;

public class AlertDialogHelper {
	
	/**
	 * Runs after the dialog has been dismissed by the button it is attached to, or by cancelling
	 * when it is the close callback.
	 */
	public interface Callback {
		public void onClick();
	}
	
	/**
	 * The given text fills the second button slot. The first slot gets no text and stays hidden.
	 * The same callback runs for that button, for the close button and on cancel.
	 */
	public static void show(final String title, final String text, final String closeButtonText, final Callback closeCallback) {

		// The constructor runs inside the posted Runnable, so the dialog is built when that runs,
		// not before show returns, and the caller gets no instance back.
		c.g().d().post(new Runnable() {
			public void run() {
				new AlertDialogHelper(title, text, null, null, closeButtonText, closeCallback, closeCallback, false);
			}
		});
	}
	
	/**
	 * Like the single-callback form, but helpcallback runs for the close button and on cancel,
	 * while closeCallback stays on the labelled button.
	 */
	public static void show(final String title, final String text, final String closeButtonText, final Callback closeCallback,
			final Callback helpcallback) {

		c.g().d().post(new Runnable() {
			public void run() {
				new AlertDialogHelper(title, text, null, null, closeButtonText, closeCallback, helpcallback, false);
			}
		});
	}
	/**
	 * Two action buttons; the close button and cancel reuse moveableCallback.
	 */
	public static void show(final String title, final String text, final String staticButtonText, final Callback staticCallback,
			final String moveableButtonText, final Callback moveableCallback) {

		c.g().d().post(new Runnable() {
			public void run() {
				new AlertDialogHelper(title, text, staticButtonText, staticCallback, moveableButtonText, moveableCallback, moveableCallback, false);
			}
		});
	}
	/**
	 * Styles are applied after the constructor has already shown the dialog, so the button
	 * backgrounds change on a visible dialog. A null style falls back to DEFAULT.
	 */
	public static void show(final String title, final String text, final String staticButtonText, final Callback staticCallback, final ButtonStyle staticStyle, 
			final String moveableButtonText, final Callback moveableCallback, final ButtonStyle moveableStyle) {

		c.g().d().post(new Runnable() {
			public void run() {
				AlertDialogHelper dialog = new AlertDialogHelper(title, text, staticButtonText, staticCallback, moveableButtonText, moveableCallback, moveableCallback, false);
				dialog.setButtonStyles(staticStyle, moveableStyle);
			}
		});

	}
	
	/**
	 * Here closeCallback is kept separate from both action buttons.
	 */
	public static void show(final String title, final String text, final String staticButtonText, final Callback staticCallback,
			final String moveableButtonText, final Callback moveableCallback, final Callback closeCallback) {

		c.g().d().post(new Runnable() {
			public void run() {
				new AlertDialogHelper(title, text, staticButtonText, staticCallback, moveableButtonText, moveableCallback, closeCallback, false);
			}
		});

	}
	
	/**
	 * reverseFirstButton swaps the two buttons' backgrounds, but only when both button texts are
	 * given.
	 */
	public static void show(final String title, final String text, final String staticButtonText, final Callback staticCallback,
			final String moveableButtonText, final Callback moveableCallback, final Callback closeCallback, final boolean reverseFirstButton) {

		c.g().d().post(new Runnable() {
			public void run() {
				new AlertDialogHelper(title, text, staticButtonText, staticCallback, moveableButtonText, moveableCallback, closeCallback, reverseFirstButton);
			}
		});

	}

	/**
	 * Created with the instance, before the constructor body runs, so every method below works on
	 * this one dialog.
	 */
	private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		
	/**
	 * scaleup is passed as removePadding: true only clears the image's padding, and nothing here
	 * scales the image.
	 */
	public void setImage(int resId, boolean scaleup) {
		setImage(resId, null, false, scaleup);
	}
	
	public void setImage(int resId) {
		setImage(resId, null, false, false);
	}
	
	/**
	 * The -1 id goes unused because a non-null bitmap takes the setImageBitmap branch.
	 */
	public void setImage(Bitmap image) {
		setImage(-1, image, false, false);
	}
	
	/**
	 * Makes the image view visible and fills it from the bitmap when one is given, otherwise from
	 * the resource id.
	 */
	public void setImage(int id, Bitmap image, boolean setCloseCentered, boolean removePadding) {
		ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
		imageView.setVisibility(View.VISIBLE);
		if (image == null) {
			imageView.setImageResource(id);
		} else {
			imageView.setImageBitmap(image);
		}
		if (removePadding) {
			imageView.setPadding(0, 0, 0, 0);
		}
		
		// This flag moves the body text, not a close button. It drops the text's RIGHT_OF anchor,
		// puts the text below the image and centres it, then clears the image's vertical centring.
		if (setCloseCentered) {
							
			TextView textView = (TextView) dialog.findViewById(R.id.info_text); 
			// The existing params are copied so the width and height are kept while only the rules
			// change.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textView.getLayoutParams());
			// An anchor id of 0 clears the rule.
			params.addRule(RelativeLayout.RIGHT_OF, 0);
			params.addRule(RelativeLayout.BELOW, R.id.imageView1);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textView.setLayoutParams(params);
												
			params = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			imageView.setLayoutParams(params);				
		}
	}
	
	/**
	 * Replaces the body text set in the constructor. LinkMovementMethod makes links in the HTML
	 * respond to taps.
	 */
	public void setInfoHtml(final String html) {

		TextView textView = (TextView) dialog.findViewById(R.id.info_text);

		textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView.setText(Html.fromHtml(html));
	}
	
	
	
	/**
	 * Background drawables for the action buttons; BROWN and DEFAULT point at the same drawable.
	 */
	public enum ButtonStyle {
		BROWN(R.drawable.button_brown),
		DEFAULT(R.drawable.button_brown),
		GREEN(R.drawable.trader_button_green_size),
		RED(R.drawable.button_red_inv);
		
		int drawableRes;
		
		ButtonStyle(int drawableRes) {
			this.drawableRes = drawableRes;
		}
		
		int getDrawableRes() {
			return this.drawableRes;
		}
	}
	
	/**
	 * The static style goes on the first button and the moveable style on the second, matching the
	 * constructor's slot order.
	 */
	public void setButtonStyles(ButtonStyle staticStyle, ButtonStyle moveableStyle) {
		Button but_first = (Button) dialog.findViewById(R.id.but_first);
		Button but_second = (Button) dialog.findViewById(R.id.but_second);
		applyStyle(but_first, staticStyle);
		applyStyle(but_second, moveableStyle);
	}
	
	private void applyStyle(Button button, ButtonStyle style) {
		if (style == null) {
			style = ButtonStyle.DEFAULT;
		}
		
		button.setBackgroundResource(style.getDrawableRes());
		
	}
	
	/**
	 * A null static text hides the first slot and a null moveable text hides the second. A null
	 * text hides the body. The close button and cancel are always wired.
	 */
	public AlertDialogHelper(String title, String text, String staticButtonText,
			final Callback staticCallback, String moveableButtonText,
			final Callback moveableCallback, final Callback closeCallback,
			boolean reverseFirstButton) {

		dialog.setContentView(R.layout.alert_view_new);
		RelativeLayout dialog_layout = (RelativeLayout) dialog
				.findViewById(R.id.mainLayoutWithBg);
		
		Button but_first = (Button) dialog.findViewById(R.id.but_first);
		RelativeLayout for_first_layout = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
		
		TextView first_text = (TextView) dialog.findViewById(R.id.textView6);
						
		Button but_second = (Button) dialog.findViewById(R.id.but_second);
		RelativeLayout for_second_layout = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
		
		TextView second_text = (TextView) dialog.findViewById(R.id.TextView01);


		if (staticButtonText != null) {
			first_text.setText(staticButtonText);
			// Each listener dismisses before running its callback, so a callback can open another
			// dialog without this one still showing.
			but_first.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();

					if (staticCallback != null) {
						staticCallback.onClick();
					}
				}
			});
			
			// Only the backgrounds swap; labels and listeners stay where they are. The swap is
			// skipped when the second button is hidden.
			if (moveableButtonText != null && reverseFirstButton) {
				Drawable f = but_first.getBackground();
				Drawable s = but_second.getBackground();
				
				but_first.setBackgroundDrawable(s);
				but_second.setBackgroundDrawable(f);
			}
			
		} else {
			for_first_layout.setVisibility(View.GONE);
		}			

		if (moveableButtonText != null) {
			second_text.setText(moveableButtonText);
			but_second.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();

					if (moveableCallback != null) {
						moveableCallback.onClick();
					}
				}
			});
		} else {
			for_second_layout.setVisibility(View.GONE);
		}

		// With a null closeCallback, the close button only dismisses.
		Button but_close = (Button) dialog.findViewById(R.id.but_close);
		but_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				if (closeCallback != null) {
					closeCallback.onClick();
				}
			}
		});

		TextView dialog_title_text = (TextView) dialog
				.findViewById(R.id.title);
		TextView info_text = (TextView) dialog.findViewById(R.id.info_text);

		dialog_title_text.setText(title);

		
		// Text containing "<b>" is rendered as HTML. Newlines become <br/> first because HTML
		// rendering collapses them, so "a\nb" would otherwise show as "a b".
		if (text != null) {
			if (text.contains("<b>")) {				
				text = text.replaceAll("\n", "<br/>");
				
				info_text.setText(Html.fromHtml(text));
			} else {
				info_text.setText(text);
			}
		} else {
			info_text.setVisibility(View.GONE);
		}

		
		// Cancelling the dialog runs the same closeCallback as the close button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (closeCallback != null) {
					closeCallback.onClick();
				}
			}
		});

		dialog.show();
	}
	

	
	/**
	 * Uses the localized warning title and OK text. OK sits in the second button slot, and with no
	 * callback it only dismisses.
	 */
	public static void showWarning(String text) {
		show(IslandGameManager.localizeId(R.string.warningTitleText),
				text, IslandGameManager.localizeId(R.string.buttonOkText), null);
	}

	public static void showWarning(int textId) {
		showWarning(IslandGameManager.localizeId(textId));
	}
}
