/*
 * Shows the construction window for a multi-stage building: its title, info text and icon, and the
 * resources the current stage needs next to what the player holds. showWindow checks the static
 * isOpen flag and posts construction through c.g().d().post. The constructor registers a
 * "NotifyUpdateWindows" listener that refills the resource list, and the dismiss listener later
 * clears isOpen and unregisters it. Build either starts placing a building that is not yet on the
 * scene, or advances a placed one a stage once stock covers every cost. Each resource row's buy
 * button opens a slider for the shortfall.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.buildings.MultiStageBuilding;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2d.g.c;

public class MultistageBuildingWindow
{
    private Dialog  dialog;
	/**
	 * Static guard so only one window is open or queued. It is cleared on dismiss, or when the
	 * constructor finds nothing to show.
	 */
	private static boolean	isOpen = false;
    private String buildingName;
    /**
     * Null when no building with this name is on the scene; that switches the window between
     * placing and finishing a stage.
     */
    private MultiStageBuilding building;
    /**
     * Refills the resource rows on every "NotifyUpdateWindows" post while the window is
     * registered.
     */
    private NotificationListener updateListener = new NotificationListener ("NotifyUpdateWindows") {
        @Override
        public void onNotification(Object sender, Object arguments) {
        	fillResources();
        }
    };

    public static void showWindow(final String buildingName, final String infoText) {
        if (!isOpen) {
            isOpen = true;
            Runnable process = new Runnable() {
                @Override
                public void run() {
                    new MultistageBuildingWindow(buildingName, infoText);
                }
            };

            c.g().d().post(process);
        }
    }

    /**
     * A building whose current stage equals stageCount gets no window; the flag and the listener
     * are undone at once so later calls still work.
     */
    private MultistageBuildingWindow(String buildingName, String infoText)
    {
    	NotificationCenter.getInstance().addListener(updateListener);

        building = (MultiStageBuilding)ServiceLocator.getSceneHost().getBuildingList().findById(buildingName);
        if (building == null || building.getCurrentStage() != building.stageCount) {
            this.buildingName = buildingName;
            createDialog();
            setupButtons();
            fillInfo(infoText);
            fillResources();
            dialog.show();
        } else {
            isOpen = false;
            NotificationCenter.getInstance().removeListener(updateListener);
        }
    }

    private void setupButtons() {
        Button butClose = (Button)dialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        Button cancelBut = (Button)dialog.findViewById(R.id.cancel_but);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        Button buildBut = (Button)dialog.findViewById(R.id.build_but);
        buildBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBuildClicked();
            }
        });
        // When the current stage lies within 0 to getStageCount()-1, the button shows the finish
        // label; fillResources sets the button text again right after.
        if(building != null) {
            try {
                if (building.getCurrentStage() >= 0 && building.getCurrentStage() < building.getStageCount())
                    buildBut.setText(IslandGameManager.localizeId(R.string.buttonBuildFinishText));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Button infoButton = (Button)dialog.findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingInfoDialog.showUnlocked(buildingName,true);
            }
        });
    }

    private void fillInfo(String infoText) {
        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        TextView infoTextView = (TextView)dialog.findViewById(R.id.info_text);
        titleView.setText(IslandGameManager.localize(buildingName));
        if (infoText != null) {
            infoTextView.setText(infoText);
        } else {
            // Without passed text, the info falls back to the localized key
            // "<buildingName>_info_text".
            infoTextView.setText(IslandGameManager.localize(buildingName + "_info_text"));
        }
        try {
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            Bitmap bmp = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(buildingName));
            image.setImageBitmap(bmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createDialog() {
    	dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.multistage_building_view);
        // Cleanup goes through c.g().d().a, which clears isOpen and unregisters the update
        // listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isOpen = false;
                        NotificationCenter.getInstance().removeListener(updateListener);
                    }
                });
            }
        });	
    }

	/**
	 * Rebuilds the rows from scratch on each call, so repeated notifications don't duplicate them.
	 * Without a building, only the foundation text and the plain build label are shown.
	 */
	private void fillResources() {
    	LayoutInflater inflater = (LayoutInflater)c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final LinearLayout listView = (LinearLayout) dialog.findViewById(R.id.resources);
    	ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
    	
    	Button buildBut = (Button)dialog.findViewById(R.id.build_but);
    	
    	listView.removeAllViews();

        TextView foundationText = (TextView)dialog.findViewById(R.id.foundationText);

    	if(building == null)
    	{
    		foundationText.setText(IslandGameManager.localize("superhero_window_plashka_text1"));
            foundationText.setVisibility(View.VISIBLE);
    		buildBut.setText(IslandGameManager.localize("buttonBuildText"));
    	}
    	else
    	{
            foundationText.setVisibility(View.INVISIBLE);
    		buildBut.setText(IslandGameManager.localizeId(R.string.buttonBuildFinishText));

            final int stageCount = building.getCurrentStage();

			if(stageCount != building.stageCount)
			{
	            // Cost map for the current stage, indexed by getCurrentStage into
	            // loadStageResources; entries with a zero amount produce no row.
	            HashMap<String, Object> stageResources = (HashMap<String, Object>)building.loadStageResources().get(stageCount);
	            
	            Set<String> countInterface = stageResources.keySet();
	            final Iterator<String> it = countInterface.iterator();

	            while (it.hasNext()) {
	                final String resourceName = it.next();
	                final int idResourceCount = CommonUtils.toInt(stageResources.get(resourceName));
                    if(idResourceCount != 0) {

                        View item = inflater.inflate(R.layout.resources_button, listView, false);

                        final RelativeLayout    buyButton = (RelativeLayout) item.findViewById(R.id.buy);
                        final ImageView icon = (ImageView) item.findViewById(R.id.resource);
                        final TextView caption = (TextView) item.findViewById(R.id.caption);
                        final TextView text = (TextView) item.findViewById(R.id.text);

                        try {
                            icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/" +
                                    rm.getLargeIconPath(resourceName))));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        caption.setText(IslandGameManager.localize(rm.getNameKey(resourceName)));

                        int resourceCount = (int) (rm.getCount(resourceName));
                        String textValue;
                        // Short stock shows "have/need" in red, so 3 held of 5 needed gives "3/5";
                        // enough stock shows the collected string in green.
                        if (resourceCount < idResourceCount) {
                            textValue = new StringBuilder(String.valueOf(resourceCount)).append("/").append(idResourceCount).toString();
                            text.setTextColor(Color.argb(255, 220, 20, 60));
                        } else {
                            textValue = c.a.getResources().getString(R.string.resource_collected);
                            text.setTextColor(Color.argb(255, 0, 153, 0));
                        }

                        text.setText(textValue);

                        // For 5 needed and 3 held the shortfall is 2; taps are ignored when it is
                        // 0 or less.
                        final int missingResourcesCount = idResourceCount - resourceCount;
                        buyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (missingResourcesCount > 0)
                                    buyResource(resourceName, missingResourcesCount);
                            }
                        });

                        listView.addView(item);
                    }
	            }
			}
    	}
    }
    
    /**
     * Returns the stage's cost map, or null when the building has no stage resource list.
     */
    private HashMap<String, Object>getStageData(int stage)
    {
    	HashMap<String, Object> res = null;
        ArrayList<Object> stageResources = building.loadStageResources();

        if(stageResources != null) {
            res = (HashMap<String, Object>)stageResources.get(stage);
        }
        
    	return res;
    }
    
    /**
     * Looks up the building's upgrade-level stage map and returns the amount listed for
     * resourceCode, or 0 if it is absent. The stored amount must be an Integer.
     */
    private int getStageAmount(int stage, String resourceCode)
    {
        int res = 0;
        int targetStage = building.getUpgradeLevel();
        ArrayList<Object> resourecesArray = building.loadStageResources();
        HashMap<String, Object> stageResources = (HashMap<String, Object>) resourecesArray.get(targetStage);
        Set<String> countInterface = stageResources.keySet();
        Iterator<String> it = countInterface.iterator();
        while (it.hasNext()) {
            String resourceName = (String) it.next();
            if (resourceName.equals(resourceCode))
                res = (Integer) stageResources.get(resourceName);
        }
    	
    	return res;
    }
    
    /**
     * The slider amount is the cost at the upgrade level minus current stock: a cost of 5 and a
     * stock of 3 gives 2.
     */
    private void buyResource(String resourceName, int  missingResourcesCount)
    {
    	GameData.load();
        ArrayList<Object> resList =  GameData.getResourceList();
        Object it = resList.iterator();
        while (((Iterator)it).hasNext()) {

            Object ob = ((Iterator)it).next();
            if (((String)(((HashMap)ob).get("name"))).equals(resourceName))
            {
                int moneyCount2 = Integer.parseInt((String)(((HashMap)ob).get("money2"))) * missingResourcesCount;
                int price = Integer.parseInt((String)(((HashMap)ob).get("money2")));
                break;
            }
        }

        ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
        final int resourceStock = (int)(rm.getCount(resourceName));

        int resourceCount = getStageAmount(building.getUpgradeLevel(), resourceName);
        int	resourceCountToBuy = CommonUtils.toInt(resourceCount) - resourceStock;
        final int   resCount = resourceCountToBuy;

        Runnable process = new Runnable() {
            @Override
            public void run()
            {

                // The slider gets GameData.getPrice as its index and a maximum capped by the
                // resource manager's value for that index. With 2 missing and a cap of 10, both
                // slider values are 2.
                int index = GameData.getPrice(resourceName);
                int available = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(index);
                if(resCount < available) available = resCount;
                ResourceSliderDialog.show(resourceName, index, available, available);

            }};

        c.g().d().post(process);
    }
    
    /**
     * Without a building, the first map places it if the registry allows. With a building, it
     * advances only when stock covers every cost of the upgrade-level stage.
     */
    private void onBuildClicked()
    {
    	if(building == null)
    	{
    		int count = ServiceLocator.getGameController().getCurrentMapIndex();
    		// Any map but the first (the second part of the island) shows the "_second_part"
    		// explanation and closes instead of placing.
    		if(count != 0)
    		{
    			String title = IslandGameManager.localize(buildingName + "_second_part_title");
    			String message = IslandGameManager.localize(buildingName + "_second_part");
    			String ok = IslandGameManager.localize("buttonOkText");
    			AlertDialogHelper.show(title, message, ok, null);
    			dialog.dismiss();
    		}
    		else
    		{
    			boolean canBuild = ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(buildingName);
    			// A refused build returns silently and leaves the window open.
    			if(!canBuild)
                    return;

    			SoundPlayer.play(R.raw.mouse_click);
    			
    			// The shop and valentine windows are hidden before placement of buildingName is
    			// requested, and the dialog is dismissed last.
    			NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
    			NotificationCenter.getInstance().postNotification("ActionValentineWindowHide", null, null);
    			NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, buildingName);
                dialog.dismiss();
			}
    	}
    	else
    	{
            int targetStage = building.getUpgradeLevel();
    		HashMap<String, Object> stageData = getStageData(targetStage);

    		if(stageData        != null)
            {
                boolean hasAllResources = true;

                // A single resource whose stock is below its cost, such as 3 of 5, marks the stage
                // as not ready.
                for(String keyName : stageData.keySet())
                {
                    ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
                    final int resourceStock = (int)(rm.getCount(keyName));

                    int cost = getStageAmount(building.getUpgradeLevel(), keyName);
                    final int resourceCountToBuy = CommonUtils.toInt(cost) - resourceStock;

                    if(resourceCountToBuy > 0)
                        hasAllResources = false;
                }

                // onStageReached runs only when every resource is covered; otherwise the
                // not-enough window appears and this one stays open. A null stageData does
                // nothing.
                if(hasAllResources) {
                    building.onStageReached();
                    dialog.dismiss();
                }
                else
                    WindowUtils.showNotEnoughResources();
            }
    	}
    }

    private void onCloseClicked() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }
}
