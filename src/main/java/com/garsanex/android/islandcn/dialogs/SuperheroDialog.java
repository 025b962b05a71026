/*
 * Shows the superhero event dialog for one building: info text, required resources with buy
 * shortcuts, an event countdown, and a main button whose action depends on mode. show() sets the
 * static guard and posts construction. The constructor registers the update listener and builds
 * the dialog; only when the storage registry has an entry for the id does it fill WindowData and
 * the views, in order, and show the dialog. A one-thread executor calls updateTimer every second,
 * which posts text and colour through runOnUiThread and stops itself at zero. Every dismissal runs
 * cleanup through c.g().d().a: it stops the executor, clears the guard and unregisters the
 * listener.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.MapBuilding;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.g.c;
import org.cocos2d.opengl.h;

public class SuperheroDialog
{
    /**
     * Static guard allowing one instance at a time. show() sets it and the dismiss handler, or the
     * constructor when there is no storage entry, clears it.
     */
    private static boolean isShowing = false;
    private Dialog dialog;
    private WindowData windowData;
    /**
     * Selects the main button's behaviour in setupButtons. -1 places or centres the building, 0
     * opens BuildingDialog for comic_book_store, and 1 shows a congratulation alert; any other
     * value leaves that button without a listener. The constructor always overwrites the -2
     * default.
     */
    private int mode = -2;
    boolean active = false;

    /**
     * Read once when the class loads. The constructor expects its "price" entry to be a list of
     * maps, each holding "resource" and "count".
     */
    public static HashMap<String, Object> superheroConfig = (HashMap<String, Object>) GameData.getConfig().get("superhero");

    private ScheduledThreadPoolExecutor ticker;
    private String buildingId;
    private TextView timerText;
    /**
     * Derived from the event's activation time in milliseconds. endTime and secondsLeft are in
     * seconds, matching currentTimeMillis / 1000.
     */
    private long totalSeconds;
    private long endTime;
    private Long secondsLeft;

    public interface ActionListener
    {
        public void onAction();
    }

    /**
     * Holds what the views show. The constructor does not set title, so the main button keeps its
     * layout text; a null action makes the button listeners use their built-in behaviour, and this
     * class always passes null.
     */
    public static class WindowData
    {
        public String title;
        public String info;
        public String caption;
        public String icon;
        public HashMap<String, Object> resources;
        public ActionListener action;

        public WindowData(String _info, String _caption, String _icon, HashMap<String, Object> _resources, ActionListener _action)
        {
            info = _info;
            caption = _caption;
            icon = _icon;
            resources = _resources;
            action = _action;
        }
    }

    /**
     * Rebuilds the resource rows on every "NotifyUpdateWindows", so counts follow purchases made
     * while the dialog is open. Added in the constructor, removed in the dismiss handler or when
     * there is no storage entry.
     */
    private NotificationListener updateListener = new NotificationListener("NotifyUpdateWindows")
    {
        @Override
        public void onNotification(Object sender, Object param1)
        {
            fillResources();
        }
    };

    public static void show(final String buildingId, final int mode)
    {
        if (!isShowing)
        {
            isShowing = true;
            c.g().d().post(new Runnable()
            {
                public void run()
                {
                    new SuperheroDialog(buildingId, mode);
                }
            });
        }
    }

    private SuperheroDialog(String id, int showMode)
    {
        // Registered before the storage check, so the else branch has to remove it again for a
        // dialog that is never shown.
        NotificationCenter.getInstance().addListener(updateListener);
        buildingId = id;
        mode = showMode;
        // The Dialog and its dismiss handler are created before the storage lookup, but show() is
        // called only on the found branch.
        createDialog();
        Resources resources = c.g().b().getResources();
        HashMap<String, Object> storageItem = ServiceLocator.getStorageRegistry().getBuilding(buildingId);
        if (storageItem != null)
        {
            String info;
            // Mode -1 gets the first info text; every other mode gets the second.
            if (mode == -1)
                info = resources.getString(R.string.superhero_window_text1);
            else
                info = resources.getString(R.string.superhero_window_text2);

            String caption = resources.getString(R.string.superhero_event_name);
            // The concatenation always gives a non-null string, so fillTexts always tries to load
            // the image.
            String icon = "icons/" + ((String) storageItem.get("icon"));
            HashMap<String, Object> _resources = new HashMap<String, Object>();

            Building buildBuilding = (Building) ServiceLocator.getSceneHost().getBuildingList().findById("comic_book_store");
            // Requirements are listed only when the comic_book_store building exists with a state
            // above -1; otherwise the map stays empty and no resource rows appear. A resource
            // named twice in "price" keeps its last count.
            if (buildBuilding != null && buildBuilding.getState() > -1)
            {
                ArrayList<HashMap<String, Object>> price = (ArrayList<HashMap<String, Object>>) superheroConfig.get("price");
                for (int i = 0; i < price.size(); i++)
                {
                    String name = (String) price.get(i).get("resource");
                    Object count = price.get(i).get("count");
                    _resources.put(name, count);
                }
            }

            windowData = new WindowData(info, caption, icon, _resources, null);
            // The order matters: fillTexts assigns timerText, which updateTimer uses, and
            // fillResources reads the windowData set just above.
            setupButtons();
            fillTexts();
            fillResources();

            GameEvent item = ServiceLocator.getItemRegistry().findByName("superhero");
            if (item != null)
            {
                // Example: a timeEnd 1000 seconds after now gives secondsLeft 1000; updateTimer
                // decrements first, so 999 is shown at once.
                secondsLeft = item.getTimeEnd() - (System.currentTimeMillis() / 1000);
                totalSeconds = item.getActivationTime() / 1000;
                endTime = item.getTimeEnd();

                updateTimer();

                // Repeats start one second later because the first update has already run; every
                // later call runs on the executor's thread.
                ticker = new ScheduledThreadPoolExecutor(1);
                ticker.scheduleAtFixedRate(new Runnable()
                {
                    public void run()
                    {
                        updateTimer();
                    }
                }, 1000, 1000, TimeUnit.MILLISECONDS);
            }
            else
                hideTimer();

            dialog.show();
        }
        else
        {
            isShowing = false;
            NotificationCenter.getInstance().removeListener(updateListener);
        }
    }

    /**
     * Hides both the timer text and the clock image. It is used when no "superhero" event is found
     * and when the countdown reaches zero.
     */
    private void hideTimer()
    {
        (dialog.findViewById(R.id.timerTextView)).setVisibility(View.GONE);
        (dialog.findViewById(R.id.clock)).setVisibility(View.GONE);
    }

    private void createDialog()
    {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.superhero_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // A failure in shutdownNow is swallowed, so the guard and the listener are still
                // reset.
                c.g().d().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (ticker != null)
                                ticker.shutdownNow();
                        }
                        catch (Exception e)
                        {
                        }
                        isShowing = false;
                        NotificationCenter.getInstance().removeListener(updateListener);
                    }
                });
            }
        });
    }

    private void setupButtons()
    {
        Button btn = (Button) dialog.findViewById(R.id.build_but);
        if (windowData.title != null)
            btn.setText(windowData.title);

        // All three main-button listeners dismiss first and then run windowData.action when it is
        // set; only their null-action branches differ.
        View.OnClickListener listListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                if (windowData.action == null)
                {
                    c.g().d().a(new Runnable()
                    {
                        public void run()
                        {
                            placeBuilding(buildingId);
                        }
                    });
                }
                else
                {
                    windowData.action.onAction();
                }
            }
        };

        View.OnClickListener emptyListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                if (windowData.action == null)
                {
                    Building buildBuilding = (Building) ServiceLocator.getSceneHost().getBuildingList().findById("comic_book_store");
                    // findById may return null here, and the value is passed on unchanged.
                    BuildingDialog.show(buildBuilding, null);
                }
                else
                {
                    windowData.action.onAction();
                }
            }
        };

        View.OnClickListener filledListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                if (windowData.action == null)
                {
                    c.g().d().a(new Runnable()
                    {
                        public void run()
                        {
                            AlertDialogHelper.show("Congratulations", "You have successfully built the main event building.", "OK", null);
                        }
                    });
                }
                else
                {
                    windowData.action.onAction();
                }
            }
        };

        switch (mode)
        {
            case -1:
                btn.setOnClickListener(listListener);
                break;
            case 0:
                btn.setOnClickListener(emptyListener);
                break;
            case 1:
                btn.setOnClickListener(filledListener);
                break;
        }

        btn = (Button) dialog.findViewById(R.id.but_close);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        btn = (Button) dialog.findViewById(R.id.cancel_but);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        // Opens BuildingInfoDialog without dismissing this dialog.
        btn = (Button) dialog.findViewById(R.id.info);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BuildingInfoDialog.showUnlocked(buildingId, true);
            }
        });
    }

    private void fillTexts()
    {
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView info = (TextView) dialog.findViewById(R.id.info_text);
        TextView resourcetext = (TextView) dialog.findViewById(R.id.resources_text);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);

        resourcetext.setText(c.g().b().getString(R.string.superhero_window_plashka_text1));
        // The resources caption stays visible only in mode -1.
        if (mode != -1)
            resourcetext.setVisibility(View.GONE);
        title.setText(windowData.caption);
        info.setText(windowData.info);
        if (windowData.icon != null)
        {
            try
            {
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                // The image always comes from the comic_book_store icon, whatever windowData.icon
                // holds. Load errors are printed, and the dialog still opens.
                String icon_name = "comic_book_store";
                image.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(icon_name)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the constructor and on each update notification. Running removeAllViews first
     * keeps repeated calls from stacking rows. Rows follow the HashMap key order, which is
     * unspecified, and a count of zero produces no row.
     */
    private void fillResources()
    {
        if (windowData.resources != null)
        {
            LayoutInflater minflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout resourceslayout = (LinearLayout) dialog.findViewById(R.id.resources);
            ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
            resourceslayout.removeAllViews();
            Set<String> keys = windowData.resources.keySet();
            for (final String currkey : keys)
            {
                int count = CommonUtils.toInt(windowData.resources.get(currkey));
                if (count != 0)
                {
                    View subview = minflater.inflate(R.layout.resources_button, resourceslayout, false);
                    RelativeLayout buy = (RelativeLayout) subview.findViewById(R.id.buy);

                    ImageView icon = (ImageView) subview.findViewById(R.id.resource);
                    TextView caption = (TextView) subview.findViewById(R.id.caption);
                    TextView text = (TextView) subview.findViewById(R.id.text);

                    try
                    {
                        InputStream ims = c.a.getAssets().open("icons/" + rm.getLargeIconPath(currkey));
                        icon.setImageBitmap(BitmapFactory.decodeStream(ims));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    caption.setText(IslandGameManager.localize(rm.getNameKey(currkey)));

                    int vval = (int) rm.getCount(currkey);
                    String rescount = null;
                    // Example: needing 5 while holding 3 gives "3/5" in the shortfall colour and
                    // missing = 2. Holding 5 or more shows the resource_collected string instead.
                    if (vval < count)
                    {
                        rescount = vval + "/" + count;
                        text.setTextColor(Color.argb(255, 220, 20, 60));
                    }
                    else
                    {
                        rescount = c.a.getResources().getString(R.string.resource_collected);
                        text.setTextColor(Color.argb(255, 0, 153, 0));
                    }
                    text.setText(rescount);
                    // Captured when the row is built; a refresh from the update listener rebuilds
                    // the rows with new values. Only a positive shortfall makes the buy area do
                    // anything.
                    final int missing = count - vval;
                    buy.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (missing > 0)
                            {
                                buyResource(currkey, missing);
                            }
                        }
                    });
                    resourceslayout.addView(subview);
                }
            }
        }
    }

    private void buyResource(String key, int amount)
    {
        GameData.getInstance();
        ArrayList<HashMap<String, String>> resources = (ArrayList<HashMap<String, String>>) (ArrayList) GameData.getResourceList();
        int resourceprice;
        for (HashMap<String, String> res : resources)
        {
            String reskey = res.get("name");
            if (reskey.equals(key))
            {
                resourceprice = Integer.parseInt(res.get("money2")) * amount;
                resourceprice = Integer.parseInt(res.get("money2"));
                break;
            }
        }
        // The shortfall is recomputed here from the current and required counts. Example: needing
        // 5 while holding 3 gives 2; with a roll time of 10 for the level, the cap becomes 2, and
        // it is passed as both of the last two slider arguments.
        int currcount = (int) ServiceLocator.getSessionInfo().getResources().getCount(key);
        final int remaining = CommonUtils.toInt(windowData.resources.get(key)) - currcount;
        final String resourceKey = key;

        c.g().d().post(new Runnable()
        {
            public void run()
            {
                final int resourceId = GameData.getPrice(resourceKey);
                int rollmax = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resourceId);
                if (remaining < rollmax)
                    rollmax = remaining;
                ResourceSliderDialog.show(resourceKey, resourceId, rollmax, rollmax);
            }
        });
    }

    /**
     * Plays the click and dismisses; the dismiss handler from createDialog does the cleanup.
     */
    private void closeDialog()
    {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Decrements first and clamps at zero. At zero it hides the timer and stops the executor
     * through runOnUiThread, then returns, so the text and colour are not updated on that call.
     * ticker is set to null, so the dismiss handler skips it.
     */
    private void updateTimer()
    {
        secondsLeft = secondsLeft - 1;

        secondsLeft = Math.max(secondsLeft, 0);
        if (secondsLeft == 0)
        {
            c.g().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideTimer();
                    try
                    {
                        ticker.shutdownNow();
                        ticker = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            return;
        }

        // Example: with endTime 1000 and totalSeconds 100, timeStart is 900, and 450 seconds
        // remaining gives a percent of 50.
        long timeStart = endTime - totalSeconds;
        long currentMoment = System.currentTimeMillis() / 1000;
        long timeRemains = endTime - currentMoment;
        // Above 40 takes the first colour, above 10 up to 40 the second, and 10 or below the
        // third; exactly 40 falls in the middle band. An endTime of 0 forces the middle colour
        // whatever the percent.
        double percent = (double) timeRemains / (double) timeStart * 100.0f;

        ColorStateList cols = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        if (percent > 40)
        {
            cols = ColorStateList.valueOf(Color.parseColor("#30D451"));
        }
        else if (percent <= 40 && percent > 10)
        {
            cols = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }
        else if (percent <= 10)
        {
            cols = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }

        if (endTime == 0)
            cols = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        final ColorStateList cols1 = cols;

        String victoryTimeLeft = c.g().b().getString(R.string.time_left);
        String timeLeft = "";

        // Only values above one day use TimeFormatter: 90000 seconds does, while 86400 or less
        // goes to formatDuration.
        if (secondsLeft.intValue() > 86400)
        {
            timeLeft = TimeFormatter.format(secondsLeft.intValue(), true);
        }
        else
        {
            timeLeft = CommonUtils.formatDuration(secondsLeft.intValue());
        }
        final String timeLeft1 = timeLeft;

        // Text and colour are set through runOnUiThread because the later calls come from the
        // executor thread.
        c.g().b().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                timerText.setText(timeLeft1);
                timerText.setTextColor(cols1);
            }
        });
    }

    /**
     * Works only on map index 0; on other maps a warning is shown. A missing building is placed
     * through the h.a().a callback; an existing Building is centred on screen.
     */
    private void placeBuilding(String buildingId1)
    {
        if (ServiceLocator.getGameController().getCurrentMapIndex() != 0)
        {
            AlertDialogHelper.show(IslandGameManager.localize("warningTitleText"), IslandGameManager.localize("superhero_building_second_part"), IslandGameManager.localize("buttonOkText"), null);
        }
        else
        {
            // A found object that is not a Building is left alone.
            MapBuilding buildingObj = (MapBuilding) ServiceLocator.getSceneHost().getBuildingList().findById(buildingId1);
            if (null == buildingObj)
            {
                h.a().a(new h.a_2()
                {
                    public void a(GL10 gl)
                    {
                        // canBuild is checked when the callback runs, using the buildingId field,
                        // and nothing happens if it fails. Otherwise a click plays and three
                        // notifications are posted in this order, the last one carrying the
                        // building id.
                        if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(buildingId))
                        {
                            SoundPlayer.play(R.raw.mouse_click);
                            NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
                            NotificationCenter.getInstance().postNotification("ActionValentineWindowHide", null, null);
                            NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, buildingId);
                        }
                    }
                });
            }
            else if (buildingObj instanceof Building)
            {
                IslandScene.getInstance().getSceneLayer().centerOnBuilding((Building) buildingObj);
            }
        }
    }
}
