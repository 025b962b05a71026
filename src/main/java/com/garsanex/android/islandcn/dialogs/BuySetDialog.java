/*
 * Shows a dialog that lists a set of items as shop cells, with a title, a text, and cancel, close
 * and ignore buttons. show() allows only one dialog at a time through the static sDialogShown flag
 * and posts construction through c.g().d(). The constructor adds up to five cells at once. If
 * items remain, it starts a single-thread executor that posts addNextItem through c.g().d() every
 * 300 ms; both addNextItem (once past the list end) and the dismiss listener stop it. Each cell
 * reads its name, price, price type and discount from the storage registry entry for the item, and
 * tapping a cell opens that item and closes the dialog.
 */
package com.garsanex.android.islandcn.dialogs;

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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.ItemCatalog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class BuySetDialog {

	/**
	 * Set in show() before the post and cleared only from the dismiss listener through
	 * c.g().d().a, so any show() call in between is ignored.
	 */
	private static boolean sDialogShown = false;	

	private Dialog dialog;
	/**
	 * Kept by reference, not copied. mCurrentItemIndex is the next position to process and
	 * advances on every addNextItem call, including for items skipped because they have no
	 * registry entry.
	 */
	private ArrayList<HashMap<String,Object>> mItems = null;
	private int mCurrentItemIndex = 0;
	/**
	 * Created only when more than five items are given; otherwise it stays null, which
	 * stopAddExecutor allows for.
	 */
	private ScheduledThreadPoolExecutor mAddExecutor;

	public static void show(final String title, final String text, final View.OnClickListener listener,
                            final ArrayList<HashMap<String, Object>> items) {
		if (!sDialogShown) {
			sDialogShown = true;

			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new BuySetDialog(title, text, listener, items);
				}
			});
		}
	}

	private BuySetDialog(String title, String text, final View.OnClickListener listener, ArrayList<HashMap<String, Object>> items) {

		dialog = new Dialog(c.g().b(),R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.buy_set_view);
        // Stopping the executor here means no further ticks are scheduled after the dialog is
        // gone. Every button and every cell tap ends in this listener through close().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopAddExecutor();
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        sDialogShown = false;
                    }
                });
            }
        });


		Button but = (Button) dialog.findViewById(R.id.cancel_but);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

        but = (Button) dialog.findViewById(R.id.but_close);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

		// The ignore button calls the caller's listener with a null view through c.g().d().a and
		// then closes; the cancel and close buttons only close.
		but = (Button) dialog.findViewById(R.id.ignore_but);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClick(null);
                    }
                });
				close();
			}
		});

		TextView titleText = (TextView) dialog.findViewById(R.id.buy_set_title);
		TextView descriptionText = (TextView) dialog.findViewById(R.id.buy_set_text);

		if(title != null) titleText.setText(title);
		if(text != null) descriptionText.setText(text);
        // items must be non-null, since its size is read right away below.
        mItems = items;
        mCurrentItemIndex = 0;
        // the first items are added at once, the rest one by one on a timer
        while(mCurrentItemIndex < mItems.size() && mCurrentItemIndex < 5) {
            addNextItem();
        }
        if(mCurrentItemIndex < mItems.size()){
            mAddExecutor = new ScheduledThreadPoolExecutor(1);
            // Each tick runs on the executor's own thread and only posts addNextItem through
            // c.g().d(). The first tick comes after 300 ms.
            mAddExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    c.g().d().post(new Runnable() {
                        @Override
                        public void run() {
                            addNextItem();
                        }
                    });
                }
            }, 300, 300, TimeUnit.MILLISECONDS);
		}
        dialog.show();
	}

	/**
	 * addNextItem uses this to skip ids with no registry entry, because createCell and its helpers
	 * read that entry without checking it.
	 */
	private boolean hasBuilding(String man) {
		HashMap<String,Object> b = ServiceLocator.getStorageRegistry().getBuilding(man);	
		return b != null;
	}

	private String getBuildingName(String man) {
		return IslandGameManager.localize(man);
	}

	/**
	 * Reads the entry's "discount" as an Integer and returns 0 when the key is absent. The entry
	 * must exist.
	 */
	private int getDiscount(String man) {
		HashMap<String,Object> b = ServiceLocator.getStorageRegistry().getBuilding(man);
		boolean isDiscount = b.containsKey("discount");
		int discount;
		if (isDiscount)
			discount = ((Integer) b.get("discount")).intValue();
		else
			discount = 0;

		return discount;
	}

	/**
	 * The price comes from money1 when it is a positive Integer, otherwise from money2. For
	 * example, money1 0 and money2 15 gives "15", and with neither key the text is empty.
	 */
	private String getPriceText(String man) {
		HashMap<String,Object> b = ServiceLocator.getStorageRegistry().getBuilding(man);
		Object subObject;
		String priceString = "";		
		subObject = b.get("money1");
		if(subObject!=null && ((Integer)subObject).intValue() > 0)
			priceString = "" + (Integer)subObject;
		else {
			subObject = b.get("money2");
			if(subObject!=null){
				priceString = "" + (Integer)subObject;
			}
		}
		return priceString;
	}

	/**
	 * Returns 1 when money1 is present and non-zero, otherwise 2, so createCell's default branch
	 * is never reached from here.
	 */
	private int getPriceType(String man) {
		HashMap<String,Object> b = ServiceLocator.getStorageRegistry().getBuilding(man);
		Object subObject;
		int priceType = 0;
		subObject = b.get("money1");
		if(subObject!=null && ((Integer)subObject).intValue() != 0) {
			priceType = 1;
		}
		else {
			priceType = 2;
		}

		return priceType;
	}

    /**
     * Tries the asset sale/sale_<discount>.png first, e.g. sale/sale_20.png for a discount of 20.
     * It falls back to sale/sale.png when that file fails to open or decode, and returns null if
     * both fail.
     */
    private Bitmap loadSaleBitmap(int discount) {
        Bitmap nBitmap = null;
        String fileName = String.format("sale/sale_%d.png",discount);
        try {
            InputStream nStream;
            nStream = c.a.getAssets().open(fileName);
            nBitmap = BitmapFactory.decodeStream(nStream);
        } catch (Exception e) {
            nBitmap = null;
        }
        if(nBitmap == null) {
            fileName = "sale/sale.png";
            try {
                InputStream nStream;
                nStream = c.a.getAssets().open(fileName);
                nBitmap = BitmapFactory.decodeStream(nStream);
            } catch (Exception e) {
                nBitmap = null;
            }
        }

        return nBitmap;
    }

    /**
     * Does nothing while no executor exists. shutdownNow cancels the periodic task, and any
     * exception it throws is swallowed.
     */
    private void stopAddExecutor() {
        if(mAddExecutor != null) {
            try {
                mAddExecutor.shutdownNow();
            }catch (Exception e){}
        }
    }

    /**
     * Processes the item at mCurrentItemIndex. Its id is taken from "name", or from "building"
     * when "name" is absent, and a cell is added only when the registry has that id. Past the end,
     * it stops the executor instead. The index is incremented in both cases, so a tick that was
     * already posted after the end just calls stopAddExecutor again.
     */
    private void addNextItem() {
        LinearLayout panel = (LinearLayout) dialog.findViewById(R.id.buy_set_list);
        if(mCurrentItemIndex < mItems.size()){

            HashMap<String, Object> item = mItems.get(mCurrentItemIndex);

            String name = (String) item.get("name");
            if (name == null)
                name = (String) item.get("building");

            if (hasBuilding(name)) {
                View cell = createCell(name);
                if(cell != null) {
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id is the tag that createCell set on the cell.
                            // ItemCatalog.tryShowItem is tried first, and
                            // BuildingInfoDialog.showSimple is used only when it returns false.
                            String buildingID = (String) v.getTag();
                            if (buildingID != null) {
                                if (!ItemCatalog.tryShowItem(buildingID))
                                    BuildingInfoDialog.showSimple(buildingID);
                                close();
                            }
                        }
                    });

                    panel.addView(cell);
                }
            }
        }
        else
            stopAddExecutor();
        mCurrentItemIndex++;
	}

	/**
	 * Inflates a shop_cell with no parent, using the application context's inflater. The cell's
	 * tag is set to name so the click handler can recover the id.
	 */
	public View createCell(String name) {
		LayoutInflater inflater = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.shop_cell, null, false);
		TextView titleText = (TextView) item.findViewById(R.id.label_name);
		TextView priceText = (TextView) item.findViewById(R.id.label_price);
		ImageView imageBuilding = (ImageView) item.findViewById(R.id.image);
		ImageView priceIcon = (ImageView) item.findViewById(R.id.price_type);
		RelativeLayout topLayout = (RelativeLayout) item.findViewById(R.id.iconLayout);
		ImageView newIcon = (ImageView) item.findViewById(R.id.newBuildingIcon);
		newIcon.setVisibility(View.GONE);

		titleText.setText(getBuildingName(name));
		priceText.setText(getPriceText(name));


		ImageView saleImage = (ImageView) item.findViewById(R.id.image_right_bottom_corner);

		int discount = getDiscount(name);

        saleImage.setVisibility ((discount>0) ? View.VISIBLE : View.GONE);

        if(discount > 0) {
            Bitmap nBitmap = loadSaleBitmap(discount);
            if(nBitmap != null)
                saleImage.setImageBitmap(nBitmap);
        }

		// Price type 1 loads dollarsSmall.png and type 2 loads piastrSmall.png. An IOException
		// from any asset open skips the rest of this block, so a missing lock image also leaves
		// the building icon unset, but the cell is still returned.
		try {
			InputStream nStream;
			Bitmap nBitmap;
			int priceType = getPriceType(name);
			switch (priceType) {
			case 1:
				nStream = c.a.getAssets().open("dollarsSmall.png");
				nBitmap = BitmapFactory.decodeStream(nStream);
				break;
			case 2:
				nStream = c.a.getAssets().open("piastrSmall.png");
				nBitmap = BitmapFactory.decodeStream(nStream);
				break;
			default:
				nBitmap = null;
				break;
			}
			priceIcon.setImageBitmap(nBitmap);

			boolean isAvailable = ServiceLocator.getSceneHost().getBuildingRegistry().isLevelAvailable(name);

			// The lock image is set only for ids whose level the building registry reports as
			// unavailable.
			if(!isAvailable){
				nStream = c.a.getAssets().open("build_lock.png");
				nBitmap = BitmapFactory.decodeStream(nStream);
				ImageView lockIcon = (ImageView) item.findViewById(R.id.image_left_top_corner);
				lockIcon.setImageBitmap(nBitmap);
			}

			imageBuilding.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(name)));
		} catch (IOException e) {
			e.printStackTrace();
		}

		item.setPadding(7, 0, 7, 0);
		item.setTag(name);

		return item;
	}
	
	/**
	 * Every button and every cell tap closes through here, so the click sound always plays before
	 * dismissal.
	 */
	private void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
}
