/*
 * Shows an info dialog for a building: its title, description, icon and the resources it needs,
 * each marked as collected or as have/need. show checks and sets isShowing, then hands
 * construction to c.g().d(). The constructor creates the dialog and registers an update listener
 * before looking up the building, then fills the views and shows the dialog. Each
 * NotifyUpdateWindows notification rebuilds the resource rows through fillResources. Tapping a
 * short resource row opens ResourceSliderDialog, and the build button either runs a supplied
 * callback or requests placement of the building.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.g.c;

public class ResourcesInfoDialog
{
    private Dialog dialog;
    /**
     * Set by show before the dialog exists and cleared by the dismiss listener or by the path
     * where the building is not found. Being private, it can change nowhere else.
     */
    private static volatile boolean isShowing = false;
    private ResourceWindowData info;
    private String resourceId;
    /**
     * Once buyResource sets it, every later purchase tap on this instance is ignored.
     */
    boolean busy = false;
    private NotificationListener updateListener;

    /**
     * Holds the values the views are filled from. A null onBuild makes the build button request
     * placement, and a null buttonText keeps the layout's label.
     */
    public static class ResourceWindowData
    {
        public String infoText;
        public String titleText;
        public String imagePath;
        public HashMap<String, Object> resources;
        public ArrayList<String> resourceOrder;
        public ActionCallback onBuild;
        public String buttonText;

        public ResourceWindowData(String indoText, String titleText, String imagePath, HashMap<String, Object> resources, ArrayList<String> resourceOrder, ActionCallback onBuild)
        {
            this.infoText = indoText;
            this.titleText = titleText;
            this.imagePath = imagePath;
            this.resources = resources;
            this.resourceOrder = resourceOrder;
            this.onBuild = onBuild;
        }
    }

    public interface ActionCallback
    {
        public void execute();
    }

    public static void show(final String resourceId)
    {
        if (!isShowing) {
            isShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new ResourcesInfoDialog(resourceId);
                }
            });
        }

    }

    /**
     * createDialog must run first: the views, the dismiss listener and the update listener all
     * exist before the building lookup.
     */
    private ResourcesInfoDialog(String resId)
    {
        this.resourceId = resId;
        this.createDialog();
        HashMap<String, Object> data = ServiceLocator.getStorageRegistry().getBuilding(resId);
        if (data != null) {
            String infotext = ServiceLocator.getSceneHost().getBuildingRegistry().buildInfoText(resourceId, false);
            String titleText = IslandGameManager.localize(resId);
            String imagePath = "icons/" + (String) data.get("icon");
            HashMap<String, Object> resources = (HashMap<String, Object>) data.get("resources");
            ArrayList<String> resourceOrder = new ArrayList<String>();
            // When resources_order is present it fixes the display order. Otherwise the empty list
            // makes fillResources sort by price.
            if (data.containsKey("resources_order"))
                resourceOrder = (ArrayList<String>) data.get("resources_order");
            info = new ResourceWindowData(infotext, titleText, imagePath, resources, resourceOrder, null);
            bindButtons();
            fillInfo();
            fillResources();
            dialog.show();
        } else {
            isShowing = false;
            NotificationCenter.getInstance().removeListener(this.updateListener);
        }
    }

    private void createDialog()
    {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.resources_info_view);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ResourcesInfoDialog.isShowing = false;
                NotificationCenter.getInstance().removeListener(updateListener);
            }
        });

        // Ignores its arguments and redraws every resource row, so counts changed elsewhere, such
        // as by a trader purchase, appear at once.
        this.updateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object paramObject1, Object paramObject2) {
                ResourcesInfoDialog.this.fillResources();
            }
        };
        NotificationCenter.getInstance().addListener(this.updateListener);
    }

    private void bindButtons()
    {
        Button buildButton = (Button)this.dialog.findViewById(R.id.build_but);
        if (info.buttonText != null) {
            buildButton.setText(info.buttonText);
        }
        // Dismisses first, then either calls onBuild directly or hands placeBuilding to c.g().d().
        // The constructor passes a null onBuild, so placement is the path it sets up.
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResourcesInfoDialog.this.dialog.dismiss();
                if(ResourcesInfoDialog.this.info.onBuild==null){
                    c.g().d().a(new Runnable() {
                        @Override
                        public void run() {
                            ResourcesInfoDialog.this.placeBuilding(ResourcesInfoDialog.this.resourceId);
                        }
                    });


                }else
                    ResourcesInfoDialog.this.info.onBuild.execute();
            }
        });
        Button close = (Button) this.dialog.findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResourcesInfoDialog.this.close();
            }
        });

        Button cancel = (Button) this.dialog.findViewById(R.id.cancel_but);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResourcesInfoDialog.this.close();
            }
        });
    }

    private void fillInfo()
    {
        TextView title = (TextView)this.dialog.findViewById(R.id.title);
        TextView infoText = (TextView) this.dialog.findViewById(R.id.info_text);
        title.setText(info.titleText);
        infoText.setText(info.infoText);
        if (info.imagePath != null)
        {
            try {
                ImageView image = (ImageView) this.dialog.findViewById(R.id.image);
                // The icon is loaded by resourceId through GraphicsUtils rather than from
                // imagePath; imagePath only decides whether loading is tried. On failure the trace
                // is printed and the image stays unset.
                Bitmap bitmap = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(this.resourceId));
                image.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void fillResources()
    {
        // With no resources map nothing is drawn, and any rows from earlier stay as they were.
        if (info.resources != null)
        {
            LayoutInflater inflater = (LayoutInflater)c.g().b().getSystemService("layout_inflater");
            LinearLayout resourcesLayout = (LinearLayout)this.dialog.findViewById(R.id.resources);
            ResourceManager resourceStore = ServiceLocator.getSessionInfo().getResources();
            // Rows are cleared first so that repeated update notifications do not stack duplicate
            // rows.
            resourcesLayout.removeAllViews();
            ArrayList<String> sortedResources = new ArrayList<>();
            if ((info.resourceOrder == null) || (info.resourceOrder.size() == 0)) {
                Iterator<String> iter = this.info.resources.keySet().iterator();
                while (iter.hasNext()) {
                    sortedResources.add(iter.next());
                }
                // Sorts ascending by GameData.getPrice. For example, prices 30 and 10 put the
                // price-10 resource first. The subtraction orders correctly while both prices stay
                // well inside int range.
                Collections.sort(sortedResources, new Comparator() {
                    public int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
                        return a((String)paramAnonymousObject1,  (String)paramAnonymousObject2);
                    }

                    public int a(String paramAnonymousObject1, String  paramAnonymousObject2) {
                        int i = GameData.getPrice(paramAnonymousObject1);
                        int j = GameData.getPrice(paramAnonymousObject2);
                        return i - j;
                    }
                });
            }else {
                // The stored order list is used as is. Only names in it get rows, and entries
                // whose count is 0 are skipped below.
                sortedResources=info.resourceOrder;
            }
            for (int i = 0; i < sortedResources.size(); i++)
            {
                final String resName =  sortedResources.get(i);
                final int count =  CommonUtils.toInt(this.info.resources.get(resName));
                // A requirement of zero gets no row.
                if (count == 0)
                    continue;

                View resourceCell = inflater.inflate(R.layout.resources_button, resourcesLayout, false);
                RelativeLayout buyButton = (RelativeLayout)resourceCell.findViewById(R.id.buy);
                ImageView resImage = (ImageView)resourceCell.findViewById(R.id.resource);
                TextView caption = (TextView)resourceCell.findViewById(R.id.caption);
                TextView text = (TextView)resourceCell.findViewById(R.id.text);
                try {
                    resImage.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/"+resourceStore.getIconPath(resName))));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                caption.setText(IslandGameManager.localize(resourceStore.getNameKey( resName)));


                final int resourceCount = (int)resourceStore.getCount(resName);
                String needed = null;
                // For example, holding 3 of 5 shows 3/5 in red, while holding 5 or more shows the
                // collected string in green.
                if (resourceCount < count) {
                    needed = resourceCount + "/" + count;
                    text.setTextColor(Color.argb(255, 220, 20, 60)); // red
                } else {
                    needed = c.a.getResources().getString(R.string.resource_collected);
                    text.setTextColor(Color.argb(255, 0, 153, 0)); // green
                }
                text.setText(needed);
                // missing is fixed when the row is built; the next update rebuilds the row with a
                // fresh value. Tapping a row with nothing missing does nothing.
                final int missing = count - resourceCount;
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        if (missing > 0){
                            ResourcesInfoDialog.this.buyResource(resName, missing);

                        }
                    }
                });
                resourcesLayout.addView(resourceCell);
            }
        }
    }

    /**
     * The amount passed to the slider is capped by getRollTimeForLevel. For example, missing 6
     * with a limit of 5 opens the slider at 5.
     */
    private void buyResource(final String resource, int amount)
    {
        GameData.getInstance();
        GameData.load();
        if (!this.busy)
        {
            int resourceType = GameData.getPrice(resource);
            int price = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resourceType);
            // A cap of zero or less sets busy and opens nothing, so later taps on this dialog do
            // nothing.
            if (price <= 0)
            {
                this.busy = true;
            }
            else
            {
                // Worked case: missing 6 with a cap of 5 passes 5 as both slider values, and
                // missing 3 with the same cap passes 3.
                if (amount >= price)
                    amount = price;
                ResourceSliderDialog.show(resource, resourceType, amount, amount);
            }
        }

    }

    /**
     * Shared by the close and cancel buttons; dismissing triggers the listener that clears
     * isShowing.
     */
    private void close()
    {
        SoundPlayer.play(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    private void placeBuilding(String bId)
    {
        // If canBuild refuses, nothing is posted and the dialog, already dismissed, stays closed.
        if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(this.resourceId))
        {
            SoundPlayer.play(R.raw.mouse_click);
            // Hides the shop and the Valentine window first, then requests placement with the
            // building id as the notification's second argument.
            NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
            NotificationCenter.getInstance().postNotification("ActionValentineWindowHide", null, null);
            NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, resourceId);
        }
    }
}
