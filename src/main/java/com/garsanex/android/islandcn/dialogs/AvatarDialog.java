/*
 * Lets the player pick one of seven avatar buttons and, on save, re-registers with the social
 * service under the new avatar number. show() blocks a second dialog with a static flag, then
 * builds this one inside a posted Runnable. The constructor wires the buttons, preselects the
 * current avatar and shows the dialog. selectedIndex is the state shared by the click listener and
 * saveSelection(), and the dismiss listener clears the flag so show() can open the dialog again.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class AvatarDialog {

    /**
     * Set by show() and cleared only in the dismiss listener, so calls made while the dialog is
     * open do nothing.
     */
    private static boolean sOpening = false;

	private Dialog dialog;
    
	private int selectedIndex;

    public static void show() {
        if (sOpening) {
            return;
        }

        sOpening = true;

        d.b().a(false);
        c.g().p();

        c.g().d().post(new Runnable() {
            public void run() {
                new AvatarDialog();
            }
        });
    }

	private AvatarDialog() {

		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.avatar_view);

		((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				close();
			}
		});

		final int[] avatarButtonIds = new int[] { R.id.ava1, R.id.ava2, R.id.ava3, R.id.ava4, R.id.ava5, R.id.ava6,
				R.id.ava7 };
		// The selected look is a background drawable set by hand, so each click redraws all seven
		// buttons: the clicked one gets the highlight and its index is stored, and every other one
		// has its background cleared.
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < avatarButtonIds.length; i++) {
					RadioButton button = (RadioButton) dialog.findViewById(avatarButtonIds[i]);
					if (avatarButtonIds[i] == v.getId()) {
						button.setBackgroundResource(R.drawable.soc_ava_selected);
						SoundPlayer.play(R.raw.mouse_click);
						selectedIndex = i;
					} else {
						button.setBackgroundDrawable(null);
					}
				}
			}
		};

		String avatarName = ServiceLocator.getSocialService().getMyAvatarId();
		// Avatar ids are one-based strings: "3" gives index 2, which is R.id.ava3. An id of "0"
		// gives -1, so nothing is preselected, and saving without a click yields "0" again, which
		// matches the current id and sends no request.
		int selected =  Integer.parseInt(avatarName) - 1;
		
		for (int i = 0; i < avatarButtonIds.length; i++) {
			RadioButton button = (RadioButton) dialog.findViewById(avatarButtonIds[i]);
			button.setOnClickListener(clickListener);
		}

		RadioGroup tabs = (RadioGroup) dialog.findViewById(R.id.tabs);
		selectedIndex = selected;
		if (selected >= 0) {
			tabs.check(avatarButtonIds[selected]);
            RadioButton btn = (RadioButton) dialog.findViewById(avatarButtonIds[selected]);
            btn.setBackgroundResource(R.drawable.soc_ava_selected);
		}
		tabs.invalidate();
		tabs.requestLayout();

		((Button) dialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSelection();
			}
		});

		((Button) dialog.findViewById(R.id.but_second)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				close();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				sOpening = false;
				d.b().a(true);
			}
		});
		dialog.show();
	}

    private void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
    
	private void saveSelection() {
		SocialManager social = ServiceLocator.getSocialService();
		
		SoundPlayer.play(R.raw.mouse_click);
		String avatarName = String.valueOf(selectedIndex + 1);

		// Only re-register when the chosen avatar differs from the current one.
		if (!social.getMyAvatarId().equals(avatarName)) {
			social.sendFriendRequestRegister(social.getMyPrivateName(), social.getMyPublicName(), avatarName, null);
		}
		
		dialog.dismiss();
	}
}
