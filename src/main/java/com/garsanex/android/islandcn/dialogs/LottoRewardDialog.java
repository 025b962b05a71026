/*
 * Shows the prize table of a lottery from a data map: a title, two optional texts and up to eight
 * prize slots, each made of a button and an image. Each prizeInfo entry places its first building
 * and money label in the slot for its ticket type and place. A first-place entry that names a
 * second building also fills one of the two extra slots. Slot images are loaded from
 * lottery/<name>.png assets through a per-window soft-reference cache, and tapping a tagged slot
 * opens the unlocked details of that building.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class LottoRewardDialog {
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);

    /**
     * Construction is handed to c.g().d().post; no flag stops repeated calls, so each call opens
     * another window.
     */
    public static void show(final HashMap<String,Object> info){
        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                new LottoRewardDialog(info);
            }
        });
    }

    private LottoRewardDialog(final HashMap<String,Object> info){
        dialog.setContentView(R.layout.lotto_reward_window);

        Button okButton = (Button)dialog.findViewById(R.id.buttonclose);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.buttoncancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        if (info.containsKey("title")) {
            String title = (String)info.get("title");
            TextView view = (TextView) dialog.findViewById(R.id.lotto_title);
            view.setText(title);
        }

        if (info.containsKey("prizeText1")) {
            String prizeText1 = (String)info.get("prizeText1");
            TextView view = (TextView) dialog.findViewById(R.id.lottotext_1);
            view.setText(prizeText1);
        }

        if (info.containsKey("prizeText2")) {
            String prizeText2 = (String)info.get("prizeText2");
            TextView view = (TextView) dialog.findViewById(R.id.lottotext_2);
            view.setText(prizeText2);
        }

        // Slots are wired and filled only when prizeInfo is present; otherwise the layout's
        // defaults stay.
        if (info.containsKey("prizeInfo")){
            ArrayList<HashMap<String,Object>> resources = (ArrayList<HashMap<String,Object>>)info.get("prizeInfo");

            // Order matters: indexes 0-2 are places 1-3 of ticket type 1, 3-5 are places 1-3 of
            // type 2, and 6-7 are the second buildings; iconIds follows the same order.
            int buttonIconIds[] = new int[]{
                    R.id.button111,
                    R.id.button12,
                    R.id.button13,
                    R.id.button211,
                    R.id.button22,
                    R.id.button23,
                    R.id.button112,
                    R.id.button212,
            };

            // One listener serves every slot, and the tag set below holds the building name, so an
            // untagged slot does nothing when tapped.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if ( tag instanceof String ){
                        BuildingInfoDialog.showUnlocked((String)tag, true);
                    }
                }
            };

            for ( int iconId : buttonIconIds ){
                Button btn = (Button)dialog.findViewById(iconId);
                btn.setOnClickListener(l);
            }


            int iconIds[] = new int[]{
                    R.id.imageView111,
                    R.id.imageView12,
                    R.id.imageView13,
                    R.id.imageView211,
                    R.id.imageView22,
                    R.id.imageView23,
                    R.id.imageView112,
                    R.id.imageView212,
            };

            for ( int iconId : iconIds ){
                ImageView img = (ImageView)dialog.findViewById(iconId);
                img.setOnClickListener(l);
            }

            // Only six labels, one per main slot; the two extra slots have no money label.
            int labelIds[] = new int[]{
                    R.id.lotto_reward_text_11,
                    R.id.lotto_reward_text_12,
                    R.id.lotto_reward_text_13,
                    R.id.lotto_reward_text_21,
                    R.id.lotto_reward_text_22,
                    R.id.lotto_reward_text_23,
            };

            // Lives only for this window, so a building shown in several slots is decoded once
            // unless its soft reference was cleared.
            HashMap <String, SoftReference<Bitmap> > cache = new HashMap <String, SoftReference<Bitmap> >();

            for ( HashMap<String,Object> reward : resources ){
                Object objPos = reward.get("pos");
                Object objTicketType = reward.get("ticketType");
                Object objBuilding1 = reward.get("prizeBuilding1");
                Object objBuilding2 = reward.get("prizeBuilding2");
                Object objMoney2 = reward.get("prizeMoney2");

                // An entry missing any of the five keys is skipped; an empty prizeBuilding2 is
                // allowed and just adds no extra slot.
                if (objPos == null || objTicketType == null || objBuilding1 == null || objBuilding2 == null || objMoney2 == null){
                    continue;
                }

                int pos = CommonUtils.toInt(objPos);
                int ticketType = CommonUtils.toInt(objTicketType);
                String building1 = (String)objBuilding1;
                String building2 = (String)objBuilding2;
                String money2 = (String)objMoney2;


                if ( pos == 1 && !building2.equals("") ){
                    try{
                        // the last two slots hold the second building of each ticket type
                        int index = 5 + ticketType ;
                        Button btn = (Button)dialog.findViewById(buttonIconIds[index]);
                        btn.setTag(building2);

                        ImageView icon = (ImageView)dialog.findViewById(iconIds[index]);
                        icon.setTag(building2);

                        Bitmap bitmap = null;
                        // A cleared soft reference returns null, which falls through to decoding
                        // the asset again.
                        if ( cache.get(building2) != null ){
                            bitmap = cache.get(building2).get();
                        }

                        if ( bitmap == null ) {
                            String path = "lottery/" + building2 + ".png";
                            // If the asset cannot be opened, control goes to the catch, and the
                            // slot keeps its tag but gets no image.
                            InputStream is = c.a.getAssets().open(path);
                            bitmap = BitmapFactory.decodeStream(is);
                            cache.put(building2, new SoftReference<Bitmap>(bitmap));
                        }

                        icon.setImageBitmap(bitmap);
                    }
                    catch (IOException e){
                        e.printStackTrace();
                    }
                }

                // one row of three places per ticket type
                int index = (ticketType - 1 ) * 3 + (pos - 1 );
                // Example: ticketType 2 and pos 3 give 1*3+2 = 5, that is button23, imageView23
                // and lotto_reward_text_23.
                try{

                    Button btn = (Button)dialog.findViewById(buttonIconIds[index]);
                    btn.setTag(building1);

                    ImageView icon = (ImageView)dialog.findViewById(iconIds[index]);
                    icon.setTag(building1);

                    Bitmap bitmap = null;
                    if ( cache.get(building1) != null ){
                        bitmap = cache.get(building1).get();
                    }

                    if ( bitmap == null ) {
                        String path = "lottery/" + building1 + ".png";
                        InputStream is = c.a.getAssets().open(path);
                        bitmap = BitmapFactory.decodeStream(is);
                        cache.put(building1, new SoftReference<Bitmap>(bitmap));
                    }

                    icon.setImageBitmap(bitmap);

                    // The label shows this entry's prizeMoney2 string as it is.
                    if ( index != -1 ) {
                        TextView label = (TextView) dialog.findViewById(labelIds[index]);
                        label.setText(money2);
                    }
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        dialog.show();
    }

    /**
     * Plays the click sound, then dismisses.
     */
    public void close(){
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
}
