/*
 * Builds and runs a modal shop window that lists currency packs of one purchase type, with their
 * store prices and any active "luckyStar" bonus or "purchaseGifts" items. The static show method
 * guards against opening a second window through the shared showing flag and constructs the window
 * inside a Runnable handed to c.g().d(). The constructor checks connectivity and billing, reads
 * the two timed events, and calls updateList. updateList fetches prices on a worker thread and
 * then calls fillCells to build one cell per product. A one-second scheduled task watches both
 * events' end times and rebuilds the list once each one expires.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.Purchases;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class PurchaseGiftWindow {
	private BlockWindow loadingDialog;
	private ScheduledThreadPoolExecutor refreshExecutor;
	private Purchases bankManager;	
	/**
	 * End time of the "luckyStar" event, compared against the current time in whole seconds; it
	 * stays 0 when no such event exists, so the event then counts as already over.
	 */
	private long luckyStarEndTime;
	/**
	 * End time of the "purchaseGifts" event, in the same seconds units; 0 when absent, which makes
	 * purchaseGiftsActive false.
	 */
	private long purchaseGiftsEndTime;
	/**
	 * Bonus factor applied to every pack amount in fillCells; 1.0 means no bonus, and updateAvatar
	 * shows the star only above 1.0.
	 */
	private float luckyStarMultiplier;
	/**
	 * Set true only while the luck event is running; onRefreshTick clears it on expiry so the
	 * expiry work is queued just once.
	 */
	private boolean luckyStarActive = false;
	private boolean purchaseGiftsActive = false;
	private LinearLayout cellContainer;
	private RelativeLayout layoutTextUp;
	private RelativeLayout layoutTextCenter;
	private ImageView npcStarImageView;
	private ImageView glassAvatarImageView;
	
	private ImageView resImageView;
	/**
	 * Shop items keyed by product id; set to null when the gifts event ends, which makes
	 * isGiftItem false for every id from then on.
	 */
	private HashMap<String, ItemReward> giftsById;
	private Dialog dialog = null;
	/**
	 * Shared across instances; true from show until dismissal, an error or a non-gift purchase, so
	 * repeated show calls in between do nothing.
	 */
	private static boolean showing = false;
	
	private PurchaseGiftWindow(final int purchaseType) {
		dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
       	dialog.setContentView(R.layout.purchase_gifts_view);
       	// Dismissal stops the refresh task and reopens show for later calls, both inside a
       	// Runnable passed to c.g().d().
       	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	c.g().d().a(new Runnable() {
					@Override
					public void run() {
                   		refreshExecutor.shutdownNow();
                   		showing = false;
					}
            	});
            }
        });

       	// Both early returns leave the dialog unshown and the refresh task unscheduled; showError
       	// also resets showing so show can be called again.
       	if (!ServiceLocator.getNetworkSender().isConnected()) {
       		showError(0);
       		return;
       	}
       	
       	if (!PurchaseManager.getInstance().isAvailable()) {
       		showError(2);
       		return;
       	}
       	
    	//purchase gifts event
        findPurchaseGifts();
        
        // The millisecond clock is divided by 1000 so it compares in the same seconds units as the
        // event end time; an end time equal to now already counts as expired.
        if (purchaseGiftsEndTime <= (long) (System.currentTimeMillis()/1000)) {
			purchaseGiftsActive = false;
		} else {
			//activate purchase gifts
			purchaseGiftsActive = true;
		}        
       	
		bankManager = Purchases.getInstance();
        giftsById = ServiceLocator.getGameController().getShopItems();	        
		
		
		((TextView)dialog.findViewById(R.id.npcNameTextView)).setText(IslandGameManager.localize("bank"));
		((TextView)dialog.findViewById(R.id.titleTextView)).setText(IslandGameManager.localize("depositMoneyText"));
		
		
		resImageView = (ImageView)dialog.findViewById(R.id.resImageView);
		npcStarImageView = (ImageView)dialog.findViewById(R.id.npc_star);
		glassAvatarImageView = (ImageView)dialog.findViewById(R.id.imageView1);

		Bitmap bm = null;
		try {
			float hiScale = c.g().b().getResources().getDisplayMetrics().density;
			bm = BitmapFactory.decodeStream(c.a.getAssets().open("glassAvatar.png"));
		} catch (Exception e) {
		}
		
		if (bm != null) glassAvatarImageView.setImageBitmap(bm);		
		
		Button okButton  = (Button)dialog.findViewById(R.id.button_buy);
		Button closeButton = (Button)dialog.findViewById(R.id.button_close);
		
		closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		
		cellContainer = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
		
		// Read before updateList, since updateAvatar and fillCells both use luckyStarMultiplier
		// and luckyStarActive.
		findLuckyStar();
		
		if (luckyStarEndTime <= (long) (System.currentTimeMillis()/1000)) {
			luckyStarActive = false;
		} else {
			//activate luckyStar
			luckyStarActive = true;
		}	
		
		updateList(purchaseType);
		
		// Single-thread executor whose first tick comes one second after the list is built and
		// then repeats every second until the dismiss listener calls shutdownNow.
		refreshExecutor = new ScheduledThreadPoolExecutor(1);
		refreshExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				onRefreshTick(purchaseType);
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);		
	}

    /**
     * Sets the flag before posting the constructor, so a second call made before the window
     * appears is ignored as well.
     */
    public static void show(final int type) {
    	if (!showing) {
    		showing = true;
    		c.g().d().post(new Runnable() {
                @Override
                public void run() {
                	new PurchaseGiftWindow(type);
                }
            });
    	}
    }
    
	/**
	 * Runs on the executor thread; the UI rebuild is wrapped in a Runnable for c.g().d(), while
	 * the active flag is cleared right here so later ticks skip the branch even before that
	 * Runnable runs.
	 */
	private void onRefreshTick(final int purchaseType) {
		//luckyStar
		if (luckyStarEndTime <= (long) (System.currentTimeMillis()/1000) && luckyStarActive) {
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					// Resetting to 1.0 makes the rebuilt cells show base amounts and hides the
					// star in updateAvatar.
					luckyStarMultiplier = 1.0f;
					updateList(purchaseType);	
					BuyGiftHelper.update();
				}
			});
			luckyStarActive = false;
		}
		//purchaseGifts
		if (purchaseGiftsEndTime <= (long) (System.currentTimeMillis()/1000) && purchaseGiftsActive) {
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					// Nulling the map turns every former gift id into a plain currency cell and
					// switches the avatar back to the money image.
					giftsById = null;
					updateList(purchaseType);
					BuyGiftHelper.update();
				}
			});
			purchaseGiftsActive = false;
		}		
	}		
	
	/**
	 * Takes the first event of type 0 whose type string is "luckyStar", storing its end time and
	 * the game controller's bonus multiplier; when none matches, the multiplier falls back to 1.0
	 * and the end time keeps its previous value.
	 */
	private boolean findLuckyStar() {
		boolean found = false;
		ArrayList<GameEvent> localEvents = ServiceLocator.getItemRegistry().getEventsByType(0);
		for (int i=0;i<localEvents.size();++i) {
			if (localEvents.get(i).getType().equals("luckyStar")) {
				luckyStarEndTime = localEvents.get(i).getTimeEnd();
				luckyStarMultiplier = ServiceLocator.getGameController().getBonusMultiplier();
				found = true;
				break;
			}
		}
		if (!found) {
			luckyStarMultiplier = 1.f;
		}		
		return found;
	}
	
	/**
	 * Same scan for "purchaseGifts"; unlike findLuckyStar it touches no other field when nothing
	 * matches.
	 */
	private boolean findPurchaseGifts() {
		boolean found = false;
		ArrayList<GameEvent> localEvents = ServiceLocator.getItemRegistry().getEventsByType(0);
		for (int i=0;i<localEvents.size();++i) {
			if (localEvents.get(i).getType().equals("purchaseGifts")) {
				purchaseGiftsEndTime = localEvents.get(i).getTimeEnd();
				found = true;
				break;
			}
		}		
		return found;
	}
	
	/**
	 * Picks the NPC picture and star badge from the current bonus and gift state; every asset load
	 * logs and keeps the old image on failure.
	 */
	private void updateAvatar() {
		Bitmap npcAvatarResBitmap = null;
		if (luckyStarMultiplier > 1.0f) {
			npcStarImageView.setVisibility(View.VISIBLE);
			
			// The multiplier is turned into a whole percentage, for example 1.25f * 100 gives 125,
			// and each recognised percentage maps to its own asset under icons/bank.
			switch((int)(luckyStarMultiplier * 100)) {
			case 125:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar25Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			case 130:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar30Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			case 200:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar100Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;				
			case 300:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar200Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;	
			case 400:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar300Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			case 500:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar400Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			case 1000:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar900Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			case 2000:
    			try {
    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/luckyStar1900Avatar.png"));
    			    resImageView.setImageBitmap(npcAvatarResBitmap);
    			} catch (Exception e) {
    				Log.e("PurchaseGiftWindow", "lost icon");
    			}
				break;
			// An unrecognised percentage still shows the star but falls back to the money or gifts
			// avatar, chosen by the event flag here rather than by the map as in the no-bonus
			// branch.
			default:
				if (!purchaseGiftsActive) {
	    			try {
	    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/moneyAvatar.png"));
	    			    resImageView.setImageBitmap(npcAvatarResBitmap);
	    			} catch (Exception e) {
	    				Log.e("PurchaseGiftWindow", "lost icon");
	    			}					
				} else {
	    			try {
	    			    npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/giftsAvatar.png"));
	    			    resImageView.setImageBitmap(npcAvatarResBitmap);
	    			} catch (Exception e) {
	    				Log.e("PurchaseGiftWindow", "lost icon");
	    			}					
				}				
				break;
			}
		} else {
			npcStarImageView.setVisibility(View.INVISIBLE);	
			if (giftsById == null) {
				try {
					npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/moneyAvatar.png"));
					resImageView.setImageBitmap(npcAvatarResBitmap);
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon");
				}
			} else {
				try {
					npcAvatarResBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/giftsAvatar.png"));
					resImageView.setImageBitmap(npcAvatarResBitmap);
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon");
				}					
			}
		}				
	}
	
	/**
	 * Type 1 lists dollar products and every other type lists piastre products; the window is only
	 * shown after prices arrive, so the first display waits on this call.
	 */
	private void updateList(final int type) {
		updateAvatar();
		// get products for this purchase type
    	final ArrayList<Object> ids;

		if (type == 1) {
    		ids = bankManager.getDollars();
    	} else {
    		ids = bankManager.getPiastres();
    	}
		
    	// get product prices
    	showLoading();
    	// The worker thread gets its own copy of the id list, and fillCells later pairs ids.get(i)
    	// with prices.get(i) by index.
    	final ArrayList<String> copy = (ArrayList<String>) ids.clone();
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> prices = PurchaseManager.getInstance().getPrices(copy);
				// Any count mismatch is treated as a failure, for example 5 ids and 4 prices; the
				// error path then skips fillCells, so no index can run past the price list.
				final boolean wasError = (prices.size() != copy.size()); 
				c.g().d().post(new Runnable() {
					@Override
					public void run() {
						if (wasError) {
							showError(1);
						}
						else {
							fillCells(type, ids, prices);
							hideLoading();
							dialog.show();
						}
					}
				});
			}
		});
    	thread.start();
	}
	
	/**
	 * Clears the container and inflates one cell per id, filling amounts, price, icon, best-deal
	 * badge and bonus stickers, and wiring the tap to onBuyGift.
	 */
	private void fillCells(final int type, ArrayList<Object> ids, final ArrayList<String> prices) {
		LayoutInflater inflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cellContainer.removeAllViews();
		for (int i = 0; i < ids.size(); ++i) {
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.purchase_gifts_cell, cellContainer, false);
			
			TextView firstMoneyCenter = (TextView) layout.findViewById(R.id.firstMoneyCenter);
			TextView firstMoneyUp = (TextView) layout.findViewById(R.id.firstMoneyUp);
			ImageView firstMoneyType =  (ImageView) layout.findViewById(R.id.firstMoneyType);
			
			TextView secondMoneyCenter = (TextView) layout.findViewById(R.id.secondMoneyCenter);
			TextView secondMoneyUp = (TextView) layout.findViewById(R.id.secondMoneyUp);
			ImageView secondMoneyType = (ImageView) layout.findViewById(R.id.secondMoneyType);
			
			TextView priceUp = (TextView) layout.findViewById(R.id.priceUp);
			TextView priceCenter = (TextView) layout.findViewById(R.id.priceCenter);
			TextView priceBestDeal = (TextView) layout.findViewById(R.id.bestDealPrice);
			
			ImageView icon = (ImageView) layout.findViewById(R.id.icon);
			
			com.garsanex.android.common.view.StrokedTextView ls1 = (com.garsanex.android.common.view.StrokedTextView)layout.findViewById(R.id.firstMoneyLS);
			com.garsanex.android.common.view.StrokedTextView ls2 = (com.garsanex.android.common.view.StrokedTextView)layout.findViewById(R.id.secondMoneyLS);
			
			ImageView luckyStarImg1 = (ImageView)layout.findViewById(R.id.luckyStarImg);
			ImageView luckyStarImg2 = (ImageView)layout.findViewById(R.id.luckyStarImg2);
			
			HashMap<String, Object> info = bankManager.getInfo((String) ids.get(i));
			
			// The product info map must hold numeric basecount, bonuscount and price entries; a
			// missing key fails at the Number cast or unboxing.
			double baseCount = ((Number)info.get("basecount")).doubleValue();
			double bonusCount = ((Number)info.get("bonuscount")).doubleValue();
			double price = ((Number)info.get("price")).doubleValue();
			
			float mult = luckyStarMultiplier;
			
			// Rotates 0 to -8 degrees about the view's top-left corner with zero duration and
			// endless repeat, so the bonus text holds the end tilt; one instance is shared by both
			// labels of the cell.
			RotateAnimation anim = new RotateAnimation(0f, -8f, 0f, 0f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(-1);
			anim.setDuration(0);
			
			// A pack with no bonus hides the whole second amount column, including its bonus label
			// and sticker.
			if (bonusCount == 0) {
				secondMoneyUp.setVisibility(View.INVISIBLE);
				secondMoneyCenter.setVisibility(View.INVISIBLE);
				secondMoneyType.setVisibility(View.INVISIBLE);
			
				//LS 
				ls2.setVisibility(View.INVISIBLE);
				luckyStarImg2.setVisibility(View.INVISIBLE);
			} else {
				secondMoneyUp.setVisibility(View.VISIBLE);
				secondMoneyCenter.setVisibility(View.VISIBLE);
				secondMoneyType.setVisibility(View.VISIBLE);
				
				ls2.setVisibility(View.VISIBLE);
				ls2.startAnimation(anim);
				luckyStarImg2.setVisibility(View.VISIBLE);
			}			

			// The cast binds before the division, so the value is cut to an int first, then
			// integer-divided; for example 12500 shows as "12 k", while 9999 is shown in full.
			if (baseCount >= 10000) {
				firstMoneyCenter.setText(String.valueOf((int)baseCount/1000)+" k");
				firstMoneyUp.setText(String.valueOf((int)baseCount/1000)+" k");
				
			} else {
				firstMoneyCenter.setText(String.valueOf((int)baseCount));
				firstMoneyUp.setText(String.valueOf((int)baseCount));
			}
			
			if (bonusCount >= 10000) {
				secondMoneyCenter.setText("+"+String.valueOf((int)bonusCount/1000)+" k");
				secondMoneyUp.setText("+"+String.valueOf((int)bonusCount/1000)+" k");
			} else {
				secondMoneyCenter.setText("+"+String.valueOf((int)bonusCount));
				secondMoneyUp.setText("+"+String.valueOf((int)bonusCount));
			}
			
			priceUp.setText(prices.get(i));
			priceCenter.setText(prices.get(i));
			priceBestDeal.setText(prices.get(i));
			
			final RelativeLayout bestDealLayout = (RelativeLayout)layout.findViewById(R.id.bestDealLayout);	
			final RelativeLayout bankCellCountLayout = (RelativeLayout)layout.findViewById(R.id.countLayout);
			
			final com.garsanex.android.common.view.StrokedTextView countText = (com.garsanex.android.common.view.StrokedTextView) layout.findViewById(R.id.countText);
			
			// Gift products take their icon and best-deal flag from the shop item; other products
			// use the currency icon, and the best-deal badge goes on the fourth cell (index 3).
			if (isGiftItem((String) ids.get(i))) {				
				final ItemReward item = giftsById.get((String) ids.get(i));
				try {
					icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/"+item.getIcon())));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:"+item.getIcon());
				} 
				
				if (item.isBestDeal()){
					bestDealLayout.setVisibility(View.VISIBLE);
				} else {
					bestDealLayout.setVisibility(View.INVISIBLE);
				}
				
				item.getItems().size();
				bankCellCountLayout.setVisibility(View.INVISIBLE);
			} else {
				// best deal
				if (i == 3) {
					bestDealLayout.setVisibility(View.VISIBLE);
				} else {
					bestDealLayout.setVisibility(View.INVISIBLE);
				}
				//bank cell count layout
				bankCellCountLayout.setVisibility(View.INVISIBLE);				
				//icon
				if (type == 1) {
					try {
						icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/icon_dollar.png")));
					} catch (Exception e) {
						Log.e("PurchaseGiftWindow", "lost icon:bank/icon_dollar.png");
					}
				}

				if (type == 2) {
					try {
						icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/icon_piastre.png")));
					} catch (Exception e) {
						Log.e("PurchaseGiftWindow", "lost icon:bank/icon_piastre.png");
					}					
				}			
			}
			
			// money type
			if (type == 1) {
	    		try {
	    			firstMoneyType.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("dollarsSmall.png")));
	    		} catch (Exception e) {
	    			Log.e("PurchaseGiftWindow", "lost icon:dollarsSmall.png");
	    		}					
	    		
	    		try {
	    			secondMoneyType.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("dollarsSmall.png")));
	    		} catch (Exception e) {
	    			Log.e("PurchaseGiftWindow", "lost icon:dollarsSmall.png");
	    		}						
			}

			if (type == 2) {
	    		try {
	    			firstMoneyType.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("piastrSmall.png")));
	    		} catch (Exception e) {
	    			Log.e("PurchaseGiftWindow", "lost icon:piastrSmall.png");
	    		}					
	    		
	    		try {
	    			secondMoneyType.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("piastrSmall.png")));
	    		} catch (Exception e) {
	    			Log.e("PurchaseGiftWindow", "lost icon:piastrSmall.png");
	    		}						
			}
		
		
			// These fields are overwritten for every cell, so after the loop they refer to the
			// last cell built.
			layoutTextUp = (RelativeLayout)layout.findViewById(R.id.layoutTextUp);
			layoutTextCenter = (RelativeLayout)layout.findViewById(R.id.layoutTextCenter);
			// During the luck event the upper text block is shown and the centered one hidden;
			// otherwise the reverse.
			if (luckyStarActive) {
				layoutTextUp.setVisibility(View.VISIBLE);
				layoutTextCenter.setVisibility(View.INVISIBLE);	
			} else {
				layoutTextUp.setVisibility(View.INVISIBLE);
				layoutTextCenter.setVisibility(View.VISIBLE);
			}

			// Captured per iteration so each cell's listener buys its own product.
			final String id = (String) ids.get(i);
			layout.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyGift(id);
				}
			});
			
			// Bonus amounts are the pack values times the multiplier, rounded; for example base
			// 8000 at 1.25 gives 10000, which passes the 10000 threshold below and is shown as
			// "10".
			final double firstMoney = baseCount*mult;
			final double secondMoney = bonusCount*mult;			
			
			ls1.setText(String.valueOf(Math.round(firstMoney)));
			ls2.setText(String.valueOf(Math.round(secondMoney)));	
			
			if (firstMoney >= 10000) {
				ls1.setText(String.valueOf(Math.round(firstMoney/1000)));
			}
			
			if (secondMoney >= 10000) {
				ls2.setText(String.valueOf(Math.round(secondMoney/1000)));
			}	
			
			ls1.startAnimation(anim);
			
			// The sticker size follows the scaled amount: under 1000 the small one, 1000 to 9999
			// the big one, and 10000 or more the thousands one; the same three bands apply to the
			// bonus sticker.
			if (firstMoney < 1000) {
				try {
					luckyStarImg1.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker.png");
				}				
			}			

			if (firstMoney >= 1000 && firstMoney < 10000) {
				try {
					luckyStarImg1.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker_big.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_big.png");
				}				
			}

			if (firstMoney >= 10000) {
				try {
					luckyStarImg1.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker_k.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_k.png");
				}				
			}	

			if (secondMoney < 1000) {
				try {
					luckyStarImg2.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker.png");
				}				
			}			

			if (secondMoney >= 1000 && secondMoney < 10000) {
				try {
					luckyStarImg2.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker_big.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_big.png");
				}				
			}

			if (secondMoney >= 10000) {
				try {
					luckyStarImg2.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/lucky_star_sticker_k.png")));
				} catch (Exception e) {
					Log.e("PurchaseGiftWindow", "lost icon:bank/lucky_star_sticker_k.png");
				}				
			}	
			
			cellContainer.addView(layout);

		}		
	}
	
	/**
	 * Creates the blocking wait window only when none exists, so repeated list rebuilds share one;
	 * cancelling it hides it and closes the shop dialog.
	 */
	private void showLoading() {	
		if(loadingDialog == null) {
			String str = c.g().b().getResources().getString(R.string.pleaseWaitText);                       
	
			loadingDialog = new BlockWindow(new BlockWindow.CancelCallback() {
				
				@Override
				public void onCancel() {
						hideLoading();
						close();
					}
				},
				str);
			}
	}

	/**
	 * Nulls the reference after closing, so the next showLoading makes a fresh window.
	 */
	private void hideLoading() {
	   if(loadingDialog != null) {	
		  loadingDialog.close();
		  loadingDialog = null;
		}
	}	

	/**
	 * Error codes 0, 1 and 2 come from the offline, price-mismatch and billing-unavailable paths
	 * respectively.
	 */
	private void showError(int type){
		WindowUtils.showConnectionError(type);
		hideLoading();
		showing = false;
	}
	
	/**
	 * Dismissal triggers the listener set in the constructor, which stops the refresh task and
	 * clears showing.
	 */
	private void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss(); 
    }
	
	/**
	 * Gift items open the gift flow while this window stays open; any other product dismisses the
	 * window, clears showing, and rechecks the network and billing before starting the purchase.
	 */
	private void onBuyGift(String id) {
		if (isGiftItem(id)) {
			BuyGiftHelper.show(id, null, null, true);
		} else {
			showing = false;
			dialog.dismiss();
			if (ServiceLocator.getNetworkSender().isConnected()) {
				if (PurchaseManager.getInstance().isAvailable()) {
					PurchaseManager.getInstance().purchase(id);
				}
				else {
					String title = c.a.getString(R.string.error);
					String btn1 = c.a.getString(R.string.buttonCloseText);
					String error = IslandGameManager.localizeId(R.string.google_play_unavailable);
					AlertDialogHelper.show(title, error, btn1, null);
				}
			}
			else {
				String title = c.a.getString(R.string.errorConnection);
				String btn1 = c.a.getString(R.string.buttonCloseText);
				String error = c.a.getString(R.string.networkErrorTextPurchaseWindow);
				AlertDialogHelper.show(title, error, btn1, null);
			}
		}
	}
	
	/**
	 * False both when the gifts map is null and when the id is not one of its keys.
	 */
	private boolean isGiftItem(String id) {
		return (giftsById != null) && (giftsById.containsKey(id));
	}    
}
