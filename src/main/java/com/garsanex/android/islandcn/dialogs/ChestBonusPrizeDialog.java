/*
 * Shows a dialog listing the rewards from an opened chest, one dialog at a time. show() sets a
 * static flag and posts construction through c.g().d(). The constructor loads the open-chest
 * image, adds one cell per reward with a positive number through createPrizeCell, and wires the
 * arrows to scrollPrizes. scrollPrizes snaps the list by one cell width and greys whichever arrow
 * is at an end. The close and ignore buttons both call close() and then the listener, and the
 * dismiss listener clears the flag so a later show() can open a new dialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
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
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChestBonusPrizeDialog {
	
	/**
	 * Shared by all instances: set in show() before construction is posted and cleared only when
	 * the dialog is dismissed, so calls made while a dialog is pending or open are dropped rather
	 * than queued.
	 */
	private static boolean isShowing = false;
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Holds one cell per shown reward; scrollPrizes and the touch listener take the content width
	 * as the first child's width times the child count, which assumes every cell has the same
	 * width.
	 */
	private LinearLayout prizeListLayout;
	
	private enum ScrollDirection {
		LEFT,
		RIGHT
	}
	/**
	 * Each instance builds its own dialog when it is created; close() dismisses this same object.
	 */
	private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
	
	/**
	 * Returns at once; the dialog is built later by the posted Runnable, and the flag is already
	 * set in the meantime.
	 */
	public static void show(final ArrayList<RewardItem> rewards,final String iconName, final PrizeCloseListener closeListener)
	{
		if (!isShowing)
	    {
			isShowing = true;
			c.g().d().post(new Runnable(){
				public void run()
				{
					new ChestBonusPrizeDialog(rewards, iconName, closeListener);
				}	
			});
	    }
	}
	
	public interface PrizeCloseListener {
		public void onClose();
	}
	
	public ChestBonusPrizeDialog(final ArrayList<RewardItem> rewards, final String iconName, final PrizeCloseListener closeListener)
	{
		dialog.setContentView(R.layout.chest_bonus_prize_view);
		
		// Runs on every dismissal, including one from the back key, so the flag is reset even when
		// no button was pressed; closeListener is only called from the buttons.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 @Override
			 public void onDismiss(final DialogInterface dialog) {
				 isShowing = false;
			 	}
			});
		
		final Button closeButton = (Button)dialog.findViewById(R.id.button_close);
		final Button ignoreButton = (Button)dialog.findViewById(R.id.button_ignore);
		
		// Close and ignore behave the same: the dialog is dismissed first and closeListener, if
		// non-null, is notified afterwards.
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				close();
				if(closeListener != null){
					closeListener.onClose();
				}
			}
		};
		
		closeButton.setOnClickListener(listener);
		ignoreButton.setOnClickListener(listener);
		
		TextView text = (TextView)dialog.findViewById(R.id.prize_text);
		text.setText(IslandGameManager.localizeId(R.string.prizes_you_own_text));
		
		ImageView chestImage = (ImageView) dialog.findViewById(R.id.chest_image);
		Bitmap bitmap = null;
        try {
        	AssetManager assetManager = c.g().b().getAssets();
        	// For example, iconName "gold" opens "icons/resources/gold_open.png"; if the asset
        	// cannot be opened, the exception is printed and the image from the layout stays.
        	InputStream is = assetManager.open(String.format("icons/resources/%s_open.png", iconName));
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
        if(bitmap != null){
        	chestImage.setImageBitmap(bitmap);
        }
        
		RelativeLayout scrollButtonsLayout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
		// The scroll arrows appear only when the reward list has more than two entries; the size
		// includes entries with a zero number, which get no cell below.
		scrollButtonsLayout.setVisibility(rewards.size() > 2 ? View.VISIBLE : View.GONE);
        
		LinearLayout prizeLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
		for(RewardItem item : rewards){
			// Rewards with a number of zero or less are skipped, so the list can end up with fewer
			// cells than rewards.
			if(item.getNumber() > 0){
				prizeLayout.addView(createPrizeCell(item));
			}
		}

		final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
		// Same view as prizeLayout, kept in a field so scrollPrizes and the touch listener can
		// measure the cells.
		prizeListLayout = (LinearLayout)dialog.findViewById(R.id.prize_list_layout);
		
		// With two or fewer rewards the list is centred in its parent; the cast requires the
		// parent to be a FrameLayout.
		if(rewards.size() <= 2){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)prizeListLayout.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		}
		
		leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(scrollView, ScrollDirection.LEFT);
			}
		});
		
		rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(scrollView, ScrollDirection.RIGHT);
			}
		});
		
		// Saturation 0 gives a greyscale filter that marks an arrow as being at its end; the left
		// arrow starts grey because the list starts scrolled to 0.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
		
		leftArrow.setColorFilter(grayFilter);
		
		// Recomputes the arrow state on each touch. For example, with 5 cells 200 wide (content
		// 1000) and a view 400 wide, scrollX 600 greys the right arrow. Returning false lets the
		// scroll view still handle the gesture.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(prizeListLayout.getChildCount() > 0) {
					if(scrollView.getScrollX() == 0){
						leftArrow.setColorFilter(grayFilter);
						rightArrow.setColorFilter(null);
					}else if((scrollView.getScrollX() + scrollView.getWidth()) >= (prizeListLayout.getChildAt(0).getWidth() * prizeListLayout.getChildCount())){
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(grayFilter);
					}else{
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(null);
					}
				}
				
				return false;
			}
		});
		
        dialog.show();
	}
	
	/**
	 * Builds one cell by normalising the reward's type and id, choosing where the icon and name
	 * come from, formatting the count, and attaching an info action.
	 */
	private View createPrizeCell(RewardItem item){
		RelativeLayout prizeLayout = null;
		LayoutInflater inflater = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		prizeLayout = (RelativeLayout)inflater.inflate(R.layout.random_chests_prize_cell, null, false);
		ImageView infoImage = (ImageView) prizeLayout.findViewById(R.id.info_image);
		ImageView bonusImage = (ImageView) prizeLayout.findViewById(R.id.bonus_image);
		TextView bonusName = (TextView) prizeLayout.findViewById(R.id.bonus_name);
		TextView bonusCount = (TextView) prizeLayout.findViewById(R.id.bonus_count);
		int count = item.getNumber();
		
		String prizeType = item.getType();
		String prizeId = item.getValue();
		// An id other than null or "none" keeps its type. Otherwise a currency type becomes "stat"
		// with the type as id ("exp" is rewritten to "xp"), and any other type becomes "unknown",
		// which gets no icon or name.
		if(prizeId != null && !prizeId.equals("none")){
			prizeType = item.getType();
		}else{
			if(isCurrency(prizeType)){
				// Currency rewards carry no value; the type itself names the stat
				prizeId = prizeType;
				if(prizeId.equals("exp")){
					prizeId = "xp";
				}
				prizeType = "stat";
			}else{
				prizeType = "unknown";
			}
		}
		
		Log.e("", prizeId + " " + prizeType);
		
		Bitmap src = null;
		String name = null;
		// Blueprint types take their icon and name from BlueprintManager. For "blueprint_part",
		// item.getNumber() is used as the level, so a number of 3 is passed as "3". The count
		// shown switches to item.getCount().
		if(prizeType.contains("blueprint")){
			BlueprintManager blueprintsManager = ServiceLocator.getSessionInfo().getBlueprintParts();
			if(prizeType.equals("blueprint_part")){
				int level = item.getNumber();
				src = blueprintsManager.createShopIcon(prizeId, String.valueOf(level), false, false);
				name = blueprintsManager.getShortDescription(prizeId, level);
			}else{
				src = blueprintsManager.createShopIcon(prizeId, null, false, false);
				name = blueprintsManager.getBlueprintName(prizeId);
			}
			count = item.getCount();
		}else if(prizeType.equals("building")){
			InputStream stream = null;
			
			try {
				stream = GraphicsUtils.openBuildingIcon(prizeId);
				src = BitmapFactory.decodeStream(stream);
				name = IslandGameManager.localize(prizeId);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}else{
			String iconPath = null;
			// A stat loads an asset such as "big_xp.png". Other known types use the
			// ResourceManager discount icon under "icons/". "unknown" sets no path, so no image is
			// loaded and the name stays null.
			if(prizeType.equals("stat")){
				iconPath = "big_"+prizeId+".png";
				name = IslandGameManager.localize(prizeId);
			}else if(!prizeType.equals("unknown")){
				ResourceManager resManager = ServiceLocator.getSessionInfo().getResources();
				String res = resManager.getDiscountIconPath(prizeId);
				name = resManager.getLocalizedName(prizeId);
				iconPath = "icons/"+res;
			}
			
			if(iconPath != null){
				AssetManager assetManager = c.a.getAssets();
				try {
					InputStream is = assetManager.open(iconPath);
					src = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Without a decoded bitmap the layout's own image is kept.
		if(src != null){
			bonusImage.setImageBitmap(src);
		}
		bonusName.setText(name);
		// Stats show a bare number; anything else shows the count followed by the localized
		// soc_pcsText string, for example 3 becomes "3 " plus that string.
		if(prizeType.equals("stat")){
			bonusCount.setText(String.valueOf(count));
		}else{
			bonusCount.setText(String.format("%d %s", count,IslandGameManager.localizeId(R.string.soc_pcsText)));
		}
		
		View.OnClickListener clickListener = null;
		
		final String cat = prizeType;
		final String target = prizeId;
		final int number = item.getNumber();
		
		// Routes the info action by category. "blueprint" and "blueprint_part" open
		// BlueprintWindow, and the part also passes its number. A stat hides the info icon and
		// gets no listener. A building opens BuildingInfoDialog. A "cert" id starting with
		// "build_" drops those 6 characters ("build_farm" becomes "farm") and opens
		// BuildingInfoDialog; every other id goes to WindowUtils.showItemInfo.
		if(cat != null){
			if(cat.contains("blueprint")){
				clickListener = new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if(cat.equals("blueprint")){
			    			BlueprintWindow.show(target,1);
	    				}else if(cat.equals("blueprint_part")){
	    					BlueprintWindow.show(target, number, 1);
	    				}
	    			}
				};
    		}else if(cat.equals("stat")){
    			infoImage.setVisibility(View.INVISIBLE);
    		}else if(cat.equals("building")){
    			clickListener = new View.OnClickListener() {
	    			public void onClick(View v) {
	    				BuildingInfoDialog.showWithFlag(target, true, true);
	    			}
    			};
    		}else if(cat.equals("cert")){
    			clickListener = new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if(target.startsWith("build_")){
	    					String method = target.substring(6);
	    					BuildingInfoDialog.showWithFlag(method, true, true);
	    				}else{
	    					WindowUtils.showItemInfo(target);
	    				}
	    			}
    			};
    		}else{
    			clickListener = new View.OnClickListener() {
	    			public void onClick(View v) {
    					WindowUtils.showItemInfo(target);
	    			}
    			};
    		}
		}
		
		// The action is bound to both the info icon and the reward image, so tapping either one
		// does the same thing.
		if(clickListener != null){
			infoImage.setOnClickListener(clickListener);
			bonusImage.setOnClickListener(clickListener);
		}
		
		return prizeLayout;
	}
	
	/**
	 * These four types carry no value of their own and are shown as stats.
	 */
	private boolean isCurrency(String type){
		if(type.equals("exp") || type.equals("xp") || type.equals("money1") || type.equals("money2"))
			return true;
		return false;
	}
	
	/**
	 * Snaps to cell boundaries, using cell width 200 as an example. At scrollX 250, LEFT moves by
	 * 250 % 200 = 50 to 200, and RIGHT moves by 200 - 50 = 150 to 400. At an aligned 400, LEFT
	 * moves a full cell to 200 and RIGHT to 600. At 0, LEFT does nothing.
	 */
	private void scrollPrizes(final HorizontalScrollView scrollView, ScrollDirection direction) {
		if(prizeListLayout.getChildCount() > 0) {
			int i, width;
			int dx;
			if(direction.equals(ScrollDirection.LEFT)){
				i = -1;
			}else{
				i = 1;
			}
			width = (prizeListLayout.getChildAt(0).getWidth());
			int curScroll = scrollView.getScrollX();
			int y = scrollView.getScrollY();
			int value = (curScroll % width);
			if(direction.equals(ScrollDirection.RIGHT)) {
				value = width - value;
			}
			if(value != 0){
				dx = i * value;
				scrollView.scrollTo(curScroll + dx, y);
			}else if(value == 0 && curScroll != 0){
				dx = i * width;
				scrollView.scrollTo(curScroll + dx, y);
			}
			
			// The arrow state is recomputed from the position after scrolling, using the same end
			// tests as the touch listener.
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
			
			if(scrollView.getScrollX() == 0){
				leftArrow.setColorFilter(grayFilter);
				rightArrow.setColorFilter(null);
			}else if((scrollView.getScrollX() + scrollView.getWidth()) >= (width * prizeListLayout.getChildCount())){
				rightArrow.setColorFilter(grayFilter);
				leftArrow.setColorFilter(null);
			}else{
				leftArrow.setColorFilter(null);
				rightArrow.setColorFilter(null);
			}
		}
	}
	
	/**
	 * The dismiss listener then clears the static flag; the caller's listener is notified by the
	 * button handler, not here.
	 */
	public void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
}
