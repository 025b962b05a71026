/*
 * Shows a dialog that tracks a four-stage chain of event buildings. Each stage unlocks once the
 * previous building counts as built, and each needs a resource whose target comes from the next
 * building's cost in a buildings config. open blocks stacked windows and posts construction. The
 * constructor wires views, buttons and three notification listeners, starts a one-second countdown
 * on its own executor thread and draws the stages. updateStages recomputes every row from live
 * resource counts and built state, and runs again after purchases and notifications. Dismissal
 * stops the executor, removes the listeners and re-arms open.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

/**
 * Built only through open, since the constructor is private; each instance owns one dialog, one
 * timer executor and three notification listeners for its lifetime.
 */
public class ValentineWindow {
	private ArrayList<String> stageKeys = new ArrayList();
	/**
	 * Building whose cost lists the resource at the same index of resourceNames: index 0 pairs
	 * heart with VD_garden_13, and index 3 pairs wedding_dress with VD_castle_13. The first three
	 * entries also back the three buy buttons through their tags.
	 */
	private ArrayList<String> buyKeys = new ArrayList();
	private ArrayList<String> resourceNames = new ArrayList();
	private Dialog dialog;
	/**
	 * Parsed buildings plist keyed by building key; each entry's "resources" map holds required
	 * amounts as strings, which getResourceCount parses.
	 */
	private HashMap<String,Object> buildingConfig;
	/**
	 * Countdown in seconds, lowered by one on each updateTimer call and clamped at zero.
	 */
	private long remainingSeconds;
	/**
	 * Event bounds in seconds, compared with System.currentTimeMillis()/1000 to pick the timer
	 * colour.
	 */
	private long endTime;
	private long startTime;
    /**
     * Static so it spans instances: it is true from the first accepted open call until the dismiss
     * handler clears it, and any open call in between is dropped.
     */
    private static boolean isOpening = false;
	private NotificationListener hideListener;
	private NotificationListener boughtListener;
	private NotificationListener updateListener;
	private static boolean timerExpired= false;

	private ScheduledThreadPoolExecutor timerExecutor;
	private ImageView fountainEnableImg;
    private ImageView fountainDisableImg;
    private ImageView gardenEnableImg;
    private ImageView gardenDisableImg;
    private ImageView hotelEnableImg;
    private ImageView hotelDisableImg;
    private ImageView ceremonyEnableImg;
    private ImageView ceremonyDisableImg;

    private ImageView heartEventImg;
    private ImageView cocktailEventImg;
    private ImageView lipsEventImg;
    private ImageView ringEventImg;

	private ImageView heartCompleteImg;
	private ImageView cocktailCompleteImg;
	private ImageView lipsCompleteImg;
	private ImageView ringCompleteImg;

	private ImageView lineHeartLayout;
	private ImageView lineCocktailLayout;
	private ImageView lineLipsLayout;
	private ImageView lineRingLayout;

	private TextView heartCountText;
	private TextView cocktailCountText;
	private TextView lipsCountText;
	private TextView ringCountText;

	private TextView fountainText;
	private TextView gardenText;
	private TextView hotelText;
	private TextView ceremonyText;

