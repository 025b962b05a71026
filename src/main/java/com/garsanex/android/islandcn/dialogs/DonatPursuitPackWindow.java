/*
 * Shows a dialog for a reward pack: a title, an image, text and one row per reward resource, each
 * row with an optional info action. show allows one window at a time through the static isOpen
 * flag, and the dismiss listener clears it together with isTaking. The take button sets isTaking
 * and calls takeReward, which compares a resource count with the pack cost. On success takeReward
 * applies every resource, dismisses the dialog, posts NotifyDonatPursuitPackBought and shows a
 * follow-up message. On failure it shows an alert whose callbacks either open the bank or reset
 * isTaking.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class DonatPursuitPackWindow {
    private static boolean isOpen = false;
    private Dialog dialog;
    private HashMap<String, Object> data;
    private NotificationListener actionListener;
    Button takeButton;
    
    /**
     * Static, so while a take is pending it blocks takes from any window. It is reset on dismiss
     * and by the shortfall alert's last callback.
     */
    private static boolean isTaking = false;

    /**
     * park_id becomes the constructor's action, which takeReward uses as the id of the resource
     * counted against the pack cost.
     */
    public static void show(final HashMap<String, Object> data, final String park_id, final String img){

        if (!isOpen){
            isOpen = true;
            
            c.g().d().post(new Runnable() {    
                public void run() {
                    new DonatPursuitPackWindow(data, park_id, img);
                }
            });
        }
    }
    
    /**
     * data supplies title, text, resources (a list of maps), cost and id. The resources list
     * becomes the rows, and cost and id are read later by takeReward.
     */
    public DonatPursuitPackWindow(final HashMap<String, Object> data, final String action, String img) {
        this.data = data;
        Activity activity = c.g().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.donat_pursuit_pack_view);
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    public void run() {
                        isOpen = false;
                        isTaking = false;
                    }                   
                });
            }
        });
        
        TextView titleTextView = (TextView) dialog.findViewById(R.id.textView1);
        titleTextView.setText((String)data.get("title"));
        
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
        Bitmap bitmap = null;
        try{
            
            // On IOException the trace is printed, bitmap stays null and the image view keeps its
            // layout image.
            bitmap = BitmapFactory.decodeStream(c.g().b().getAssets().open(img));
        }catch (IOException e1) {
            e1.printStackTrace();
        }
        if (bitmap != null){
            imageView.setImageBitmap(bitmap);
        }
        
        TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
        textView2.setText((String)data.get("text"));
        
        takeButton = (Button)dialog.findViewById(R.id.btn_close);
        takeButton.setText(IslandGameManager.localize("soc_action_take"));
        
        takeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Later taps are ignored until isTaking is reset by dismissal or by the alert
                // callback.
                if (!isTaking){
                    isTaking = true;
                    takeReward(data, action);
                }
            }
        });

        Button buttCancel = (Button) dialog.findViewById(R.id.but_cancel);
        buttCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout itemsLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);   
        
        // Each map in resources becomes one row, in list order.
        ArrayList<HashMap<String,Object>> itemList = (ArrayList<HashMap<String,Object>>)data.get("resources");
        for(HashMap<String,Object> entry : itemList){
            View bagView = createRow(entry);
            itemsLayout.addView(bagView);
        }
        
        dialog.show();
        
        // Registered after show; this notification only resets the take button's label.
        actionListener = new NotificationListener("ActionUpdateDonatPursuitPackWindow") {
            @Override
            public void onNotification(Object identifier, Object param) { refreshTakeButton(); }
        };
        NotificationCenter.getInstance().addListener(actionListener);
    }
    
    /**
     * Picks the row's name, icon and info action from type. A type containing blueprint uses the
     * blueprint manager, building uses the building icon, stat uses big_<id>.png, and any other
     * type uses the resource manager's name and discount icon. With a null type nothing is loaded,
     * the icon is set to null and the info button keeps its layout state.
     */
    private View createRow(final HashMap<String,Object> entry){
        final int count = CommonUtils.toInt(entry.get("count"));
        String id = (String)entry.get("id");
        final String type = (String)entry.get("type");
        int partNumber = 0;
        
        String name = null;
        Bitmap icon = null;
        View.OnClickListener infoClick = null;
        
        LayoutInflater inflater = (LayoutInflater) c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView3);
        
        ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
        if (type != null) {
            if (type.contains("blueprint")) {
                BlueprintManager bManager = ServiceLocator.getSessionInfo().getBlueprintParts();
                // partNumber stays 0 for every other type and is used only by the blueprint_part
                // branches.
                if (type.equals("blueprint_part")) {
                    final BlueprintEntry blueprint = bManager.parseItem(id);
                    partNumber = blueprint.getNumber();
                    // from here on the id refers to the blueprint the part belongs to
                    id = blueprint.getBlueprintName();
                    icon = bManager.createShopIcon(id, String.valueOf(partNumber), false, false);
                    name = bManager.getShortDescription(id, partNumber);
                } else {
                    icon = bManager.createShopIcon(id, null, false, false);
                    name = bManager.getBlueprintName(id);
                }
            }
            else if (type.equals ("building")) {
                name = IslandGameManager.localize(id);
                // Only NullPointerException is caught here; in that case icon stays null.
                try {
                    icon = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(id));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            else{
                
                String iconPath = null;
                if (type.equals("stat"))
                {
                    name = IslandGameManager.localize(id);
                    iconPath = "big_"+id+".png";
                }
                else
                {
                    name = rm.getLocalizedName(id);
                    iconPath = "icons/"+rm.getDiscountIconPath(id);
                }
                try {
                    icon = BitmapFactory.decodeStream(c.a.getAssets().open(iconPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        imageView.setImageBitmap(icon);          
       
        TextView titleTextView = (TextView) itemView.findViewById(R.id.TextView1);
        titleTextView.setText(name);
    
        // A count of 0 leaves the layout's count text. Stat counts are shown bare; others get the
        // localized pieces suffix, so 5 becomes "5 " followed by that suffix.
        if (count != 0){
            TextView countTextView = (TextView) itemView.findViewById(R.id.textView2);            
            if (!"stat".equals(type)){
                countTextView.setText(String.valueOf(count) + " " + IslandGameManager.localizeId(R.string.soc_pcsText));
            }
            else{
                countTextView.setText(String.valueOf(count));
            }
        }
        
        ImageView infoButton = (ImageView) itemView.findViewById(R.id.imageView2);
        if (type != null) {
            if (type.contains("blueprint")) {
                infoButton.setVisibility(View.VISIBLE);
                final String blueprintId = id;
                final int partNum = partNumber;

                // type is checked again at click time. A type that contains blueprint but equals
                // neither value gets a visible button that does nothing.
                infoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type.equals("blueprint")) {
                            BlueprintWindow.show(blueprintId, count, true);
                        } else if (type.equals("blueprint_part")) {
                            BlueprintWindow.show(blueprintId, partNum, count, true);
                        }
                    }
                };
            }
            else if(type.equals("stat")){
                infoButton.setVisibility(View.INVISIBLE);
            }
            else if (type.equals("building")) {
                infoButton.setVisibility(View.VISIBLE);
                final String buildingId = id;

                infoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoDialog.showWithFlag(buildingId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                infoButton.setVisibility(View.VISIBLE);
                final String craftId = id;

                infoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // substring(6) drops the six-character build_ prefix, so an id such as
                        // build_farm opens building info for farm.
                        if (craftId.startsWith("build_")) {
                            BuildingInfoDialog.showWithFlag(craftId.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(craftId);
                        }
                    }
                };
            }
            else {
                infoButton.setVisibility(View.VISIBLE);
                final String itemId = id;
    
                infoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(itemId);
                    }
                };
            }
        }

        // The icon and the info button share one handler. Stat rows and rows with a null type get
        // no handler.
        if (infoClick != null) {
            infoButton.setOnClickListener(infoClick);
            imageView.setOnClickListener(infoClick);
        }

        return itemView;
    }
    
    /**
     * Dismissing runs the dismiss listener, which resets isOpen and isTaking.
     */
    public void close(){
        dialog.dismiss();
    }

    /**
     * Compares the count of resource id, truncated to int, with the pack's cost. For example, with
     * a cost of 100, holding 120 grants the pack and holding 80 shows the alert. cost is read from
     * the data field and resources from pack; the constructor passes the same map for both.
     */
    private void takeReward(final HashMap<String, Object> pack, final String id){
        int required_donat = CommonUtils.toInt(data.get("cost"));
        int donat_count = (int) ServiceLocator.getSessionInfo().getResources().getCount(id);
        
        if (donat_count >= required_donat){
            ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)pack.get("resources");
            for (HashMap<String, Object> resource : resources) {
                ServiceLocator.getSessionInfo().applyReward(resource);
            }
            
            SoundPlayer.play(R.raw.click_to_collect_profit);
            dialog.dismiss();
            
            final HashMap<String, Object> params = new HashMap<String, Object>();
            // The pack id is converted to int before posting, so listeners receive a number.
            params.put("id", CommonUtils.toInt(pack.get("id")));
            NotificationCenter.getInstance().postNotification("NotifyDonatPursuitPackBought", null, params);
            
            showBoughtMessage();
        }
        else{
            
            // The bank callback opens the bank and closes this window, so dismissal resets
            // isTaking. The last callback resets isTaking directly so take can be tapped again.
            AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),  IslandGameManager.localizeId(R.string.cantTakeDonateChestAlert),
                    IslandGameManager.localizeId(R.string.toBankButton),
                    new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() { 
                            BankNavigator.open();
                            close();
                        } }, null, 
                    null, new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() { 
                            isTaking = false;
                        } });
        }
    }

    /**
     * Runs after the pack dialog has been dismissed. Its toWarehouse callback posts
     * ActionCloseDonatPursuit and calls WarehouseDialog.setTab(2).
     */
    private void showBoughtMessage() {
        Activity activity = c.g().b();
        AlertDialogHelper.show(activity.getString(R.string.resourcesBuyingTitle), 
                activity.getString(R.string.scrollBoughtText),
                null, null, 
                activity.getString(R.string.toWarehouse), 
                new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() { 
                        NotificationCenter.getInstance().postNotification("ActionCloseDonatPursuit", null, null);
                        WarehouseDialog.setTab(2);
                    } }, null);
    }
    
    /**
     * Sets the take label back to the localized take text, posted through c.g().d().
     */
    public void refreshTakeButton(){
        c.g().d().post(new Runnable() {
            public void run() {
                takeButton.setText(IslandGameManager.localize("soc_action_take"));
            }                   
        });
    }
}
