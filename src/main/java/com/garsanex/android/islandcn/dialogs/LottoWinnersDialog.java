/*
 * Shows the details of one lottery winner: company name, level, avatar and a single reward row
 * with money and up to two prize buildings. A static isShowing flag allows one window at a time;
 * show sets it and the dismiss listener clears it. The reward button visits the winner's island
 * and closes the window, while cancel and OK close it with the click sound.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.R;

import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.g.c;

public class LottoWinnersDialog {
    /**
     * Set by show before construction and cleared only on dismiss, so repeated show calls before
     * then are dropped.
     */
    private static boolean isShowing = false;
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

    /**
     * The constructor reads companyTitle, exp, avatarId and uid from winnerInfo, plus the optional
     * prizeMoney2, prizeBuilding1 and prizeBuilding2.
     */
    public static void show(final HashMap<String,Object> winnerInfo){
        if ( !isShowing ) {
            isShowing = true;

            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new LottoWinnersDialog(winnerInfo);
                }
            });
        }
    }

    private LottoWinnersDialog(final HashMap<String,Object> winnerInfo) {
        dialog.setContentView(R.layout.winners_lotto_window);

        LinearLayout rewardsListView = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        // Both buttons hand close to c.g().d().a instead of calling it directly.
        Button cancelButton = (Button) dialog.findViewById(R.id.buttoncancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        });

        Button okButton = (Button)dialog.findViewById(R.id.Button01);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        });

        TextView name = (TextView)dialog.findViewById(R.id.text_name_char_cell);
        Button avatar = (Button)dialog.findViewById(R.id.face_char_cell);
        TextView level = (TextView)dialog.findViewById(R.id.textView2);
        name.setText((String) winnerInfo.get("companyTitle"));
        // exp is a decimal string, parsed to a long before conversion to a level.
        level.setText(String.valueOf(ServiceLocator.getSessionInfo().getLevelForExp(Long.parseLong((String)winnerInfo.get("exp")))));

        avatar.setBackgroundResource(WindowUtils.getFaceIcon((String) winnerInfo.get("avatarId")));

        // The winner gets exactly one reward row.
        rewardsListView.addView(createRewardCell(winnerInfo));

        // Set before show, so a later dismissal from any button clears isShowing and lets the next
        // show through.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                isShowing = false;
            }
        });

        dialog.show();
    }

    /**
     * Starts with every optional part hidden and reveals each one only when its key has a value.
     */
    private View createRewardCell(final HashMap<String,Object> winnerInfo){
        RelativeLayout cell = null;

        LayoutInflater vi = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cell = (RelativeLayout)vi.inflate(R.layout.reward_cell, null, false);

        ImageView image = (ImageView)cell.findViewById(R.id.ImageView1);
        RelativeLayout money2Layout = (RelativeLayout) cell.findViewById(R.id.money2_layout);
        money2Layout.setVisibility(View.GONE);

        TextView money2Text = (TextView)cell.findViewById(R.id.textView1);

        // Any non-null prizeMoney2 is shown in its string form.
        if ( (String)winnerInfo.get("prizeMoney2") != null ) {
            money2Layout.setVisibility(View.VISIBLE);
            money2Text.setText(String.valueOf(winnerInfo.get("prizeMoney2")));
        }


        RelativeLayout rewardlayout01 = (RelativeLayout)cell.findViewById(R.id.reward_layout);
        RelativeLayout rewardlayout02 = (RelativeLayout)cell.findViewById(R.id.reward_layout_2);

        ImageView icon01 = (ImageView)cell.findViewById(R.id.rollercoaster);
        ImageView icon02 = (ImageView)cell.findViewById(R.id.ImageView02);

        rewardlayout01.setVisibility(View.GONE);
        rewardlayout02.setVisibility(View.GONE);

        // Shown for a non-empty name. If the asset fails to load, the layout stays visible without
        // an image and the failure is only logged.
        if ( (String)winnerInfo.get("prizeBuilding1") != null && ((String)winnerInfo.get("prizeBuilding1")).length() != 0) {
            rewardlayout01.setVisibility(View.VISIBLE);
            try{
                String path = "lottery/" + (String)winnerInfo.get("prizeBuilding1")+".png";
                InputStream is = c.a.getAssets().open(path);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                icon01.setImageBitmap(bitmap);
            }
            catch (Exception e){
                Log.e("LotteryWindowWinners", "icon lost");
            }
        }

        // Same rule for the second building, with its own log message.
        if ( (String)winnerInfo.get("prizeBuilding2") != null  && ((String)winnerInfo.get("prizeBuilding2")).length() != 0){
            rewardlayout02.setVisibility(View.VISIBLE);
            try{
                String path = "lottery/" + (String)winnerInfo.get("prizeBuilding2")+".png";
                InputStream is = c.a.getAssets().open(path);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                icon02.setImageBitmap(bitmap);
            }
            catch (Exception e){
                Log.e("LotteryWindowWinners", "icon lost2");
            }
        }

        // Looked up on the dialog, not on the cell. The button visits the island of the winner's
        // "uid" and closes this popup.
        Button rewardButton = (Button) dialog.findViewById(R.id.reward_btn);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        String uid = (String)winnerInfo.get("uid");
                        rewardWinner(uid);
                    }
                });
            }
        });

        return cell;
    }

    /**
     * Plays the click sound, then dismisses, which clears isShowing.
     */
    public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Visits the island of uid, then dismisses, which clears isShowing.
     */
    private void rewardWinner(String uid){
        ServiceLocator.getGameController().visitIsland(uid);
        dialog.dismiss();
    }
}