	private TextView regionDiscTimer;
	/**
	 * True while a purchase confirmation is pending, so a second tap on a resource icon opens no
	 * second confirmation; each of the three alert callbacks clears it.
	 */
	boolean isBuying = false;
	/**
	 * endtime seeds the countdown in seconds, while start and end are the event bounds used only
	 * for the colour ratio. The first updateTimer call runs before the executor exists, so at that
	 * point it can dismiss the dialog but has no executor to stop.
	 */
	private ValentineWindow(long endtime, long start, long end){
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.valentine_view);
		endTime = end;
		startTime = start;

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
                // Stopping the executor first halts further scheduled ticks; shutdownNow also
                // interrupts a tick already running.
                if(timerExecutor != null){
                    timerExecutor.shutdownNow();
                }
                NotificationCenter.getInstance().removeListener(hideListener);
                NotificationCenter.getInstance().removeListener(boughtListener);
                NotificationCenter.getInstance().removeListener(updateListener);
                // Clearing isOpening here is what allows open to open the window again.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isOpening = false;
                    }
                });
			}
		});

		stageKeys.add("VD_fountain_13");
		stageKeys.add("VD_garden_13");
		stageKeys.add("VD_hotel_13");
		stageKeys.add("VD_ceremony_13");

		buyKeys.add("VD_garden_13");
		buyKeys.add("VD_hotel_13");
		buyKeys.add("VD_ceremony_13");
		buyKeys.add("VD_castle_13");

		resourceNames.add("heart");
		resourceNames.add("cocktail");
		resourceNames.add("spark");
		resourceNames.add("wedding_dress");

		buildingConfig = new HashMap<>();
		// Every later requirement lookup reads this map, so it must be loaded before loadIcons,
		// updateStages or any click handler runs.
		buildingConfig = org.cocos2d.utils.g.a(new GameFileStream("config/map1_buildings.plist", 0).getStream());

		remainingSeconds = endtime;
		if(remainingSeconds<=0){
			timerExpired =  true;
		}else{
			timerExpired =  false;
		}

        fountainEnableImg = (ImageView)dialog.findViewById(R.id.fountain_enable_img);
        fountainDisableImg = (ImageView)dialog.findViewById(R.id.fountain_disable_img);
        gardenEnableImg = (ImageView)dialog.findViewById(R.id.garden_enable_img);
        gardenDisableImg = (ImageView)dialog.findViewById(R.id.garden_disable_img);
        hotelEnableImg = (ImageView)dialog.findViewById(R.id.hotel_enable_img);
        hotelDisableImg = (ImageView)dialog.findViewById(R.id.hotel_disable_img);
        ceremonyEnableImg = (ImageView)dialog.findViewById(R.id.ceremony_enable_img);
        ceremonyDisableImg = (ImageView)dialog.findViewById(R.id.ceremony_disable_img);

        heartEventImg = (ImageView)dialog.findViewById(R.id.heart_event_img);
        cocktailEventImg = (ImageView)dialog.findViewById(R.id.cocktail_event_img);
        lipsEventImg = (ImageView)dialog.findViewById(R.id.lips_event_img);
        ringEventImg = (ImageView)dialog.findViewById(R.id.ring_event_img);

		heartCompleteImg = (ImageView)dialog.findViewById(R.id.heart_complete);
		cocktailCompleteImg = (ImageView)dialog.findViewById(R.id.cocktail_complete);
		lipsCompleteImg = (ImageView)dialog.findViewById(R.id.lips_complete);
		ringCompleteImg = (ImageView)dialog.findViewById(R.id.ring_complete);

        lineHeartLayout = (ImageView)dialog.findViewById(R.id.line_heart_layout);
        lineCocktailLayout = (ImageView)dialog.findViewById(R.id.line_cocktail_layout);
        lineLipsLayout = (ImageView)dialog.findViewById(R.id.line_lips_layout);
        lineRingLayout = (ImageView)dialog.findViewById(R.id.line_ring_layout);

        heartCountText = (TextView) dialog.findViewById(R.id.heart_count);
        cocktailCountText = (TextView) dialog.findViewById(R.id.cocktail_count);
        lipsCountText = (TextView) dialog.findViewById(R.id.lips_count);
        ringCountText = (TextView) dialog.findViewById(R.id.ring_count);

        fountainText = (TextView) dialog.findViewById(R.id.fountain_txt);
        gardenText = (TextView) dialog.findViewById(R.id.garden_txt);
        hotelText = (TextView) dialog.findViewById(R.id.hotel_txt);
        ceremonyText = (TextView) dialog.findViewById(R.id.ceremony_txt);

		regionDiscTimer = (TextView) dialog.findViewById(R.id.region_disc_timer);

        // loadIcons writes into the image fields assigned above, so it must follow the
        // findViewById block.
        loadIcons();

		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_event_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeWindow();
			}
		});

        // The tag on each buy button is its index into buyKeys, so the garden, hotel and ceremony
        // buttons open the resource info for VD_garden_13, VD_hotel_13 and VD_ceremony_13; the
        // castle is reached only through the build button below.
        int[] buyButtons = new int[] {R.id.garden_buy_btn,R.id.hotel_buy_btn,R.id.ceremony_buy_btn};
        for(int i=0;i<buyButtons.length;i++){
			dialog.findViewById(buyButtons[i]).setTag(i);
		}

		View.OnClickListener onBuyButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int buttonIndex = (Integer) v.getTag();
				ResourcesInfoDialog.show(buyKeys.get(buttonIndex));

			}
		};

        for(int i=0;i<buyButtons.length;i++){
			Button b = (Button)dialog.findViewById(buyButtons[i]);
			b.setOnClickListener(onBuyButtonClick);
		}

		// The fountain is not in buyKeys, so its button opens building info instead of the
		// resource dialog used by the other three buttons.
		Button fountainInfoButton = (Button) dialog.findViewById(R.id.fountain_buy_btn);
		fountainInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuildingInfoDialog.showSimple("VD_fountain_13");
			}
		});

		Button infoButton = (Button)dialog.findViewById(R.id.info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuildingInfoDialog.showUnlocked("VD_castle_13", true);
			}
		});

        // Tags 0 to 3 on the resource icons index resourceNames and buyKeys together, so tapping
        // the heart icon measures hearts against VD_garden_13.
        int[] buyLabels = new int[] {R.id.heart_event_img,R.id.cocktail_event_img,R.id.lips_event_img,R.id.ring_event_img};
        for(int i=0;i<buyLabels.length;i++){
            View v = dialog.findViewById(buyLabels[i]);
            v.setTag(i);
        }

        View.OnClickListener onAddClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys exactly the shortfall: with 3 hearts held and VD_garden_13 needing 10,
                // count is 10 - 3 = 7, and buyResource prices seven hearts.
                int holidayResourceIndex = (Integer) v.getTag();
                int curCount = (int) ServiceLocator.getSessionInfo().getResources().getCount(resourceNames.get(holidayResourceIndex));
                int needCount = getResourceCount(buyKeys.get(holidayResourceIndex), resourceNames.get(holidayResourceIndex));
                String resName = resourceNames.get(holidayResourceIndex);
                int count = needCount-curCount;
                buyResource(resName, count);
            }
        };

        for(int i=0;i<buyLabels.length;i++){
            View v = dialog.findViewById(buyLabels[i]);
            v.setOnClickListener(onAddClick);
        }

		// Read once at construction; the build handler below checks this captured value, and later
		// updateStages calls do not change it.
		int stage = getCompletedStage();

		Button setWedding = (Button)dialog.findViewById(R.id.build_event_buiding);
		setWedding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below 4 means neither VD_ceremony_13 nor VD_castle_13 counts as built, so an
				// alert is shown instead of the castle resource dialog.
				if(stage<4) {
					AlertDialogHelper.show(IslandGameManager.localize("valentineDayTitle"),
							IslandGameManager.localize("valentineDayEventNotDone"), null, null,
							IslandGameManager.localize("buttonOkText"), null);
				}else{
					ResourcesInfoDialog.show("VD_castle_13");
				}
			}
		});

		// The first tick runs synchronously, so the timer text appears at once: with endtime 3600
		// it shows 3599, then one less each second on the executor thread.
		updateTimer();
		// A single worker thread runs updateTimer at a fixed one-second rate; because that thread
		// is not the UI thread, updateTimer posts every view change through runOnUiThread.
		timerExecutor = new ScheduledThreadPoolExecutor(1);
		timerExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				updateTimer();
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);

		// Drawing the stages before show means the first visible frame already reflects built
		// state and resource counts.
		updateStages();
        dialog.show();
		// Any sender posting ActionValentineWindowHide closes the window, which runs the same
		// dismiss cleanup as the cancel button.
		hideListener = new NotificationListener("ActionValentineWindowHide") {
			@Override
			public void onNotification(Object sender, Object param) {
				dialog.dismiss();
			}
		};
		NotificationCenter.getInstance().addListener(hideListener);

        boughtListener = new NotificationListener("NotifyHolidayResourcesBought") {
			@Override
			public void onNotification(Object sender, Object param) {
				String resource = (String)param;
				// Only the four event resources trigger a redraw; param is cast to String, so this
				// notification must carry the resource name.
				if(resource.equals("heart") || resource.equals("cocktail") || resource.equals("spark") || resource.equals("wedding_dress")) {
					updateStages();
				}
			}
		};
        NotificationCenter.getInstance().addListener(boughtListener);

        updateListener = new NotificationListener("NotifyUpdateWindows") {
			@Override
			public void onNotification(Object sender, Object param) {
				// Any NotifyUpdateWindows notification triggers a full redraw, with no filter on
				// sender or param.
				updateStages();
			}
		};
        NotificationCenter.getInstance().addListener(updateListener);
	}


	/**
	 * isOpening is set before the post, so a second call arriving before the posted construction
	 * runs is already rejected.
	 */
	public static void open(final long endtime, final long start, final long end){
        if(!isOpening) {
            isOpening = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new ValentineWindow(endtime, start, end);
                }
            });
        }
	}

	private void updateTimer(){
		remainingSeconds=remainingSeconds-1;
		remainingSeconds = Math.max(remainingSeconds, 0);

		// At zero, the executor is stopped from inside its own task and the dismissal is posted to
		// the UI thread; that dismissal then runs the listener cleanup.
		if(remainingSeconds <= 0) {
			if(timerExecutor != null){
				try {
					timerExecutor.shutdownNow();
				} catch (Exception e) { }
			}
			c.g().b().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
		else{
			long fullTime = endTime - startTime;
			// timer colour depends on the share of the event time that is left
			double remainingProc = (((double)(endTime - System.currentTimeMillis()/1000 ) / (double)fullTime) * 100);
			ColorStateList textColor;

			textColor =  ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			// Above 40 uses #30D451. From just above 10 up to 40 uses #FFFF00. At 10 or below,
			// including negative values after the end time, it uses #ec3a36.
			if(remainingProc > 40) {
				textColor =  ColorStateList.valueOf(Color.parseColor("#30D451"));
			} else if(remainingProc <= 40 && remainingProc > 10) {
				textColor =  ColorStateList.valueOf(Color.parseColor("#FFFF00"));
			} else if(remainingProc <= 10) {
				textColor =  ColorStateList.valueOf(Color.parseColor("#ec3a36"));
			}

			// An endTime of 0 bypasses the ratio and fixes the colour at #FFFF00.
			final ColorStateList dTextColor = endTime == 0 ? ColorStateList.valueOf(Color.parseColor("#FFFF00")) : textColor;
			// Colour and text are computed on the timer thread, and only these final copies are
			// handed to the UI-thread runnable.
			final String timeText = CommonUtils.formatDuration((int)remainingSeconds);
			c.g().b().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					regionDiscTimer.setTextColor(dTextColor);
					regionDiscTimer.setText(timeText);
				}
			});

		}

	}

	/**
	 * Rebuilds all four rows. A row is locked while its own building is unbuilt and the overall
	 * stage has not passed the row's number. Otherwise it shows the resource needed for the next
	 * building as held/needed. It shows a completed mark instead once enough is held or the next
	 * building counts as built.
	 */
	private void updateStages(){
		long resCount;
		int needResCount;

		int stage = getCompletedStage();

		// The stage alone can unlock this row: if only VD_hotel_13 is built, the stage is 3, so
		// the fountain row shows as enabled even though its own building is not.
		if(!isBuilt("VD_fountain_13") && stage <= 1) {
			fountainEnableImg.setVisibility(View.INVISIBLE);
			fountainDisableImg.setVisibility(View.VISIBLE);

			heartEventImg.setVisibility(View.INVISIBLE);
			heartCountText.setVisibility(View.INVISIBLE);
			lineHeartLayout.setVisibility(View.INVISIBLE);
			fountainText.setText(String.format(IslandGameManager.localize("valentineDayStageNotStarted"), 1, IslandGameManager.localize("VD_fountain_13")));
			heartCompleteImg.setVisibility(View.INVISIBLE);
		} else {
			fountainEnableImg.setVisibility(View.VISIBLE);
			fountainDisableImg.setVisibility(View.INVISIBLE);

			resCount = ServiceLocator.getSessionInfo().getResources().getCount("heart");
			needResCount = getResourceCount("VD_garden_13", "heart");

			heartCountText.setVisibility(View.VISIBLE);
			// Text reads held over needed, for example "4/10"; it is set before the branch below,
			// which may hide it.
			heartCountText.setText(String.valueOf(resCount)+"/"+String.valueOf(needResCount));
			// Progress needs both a shortfall and a stage below 2, so once VD_garden_13 counts as
			// built the heart row reads completed whatever the heart count.
			if(resCount < needResCount && stage<2) {
				heartEventImg.setVisibility(View.VISIBLE);
				heartCountText.setVisibility(View.VISIBLE);
				lineHeartLayout.setVisibility(View.VISIBLE);
				heartCountText.setTextColor(Color.argb(255, 220, 20, 60));
				heartCompleteImg.setVisibility(View.INVISIBLE);
				fountainText.setText(IslandGameManager.localize("valentineDayStageProgress_1"));

			} else {
				heartCountText.setVisibility(View.INVISIBLE);
				lineHeartLayout.setVisibility(View.INVISIBLE);
				heartEventImg.setVisibility(View.INVISIBLE);
				heartCompleteImg.setVisibility(View.VISIBLE);
				fountainText.setText(IslandGameManager.localize("valentineDayStageCompleted_1"));
			}
		}

		if(!isBuilt("VD_garden_13") && stage <= 2) {
			gardenEnableImg.setVisibility(View.INVISIBLE);
			gardenDisableImg.setVisibility(View.VISIBLE);

			cocktailEventImg.setVisibility(View.INVISIBLE);
			cocktailCountText.setVisibility(View.INVISIBLE);
			lineCocktailLayout.setVisibility(View.INVISIBLE);
			gardenText.setText(String.format(IslandGameManager.localize("valentineDayStageNotStarted"), 2, IslandGameManager.localize("VD_garden_13")));
			cocktailCompleteImg.setVisibility(View.INVISIBLE);
		} else {
			gardenEnableImg.setVisibility(View.VISIBLE);
			gardenDisableImg.setVisibility(View.INVISIBLE);

			resCount = ServiceLocator.getSessionInfo().getResources().getCount("cocktail");
			needResCount = getResourceCount("VD_hotel_13", "cocktail");

			cocktailCountText.setVisibility(View.VISIBLE);
			cocktailCountText.setText(String.valueOf(resCount)+"/"+String.valueOf(needResCount));
			// Same rule for cocktails: a stage of 3 or more means VD_hotel_13 counts as built, so
			// the row shows completed.
			if(resCount < needResCount && stage<3) {
				cocktailEventImg.setVisibility(View.VISIBLE);
				cocktailCountText.setVisibility(View.VISIBLE);
				lineCocktailLayout.setVisibility(View.VISIBLE);
				cocktailCountText.setVisibility(View.VISIBLE);
				cocktailCountText.setTextColor(Color.argb(255, 220, 20, 60));
				cocktailCompleteImg.setVisibility(View.INVISIBLE);
				gardenText.setText(IslandGameManager.localize("valentineDayStageProgress_2"));
			} else {
				cocktailEventImg.setVisibility(View.INVISIBLE);
				cocktailCountText.setVisibility(View.INVISIBLE);
				lineCocktailLayout.setVisibility(View.INVISIBLE);
				cocktailCompleteImg.setVisibility(View.VISIBLE);
				gardenText.setText(IslandGameManager.localize("valentineDayStageCompleted_2"));
			}
		}

		if(!isBuilt("VD_hotel_13") && stage <= 3) {
			hotelEnableImg.setVisibility(View.INVISIBLE);
			hotelDisableImg.setVisibility(View.VISIBLE);

			lipsEventImg.setVisibility(View.INVISIBLE);
			lipsCountText.setVisibility(View.INVISIBLE);
			lineLipsLayout.setVisibility(View.INVISIBLE);

			hotelText.setText(String.format(IslandGameManager.localize("valentineDayStageNotStarted"), 3, IslandGameManager.localize("VD_hotel_13")));
			lipsCompleteImg.setVisibility(View.INVISIBLE);

		} else {
			hotelEnableImg.setVisibility(View.VISIBLE);
			hotelDisableImg.setVisibility(View.INVISIBLE);

			resCount = ServiceLocator.getSessionInfo().getResources().getCount("spark");
			needResCount = getResourceCount("VD_ceremony_13", "spark");

			lipsCountText.setVisibility(View.VISIBLE);
			lipsCountText.setText(String.valueOf(resCount)+"/"+String.valueOf(needResCount));
			// A stage of 4 or more means VD_ceremony_13 or a later building counts as built, which
			// ends the spark shortfall display.
			if(resCount < needResCount && stage<4) {
				lipsEventImg.setVisibility(View.VISIBLE);
				lineLipsLayout.setVisibility(View.VISIBLE);
				lipsCountText.setVisibility(View.VISIBLE);
				lipsCountText.setTextColor(Color.argb(255, 220, 20, 60));
				lipsCompleteImg.setVisibility(View.INVISIBLE);
				hotelText.setText(IslandGameManager.localize("valentineDayStageProgress_3"));

			} else {
				lipsCountText.setVisibility(View.INVISIBLE);
				lineLipsLayout.setVisibility(View.INVISIBLE);
				lipsEventImg.setVisibility(View.INVISIBLE);
				lipsCompleteImg.setVisibility(View.VISIBLE);
				hotelText.setText(IslandGameManager.localize("valentineDayStageCompleted_3"));
			}
		}

		if(!isBuilt("VD_ceremony_13") && stage <= 4) {
			ceremonyEnableImg.setVisibility(View.INVISIBLE);
			ceremonyDisableImg.setVisibility(View.VISIBLE);

			ringEventImg.setVisibility(View.INVISIBLE);
			ringCountText.setVisibility(View.INVISIBLE);
			lineRingLayout.setVisibility(View.INVISIBLE);
			ceremonyText.setText(String.format(IslandGameManager.localize("valentineDayStageNotStarted"), 4, IslandGameManager.localize("VD_ceremony_13")));
			ringCompleteImg.setVisibility(View.INVISIBLE);
		} else {
			ceremonyEnableImg.setVisibility(View.VISIBLE);
			ceremonyDisableImg.setVisibility(View.INVISIBLE);

			resCount = ServiceLocator.getSessionInfo().getResources().getCount("wedding_dress");
			needResCount = getResourceCount("VD_castle_13", "wedding_dress");

			ringCountText.setVisibility(View.VISIBLE);
			ringCountText.setText(String.valueOf(resCount)+"/"+String.valueOf(needResCount));
			// Only a built VD_castle_13 gives a stage of 5, so until then this row depends solely
			// on the wedding_dress count.
			if(resCount < needResCount && stage<5) {
				ringEventImg.setVisibility(View.VISIBLE);
				lineRingLayout.setVisibility(View.VISIBLE);
				ringCountText.setVisibility(View.VISIBLE);
				ringCountText.setTextColor(Color.argb(255, 220, 20, 60));

				ringCompleteImg.setVisibility(View.INVISIBLE);
				ceremonyText.setText(IslandGameManager.localize("valentineDayStageProgress_4"));

			} else {
				ringCountText.setVisibility(View.INVISIBLE);
				lineRingLayout.setVisibility(View.INVISIBLE);
				ringEventImg.setVisibility(View.INVISIBLE);
				ringCompleteImg.setVisibility(View.VISIBLE);
				ceremonyText.setText(IslandGameManager.localize("valentineDayStageCompleted_4"));
			}
		}
	}

	/**
	 * Returns the number of the last building in chain order that counts as built, not how many
	 * are built. With only VD_hotel_13 built the result is 3, and with nothing built it is 0.
	 */
	private int getCompletedStage(){
		int stage = 0;
		if(isBuilt("VD_fountain_13")) {stage = 1; }
		if(isBuilt("VD_garden_13")) {stage = 2; }
		if(isBuilt("VD_hotel_13")) { stage = 3; }
		if(isBuilt("VD_ceremony_13")) {stage = 4;}
		if(isBuilt("VD_castle_13")) { stage = 5; }
		return stage;
	}

	/**
	 * The price is the resource's money2 value times ammount: a money2 of "5" with ammount 7 gives
	 * 35. A name absent from the resource list leaves the price at 0.
	 */
	private void buyResource(final String resourceName, final int ammount){

		int price=0;
		GameData.getInstance();
		for (Object e : GameData.getResourceList()){
			if(((String)((HashMap)e).get("name")).equals(resourceName)){
				price = Integer.parseInt((String)((HashMap)e).get("money2"));
				price = price * ammount;
				break;
			}
		}
		// The price lookup runs before this guard, so a tap during a pending confirmation only
		// repeats the scan.
		if(isBuying) return;

		final int finalPrice = price;
		// When canAffordMoney2 refuses, the not-enough-money window opens and isBuying stays
		// false, so the player can tap again.
		if(!ServiceLocator.getSessionInfo().canAffordMoney2(-finalPrice)) {
			WindowUtils.showNotEnoughMoney(1);
		} else {
			// Set before the alert is shown, so further icon taps are turned away until a callback
			// clears it.
			isBuying = true;
			Activity activity = c.g().b();
			AlertDialogHelper.show(activity.getString(R.string.resourcesBuyingTitle),
					String.format(activity.getString(R.string.resourcesBuyingText), IslandGameManager.localize(ServiceLocator.getSessionInfo().getResources().getNameKey(resourceName)), ammount, price),
					activity.getString(R.string.buttonOkText), new AlertDialogHelper.Callback() {
						@Override
						public void onClick() {
							SoundPlayer.play(R.raw.click_to_collect_profit);
							// Money is taken and the resource added only on confirmation; the rows
							// are then redrawn, so the new count and any completed mark appear at
							// once.
							ServiceLocator.getSessionInfo().addMoney2(-finalPrice);
							ServiceLocator.getSessionInfo().getResources().addResource(resourceName, ammount);
							updateStages();
							isBuying = false;
						}
					}, activity.getString(R.string.buttonCancelText), new AlertDialogHelper.Callback() {
						@Override
						public void onClick() {
							isBuying = false;
						}
					}, new AlertDialogHelper.Callback() {
						@Override
						public void onClick() {
							isBuying = false;
						}
					});
		}
	}



	/**
	 * Dismissing triggers the dismiss handler, so closing from here also stops the timer and
	 * releases the listeners.
	 */
	private void closeWindow(){
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	/**
	 * Returns the "resources" submap for buildingKey. The key must exist in buildingConfig: a
	 * missing entry makes the outer get return null, and the chained get then throws.
	 */
	private HashMap<String,Object> getBuildingResources(String buildingKey){
		HashMap<String,Object> resources = new HashMap<>();
		resources = (HashMap<String,Object>)((HashMap<String,Object>)buildingConfig.get(buildingKey)).get("resources");
		return resources;
	}

	/**
	 * Returns the required amount of resName for buildingKey, parsed from its string form. A
	 * resource the building does not list is logged and counted as 0, so updateStages treats that
	 * row as complete for any non-negative holding.
	 */
	private int getResourceCount(String buildingKey, String resName){
		int count = 0;

		HashMap<String,Object> resourcesList = getBuildingResources(buildingKey);
		if(resourcesList.containsKey(resName))
			count = Integer.valueOf((String) resourcesList.get(resName));
		else
			Log.e("ValentineWindow", "getResourcesError: resName not found:"+resName);
		return count;
	}

	// built if placed past its initial state, or if it was ever built before
	private boolean isBuilt(String building){
		// The achievement counter can make this true even when the lookup finds no building in the
		// scene's list.
		Building b = (Building)ServiceLocator.getSceneHost().getBuildingList().findById(building);
		boolean isBuilt = b != null && b.getState() != 0;

		if(AchievementManager.getInstance().getCounter("count_total_" + building) > 0)
			isBuilt = true;

		return isBuilt;
	}

    /**
     * Each asset is opened and decoded in its own try block. A missing or unreadable file prints a
     * stack trace and leaves only that view unchanged, while the rest still load.
     */
    private void loadIcons(){

        final AssetManager assetManager = c.a.getAssets();
		String pathRes = "icons/resources/";
		String pathBuilds = "event_building_icons/";
		String fileName = null;

        final Resources res = c.g().b().getResources();
        float densityScale = res.getDisplayMetrics().density;
		// Building icons come from event_building_icons/ as enable and disable pairs; resource
		// icons come from icons/resources/.
		fileName = pathBuilds + "VD_fountain_enable.png";
        try {

            InputStream stream = assetManager.open(fileName);
            Bitmap path = BitmapFactory.decodeStream(stream);
            fountainEnableImg.setImageBitmap(path);
        }
        catch (Exception e){
            e.printStackTrace();
        }

		fileName = pathBuilds + "VD_fountain_disable.png";
        try {

            InputStream stream = assetManager.open(fileName);
            Bitmap path = BitmapFactory.decodeStream(stream);
            fountainDisableImg.setImageBitmap(path);

        }
        catch (Exception e){
            e.printStackTrace();
        }

		fileName = pathBuilds + "VD_garden_enable.png";
		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			gardenEnableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathBuilds + "VD_garden_disable.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			gardenDisableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathBuilds + "VD_hotel_enable.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			hotelEnableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathBuilds + "VD_hotel_disable.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			hotelDisableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathBuilds + "VD_ceremony_enable.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			ceremonyEnableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathBuilds + "VD_ceremony_disable.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			ceremonyDisableImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

		fileName = pathRes + "heart_event.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			heartEventImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}
		fileName = pathRes + "cocktail_event.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			cocktailEventImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}
		// spark_event.png goes into the view named lips; that row counts the spark resource
		// against VD_ceremony_13.
		fileName = pathRes + "spark_event.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			lipsEventImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}
		// wedding_dress_event.png goes into the view named ring; that row counts wedding_dress
		// against VD_castle_13.
		fileName = pathRes + "wedding_dress_event.png";

		try {

			InputStream stream = assetManager.open(fileName);
			Bitmap path = BitmapFactory.decodeStream(stream);
			ringEventImg.setImageBitmap(path);

		}
		catch (Exception e){
			e.printStackTrace();
		}

	}


}
