/*
 * Shows a tabbed grid of warehouse actions, one dialog at a time. Static state carries across
 * openings: isOpen blocks a second show, lastTab remembers the tab on dismiss, and instance lets
 * refreshList reach the adapter. The constructor loads the chosen tab's BaseAction list from an
 * ActionList and binds it to WarehouseAdapter. It then wires the tab buttons, grid clicks, the
 * close button and two notification listeners before showing the dialog. Dismissal removes the
 * listeners and reverses the d.b().a(false) call made in show.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.Warehouse;
import com.garsanex.android.islandcn.actions.ActionList;
import com.garsanex.android.islandcn.actions.BaseAction;
import com.garsanex.android.islandcn.actions.impl.ClaimAction;
import com.garsanex.android.islandcn.actions.impl.CommandAction;
import com.garsanex.android.islandcn.actions.impl.RecipeStudyAction;
import com.garsanex.android.islandcn.actions.impl.RollAction;
import com.garsanex.android.islandcn.actions.impl.TicketAction;
import com.garsanex.android.islandcn.actions.impl.TimedAction;
import com.garsanex.android.islandcn.actions.impl.UseItemAction;
import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StatsStore;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class WarehouseDialog
{
	/**
	 * The tab restored on the next opening; it stays 0 until set, and currentTab takes it only if
	 * it is between 0 and 3.
	 */
	private static int lastTab;
	/**
	 * Assigned on each construction and not cleared on dismiss, so it points at the most recently
	 * built dialog.
	 */
	static private WarehouseDialog instance;

	/**
	 * Set by show before construction is posted and cleared only in onDismissed.
	 */
	private static boolean isOpen = false;
	private int currentTab;
	private Dialog dialog;
	private ActionList warehouseData;
	private ArrayList<BaseAction> items;
	/**
	 * These three are overwritten by getView for each cell it binds, so they refer to the last
	 * bound cell.
	 */
	private ImageView bottomIcon;
	private ImageView borderImage;
	private ImageView backgroundImage;
	/**
	 * Reset to 0 on every tab switch and used as the grid selection.
	 */
	private int scrollPosition;
	private final WarehouseAdapter adapter;
	private GridView gridView;
	
	private NotificationListener blueprintBoughtListener;
	private NotificationListener hideWarehouseListener;
	
	/**
	 * Needs a dialog to have been built, since instance starts null; invalidating makes the grid
	 * rebind every visible cell.
	 */
	public static void refreshList(){
		instance.adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * A null or out-of-range tab leaves lastTab unchanged, so setTab(5) opens on the previous tab.
	 * If a dialog is already open, show returns at once, and on dismiss the open dialog overwrites
	 * lastTab with its own tab.
	 */
	public static void setTab(Integer showTab){
		if (showTab!=null && showTab.intValue()>=0 && showTab.intValue()<=3) {
			lastTab=showTab.intValue();
		}
		WarehouseDialog.show();
	}
	
	public static void show() {
		if (isOpen)
			return;

		isOpen = true;

		// Paired with d.b().a(true) in onDismissed.
		d.b().a(false);
		
		c.g().d().post(new Runnable() {
			public void run() {
				instance = new WarehouseDialog();
			}
		});
	}
	/**
	 * Runs on every dismissal, including after cancel; it removes both listeners added in the
	 * constructor and reverses the call made in show.
	 */
	private void onDismissed() {
		isOpen = false;
		NotificationCenter.getInstance().removeListener(hideWarehouseListener);
		NotificationCenter.getInstance().removeListener(blueprintBoughtListener);
		d.b().a(true);
	}
	private WarehouseDialog() {
		// The range check protects the buttonIds index used below; otherwise currentTab stays 0.
		if (lastTab>=0 && lastTab<=3) currentTab=lastTab;

		warehouseData = new ActionList();
		// Each tab index selects one action group from a fresh ActionList.
		items = warehouseData.getAction(currentTab).getActions();
		Context context = c.g().b();
		
		dialog = new Dialog(context, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.warehouse_view);

		gridView = (GridView)dialog.findViewById(R.id.gridview);
        adapter =new WarehouseAdapter(context);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Positions map directly onto items, the list of the tab shown at click time.
            	final BaseAction item = items.get(position);
            	
            	// Confirmable items close the warehouse before they run; other items leave it
            	// open.
            	if (item.isConfirmable()) {
					dialog.dismiss();
				}
            	
            	// As in show, d.b().a(false) is called before item.execute is handed to
            	// c.g().d().a.
            	d.b().a(false);

    			c.g().d().a(new Runnable() {
    				public void run() {
    					item.execute();
    				}
    			});
            }
        });

		// Each radio button's tag is its index, which the tab listener reads back as the tab
		// number, so the array order must match tabs 0 to 3.
		int []buttonIds = {R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04};
		for (int i = 0; i < buttonIds.length; ++i)
			dialog.findViewById(buttonIds[i]).setTag(i);

		final TextView emptyTitle = (TextView)dialog.findViewById(R.id.is_empty);

		// Tab 0 falls to the default, so tabs 0 and 1 share the resources empty text, while tabs 2
		// and 3 get their own.
		switch(currentTab)
		{
			case 1:
				emptyTitle.setText(c.g().b().getResources().getString(R.string.resourcesEnventoryEmpty));
				break;
			case 2:
				emptyTitle.setText(c.g().b().getResources().getString(R.string.inventEnventoryEmpty));
				break;
			case 3:
				emptyTitle.setText(c.g().b().getResources().getString(R.string.plotsEnventoryEmpty));
				break;
			case 4:
				emptyTitle.setText(c.g().b().getResources().getString(R.string.ticketsEnventoryEmpty));
				break;
			default:
				emptyTitle.setText(c.g().b().getResources().getString(R.string.resourcesEnventoryEmpty));
				break;
		}

		View.OnClickListener listener = new  View.OnClickListener() {
			
			@Override public void onClick(View view) {
				// The tag set in the constructor gives the tab index, from 0 to 3.
				int tab = (Integer)(view.getTag());
				
				currentTab = tab;
				// Switching replaces the list the adapter reads, clears the icon cache and
				// invalidates the grid, so every cell is rebuilt from the new list scrolled back
				// to the top.
				items = warehouseData.getAction(currentTab).getActions();
				scrollPosition = 0;

                adapter.clearCache();
				adapter.notifyDataSetInvalidated();
				gridView.setSelection(scrollPosition);

				// Uses the same text mapping as the constructor; both switches must change
				// together.
				switch(tab)
				{
					case 1:
						emptyTitle.setText(c.g().b().getResources().getString(R.string.resourcesEnventoryEmpty));
						break;
					case 2:
						emptyTitle.setText(c.g().b().getResources().getString(R.string.inventEnventoryEmpty));
						break;
					case 3:
						emptyTitle.setText(c.g().b().getResources().getString(R.string.plotsEnventoryEmpty));
						break;
					case 4:
						emptyTitle.setText(c.g().b().getResources().getString(R.string.ticketsEnventoryEmpty));
						break;
					default:
						emptyTitle.setText(c.g().b().getResources().getString(R.string.resourcesEnventoryEmpty));
						break;
				}

				// The empty label is shown only when the new list has no entries.
				if ((currentTab==1 && items==null) || (items.size()==0)){
					emptyTitle.setVisibility(View.VISIBLE);
				}
				else {
					emptyTitle.setVisibility(View.GONE);
				}
			}
		};
		// Sets the empty label's starting visibility for the opening tab, using the same test as
		// the tab listener.
		if ((currentTab==1 && items==null)  || (items.size()==0)){
			emptyTitle.setVisibility(View.VISIBLE);
		}
		else {
			emptyTitle.setVisibility(View.GONE);
		}

		for (int buttonId : buttonIds)
			((RadioButton) dialog.findViewById(buttonId)).setOnClickListener(listener);

		((RadioGroup) dialog.findViewById(R.id.tabs)).check(buttonIds[currentTab]);

		((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel rather than dismiss, so the cancel listener below also runs hideShop on
				// top of the usual dismiss handling.
				dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				c.g().d().a(new Runnable() {
	
					@Override public void run() {
						// lastTab is stored here so that the next show reopens on the same tab.
						onDismissed();
						lastTab=currentTab;
					}
				});
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override public void onCancel(DialogInterface dialog) {

				c.g().d().a(new Runnable() {
					// Runs only on cancel, from the close button or the back key, and not on a
					// plain dismiss.
					@Override public void run() {hideShop();}
				});
			}
		});
	
		blueprintBoughtListener = new NotificationListener("NotifyBlueprintBought") {
				@Override public void onNotification(Object arg0, Object arg1) {
					// Refreshes the current tab's action group and redraws the cells without
					// clearing the icon cache.
					warehouseData.getAction(currentTab).refresh();
					adapter.notifyDataSetChanged();
				}
			};
			
			hideWarehouseListener = new NotificationListener("ActionHideWarehouse") {
				@Override public void onNotification(Object arg0, Object arg1) {
					// Lets other code close the warehouse by notification; the dismissal then runs
					// onDismissed.
					dialog.dismiss();
				}
			};
			
			// Both listeners are removed again in onDismissed.
			NotificationCenter.getInstance().addListener(hideWarehouseListener);
			NotificationCenter.getInstance().addListener(blueprintBoughtListener);
		
		dialog.show();
	}
	
	private void hideShop()
	{
		SoundPlayer.play(R.raw.mouse_click);
		// Posts the notification with null for both arguments.
		NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
	}

	/**
	 * Binds the outer items list to grid cells. getItem returns null and getItemId returns 0, so
	 * cell clicks read items by position instead.
	 */
	public class WarehouseAdapter extends BaseAdapter 
    {
        private Context context;   
        /**
         * Icons keyed by sprite name; soft references let the garbage collector reclaim the
         * bitmaps under memory pressure, after which they are decoded again.
         */
        HashMap<String, SoftReference<Bitmap>> iconCache = new HashMap<String, SoftReference<Bitmap>>();
        /**
         * Shared price-type and lock bitmaps, cached in the same way.
         */
        SoftReference<Bitmap> dollarsBitmap, piastrBitmap, lockBitmap;

        public WarehouseAdapter(Context c) 
        {        
        	context = c;        
        }

        public int getCount() 
        {
    		// A null list yields an empty grid.
    		if (items == null) return 0;
            else return items.size();     
        }
 
        public Object getItem(int position) 
        {
                return null;
        }

        public long getItemId(int position) 
        {
        	return 0;
        }

		public void clearCache() {
			// Called on tab switch, so icons are decoded afresh for the new tab.
			iconCache.clear();
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
		{
            // inflate the GridView item layout
            View warehouseSquare = convertView;
            // A recycled cell is reused when given, so every view property below must be set on
            // every path, or a value from an earlier item would remain.
            if (warehouseSquare == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                warehouseSquare = inflater.inflate(R.layout.warehouse_cell, parent, false);
            }
            // get the reference of the different elements
            TextView labelNameView = (TextView)warehouseSquare.findViewById(R.id.label_name);
            TextView labelPriceView = (TextView)warehouseSquare.findViewById(R.id.label_price);
			ImageView imageView = (ImageView)warehouseSquare.findViewById(R.id.image);
            ImageView imageViewLeftTopCorner = (ImageView)warehouseSquare.findViewById(R.id.image_left_top_corner);
            ImageView imageViewPriceType = (ImageView)warehouseSquare.findViewById(R.id.price_type);
            RelativeLayout layoutPrice = (RelativeLayout)warehouseSquare.findViewById(R.id.layout_price);
            borderImage = (ImageView) warehouseSquare.findViewById(R.id.borderImage);
            backgroundImage = (ImageView) warehouseSquare.findViewById(R.id.imageBg);
            bottomIcon = (ImageView) warehouseSquare.findViewById(R.id.bottomIcon);

			// layoutPrice and imagePriceType are shown by default
			layoutPrice.setVisibility(View.VISIBLE);
            imageViewPriceType.setVisibility(View.VISIBLE);

						// For warehouse cells, warehouseItemsCount is the number of objects plus
						// special objects from StatsStore. For any other item it equals the list
						// size, so every position takes the first branch below.
						final BaseAction item = items.get(position);
						StatsStore statsStore = ServiceLocator.getStatsStore();
						int warehouseItemsCount = item instanceof WarehouseCellAction ? statsStore.getObjects().size() + statsStore.getSpecialObjects().size() : getCount();
						int warehouseAvailableBuildingCount = statsStore.getCount();

						if (item instanceof WarehouseCellAction) {
							WarehouseCellAction warehouseItem = (WarehouseCellAction) item;
							int mode = warehouseItem.getMode();
							// Mode 3 greys the cell by setting saturation to zero; every other
							// case clears the filters, which a recycled view could still carry.
							if (mode==3) {
								// grey out the cell
								ColorMatrix cm = new ColorMatrix();
								cm.setSaturation(0);
								ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
								borderImage.setColorFilter(filter);
								backgroundImage.setColorFilter(filter);
								bottomIcon.setColorFilter(filter);
							} else {
								borderImage.setColorFilter(null);
								backgroundImage.setColorFilter(null);
								bottomIcon.setColorFilter(null);
							}
						} else {
							borderImage.setColorFilter(null);
							backgroundImage.setColorFilter(null);
							bottomIcon.setColorFilter(null);
						}

            labelPriceView.setTextSize(10);
            int costType = 0;
            String costString = "";
            String itemText = "";
            boolean showLock = false;
            String spritename = "";
            // Positions split into three ranges. With 3 objects, 1 special object and a StatsStore
            // count of 6, positions 0 to 3 are filled cells with the item's name and a place
            // label, and 4 to 6 are empty phantom slots with the price hidden. Positions 7 and up
            // are locked buy slots whose cost type and cost come from Warehouse at the position
            // minus the special count, so position 8 reads index 7.
            if (position < warehouseItemsCount) {
                itemText = item.getName();
                spritename = item.getDescription();
                costString = c.a.getString(R.string.actionPlace);
				labelPriceView.setGravity(Gravity.CENTER_HORIZONTAL);
				labelPriceView.setTextSize(10);
				labelNameView.setText(IslandGameManager.localize(itemText));
				imageViewPriceType.setVisibility(View.GONE);
			} else if (position < statsStore.getSpecialObjects().size() + warehouseAvailableBuildingCount) {
                labelNameView.setText(R.string.emptyWord);
				layoutPrice.setVisibility(View.INVISIBLE);
				spritename = "phantomHouse.png";
			} else if (position >= statsStore.getSpecialObjects().size() + warehouseAvailableBuildingCount) {
                labelNameView.setText(R.string.buttonBuyText);
				costType = Warehouse.getBuyType(position - statsStore.getSpecialObjects().size());
				costString = String.valueOf(Warehouse.getCellCost(position - statsStore.getSpecialObjects().size()));
				spritename = "phantomHouse.png";
				showLock = true;
			}
			// Type-specific labels replace costString; the chain stops at the first type that
			// matches, and only items of none of these types show costString.
			if (item instanceof ClaimAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((ClaimAction) item).getTimestamp());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof RollAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((RollAction) item).getQuantity());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof CommandAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((CommandAction) item).getCaption());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof TicketAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((TicketAction) item).getTicketNumber());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof UseItemAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((UseItemAction) item).getTitle());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof RecipeStudyAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((RecipeStudyAction) item).getStudyTime());
				imageViewPriceType.setVisibility(View.GONE);
			} else if (item instanceof TimedAction) {
				labelPriceView.setTextSize(10);
				labelPriceView.setText(""+((TimedAction) item).getExpiry());
				imageViewPriceType.setVisibility(View.GONE);
			} else {
				labelPriceView.setText(costString);
			}

            // costType 1 picks the dollarsSmall icon and 2 the piastrSmall icon; 0 leaves bmp
            // null, which clears the price-type image of a recycled cell.
            Bitmap bmp = null;
            try {
                switch (costType) {
                    case 1:
                        if (dollarsBitmap != null)
                            bmp = dollarsBitmap.get();
                        if (bmp == null) {
							bmp = BitmapFactory.decodeStream(c.a.getAssets().open("dollarsSmall.png"));
                            dollarsBitmap = new SoftReference<Bitmap>(bmp);
                        }
                        break;
                    case 2:
                        if (piastrBitmap != null)
                            bmp = piastrBitmap.get();
                        if (bmp == null) {
							bmp = BitmapFactory.decodeStream(c.a.getAssets().open("piastrSmall.png"));
                            piastrBitmap = new SoftReference<Bitmap>(bmp);
                        }
                        break;
                }
                imageViewPriceType.setImageBitmap(bmp);
                // Reset to null so the corner shows no lock unless showLock is set.
                bmp = null;
                if (showLock) {
                    if (lockBitmap != null)
                        bmp = lockBitmap.get();
                    if (bmp == null) {
						bmp = BitmapFactory.decodeStream(c.a.getAssets().open("build_lock.png"));
                        lockBitmap = new SoftReference<Bitmap>(bmp);
                    }
                }
                imageViewLeftTopCorner.setImageBitmap(bmp);


                bmp = null;
                // The cache key is spritename, even when the bitmap is loaded from the item's
                // name.
                SoftReference<Bitmap> ref = iconCache.get(spritename);
                if (ref != null)
                    bmp = ref.get();
                if (bmp == null) {
                    try {
                        if (item instanceof WarehouseCellAction) {
                            // Cells without a name load a sprite file from icons/, while named
                            // cells load the building icon for that name.
                            if (item.getName() == null) {
                                bmp = BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + spritename));
                            } else {
                                bmp = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(item.getName()));
                            }
                        } else {
							bmp = BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + spritename));
                        }
                        // A failed load skips this put and leaves bmp null, so the next bind of
                        // this sprite tries again.
                        iconCache.put(spritename, new SoftReference<Bitmap>(bmp));
                    } catch (Exception ex) {

                    }
                }
                try {
                    imageView.setImageBitmap(bmp);
                } catch (Exception ex) {

                }
            }
            catch (IOException e)
			{
				// An IOException from the price or lock assets skips the rest of the image setup,
				// and this cell keeps the images it had before.
				e.printStackTrace();
			}
            return warehouseSquare;
        }
    }

}
