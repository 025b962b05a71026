/*
 * Shows the prizes won from a chest as a horizontal row of cells, with left and right arrows that
 * step the row by one cell width and turn grey at the ends. The static show method uses the
 * showing flag so that only one prize dialog can be pending or open. The constructor loads the
 * chest icon in the same way RandomChestDialog does and builds a cell for each prize with a
 * positive number. createPrizeCell maps each RewardItem's type and value to an icon, a name, a
 * count and an info action. Dismissing the dialog clears the static state and releases the
 * purchase locks of RandomChestDialog and RandomChestsDialog, which lets the next chest be bought.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class RandomChestPrizeDialog {
	
	private Dialog dialog;
	
	/**
	 * The arrows are greyed with a zero-saturation color filter and restored by clearing the
	 * filter.
	 */
	private ImageView leftArrow;
	private ImageView rightArrow;
	
	/**
	 * Holds the same view as the constructor's local prizesList. It is kept as a field so that
	 * scrollPrizes and the touch listener can count and measure the cells.
	 */
	private LinearLayout prizeList;
	
	private static volatile RandomChestPrizeDialog instance = null;
	private static volatile boolean showing = false;
	
	/**
	 * Construction is deferred to a posted Runnable.
	 */
	public static void show(ArrayList<RewardItem> prizes, HashMap<String, Object> options) {
		if (!showing) {
			showing = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					instance = new RandomChestPrizeDialog(prizes, options);
				}
			});
		}
	}
	
	/**
	 * With a null or empty prize list, no dialog is built. Only showing and RandomChestsDialog's
	 * lock are reset here.
	 */
	public RandomChestPrizeDialog(ArrayList<RewardItem> prizes, HashMap<String, Object> options) {
		if (prizes == null || prizes.size() == 0) {
			showing = false;
			RandomChestsDialog.resetPurchaseLock();
			return;
		}
		
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.random_chests_prize_view);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				instance = null;
				showing = false;
				RandomChestDialog.resetPurchasing();
				RandomChestsDialog.resetPurchaseLock();
			}
		});
		
		View.OnClickListener closeButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		};
		
		Button ignoreButton = (Button) dialog.findViewById(R.id.button_ignore);
		Button closeButton = (Button) dialog.findViewById(R.id.button_close);
		
		ignoreButton.setOnClickListener(closeButtonListener);
		closeButton.setOnClickListener(closeButtonListener);
		
		ImageView chestImage = (ImageView) dialog.findViewById(R.id.chest_image);
		int order = CommonUtils.toInt(options.get("order"));
		String iconName = (String) options.get("icon");
		
		Bitmap bmp = null;
		
		try {
			if (iconName == null || iconName.equals("")) {
				bmp = CommonUtils.decodeBitmap(GraphicsUtils.openAsset(String.format("icons/chests/magician_hat_%d.png", order + 1)));
			} else {
				bmp = CommonUtils.decodeBitmap(GraphicsUtils.openAsset("icons/chests/" + iconName));
			}
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Icon lost");
			e.printStackTrace();
		}
		
		if (bmp != null) {
			chestImage.setImageBitmap(bmp);
		}
		
		RelativeLayout buttonsLayout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
		// The arrow bar is shown only for more than two prizes; three prizes show it, two hide it.
		buttonsLayout.setVisibility(prizes.size() > 2 ? View.VISIBLE : View.GONE);
		
		LinearLayout prizesList = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
		
		for (RewardItem prize : prizes) {
			// Prizes whose number is 0 or less get no cell.
			if (prize.getNumber() > 0) {
				prizesList.addView(createPrizeCell(prize));
			}
		}
		
		// Fill variables for scrolling
		final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
		prizeList = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        // With two or fewer prizes, the row is centered by changing its existing FrameLayout
        // params in place, which requires the row's parent to be a FrameLayout.
        if (prizes.size() <= 2) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) prizeList.getLayoutParams();
            params.gravity = Gravity.CENTER;
        }
		
		leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollPrizes(scrollView, ScrollDirection.LEFT);
			}
		});
		
		rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollPrizes(scrollView, ScrollDirection.RIGHT);
			}
		});
		
		// Disable left scroll button (set it greyed)
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		// The left arrow starts greyed because the row opens at scroll position 0.
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		leftArrow.setColorFilter(filter);
		
		// Enable or disable scroll buttons depending on current scroll location
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (prizeList.getChildCount() > 0) {
					if (scrollView.getScrollX() == 0) {
						// Left position
						leftArrow.setColorFilter(filter);
						rightArrow.setColorFilter(null);
					} else if (scrollView.getScrollX() + scrollView.getWidth() >= prizeList.getChildAt(0).getWidth() * prizeList.getChildCount()) {
						// Right position
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(filter);
					} else {
						// Anywhere else
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(null);
					}
				}
				return false;
			}
		});
		
		// Show that thing we just built for this damn prize window
		dialog.show();
	}
	
	/*
	 * Builds the cell shown in the prize scroll view for one prize.
	 */
	private View createPrizeCell(RewardItem prize) {
		// Inflate layout
		Context context = c.g().b().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cellLayout = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null, false);
		
		ImageView infoImage = (ImageView) cellLayout.findViewById(R.id.info_image);
		ImageView bonusImage = (ImageView) cellLayout.findViewById(R.id.bonus_image);
		TextView bonusName = (TextView) cellLayout.findViewById(R.id.bonus_name);
		TextView bonusCount = (TextView) cellLayout.findViewById(R.id.bonus_count);
		
		String name = prize.getType();
		String type = prize.getValue();
		Bitmap bmbm = null;
		String shortItemName = null;
		int count = prize.getNumber();
		
		if (type == null || type.equals("none")) {
			if (isStatReward(name)) {
				type = "stat";
				
				if (name.equals("exp"))
					name = "xp";
			} else {
				name = type;
				type = "unknown";
			}
		} else {
			String value = type;
			type = name;
			name = value;
		}
		
		Log.e("", name + " " + type);
		
		// Get bitmap icon and name for target item
		if (type.contains("blueprint")) {
			BlueprintManager blueprint = ServiceLocator.getSessionInfo().getBlueprintParts();
			if (type.equals("blueprint_part")) {
				int id = prize.getNumber();
				bmbm = blueprint.createShopIcon(name, String.valueOf(id), false, false);
				shortItemName = blueprint.getShortDescription(name, id);
			} else {
				bmbm = blueprint.createShopIcon(name, null, false, false);
				shortItemName = blueprint.getBlueprintName(name);
			}
			
			count = prize.getCount();
		} else if (type.equals("building")) {
			try {
				bmbm = BitmapFactory.decodeStream(GraphicsUtils.openBuildingIcon(name));
				shortItemName = IslandGameManager.localize(name);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} else {
			String icon = null;
			if (type.equals("stat")) {
				// Stat icons are named from the stat, for example money2 gives big_money2.png.
				// Type "unknown" gets neither an icon nor a name.
				icon = "big_" + name + ".png";
				shortItemName = IslandGameManager.localize(name);
			} else if (!type.equals("unknown")) {
				ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
				icon = "icons/" + resourceManager.getIconPath(name);
				shortItemName = resourceManager.getLocalizedName(name);
			}
			if (icon != null) {
				try {
					bmbm = BitmapFactory.decodeStream(c.a.getAssets().open(icon));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (bmbm != null) {
			bonusImage.setImageBitmap(bmbm);
		}
		
		bonusName.setText(shortItemName);
		// Stats show the bare count, and every other type shows the count followed by the
		// localized pieces word.
		if (type.equals("stat"))
			bonusCount.setText(String.valueOf(count));
		else
			bonusCount.setText(String.format("%d %s", count, IslandGameManager.localizeId(R.string.soc_pcsText)));
		
		final int number = prize.getNumber();
		final String blueprintKind = type;
		final String blueprintName = name;
		
		// Attach proper listener to bonus icon (inside prize cell)
		View.OnClickListener imageListener = null;
		// A stat cell hides its info image and gets no listener. Every other kind gets one
		// listener, shared by the info image and the bonus image.
		if (blueprintKind != null) {
			if (blueprintKind.contains("blueprint")) {
				imageListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (blueprintKind.equals("blueprint")) {
							BlueprintWindow.show(blueprintName, 1);
						} else if (blueprintKind.equals("blueprint_part")) {
							BlueprintWindow.show(blueprintName, number, 1);
						}
					}
				};
			} else if (blueprintKind.equals("stat")) {
				infoImage.setVisibility(View.INVISIBLE);
			} else if (blueprintKind.equals("building")) {
				final String buildingName = blueprintName;
				imageListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BuildingInfoDialog.showWithFlag(buildingName, true, true);
					}
				};
			} else if (blueprintKind.equals("cert")) {
				final String certName = blueprintName;
				imageListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (certName.startsWith("build_")) {
							// A cert named with the "build_" prefix opens the building after the
							// six-character prefix is dropped, so "build_mill" shows "mill".
							String building = certName.substring(6);
							BuildingInfoDialog.showWithFlag(building, true, true);
						} else {
							WindowUtils.showItemInfo(certName);
						}
					}
				};
			} else {
				final String newName = blueprintName;
				
				imageListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						WindowUtils.showItemInfo(newName);
					}
				};
			}
		}
		
		if (imageListener != null) {
			infoImage.setOnClickListener(imageListener);
			bonusImage.setOnClickListener(imageListener);
		}
		
		return cellLayout;
	}
	
	/**
	 * Snaps the row to a cell boundary, or moves it by one cell. With 200 px cells at scrollX 250,
	 * LEFT goes to 200 and RIGHT to 400. For RIGHT the offset is always between 1 and the cell
	 * width, so it always reaches the next boundary; from 0 it goes to 200. For LEFT at an aligned
	 * 400 the offset is 0, so it steps a full cell to 200, and at 0 it does not move.
	 */
	private void scrollPrizes(HorizontalScrollView scrollView, ScrollDirection direction) {
		if (prizeList.getChildCount() > 0) {
			// Scroller parameters
			int k = direction.equals(ScrollDirection.LEFT) ? -1 : 1;
			int cellWidth = prizeList.getChildAt(0).getWidth();
			int scrollX = scrollView.getScrollX();
			int scrollY = scrollView.getScrollY();
			// offset - dx to the closest future or past column
			int offset = scrollX % cellWidth;
			
			if (direction.equals(ScrollDirection.RIGHT)) {
				offset = cellWidth - offset;
			}
			
			if (offset != 0) {
				// Not aligned yet
				scrollView.scrollTo(scrollX + k * offset, scrollY);
			} else if (offset == 0 && scrollX != 0) {
				// Already aligned, need to move 1 column
				scrollView.scrollTo(scrollX + k * cellWidth, scrollY);
			}
	
			// Disable edge buttons
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	
			// The arrow states are recomputed from the position after scrollTo, using the same end
			// tests as the touch listener.
			if (scrollView.getScrollX() == 0) {
				// Left position
				leftArrow.setColorFilter(filter);
				rightArrow.setColorFilter(null);
			} else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * prizeList.getChildCount()) {
				// Right position
				rightArrow.setColorFilter(filter);
				leftArrow.setColorFilter(null);
			} else {
				// Anywhere else
				leftArrow.setColorFilter(null);
				rightArrow.setColorFilter(null);
			}
		}
	}
	
	public void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	private enum ScrollDirection { LEFT, RIGHT }
	
	/**
	 * These names get the "stat" type in createPrizeCell, which gives them big_ icons, a bare
	 * count and no info action.
	 */
	private boolean isStatReward(String name) {
		return name.equals("exp") || name.equals("xp") || name.equals("money1") || name.equals("money2");
	}
	
}
