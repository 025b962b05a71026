/*
 * Shows a dialog with a timed holiday event's progress, built from the per-event config file named
 * by fileName. The static show methods set the shared active flag and post construction, so only
 * one dialog opens at a time. The constructor reads the config's interface, buttons and award
 * entries, then fills in text and images, lists the required buildings and resource amounts, and
 * starts a one-second timer. The timer counts the remaining time down, colours it by the share of
 * the event left, and closes the dialog at zero. Resource rows can buy the missing amount for
 * money2 after a confirmation, while buyingResource blocks overlapping purchases; dismissing or
 * cancelling clears both static flags.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;
import org.cocos2d.utils.g;

public class HolidayProgressDialog
{
    /**
     * Set by show before construction is posted, so further show calls return early until a
     * dismiss, cancel or button handler clears it. It is volatile, so a write on one thread is
     * seen by a later read on another.
     */
    private static volatile boolean active = false;
    /**
     * Static, so it is shared by all instances; it is true from a resource-row click until that
     * purchase is confirmed, cancelled or refused, and a second click in that time is ignored.
     */
    private static boolean buyingResource = false;

    private Dialog dialog;

    /**
     * Seconds left until endTime at construction; updateTimer lowers it by one per tick instead of
     * rereading the clock.
     */
    private long remainingSeconds;
    /**
     * startTime and endTime are in epoch seconds, since they are compared against
     * System.currentTimeMillis() / 1000.
     */
    private long startTime;
    private long endTime;
    private TextView timerText;

    /**
     * One thread that calls updateTimer every second; it is shut down on dismiss or when the count
     * reaches zero.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Read from params; when true, a click on a building or resource row's button does nothing.
     */
    private boolean buildingsDisabled = false;
    private boolean resourcesDisabled = false;

    public HolidayProgressDialog(long startTime, long endTime, String fileName, HashMap<String, Object> params)
    {
        // For example, an endTime 1000 seconds after now gives 1000; an event already over gives a
        // negative value, which updateTimer clamps to zero.
        remainingSeconds = endTime - (System.currentTimeMillis() / 1000);

        this.startTime = startTime;
        this.endTime = endTime;

        // Missing keys leave both flags false, and the three-argument show passes null here.
        if (params != null)
        {
            if (params.containsKey("disableBuildingsButton"))
                buildingsDisabled = CommonUtils.toBoolean(params.get("disableBuildingsButton"));
            if (params.containsKey("disableResourcesButton"))
                resourcesDisabled = CommonUtils.toBoolean(params.get("disableResourcesButton"));
        }

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.holiday_progress_view_3);
        // Dismissal stops the timer, and the static flags are cleared inside the runnable passed
        // to a(); the try swallows any exception from shutdownNow.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg)
            {
                try {
                    timerExecutor.shutdownNow();
                } catch (Exception ignored) { }
                c.g().d().a(new Runnable() {
                    @Override
                    public void run()
                    {
                        active = false;
                        buyingResource = false;
                    }
                });
            }
        });
        // A cancelled Android dialog is also dismissed, so the dismiss listener above still stops
        // the timer after this clears the flags.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                active = false;
                buyingResource = false;
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.event_description);
        ImageView image = (ImageView) dialog.findViewById(R.id.event_icon);
        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.mainwindow);
        Button btnInfo = (Button) dialog.findViewById(R.id.info);
        ImageView bottomImageView = (ImageView) dialog.findViewById(R.id.bottom_image);

        // These fields are declared further down, next to the methods that fill them.
        this.buildingsContainer = (LinearLayout) dialog.findViewById(R.id.linear_building);
        this.resourcesContainer = (LinearLayout) dialog.findViewById(R.id.linear_resources);
        timerText = (TextView) dialog.findViewById(R.id.region_disc_timer);

        HashMap<String, Object> feedData = new HashMap<String, Object>();
        // The config's top-level map must hold interface, buttons (with buildings and resources
        // lists) and award, otherwise the casts and lookups below throw.
        GameFileStream gameFile = new GameFileStream(String.format("config/event_forms/%s.plist", fileName), 0);
        feedData = g.a(gameFile.getStream());

        GameEvent gameEvent = ServiceLocator.getItemRegistry().findByName(fileName);
        // Opening the form marks the event as seen. The game is saved only when that flag
        // actually changes.
        if (gameEvent != null && gameEvent.isNew())
        {
            gameEvent.setNew(false);
            ServiceLocator.getGameController().saveGame();
        }

        // The empty maps created here are replaced at once by the lookups.
        HashMap<String, Object> info = new HashMap<String, Object>();
        info = (HashMap<String, Object>) feedData.get("interface");
        // buttons.buildings is a list of building names; buttons.resources is a list of maps from
        // resource id to required count.
        buildingNames = (ArrayList<String>) ((HashMap<String, Object>) feedData.get("buttons")).get("buildings");
        resourceList = (ArrayList<Object>) ((HashMap<String, Object>) feedData.get("buttons")).get("resources");

        String PACKAGE_NAME = c.a.getPackageName();
        final String titleKey = (String) info.get("title");

        title.setText(IslandGameManager.localize(titleKey));
        text.setText(IslandGameManager.localize((String) info.get("text")));
        // Each image step has its own try, so a missing asset only logs and the rest of the dialog
        // is still built.
        try
        {
            Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open((String) info.get("icon")));
            image.setImageBitmap(icon);
        }
        catch(Exception e)
        {
            Log.e("HolidayProgressWidow", "lost icon");
        }

        try
        {
            String bottomImageName = (String) info.get("bottom_image");
            // The bottom image keeps the layout's own visibility unless the key is present and
            // resolves to a nonzero drawable id.
            if (bottomImageName != null)
            {
                final int id = c.a.getResources().getIdentifier(bottomImageName, "drawable", c.a.getPackageName());
                if (id != 0)
                {
                    bottomImageView.setImageResource(id);
                    bottomImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("HolidayProgressWidow", "lost bottom image");
        }

        try
        {
            // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0) leaves the
            // layout with no background.
            int bg_id = c.a.getResources().getIdentifier((String) info.get("background"), "drawable", PACKAGE_NAME);
            mainLayout.setBackgroundResource(bg_id);
        }
        catch (Exception e)
        {
            Log.e("HolidayProgressWidow", "lost background");
        }

        // award is the building name that the info button shows and the build button places.
        final String award = (String) feedData.get("award");
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoDialog.showUnlocked(award, true);
            }
        });

        Button buildButton = (Button) dialog.findViewById(R.id.build_event_buiding);
        // When every requirement is met and canBuild allows award, this posts ActionHideShop and
        // then ActionPlaceBuilding with award; when requirements are missing, it shows the
        // "<fileName>EventNotDone" alert. If canBuild refuses, the dialog closes with no message,
        // because it closes in every case.
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allRequirementsMet()) {
                    if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(award)) {
                        SoundPlayer.play(R.raw.mouse_click);
                        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
                        NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, award);
                    }
                } else {
                    AlertDialogHelper.show(IslandGameManager.localize(titleKey), IslandGameManager.localize(String.format("%sEventNotDone", fileName)), c.g().b().getString(R.string.buttonOkText), null);
                }
                dialog.dismiss();
                active = false;
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_event_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HolidayProgressDialog.this.cancelEvent();
            }
        });

        // Rows are filled before the first timer update and before show, so the dialog appears
        // complete.
        populateResources();
        populateBuildings();

        // This first call already subtracts one second, so the display starts one below the value
        // computed in the constructor.
        updateTimer();

        timerExecutor = new ScheduledThreadPoolExecutor(1);
        // Runs on the executor's thread; updateTimer moves all view changes to the UI thread
        // through runOnUiThread.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run()
            {
                HolidayProgressDialog.this.updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    /**
     * active is checked and set before posting, so repeat calls made before the dialog closes
     * return at once; the instance is not stored, and its listeners keep it reachable.
     */
    public static void show(final long startTime, final long endTime, final String fileName)
    {
        if (active)
            return;
        active = true;

        c.g().d().post(new Runnable()
        {
            @Override
            public void run() {
                HolidayProgressDialog dlg = new HolidayProgressDialog (startTime, endTime, fileName, null);
            }
        });
    }

    /**
     * Same as the three-argument form, but params can carry disableBuildingsButton and
     * disableResourcesButton.
     */
    public static void show(final long startTime, final long endTime, final String fileName, final HashMap<String, Object> params)
    {
        if (active)
            return;
        active = true;

        c.g().d().post(new Runnable()
        {
            @Override
            public void run() {
                HolidayProgressDialog dlg = new HolidayProgressDialog (startTime, endTime, fileName, params);
            }
        });
    }

    private void updateTimer()
    {
        // Counts down by one tick and never goes below zero.
        remainingSeconds -= 1;
        remainingSeconds = Math.max(remainingSeconds, 0);
        // At zero the executor stops itself and the dismiss runs on the UI thread, which also
        // fires the dismiss listener.
        if (remainingSeconds <= 0)
        {
            try {
                timerExecutor.shutdownNow();
            } catch (Exception ignored) { }
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            // share of the event's duration that is still left, in percent
            long eventDuration = endTime - startTime;
            long eventLeft = endTime - (System.currentTimeMillis() / 1000);
            // Percent comes from the clock, while the text comes from remainingSeconds. Example:
            // startTime 1000, endTime 11000, now 8000 gives duration 10000, left 3000, so 30
            // percent and yellow.
            double percent = eventLeft / (double)eventDuration * 100;

            ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            // Above 40 percent is green, above 10 up to 40 is yellow, and 10 or below is red;
            // yellow is also the starting value.
            if (percent > 40)
                color = ColorStateList.valueOf(Color.parseColor("#30D451"));
            else if (percent <= 40 && percent > 10)
                color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            else if (percent <= 10)
                color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

            // An endTime of zero forces yellow whatever percent came out.
            if (endTime == 0) color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            final String timeStr;
            // More than one day (86400 s) is formatted by TimeFormatter; a day or less by
            // CommonUtils.formatDuration.
            if ((int) remainingSeconds > 86400)
                timeStr = TimeFormatter.format((int) remainingSeconds, true);
            else
                timeStr = CommonUtils.formatDuration((int) remainingSeconds);

            // Copied into a final local so the anonymous runnable can capture it.
            final ColorStateList finalColor = color;

            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeStr);
                    timerText.setTextColor(finalColor);
                }
            });
        }
    }

    /**
     * Both fields are set by the constructor before populateBuildings runs.
     */
    LinearLayout buildingsContainer;
    ArrayList<String> buildingNames;
    private void populateBuildings()
    {
        LayoutInflater inflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first means a rerun replaces the rows instead of appending to them.
        buildingsContainer.removeAllViews();

        Iterator<String> iter = buildingNames.iterator();
        while (iter.hasNext())
        {
            final String buildingName = iter.next();

            View row;
            // Exactly two buildings use the building_button_2 layout; any other count uses
            // building_button.
            if (buildingNames.size() == 2)
                row = inflater.inflate(R.layout.building_button_2, buildingsContainer, false);
            else
                row = inflater.inflate(R.layout.building_button, buildingsContainer, false);

            ImageView imageView = (ImageView) row.findViewById(R.id.image_building);
            TextView status = (TextView) row.findViewById(R.id.status_building);
            TextView name = (TextView) row.findViewById(R.id.title_building);
            Button button = (Button) row.findViewById(R.id.button_buy_building);

            try
            {
                // If this icon fails to load, the exception also skips the status text and colour
                // filter, but the name and click handler below are still set.
                Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open("event_building_icons/" + buildingName + "_enable.png"));
                imageView.setImageBitmap(icon);

                // A building counts as built when its count_total_<name> achievement counter is
                // positive; it then shows green bought text.
                if (AchievementManager.getInstance().getCounter("count_total_" + buildingName) > 0)
                {
                    imageView.setColorFilter(null);
                    status.setTextColor(Color.argb(255, 0, 153, 0));
                    status.setText(c.a.getResources().getString(R.string.buttonBuyedText));
                    button.setClickable(false);
                }
                else
                {
                    // not built yet: show the icon in grayscale
                    ColorMatrix colorMatrix = new ColorMatrix();
                    // Saturation 0 removes all colour from the icon.
                    colorMatrix.setSaturation(0);
                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

                    imageView.setColorFilter(colorFilter);
                    status.setTextColor(Color.argb(255, 153, 0, 0));
                    status.setText(c.a.getResources().getString(R.string.buttonBuyText));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            name.setText(IslandGameManager.localize(buildingName));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyBuilding(buildingName);
                }
            });

            buildingsContainer.addView(row);
        }
    }


    /**
     * Does nothing when buildingsDisabled; only a building with a zero counter plays the click,
     * opens ResourcesInfoDialog for it and closes this dialog, and active is cleared after either
     * branch.
     */
    private void buyBuilding(String buildingName)
    {
        if (buildingsDisabled)
            return;

        AchievementManager achManager = AchievementManager.getInstance();
        long buildingCount = achManager.getCounter(String.format("count_total_%s", buildingName));

        if (buildingCount == 0)
        {
            SoundPlayer.play(R.raw.mouse_click);
            ResourcesInfoDialog.show(buildingName);
            dialog.dismiss();
        }

        active = false;
    }

    LinearLayout resourcesContainer;
    ArrayList<Object> resourceList;
    /**
     * Adds one row per resource id with a nonzero requirement, across every map in resourceList;
     * the confirm handler in buyResource calls this again after a purchase.
     */
    private void populateResources()
    {
        LayoutInflater inflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

        // Clearing first lets the rerun after a purchase replace the old rows.
        resourcesContainer.removeAllViews();

        for(int rcount=0; rcount<resourceList.size(); rcount++)
        {
            HashMap<String, Integer> requirement = (HashMap<String, Integer>) resourceList.get(rcount);

            Set<String> keys = requirement.keySet();
            Iterator it = keys.iterator();
            while(it.hasNext())
            {
                final String resourceId = (String) it.next();
                // Unboxing a null count here would throw.
                final int requiredCount = requirement.get(resourceId);
                // A zero requirement gets no row.
                if (requiredCount == 0)
                    continue;

                View row;
                row = inflater.inflate(R.layout.resources_button_2, resourcesContainer, false);
                Button button = (Button) row.findViewById(R.id.button_buy_building);
                ImageView imageView = (ImageView) row.findViewById(R.id.image_resources);
                TextView textView = (TextView) row.findViewById(R.id.title_resources);
                TextView count = (TextView) row.findViewById(R.id.count);

                try
                {
                    Bitmap icon = BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + resourceManager.getLargeIconPath(resourceId)));
                    imageView.setImageBitmap(icon);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                textView.setText(IslandGameManager.localize(resourceManager.getNameKey(resourceId)));

                String countText = "";
                // Despite its name, this holds the amount the player owns, cast to int.
                int requiredCountInt = (int) resourceManager.getCount(resourceId);
                // Example: owning 3 of 10 required shows "3/10" in red with 7 missing; owning 12
                // shows the collected text in green, and missing becomes -2.
                if (requiredCountInt < requiredCount)
                {
                    countText = String.valueOf(requiredCountInt) + "/" + String.valueOf(requiredCount);
                    count.setTextColor(Color.argb(255, 220, 20, 60));
                }
                else
                {
                    countText = c.a.getResources().getString(R.string.resource_collected);
                    count.setTextColor(Color.argb(255, 0, 153, 0));
                }
                count.setText(countText);

                // Fixed when the row is built; the rebuild after a purchase gives each new row an
                // updated value.
                final int missing = requiredCount - (int)requiredCountInt;

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The disabled check comes before the busy check and the flag set; a row
                        // with nothing missing releases the flag at once, otherwise buyResource is
                        // responsible for releasing it.
                        if (resourcesDisabled)
                            return;
                        if (buyingResource)
                            return;
                        buyingResource = true;
                        if (missing <= 0)
                            buyingResource = false;
                        else
                            buyResource(resourceId, missing);
                    }
                });

                resourcesContainer.addView(row);
            }
        }
    }

    /**
     * ANDs together held >= required for every resource entry, including zero requirements, and a
     * positive counter for every building; with &= all checks run, and empty lists give true.
     */
    private boolean allRequirementsMet()
    {
        ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        boolean allDone = true;

        for (int rcount = 0; rcount < resourceList.size(); rcount++) {
            HashMap<String, Integer> requirement = (HashMap<String, Integer>) resourceList.get(rcount);

            Set<String> keys = requirement.keySet();
            for (String resourceId : keys) {
                final int requiredCount = requirement.get(resourceId);
                allDone &= resourceManager.getCount(resourceId) >= requiredCount;
            }
        }

        AchievementManager achManager = AchievementManager.getInstance();
        for (String buildingName : buildingNames) {
            allDone &= achManager.getCounter(String.format("count_total_%s", buildingName)) > 0;
        }

        return allDone;
    }

    /**
     * The unit price is the money2 string of the GameData resource entry whose name matches, times
     * missing; for example, a unit price of 5 with 7 missing gives 35. If no entry matches, cost
     * stays 0, the flag is released and no dialog appears.
     */
    private void buyResource(final String resourceId, final int missing)
    {
        GameData gameData = GameData.getInstance();
        ArrayList<Object> resources = GameData.getResourceList();

        // price of the missing amount in money2, taken from the resource list
        Iterator<Object> iter = resources.iterator();
        int cost = 0;
        while(iter.hasNext())
        {
            HashMap<String, String> tmp = (HashMap<String, String>) iter.next();
            String name = (String) tmp.get("name");

            if (name.equals(resourceId))
            {
                // A money2 value that is not an integer throws here, and buyingResource is then
                // left set.
                int costinfo = Integer.parseInt((String) tmp.get("money2"));

                cost = costinfo*missing;
                break;
            }
        }

        final int priceValue = cost;

        if (priceValue <= 0)
            buyingResource = false;
        else
        {
            // It is passed -priceValue, the same signed amount the confirm handler later gives
            // addMoney2.
            boolean canBuy = ServiceLocator.getSessionInfo().canAffordMoney2(-priceValue);
            if (!canBuy)
            {
                WindowUtils.showNotEnoughMoney(1);
                buyingResource = false;
            }
            else
            {
                Activity ctx = c.g().b();
                String title = ctx.getString(R.string.resourcesBuyingTitle);
                String msg = String.format(ctx.getString(R.string.resourcesBuyingText), IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(resourceId)), missing, priceValue);
                String okButtonTitle = ctx.getString(R.string.buttonOkText);
                String cancelButtonTitle = ctx.getString(R.string.buttonCancelText);

                // The confirm handler deducts the money2, adds the missing units and rebuilds the
                // resource rows; the cancel handler and the third callback only release the flag,
                // so every outcome of the alert clears buyingResource.
                AlertDialogHelper.show(title, msg, okButtonTitle, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick()
                    {
                        SoundPlayer.play(R.raw.click_to_collect_profit);
                        ServiceLocator.getSessionInfo().addMoney2(-priceValue);
                        ServiceLocator.getSessionInfo().getResources().addResource(resourceId, missing);

                        // Rebuilt so the counts, colours and missing amounts reflect the new
                        // holding.
                        HolidayProgressDialog.this.populateResources();
                        buyingResource = false;
                    }
                }, cancelButtonTitle, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        buyingResource = false;
                    }
                }, new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        buyingResource = false;
                    }
                });
            }
        }
    }

    /**
     * Dismissing fires the dismiss listener, which stops the timer and clears both flags in a
     * posted runnable; active is also cleared here right away.
     */
    private void cancelEvent()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
        active = false;
    }
}
