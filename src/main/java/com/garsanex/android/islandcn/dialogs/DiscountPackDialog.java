/*
 * Shows a discount-pack offer listing the pack's coins, experience and resources, and handles its
 * buy, OK and cancel buttons. Each static show overload posts construction of a
 * DiscountPackDialog, guarded by the static sShowing flag so only one can be pending or open; the
 * dismiss listener clears the flag. The constructor reads everything from the args map (title,
 * icon, text, button, productId, price, money1, money2, xp, resources) and adds one row per reward
 * through createMoneyView or createResourceView. The main button either closes and runs the OK
 * callback, or calls purchase, which hands a productId to PurchaseManager and otherwise lets
 * buyWithResources spend money1 and post NotifyResourcesPackBought.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.blueprints.BlueprintEntry;

import org.cocos2d.g.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DiscountPackDialog {
	/**
	 * Set before the constructor is posted, so a second show call made while a dialog is pending
	 * or open is dropped; only the dismiss listener resets it.
	 */
	private static boolean sShowing = false;

	/**
	 * Variant with only an OK callback: cancel runs no extra action and idx is 0.
	 */
	public static void show(final HashMap<String, Object> args, final boolean showBuyButton, final ActionCallback callback) {
		if (!sShowing) {
			sShowing = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new DiscountPackDialog(args, showBuyButton, callback, null, 0);
				}
			});
		}
	}

	public static void show(final HashMap<String, Object> args, final boolean showBuyButton, final ActionCallback okCallback, final ActionCallback cancelCallback) {
		if (!sShowing) {
			sShowing = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new DiscountPackDialog(args, showBuyButton, okCallback, cancelCallback, 0);
				}
			});
		}
	}

	/**
	 * idx is passed unchanged to the NotifyResourcesPackBought notification when the pack is paid
	 * with money1.
	 */
	public static void show(final HashMap<String, Object> args, final boolean showBuyButton, final ActionCallback okCallback, final ActionCallback cancelCallback, final int idx) {
		if (!sShowing) {
			sShowing = true;
			c.g().d().post(new Runnable() {
				@Override
				public void run() {
					new DiscountPackDialog(args, showBuyButton, okCallback, cancelCallback, idx);
				}
			});
		}
	}

	private Dialog dialog;
	
	public interface ActionCallback {
		public void onAction();
	}
	
	/**
	 * Builds and shows the dialog from args. With showBuyButton true the main button is a plain OK
	 * that closes and runs callback; with false it buys, labelled Buy when a productId exists and
	 * with the price otherwise. idx matters only on the money1 purchase path.
	 */
	public DiscountPackDialog(final HashMap<String, Object> args, final boolean showBuyButton, final ActionCallback callback, final ActionCallback cancelCallback, int idx) {
	    final Activity activity = c.g().b(); 
		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.resources_discount_pack_view);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // sShowing is reset only from this listener, so any dismissal (close, cancel,
                // purchase or money1 payment) lets show work again.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        sShowing = false;
                    }
                });
            }
        });
		
		TextView textView = (TextView)dialog.findViewById(R.id.textView1);
		textView.setText((String)args.get("title"));
		
		ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView1);
		// Any exception while opening, decoding or scaling the icon is caught below and only
		// logged, so a missing icon never stops the dialog from showing.
		try {
	        Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("xmas/" + (String)args.get("icon")));
	        
	        if (args.get("icon") != null) {
		        imageView.setVisibility(View.VISIBLE);

		        int w = bitmap.getWidth();
		        int h = bitmap.getHeight();
		        // Scales by display density, e.g. a 64x64 asset at density 2.0 becomes 128x128;
		        // the int casts drop any fraction.
		        float k = c.g().b().getResources().getDisplayMetrics().density;
		        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int)(w * k), (int)(h * k), false);                
		        
		        imageView.setImageBitmap(resizeBitmap);
	            imageView.requestLayout();
		    } else {
		        imageView.setVisibility(View.GONE);
		    }
		} catch (Exception e) {
		    Log.e("ResourcesDiscount", "icon lost: " + "xmas/" + (String) args.get("icon"));
        }
		
		textView = (TextView)dialog.findViewById(R.id.textView2);
		textView.setText((String)args.get("text"));
		
		Button buttonClose = (Button)dialog.findViewById(R.id.btn_close);
		// Default route for the main button; the showBuyButton branch below replaces it, since a
		// view keeps only the last click listener set.
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase(args, idx);
			}
		});
		
		TextView tv = ((TextView)dialog.findViewById(R.id.textView3));
		Object productId = args.get("productId");
		if (showBuyButton) {
			// textView3 is the main button's label; the piastre icon beside it stays visible only
			// when the label shows a raw price.
			dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
			
			String bText = (String)args.get("button");
			if (bText != null) {
				tv.setText(bText);
			} else {
				tv.setText(c.g().b().getString(R.string.buttonOkText));
			}
			
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (callback != null) {
						callback.onAction();
					}
				}
			});
		} else {
			if (productId != null) {
				dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
				
				tv.setText(activity.getString(R.string.buttonBuyText));
			} else {
				// With neither OK mode nor productId, the label is the price value as text, next
				// to the still-visible piastre icon.
				tv.setText(String.valueOf(args.get("price")));
			}
		}
		
		Button buttonCancel = (Button)dialog.findViewById(R.id.but_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				if (cancelCallback != null)
					cancelCallback.onAction();
			}
		});
		
		int value;
		
		LinearLayout mainView = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
		
		// Each of money1, money2 and xp gets a row only when present and above zero; these values
		// must be stored as Integer or the cast throws.
		if (args.containsKey("money1")) {
			value = (Integer)args.get("money1");
			if (value > 0) {
			    View view = createMoneyView(value, "money1");
				mainView.addView(view);
			}
		}
		
		if (args.containsKey("money2")) {
			value = (Integer)args.get("money2");
			if (value > 0) {
			    View view = createMoneyView(value, "money2");
				mainView.addView(view);
			}
		}
		
		if (args.containsKey("xp")) {
			value = (Integer)args.get("xp");
			if (value > 0) {
			    View view = createMoneyView(value, "xp");
				mainView.addView(view);
			}
		}
		
		// Entries carrying a hidden key, whatever its value, get no row here but are still checked
		// with canAdd in buyWithResources.
		ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>) args.get("resources");
		if (resources != null) {
			for (HashMap<String, Object> res: resources) {
			    if (!res.containsKey("hidden")) {
				    View view = createResourceView(res);
				    mainView.addView(view);
				}
			}
		}
		
		dialog.show();
	}
	
	/**
	 * Builds one reward row. type defaults to resource when absent and decides where icon, label
	 * and tap action come from: BlueprintManager for blueprint types, localize plus a building
	 * icon or a big_ asset for building and stat, ResourceManager for everything else.
	 */
	private View createResourceView(HashMap<String, Object> args) {
		String type = args.containsKey("type") ? (String)args.get("type") : "resource";
		
		LayoutInflater vi = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout mainView = (RelativeLayout)vi.inflate(R.layout.donat_pursuit_chestbutton, null, false);
		
		ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
		
		Bitmap bitmap = null;
		String id = (String)args.get("id");
		String label = null;
		int count = CommonUtils.toInt(args.get("count"));
		int num = 0;
		String path = null;
		
		ImageView iconView = (ImageView)mainView.findViewById(R.id.imageView3);
		// Exceptions from any branch, including a failed blueprint parse, reach the outer catch
		// and are only logged; path is still null there for blueprint and building icons.
		try {
			if (type != null) {
				if (type.contains("blueprint")) {
				    BlueprintManager manager = ServiceLocator.getSessionInfo().getBlueprintParts();
					if (type.equals("blueprint_part")) {
						BlueprintEntry entry = manager.parseItem(id);
						num = entry.getNumber();
						// from here on the part is referred to by its blueprint's name
						id = entry.getBlueprintName();
						// A part icon gets its number as text, e.g. part 3 passes "3"; a whole
						// blueprint passes null instead.
						bitmap = manager.createShopIcon(id, String.valueOf(num), false, false);
						label = manager.getShortDescription(id, num);
					} else {
						bitmap = manager.createShopIcon(id, null, false, false);
						label = manager.getBlueprintName(id);
					}
				} else {
					if (type.equals("building")) {
						label = IslandGameManager.localize(id);
						
						InputStream in = null;
						try {
							in = GraphicsUtils.openBuildingIcon(id);
							bitmap = BitmapFactory.decodeStream(in);
						} catch (NullPointerException ex) {
						    ex.printStackTrace();
						}
					} else if (type.equals("stat")) {
					    label = IslandGameManager.localize(id);
					    // Stat icons sit at the asset root, e.g. id gold loads big_gold.png.
					    path = "big_" + id + ".png";
					    try {
					        bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(path));
					    } catch (IOException e) {
					        e.printStackTrace();
					    }
					} else {
						label = rm.getLocalizedName(id);
						
						path = "icons/" + rm.getDiscountIconPath(id);
						try {
							bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(path));
						} catch (IOException e) {
						    e.printStackTrace();
						}
					}
				}
				// Reached only when no exception was thrown; a null bitmap from a failed decode
				// leaves the icon empty.
				iconView.setImageBitmap(bitmap);
			} 
		} catch (Exception e) {
			Log.e("ResourcesDiscountPack", "icon lost: " + path);
		}
		
		TextView view = (TextView)mainView.findViewById(R.id.TextView1);
		view.setText(label);
		
		view = (TextView)mainView.findViewById(R.id.textView2);
		
		// Stats show a bare count, other types append the localized pieces text after a space,
		// e.g. count 5 shows "5 " followed by that text.
		if (type == null || type.equals("stat"))
        {
            view.setText(String.valueOf(count));
        }
        else
        {
            view.setText(count + " " + IslandGameManager.localizeId(R.string.soc_pcsText));
        }
		
		view.setTextColor(Color.parseColor("#006400"));
				
		ImageView arrowView = (ImageView)mainView.findViewById(R.id.imageView2);
		
		View.OnClickListener listener = null;
		
		// The chosen listener is attached to both arrow and icon below; stat rows hide the arrow
		// and get no listener.
		if (type != null) {
			if (type.contains("blueprint")) {
				arrowView.setVisibility(View.VISIBLE);
				final String typeFinal = type;
				final String idFinal = id;
				// For parts, id was already replaced by the blueprint name and num holds the part
				// number, so the window opens on that part.
				final int numFinal = num;
				
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (typeFinal.equals("blueprint")) { 
			    			BlueprintWindow.show(idFinal, count, true);
			    		} else if (typeFinal.equals("blueprint_part")) {
			    			BlueprintWindow.show(idFinal, numFinal, count, true);
			    		}
					}
				};
			} else if (type.equals("cert")) {
			    arrowView.setVisibility(View.VISIBLE);
                final String idFinal = id;
                
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ids starting with build_ open building info for the rest of the id after
                        // the six-character prefix, e.g. build_mill opens mill.
                        if (idFinal.startsWith("build_")) {
                            BuildingInfoDialog.showWithFlag(idFinal.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(idFinal);
                        }
                    }
                };
			} else if (type.equals("building")) {
				arrowView.setVisibility(View.VISIBLE);
				final String idFinal = id;
				
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BuildingInfoDialog.showWithFlag(idFinal, true, true);
					}
				};
			} else if (type.equals("stat")) {
				arrowView.setVisibility(View.GONE);
			} else {
				arrowView.setVisibility(View.VISIBLE);
				final String idFinal = id;
				
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WindowUtils.showItemInfo(idFinal);
					}
				};
			}
		}
		
		if (listener != null) {
			arrowView.setOnClickListener(listener);
			iconView.setOnClickListener(listener);
		}
		
		return mainView;
	}
	
	/**
	 * Plays the click sound, then dismisses; the dismiss listener then clears sShowing.
	 */
	public void close() {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	/**
	 * A non-null productId goes to PurchaseManager and the dialog closes at once; without one the
	 * pack is paid in money1.
	 */
	private void purchase(HashMap<String, Object> args, int idx) {
		String appleProductId = (String) args.get("productId");
		if (appleProductId != null) {
			PurchaseManager.getInstance().purchase(appleProductId);
			dialog.dismiss();
		} else {
			buyWithResources(args, idx);
		}
	}
	
	/**
	 * Pays the pack in money1; price must parse as a long from its string form or parseLong
	 * throws. With enough balance, every listed resource id, hidden ones included, must pass
	 * canAdd before money1 is charged and the purchase is logged and announced; the dialog then
	 * closes whether or not it was bought. With too little balance the dialog stays open behind an
	 * alert whose deposit button opens the bank.
	 */
	private void buyWithResources(HashMap<String, Object> args, int idx) {
		long price = Long.parseLong(String.valueOf(args.get("price")));
		ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>) args.get("resources");
		
		if (ServiceLocator.getSessionInfo().getMoney1() >= price) {
			boolean canAfford = true;
			
			if (resources != null) {
				for (HashMap<String, Object> res: resources) {
					// The loop does not stop early; a single refusing resource is enough to block
					// the purchase.
					if (!ServiceLocator.getSessionInfo().getResources().canAdd((String) res.get("id")))
						canAfford = false;
				}
			}
			
			if (canAfford) {
				// A negative amount deducts, e.g. balance 500 and price 120 leaves 380. This
				// method adds no items itself; it only posts NotifyResourcesPackBought with idx
				// and args.
				ServiceLocator.getSessionInfo().addMoney1(-price);
				Analytics.getInstance().logEvent("egi", "type", "resourcePack", "cost", price, "itemId", args.get("id"));
				
				NotificationCenter.getInstance().postNotification("NotifyResourcesPackBought", idx, args);
				
				SoundPlayer.play(R.raw.click_to_collect_profit);
				showBoughtMessage();
			} else {
				AlertDialogHelper.show(IslandGameManager.localizeId(R.string.warningTitleText),
						IslandGameManager.localizeId(R.string.cant_buy_resources_discout_pack),
						IslandGameManager.localizeId(R.string.buttonOkText), null, null, null);
			}
			
			dialog.dismiss();
		} else {
			String title = c.g().b().getString(R.string.cantBuyRegionTitleError);
			String msg = c.g().b().getString(R.string.notEnoughMoney1Error);
			String buttonText = c.g().b().getString(R.string.buttonCancelText);
			AlertDialogHelper.show(title, msg, c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback() {
				@Override
				public void onClick() {
					BankNavigator.open();
				}
			}, buttonText, null);
		}
	}
	
	/**
	 * Confirms the purchase; the warehouse button sets WarehouseDialog to tab 1 before posting
	 * NotifyRDWarehouseWindow, so the window opens on that tab.
	 */
	private void showBoughtMessage() {
		Activity activity = c.g().b();
		AlertDialogHelper.show(activity.getString(R.string.resourcesBuyingTitle),
				activity.getString(R.string.scrollBoughtText),
				null,
				null,
				activity.getString(R.string.toWarehouse), 
				new AlertDialogHelper.Callback() {
					@Override
					public void onClick() {
						WarehouseDialog.setTab(1);
						NotificationCenter.getInstance().postNotification("NotifyRDWarehouseWindow", null, null);
					}
				},
				null);
	}
	
	/**
	 * Builds a reward row for money1, money2 or xp with the same layout as resource rows: fixed
	 * icon per type, localized type name and the amount in green. Any other itemType leaves path
	 * null, so opening the asset fails and only the log records it.
	 */
	private View createMoneyView(int value, String itemType) {
		String path = null;
		LayoutInflater vi = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout mainView = (RelativeLayout)vi.inflate(R.layout.donat_pursuit_chestbutton, null, false);
		
		ImageView iconView = (ImageView)mainView.findViewById(R.id.imageView3);
		try {
		    if (itemType.equals("money1")) {
	            path = "icons/money1.png";
	        }   
	        if (itemType.equals("money2")) {
                path = "icons/money2.png";
            }
	        if (itemType.equals("xp")) {
	            path = "icons/exp.png";
	        }
	        
			Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open(path));
			iconView.setImageBitmap(bitmap);
		} catch (Exception e) {
		    Log.e("ResourcesDiscountPack", "icon lost: " + path);
		}
		
		TextView view = (TextView)mainView.findViewById(R.id.TextView1);
		view.setText(IslandGameManager.localize(itemType));
		
		view = (TextView)mainView.findViewById(R.id.textView2);
		view.setText(String.valueOf(value));
		view.setTextColor(Color.parseColor("#006400"));
		
		ImageView arrowView = (ImageView)mainView.findViewById(R.id.imageView2);
		// INVISIBLE rather than GONE keeps the arrow's space, so these rows line up with resource
		// rows, but they get no tap action.
		arrowView.setVisibility(View.INVISIBLE);
		
		return mainView;
	}
}
