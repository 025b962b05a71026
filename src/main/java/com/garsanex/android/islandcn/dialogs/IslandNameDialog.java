/*
 * Asks the player for a user name and an island name and registers both through the social
 * service. show posts construction of the private constructor, guarded by sShowing, which the
 * dismiss and cancel listeners clear. The constructor makes both fields trim whitespace on focus
 * loss and on trim events and consume Enter, and wires OK to submit while cancel and close only
 * dismiss. submit requires both trimmed names to be non-empty; on a successful register request it
 * dismisses, updates the name-change counters, uploads profile and short info, then calls the
 * DoneCallback.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextTrimListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.social.SocialNetworkClient;

import org.cocos2d.g.c;

public class IslandNameDialog {
    /**
     * Blocks queuing a second dialog until this one is dismissed or cancelled.
     */
    private static boolean sShowing = false;

    /**
     * Created once in the constructor; every button, listener and the success path of submit close
     * the dialog through it.
     */
    final Dialog dialog;
    private EditTextBackEvent islandNameField;
    private EditTextBackEvent nameField;
    DoneCallback callback;

    public static void show(final DoneCallback callback) {
        if (!sShowing) {
            sShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new IslandNameDialog(callback);
                }
            });
        }
    }

    private IslandNameDialog(DoneCallback callback) {
        this.callback = callback;
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.reg_view);

        islandNameField = ((EditTextBackEvent) dialog.findViewById(R.id.insertislname_edit));
        // set default island name
        islandNameField.setText(IslandGameManager.localize("islandNameDefault"));
        islandNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    islandNameField.setText(islandNameField.getText().toString().trim());
            }
        });
        islandNameField.setTrimListener(new EditTextTrimListener() {
            @Override
            public void onTrim(EditTextBackEvent editText, String trimmedLine) {
                editText.setText(trimmedLine.trim());
            }
        });
        islandNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks Enter key events as handled, so the field takes no default
                // action for them; editor actions without a key event fall through to the default
                // handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        nameField = ((EditTextBackEvent) dialog.findViewById(R.id.insertname_edit));
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    nameField.setText(nameField.getText().toString().trim());
            }
        });
        nameField.setTrimListener(new EditTextTrimListener() {
            @Override
            public void onTrim(EditTextBackEvent editText, String trimmedLine) {
                editText.setText(trimmedLine.trim());
            }
        });
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Enter handling as the island name field.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.but_first);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IslandNameDialog.this.submit();
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.but_second);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowing = false;
            }
        });
        // A cancel is also followed by a dismiss, so the flag is cleared both here and in the
        // dismiss listener; either order ends with it false.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                sShowing = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Trims again because the field text may still carry spaces if focus never left it. Empty
     * names show an error alert and keep the dialog open.
     */
    public void submit() {
        String userName = nameField.getText().toString();
        String islandName = islandNameField.getText().toString();
        userName = userName.trim();
        islandName = islandName.trim();

        final SocialNetworkClient socialManager = ServiceLocator.getSocialService();

        // Whitespace-only input counts as empty after the trim, e.g. "   " has length 0.
        if (userName.length() == 0 || islandName.length() == 0) {
            AlertDialogHelper.show(c.a.getString(R.string.error), c.a.getString(R.string.soc_E_emptyNameText), c.a.getString(R.string.buttonOkText), null);
        } else {
            // The dialog stays open until the request succeeds; onFailure does nothing, so the
            // player can press OK again.
            socialManager.sendFriendRequestRegister(userName, islandName, null, new SocialManager.Callback() {
                @Override
                public void onSuccess(Object result) {
                    // The steps after dismissal run in order: bump both name-change counters, send
                    // the profile, then save the island's maps as the short info visitors load.
                    dialog.dismiss();
                    socialManager.incrementPrivateNameChanges();
                    socialManager.incrementPublicNameChanges();
                    ServiceLocator.getGameController().sendProfileToServer();
                    ServiceLocator.getSocialService().saveShortInfo(ServiceLocator.getGameController().getSaveDataForUpload());

                    // callback may be null; then registration completes without notifying anyone.
                    if (callback != null)
                        callback.onDone();
                }

                @Override
                public void onFailure() {
                }
            });

        }
    }

    /**
     * Implemented by callers that must know registration finished; submit calls it only on
     * success.
     */
    public interface DoneCallback {
        public void onDone();
    }
}
