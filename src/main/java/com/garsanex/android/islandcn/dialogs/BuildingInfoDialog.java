/*
 * Builds and shows a modal Android dialog for one building taken from the storage registry. It
 * shows the building's localized title, icon, level and footprint badges, price info, and a
 * horizontally scrollable row of cells listing either the blueprint it needs or the resources it
 * costs. Each static show* entry point checks and sets a shared static flag, then posts a Runnable
 * through c.g().d() that runs the constructor, which builds, wires and shows the whole view. The
 * buy button either starts placing the building or places it from owned blueprints. Resource cells
 * open a purchase slider or item info, and the blueprint cell leads to a purchase confirmation. A
 * "NotifyUpdateWindows" listener rebuilds the cells while the dialog is open, and dismissal clears
 * the flag and removes that listener.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.Analytics;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.AlertDialogHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.c.d;
import org.cocos2d.g.c;
import org.cocos2d.l.e;
import org.cocos2d.opengl.h;

public class BuildingInfoDialog
{
	/**
	 * Shared by every show* method. It is set to true before the constructor is posted, and
	 * cleared either when the building lookup fails or in the dismiss handler. Any request made
	 * while a dialog is pending or open is therefore dropped silently.
	 */
	private static boolean dialogShowing = false;
    private String buildingId;
    /**
     * Stays null when the building has no "blueprint" entry. When it is set, refreshResources
     * shows a single blueprint cell and the buy button may take the warehouse path instead of
     * normal placement.
     */
    private String blueprintId = null;
    private Dialog dialog;
    private boolean compactView;
    /**
     * Only read in onBuyBlueprintClicked, where it (or closeOnly) replaces any purchase with a
     * plain OK alert.
     */
    private boolean purchaseLocked;
    private boolean closeOnly;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    private LinearLayout resourcesLayout = null;
    /**
     * Maps resource keys to the required amount. It is read only when the building has a
     * "resources" entry, and its optional "resources_order" list overrides the price-based sort in
     * addResourceCells.
     */
    private HashMap<String, Object> resources = null;
    private ArrayList<String> resourcesOrder = null;
	private ResourceManager resourceProvider = ServiceLocator.getSessionInfo().getResources();
	/**
	 * Used only to turn the 4dp gap between resource cells into pixels in createResourceCell.
	 */
	float density = c.g().b().getResources().getDisplayMetrics().density;

    /**
     * Set once by tryBuyResource when the computed purchasable count is zero or less, and never
     * reset. After that, further shortage taps on this instance open nothing.
     */
    boolean outOfStock = false;
    private NotificationListener updateListener;

    /**
     * Parameter roles: close hides the buy button; options carries pursuit text; highlightAction
     * switches the build check and adds tutor options; additionalInfo is HTML shown when options
     * is null; allow_upgrade only feeds the price lock; compactView suppresses resource cells;
     * purchaseLocked blocks blueprint purchase.
     */
    private BuildingInfoDialog(String buildingId, boolean close, final HashMap<String, Object> options, final String highlightAction, final String additionalInfo, boolean allow_upgrade, boolean compactView, boolean purchaseLocked)
    {
        this.buildingId = buildingId;
        this.compactView = compactView;
        this.purchaseLocked = purchaseLocked;
        
        closeOnly = close;

		final HashMap<String, Object> building = ServiceLocator.getStorageRegistry().getBuilding(buildingId);

        // No dialog or dismiss listener exists yet at this point, so the flag has to be cleared
        // here. Otherwise every later show* call would return early forever.
        if (building == null)
        {
            dialogShowing = false;
            return;
        }
        
        blueprintId = (String)building.get("blueprint");
        // "resources_order" is only looked at when "resources" exists, so an order list without
        // resources is ignored.
        if(building.containsKey("resources"))
        {
            resources = (HashMap<String, Object>)building.get("resources");
            if(building.containsKey("resources_order"))
            	resourcesOrder =(ArrayList<String>) building.get("resources_order");
        }

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.shop_info_view_new2);
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// The dismiss work is wrapped in a Runnable handed to c.g().d().a instead of
				// running inline. Clearing the flag and removing updateListener both happen inside
				// it, so a new show* call is accepted only after that Runnable has run.
				c.g().d().a(new Runnable()
				{					
					@Override
					public void run()
					{
						dialogShowing = false;
						NotificationCenter.getInstance().removeListener(updateListener);
						c.g().q();
						d.b().a(true);
					}
				});				
			}
		});

        TextView moreInfoText = (TextView)dialog.findViewById(R.id.add_info_text);
        moreInfoText.setVisibility(View.GONE);
        
        // Options take precedence over additionalInfo. "points" must be a decimal string, because
        // Integer.valueOf throws NumberFormatException for anything else, including null. A null
        // "action" throws NullPointerException at the first equals.
        if (options != null)
        {
        	moreInfoText.setVisibility(View.VISIBLE);
        	moreInfoText.setTextColor(Color.RED);
        	        	
        	String action = (String) options.get("action");
        	int points = Integer.valueOf((String) options.get("points"));
        	String nameId = (String) options.get("points_name_2");
        	
			String pointText = "";
			if (action.equals("collect"))
			{
				pointText = IslandGameManager.localize("pursuit_collect2");
			}
			else if (action.equals("upgrade"))
			{
				pointText = IslandGameManager.localize("pursuit_upgrade2");
			}
			else if (action.equals("repair"))
			{
				pointText = IslandGameManager.localize("pursuit_repair2");
			}
			else if (action.equals("destroy"))
			{
				pointText = IslandGameManager.localize("pursuit_destroy2");
			}
			else if (action.equals("build"))
			{
				pointText = IslandGameManager.localize("pursuit_build2");
			}
			
			// The localized template gets points as its first argument and "points_name_2" as its
			// second. For an action outside the five handled ones, the template stays empty and
			// the text shows nothing.
			pointText = String.format(pointText, points, nameId);
			moreInfoText.setText(pointText);
        }
        else if (additionalInfo != null && additionalInfo.length() != 0)
        {
        	moreInfoText.setVisibility(View.VISIBLE);
        	// additionalInfo is parsed as HTML, so callers can pass markup such as line breaks or
        	// bold text.
        	moreInfoText.setTextColor(Color.parseColor("#733600"));
        	moreInfoText.setText(Html.fromHtml(additionalInfo));
        }
        else
        {
        	moreInfoText.setVisibility(View.GONE);
        }
        
        Button buyButton = (Button)dialog.findViewById(R.id.build_but);
        RelativeLayout buyButtonLayout = (RelativeLayout)dialog.findViewById(R.id.button1_layout);
        
        buyButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				// The dialog is dismissed before the placement work is posted. A missing
				// blueprint, or one the player does not hold (hasBlueprint false), goes to
				// placeBuilding with the highlight action; otherwise the building is placed from
				// owned blueprint parts.
				dialog.dismiss();
		        c.g().d().a(new Runnable() {
					
					@Override
					public void run() {
						if(blueprintId==null || !ServiceLocator.getSessionInfo().getBlueprintParts().hasBlueprint(blueprintId))
							placeBuilding(highlightAction);
						else
							placeFromWarehouse();
					}
				}); 					
			}
		});

        RelativeLayout buyButtonLayout2 = (RelativeLayout)dialog.findViewById(R.id.button2_layout);
        buyButtonLayout2.setVisibility(View.GONE);

        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_but);
        TextView cancelButtonText = (TextView)dialog.findViewById(R.id.TextView01);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
	   			closeDialog();
			}
		});

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
				// The top close button is inert until the tutorial is completed, while the cancel
				// button below always closes the dialog.
				if (Tutorial.getInstance().isCompleted())
					closeDialog();
			}
		});
        
        // Close-only mode hides the buy button row and relabels the cancel button as Close;
        // otherwise it reads Cancel.
        if (closeOnly)
        {
        	buyButtonLayout.setVisibility(View.GONE);
			cancelButtonText.setText(c.a.getResources().getString(R.string.buttonCloseText));
        }
        else
        {
        	buyButtonLayout.setVisibility(View.VISIBLE);
			cancelButtonText.setText(c.a.getResources().getString(R.string.buttonCancelText));
        }      
        
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        TextView textView = (TextView) dialog.findViewById(R.id.title);
        textView.setText(IslandGameManager.localize(buildingId));

        LinearLayout imageLinearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout);
        // The price area is drawn locked when a highlight action is given or upgrades are allowed.
        // For example, showWithAction always passes a non-null action, so its price info is
        // locked.
        boolean locked = (highlightAction != null);
        locked = locked || allow_upgrade;
        ServiceLocator.getSceneHost().getBuildingRegistry().fillPriceInfo(imageLinearLayout, buildingId, locked);
        
        ImageView levelImageView = (ImageView) dialog.findViewById(R.id.levelImage);
        TextView levelTextView = (TextView) dialog.findViewById(R.id.levelText);
        ImageView sizeImageView = (ImageView) dialog.findViewById(R.id.sizeImage);
        TextView sizeTextView = (TextView) dialog.findViewById(R.id.sizeText);
        
        int level = 0;
        // A missing or unparseable "level" leaves level at 0, which hides the level badge below.
        try 
        {
        	level = CommonUtils.toInt(building.get("level"));
        }
        catch (Exception e)
        {
        }
        
        // The badge appears only for a positive required level that isBuildingRegistry reports as
        // not yet reached. For example, a level-5 building is flagged while the player is still
        // below that level.
        if (level > 0 && !ServiceLocator.getSceneHost().getBuildingRegistry().isLevelReached(level))
        {
            levelImageView.setVisibility(View.VISIBLE);
            levelTextView.setVisibility(View.VISIBLE);
            levelTextView.setText(String.format(IslandGameManager.localizeId(R.string.level_small_text), level));
        }
        else
        {
        	levelImageView.setVisibility(View.INVISIBLE);
            levelTextView.setVisibility(View.INVISIBLE);
        }
        
        int size = CommonUtils.toInt(building.get("size"));
        if (size > 0)
        {
        	sizeImageView.setVisibility(View.VISIBLE);
        	sizeTextView.setVisibility(View.VISIBLE);
        	
        	int region = CommonUtils.toInt(building.get("region"));
        	// Only 1, 2 and 4 have region icons; anything else falls back to 1. For example,
        	// region 3 loads icons/building/size_region_1.png.
        	if (region != 1 && region != 2 && region != 4)
        	{
        		region = 1;
        	}
        	
	        try 
	        {
	        	InputStream istr = c.a.getAssets().open("icons/building/size_region_" + region + ".png");
		        Bitmap bitmap = BitmapFactory.decodeStream(istr);
		        sizeImageView.setImageBitmap(bitmap);
			} 
	        catch (Exception e) 
			{
				Log.e("Building", "icon item lost");
			}
    	    
	        // The footprint is square, so size 3 is shown as "3x3".
	        sizeTextView.setText(String.valueOf(size) + "x" + String.valueOf(size));
        }
        else
        {
        	sizeImageView.setVisibility(View.INVISIBLE);
        	sizeTextView.setVisibility(View.INVISIBLE);
        }

		if (building != null)
		{
            // The "icon" value only decides whether an image is loaded at all. The bitmap itself
            // is opened by buildingId, not by that value.
            String iconAssetName = (String) building.get("icon");
            if (iconAssetName != null)
            {
                try
                {
                    Bitmap bitmap = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(buildingId));
                    imageView.setImageBitmap(bitmap);
                } catch (Exception ignored)
                {
                	ignored.printStackTrace();
                }
            }
        }
        
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft =  (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight =  (ImageView) dialog.findViewById(R.id.arrowRight);
        
        // This must run before the arrow and touch handlers fire, because it assigns
        // resourcesLayout, which those handlers read.
        refreshResources();
        
        arrowLeft.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			scrollLeft(scrollView);
    		}
    	});
        
        arrowRight.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v)
    		{
    			scrollRight(scrollView);
    		}
    	});

        // A saturation-0 filter turns an arrow gray to mark that end of the row as reached. The
        // left arrow starts gray because the scroll position starts at 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        arrowLeft.setColorFilter(colorFilter);

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// The end test assumes every cell is as wide as the first. With 4 cells of 100px
				// and a 250px viewport, the right end is reached once scrollX + 250 >= 400.
				// Returning false leaves normal scrolling to the scroll view.
				if (resourcesLayout != null && resourcesLayout.getChildCount() > 0) {
					if (scrollView.getScrollX() == 0) {
						arrowLeft.setColorFilter(colorFilter);
						arrowRight.setColorFilter(null);
					} else if (scrollView.getScrollX() + scrollView.getWidth() >= resourcesLayout.getChildAt(0).getWidth() * resourcesLayout.getChildCount()) {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(colorFilter);
					} else {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(null);
					}
				} 
				return false;
			}
		});
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
			@Override
			public void onShow(DialogInterface dialog)
			{
				RelativeLayout topLayout = (RelativeLayout)BuildingInfoDialog.this.dialog.findViewById(R.id.textLayout);
				ImageView layoutImage = (ImageView)BuildingInfoDialog.this.dialog.findViewById(R.id.ImageView01);

				android.view.ViewGroup.LayoutParams layoutParams = layoutImage.getLayoutParams();
				// Sets the image's height in its existing layout params to the measured height of
				// the text area, which is only known once the dialog is shown.
				layoutParams.height = topLayout.getHeight();

				// During the tutorial, a highlight is placed at the on-screen position of the
				// button row, read after the dialog has been laid out.
				if (Tutorial.getInstance().isCompleted() == false)
				{
					if (!Tutorial.getInstance().isCompleted())
					{
						RelativeLayout root = (RelativeLayout)BuildingInfoDialog.this.dialog.findViewById(R.id.root);
						RelativeLayout buttonLayout = (RelativeLayout)BuildingInfoDialog.this.dialog.findViewById(R.id.buttonLayout);

						e.b();
						int[] location = new int[2];
						buttonLayout.getLocationOnScreen(location);
						// pt carries the button row's screen x and y into showTutorialHighlight,
						// which reads them as pt.a and pt.b.
						e pt = e.a(location[0], location[1]);

						showTutorialHighlight(pt, root, 0.0f, 0.0f);
					}
				}
				
				if (Tutorial.getInstance().isCompleted() == false)
				{
					// Together with the inert close button, making the dialog non-cancelable means
					// the back key cannot leave the tutorial step. The dim is removed so the
					// highlight and annotation stay readable.
					BuildingInfoDialog.this.dialog.setCancelable(false);
					WindowManager.LayoutParams params = BuildingInfoDialog.this.dialog.getWindow().getAttributes();
			        params.dimAmount=0.0f;
			        BuildingInfoDialog.this.dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);  
					BuildingInfoDialog.this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        					
					NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
	        					
					if (!Tutorial.getInstance().isCompleted())
					{
						int step = Tutorial.getInstance().getTutorialStep();
				
						// The annotation key follows the current step. For example, step 3 gives
						// "tutor_step_3_annotation_info".
						String title = IslandGameManager.localize(String.format("tutor_step_%s_annotation_info", step));

						Tutorial.getInstance().showAnnotation(title, BuildingInfoDialog.this.dialog, 53, 0, 0, 0, 0, 330, 160, R.id.root, 0.0f, 0.0f, false);
						
						// Only tutorial steps 2, 3 and 5 report analytics, as 6, 16 and 10
						// respectively; other steps report nothing.
						switch (step)
						{
							case 2:
								Analytics.getInstance().trackTutorialStep(6);
								break;
							case 3:
								Analytics.getInstance().trackTutorialStep(16);
								break;
							case 5:
								Analytics.getInstance().trackTutorialStep(10);
								break;
							default:
								break;
						}
					}
				}
				
			}
		});

        // Rebuilds the cells whenever "NotifyUpdateWindows" is posted, for example after resources
        // are bought. The dismiss handler removes this same listener instance.
        updateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object o, Object param) {
                refreshResources();
            }
        };
        NotificationCenter.getInstance().addListener(updateListener);
        // The dialog is shown last, after every listener is attached, so the show listener runs
        // against the fully built view.
        dialog.show();
    }

    /**
     * Pattern shared by every show* method: check the flag, set it, then post construction.
     * Because the flag is set before posting, a second call that arrives before the dialog exists
     * is also dropped. This variant passes additionalInfo and leaves purchase unlocked.
     */
    public static void show(String buildingId, boolean close, final String additionalInfo)
    {
    	if (dialogShowing)
    		return;
    	
    	dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = buildingId;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, additionalInfo, false, false, false);
    	    }
    	});        
    }

    /**
     * Same as show with text, but also passes allow_upgrade, which locks the price info display.
     */
    public static void showWithTextAndFlag(String buildingId, boolean close, boolean allow_upgrade, final String additionalInfo)
    {
    	if (dialogShowing)
    		return;
    	
    	dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = buildingId;
    	final boolean allow_upgrade2 = allow_upgrade;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, additionalInfo, allow_upgrade2, false, false);
    	    }
    	});        
    }

	/**
	 * Passes purchaseLocked true, so tapping the blueprint cell shows only an informational alert.
	 */
	public static void showLocked(String building_id, boolean close)
	{
		if (dialogShowing)
    		return;

		dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = building_id;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, null, false, false, true);
    	    }
    	});
	}

	/**
	 * Identical to showLocked except that blueprint purchase stays allowed.
	 */
	public static void showUnlocked(String building_id, boolean close)
	{
		if (dialogShowing)
    		return;

		dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = building_id;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, null, false, false, false);
    	    }
    	});
	}

    /**
     * Plain variant that only forwards allow_upgrade for the price lock.
     */
    public static void showWithFlag(String buildingId, boolean close, boolean allow_upgrade)
    {
    	if (dialogShowing)
    		return;
    	
    	dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = buildingId;
    	final boolean allow_upgrade2 = allow_upgrade;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, null, allow_upgrade2, false, false);
    	    }
    	});        
    }

    /**
     * compact_view true suppresses resource cells unless the building has a blueprint, which is
     * still shown.
     */
    public static void showWithFlags(String buildingId, boolean close, boolean allow_upgrade, boolean compact_view)
    {
    	if (dialogShowing)
    		return;
    	
    	dialogShowing = true;
    	final boolean close2 = close;
    	final String buildingId2 = buildingId;
    	final boolean allow_upgrade2 = allow_upgrade;
    	final boolean compact_view2 = compact_view;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    		new BuildingInfoDialog(buildingId2, close2, null, null, null, allow_upgrade2, compact_view2, false);
    	    }
    	});        
    }

	/**
	 * Never close-only, and always purchase-locked; the options map drives the red pursuit text.
	 */
	public static void showWithOptions(String building_id, final HashMap<String, Object> options)
	{
		if (dialogShowing)
    		return;

		dialogShowing = true;
    	final String buildingId2 = building_id;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    	    	new BuildingInfoDialog(buildingId2, false, options, null, null, false, false, true);
    	    }
    	});
	}	

	/**
	 * Shorthand for showLocked with the buy button visible.
	 */
	public static void show(String buildingId)
	{
		showLocked(buildingId, false);
	}
	
	/**
	 * Shorthand for showUnlocked with the buy button visible.
	 */
	public static void showSimple(String buildingId)
	{
		showUnlocked(buildingId, false);
	}
	
	/**
	 * The highlight action is later sent to the message sink and switches placeBuilding to the
	 * limited build check.
	 */
	public static void showWithAction(String building_id, final String highlightAction)
	{
		if (dialogShowing)
    		return;

		dialogShowing = true;
    	final String buildingId2 = building_id;
    	
    	c.g().d().post(new Runnable()
    	{
    	    public void run()
    	    {
    	    	new BuildingInfoDialog(buildingId2, false, null, highlightAction, null, false, false, false);
    	    }
    	});
	}
    
    /**
     * Counts entries whose required amount is positive, which is also the number of cells
     * addResourceCells creates. For example, wood 5, stone 0 and iron 2 give 2.
     */
    private int countAffordable(HashMap<String, Object> resources)
    {
    	int counter = 0;
    	
    	Iterator<String> iter = resources.keySet().iterator();
        while(iter.hasNext())
        {
        	String resource = (String)iter.next();
            int value = CommonUtils.toInt(resources.get(resource));
            
            if (value > 0)
            {
            	counter++;
            }
        }
        
        return counter;
    }
    
    /**
     * Arrows are hidden at the start of every refresh and re-shown only when needed. A blueprint
     * takes priority over resources, and compact view without a blueprint hides the requirements
     * label.
     */
    private void refreshResources()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout arrowLayout = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);
        arrowLayout.setVisibility(View.GONE);
        
        if (blueprintId != null)
        {
        	// In the last branch resourcesLayout keeps its previous value, which is null on the
        	// first call.
        	resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourceLeyout);
            params.gravity = Gravity.CENTER;
            resourcesLayout.setLayoutParams(params);
            addBlueprintCell(resourcesLayout);
            ((TextView) dialog.findViewById(R.id.requirements)).setVisibility(View.VISIBLE);
        }
        else if (resources != null && !compactView)
        {
        	resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourceLeyout);
        	// With two or more cells the row is left-aligned so it scrolls from its start; a
        	// single cell is centered.
        	if (countAffordable(resources) > 1)
        	{
        		params.gravity = Gravity.LEFT;
        		resourcesLayout.setLayoutParams(params);
        	}
        	else
        	{
        		params.gravity = Gravity.CENTER;
        		resourcesLayout.setLayoutParams(params);
        	}
        	// Arrows appear only for three or more cells, since two fit without scrolling in this
        	// layout.
        	if (countAffordable(resources) > 2)
        	{
        		arrowLayout.setVisibility(View.VISIBLE);
        	}
        	addResourceCells(resourcesLayout);
        	((TextView) dialog.findViewById(R.id.requirements)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView) dialog.findViewById(R.id.requirements)).setVisibility(View.GONE);
        }
    }

	/**
	 * Snaps back to the previous cell boundary; cellWidth must be nonzero, because a zero-width
	 * first cell makes the modulo throw ArithmeticException. With cellWidth 100: x=250 scrolls to
	 * 200, x=200 scrolls to 100, and x=0 does not move. The arrows are then tinted the same way as
	 * in the touch listener.
	 */
	private void scrollLeft(HorizontalScrollView scrollView)
	{
		int x = scrollView.getScrollX(); // W pikselach
		
		if (resourcesLayout.getChildCount() > 0)
		{
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
			
	    	int cellWidth = resourcesLayout.getChildAt(0).getWidth();
	    	
	    	int newscroll = x % cellWidth;
	    	
	    	if(newscroll != 0)
	    		scrollView.scrollTo(x - newscroll, scrollView.getScrollY());
	    	else if (newscroll == 0 && x != 0)
	    		scrollView.scrollTo(x - cellWidth, scrollView.getScrollY());
	    	
			if (scrollView.getScrollX() == 0)
			{
				arrowLeft.setColorFilter(colorFilter);
				arrowRight.setColorFilter(null);
			}
			else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourcesLayout.getChildCount())
			{
				arrowRight.setColorFilter(colorFilter);
				arrowLeft.setColorFilter(null);
			}
			else
			{
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}	
	
	/**
	 * Advances to the next cell boundary. With cellWidth 100, x=250 gives newscroll 50 and scrolls
	 * to 300, while x=200 gives 100 and also lands on 300. The scroll view clamps positions past
	 * the end of the row.
	 */
	private void scrollRight(HorizontalScrollView scrollView)
	{
		int x = scrollView.getScrollX(); // W pikselach

		if (resourcesLayout.getChildCount() > 0)
		{
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
			
	    	int cellWidth = resourcesLayout.getChildAt(0).getWidth();

	    	int newscroll = cellWidth - x % cellWidth;

	    	if(newscroll != 0)
	    		scrollView.scrollTo(x + newscroll, scrollView.getScrollY());
	    	else if (newscroll == 0 && x != 0)
	    		scrollView.scrollTo(x + cellWidth, scrollView.getScrollY());
	    	
			if (scrollView.getScrollX() == 0)
			{
				arrowLeft.setColorFilter(colorFilter);
				arrowRight.setColorFilter(null);
			}
			else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourcesLayout.getChildCount())
			{
				arrowRight.setColorFilter(colorFilter);
				arrowLeft.setColorFilter(null);
			}
			else
			{
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}
    
    /**
     * Shows one cell for the whole blueprint. Its count text reflects whether all parts are owned,
     * not how many parts there are: owned unique parts are compared with the required part count,
     * giving green "1" plus the pieces label when complete and red "0/1" otherwise.
     */
    private void addBlueprintCell(LinearLayout layout)
    {
        layout.removeAllViews();
        
        String resourceIcon = "resources/blueprint/"+blueprintId+"_price.png";

        String resourceDesc = c.g().b().getString(R.string.blueprint)+" \""+IslandGameManager.localize(blueprintId)+"\"";

        String count = String.valueOf(ServiceLocator.getSessionInfo().getBlueprintParts().getUniqueCount(blueprintId));
        
        String needed = String.valueOf(ServiceLocator.getSessionInfo().getBlueprintParts().getPartCount(blueprintId));
        
       	View.OnClickListener listener = new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
            	BuildingInfoDialog.this.onBuyBlueprintClicked();
            }
		};
		
		int textColor = Color.argb(255, 220, 20, 60);
		String countText = count + "/" + needed;
		if (Integer.parseInt(count) >= Integer.parseInt(needed))
		{
			textColor = Color.argb(255, 0, 153, 0);
			countText = "1"+" "+IslandGameManager.localizeId(R.string.soc_pcsText);
		}
		else
		{
			countText = "0" + "/1";
		}
			
		// If the blueprint name has exactly two words, the text breaks after the first word of the
		// label. With a one-word label and the name Big Tower, it becomes the label, a newline,
		// then "Big Tower" in quotes.
		String[] tmp = resourceDesc.split(" ");
		
		if(IslandGameManager.localize(blueprintId).split(" ").length == 2)
			resourceDesc = tmp[0] + "\n" + tmp[1] + " " + tmp[2];
		
		layout.addView(createResourceCell(resourceIcon, resourceDesc, countText, textColor, false, listener, true));
    }
    
    /**
     * Cells follow the building's "resources_order" when it is non-empty; otherwise keys are
     * sorted by ascending GameData price. Only positive amounts get a cell, and the first such
     * cell has no left margin.
     */
    private void addResourceCells(LinearLayout layout)
    {
        layout.removeAllViews();
        
        ArrayList<String> list = new ArrayList<String>();
        
        if (resourcesOrder != null && resourcesOrder.size() > 0)
        {
        	list = resourcesOrder;
        }
        else
        {
        	Iterator<String> iter = resources.keySet().iterator();
        	while(iter.hasNext())
        	{
        		list.add(iter.next());
        	}
        		
        	Collections.sort(list, new Comparator<Object>() 
        	{
        		public int compare(Object obj1, Object obj2) 
        		{
        			String s1 = (String)obj1;
        			String s2 = (String)obj2;
        			return GameData.getPrice(s1)-GameData.getPrice(s2);
        		}
        	});
        }
        
        int counter = 0;

        Iterator<String> iter = list.iterator();
        while(iter.hasNext())
        {
        	final String resource = (String)iter.next();
            String resourceIcon = resourceProvider.getIconPath(resource);

            String resourceDesc = IslandGameManager.localize(resourceProvider.getNameKey(resource));
            int value = CommonUtils.toInt(resources.get(resource));
            int value1 = (int) resourceProvider.getCount(resource);
            // value2 is the shortage at the time of building the cell. Needing 10 with 4 owned
            // shows red "4/10", and a tap tries to buy 6. Owning 12 shows green "10" plus the
            // pieces label, and a tap opens item info. The update listener rebuilds cells so the
            // shortage stays current.
            final int value2 = value - value1;
            
        	View.OnClickListener listener = new View.OnClickListener()
			{
                @Override
                public void onClick(View view)
                {
                	if (value2 > 0)
                	{
                		tryBuyResource(resource, value2);
                	}
                	else
                	{
                	    WindowUtils.showItemInfo(resource);
                	}
                }
			};
			
			int textColor = Color.argb(255, 220, 20, 60);
			String countText = value1 + "/" + value;
			if (value1 >= value)
			{
				textColor = Color.argb(255, 0, 153, 0);
				countText = value + " "+IslandGameManager.localizeId(R.string.soc_pcsText);
			}
            
            if (value > 0)
            {
            	if (counter == 0)
            	{
               		layout.addView(createResourceCell(resourceIcon, resourceDesc, countText, textColor, true, listener, true));
            	}
            	else
            	{
            		layout.addView(createResourceCell(resourceIcon, resourceDesc, countText, textColor, true, listener, false));
            	}
    
            	counter++;
            }
        }
    }
    
    /**
     * GameData is loaded before its price is read. The slider amount is the smaller of the
     * shortage and the purchasable count: rest 6 with count 4 opens the slider at 4. A count of
     * zero or less shows nothing and sets outOfStock.
     */
    private void tryBuyResource(final String resource, final int rest)
    {
    	GameData.getInstance();
    	GameData.load();

    	if (!outOfStock)
    	{
    		int currency = GameData.getPrice(resource);
            int count = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(currency);
            if (count <= 0)
            {
                outOfStock = true;
            }
            else
            {
            	int amount = rest;
            	if (amount >= count)
                	amount = count;
                	
            	ResourceSliderDialog.show(resource, currency, amount, amount);
            }
    	}
    }
    
    /**
     * Inflates one cell with the application context. Every cell except the first gets a left
     * margin of 4dp, which is 8px at density 2. Icon paths are resolved under the assets "icons/"
     * folder, and each asset failure is only logged.
     */
    private View createResourceCell(String resourceIcon, String resourceDesc, String count, int countColor, boolean asBackgroung, View.OnClickListener listener, boolean first)
    {
		Context context = c.g().b().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout res = (RelativeLayout)inflater.inflate(R.layout.building_resource_cell, null, false);
        
		if (!first)
		{
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			lp.setMargins(CommonUtils.toInt(4 * density), 0, 0, 0);
			res.setLayoutParams(lp);
		}
        
        if (listener != null)
        {
        	res.setOnClickListener(listener);
        }
		
		TextView description = (TextView) res.findViewById(R.id.resourceDesc);
		ImageView icon = (ImageView) res.findViewById(R.id.resourceIcon);
		TextView descCount = (TextView) res.findViewById(R.id.countText);
		ImageView npcEmpty = (ImageView) res.findViewById(R.id.npcEmpty);
		
		// In background mode, the empty frame drawable goes behind and the resource bitmap goes
		// into the icon view. Otherwise the bitmap replaces the frame view's image and the icon
		// view is left as inflated.
		if (asBackgroung)
		{
			try 
			{
				npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
			}
			catch (Exception e)
			{
				Log.e("Building", "icon item lost");
			}
			
			try 
			{
		        InputStream istr = c.a.getAssets().open("icons/" + resourceIcon);
		        Bitmap bitmap = BitmapFactory.decodeStream(istr);
		        icon.setImageBitmap(bitmap);
			}
	        catch (Exception e) 
	        {
	        	Log.e("Building", "icon item lost");
	        }
		}
		else
		{
			try 
			{
		        InputStream istr = c.a.getAssets().open("icons/" + resourceIcon);
		        Bitmap bitmap = BitmapFactory.decodeStream(istr);
		        npcEmpty.setImageBitmap(bitmap);
			}
	        catch (Exception e) 
	        {
	        	Log.e("Building", "icon item lost");
	        }
		}

        description.setText(resourceDesc);
        descCount.setText(count);
        // -1 means keep the layout's color. Since -1 is also the int value of opaque white, white
        // cannot be requested through this parameter.
        if (countColor != -1)
        {
        	descCount.setTextColor(countColor);
        }
        
		return res;
    }
    
    /**
     * Plays the click sound, then dismisses. Dismissal triggers the dismiss listener, which resets
     * the shared flag.
     */
    private void closeDialog()
    {
		SoundPlayer.play(R.raw.mouse_click);
		dialog.dismiss();
    }
    
    /**
     * Runs after the dialog is already dismissed, so when the build check fails nothing further
     * happens. With a highlight action, the limited check is used, the action is sent to the
     * message sink, and the tutor options pick "instant_world_wonder" only for
     * "build_world_wonder"; every other action picks "building_by_cert".
     */
    private void placeBuilding(String highlightAction)
    {
    	boolean canBuld;

    	if (highlightAction != null)
		{
			canBuld = ServiceLocator.getSceneHost().getBuildingRegistry().canBuildLimited(buildingId, true, false, true);
		}
		else
		{
			canBuld = ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(buildingId);
		}

    	if (canBuld)
    	{
    		SoundPlayer.play(R.raw.mouse_click);
    		HashMap<String, Object> tutor = null;
    		
    		if (highlightAction != null)
    		{
    			ServiceLocator.getMessageSink().send(highlightAction);
    			
    			tutor = new HashMap<String, Object>();
    			
    			if (highlightAction.equals("build_world_wonder"))
    			{
    				tutor.put("buildOptions", "instant_world_wonder");
    			}
    			else
    			{
    				tutor.put("buildOptions", "building_by_cert");
    			}
    		}

    		// Other windows are hidden before "ActionPlaceBuilding" is posted with the tutor map
    		// (null without a highlight action) and the building id.
    		NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
    		
    		NotificationCenter.getInstance().postNotification("ActionValentineWindowHide", null, null);
    		NotificationCenter.getInstance().postNotification("ActionCloseChestPursuit", null, null);
    		
    		NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", tutor, buildingId);
    	}
    }
    
    private void placeFromWarehouse()
    {
        BlueprintManager m = ServiceLocator.getSessionInfo().getBlueprintParts();
        int haveCount = m.getUniqueCount(blueprintId);
        int needCount = m.getPartCount(blueprintId);

		// Placement needs every required unique blueprint part. If parts are missing, an alert
		// explains that the blueprint is incomplete.
		if (haveCount >= needCount)
		{
			if (ServiceLocator.getSceneHost().getBuildingRegistry().canBuild(buildingId))
			{
		        dialog.dismiss();

		        NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
		        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);

				// When the building can be built, "ActionPlaceBuilding" is posted from a callback
				// passed to h.a().a, after the windows have been hidden. When it cannot, the
				// windows are hidden with no placement.
				h.a().a(new h.a_2()
				{
					@Override
					public void a(GL10 gl)
					{
						NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, buildingId);
					}
				});
			}
			else
			{
		        dialog.dismiss();

		        NotificationCenter.getInstance().postNotification("ActionHideWarehouse", null, null);
		        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
			}

		}
		else
		{
			AlertDialogHelper.show(
				c.g().b().getString(R.string.cantBuyRegionTitleError),
				c.g().b().getString(R.string.notCompletedBlueprintError),
				null, null,
				c.g().b().getString(R.string.buttonCloseText),
				null);
		}
    }
    
    /**
     * Cost is the blueprint's "money2" price times the number of missing parts; a price of 15 with
     * 3 parts missing costs 45. "money2" must be stored as an Integer, or the cast throws
     * ClassCastException.
     */
    private void onBuyBlueprintClicked()
    {
        ArrayList<Integer> list = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);
        
        HashMap<String, Object> blueprint = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(blueprintId);
        int blueprintPrice = (Integer)blueprint.get("money2");
        
        int count = list.size();
        int cost = blueprintPrice * count;
        
        Resources res = c.g().b().getResources();
        
		// In locked or close-only dialogs, purchase is replaced by an informational alert with a
		// single OK button.
		if (purchaseLocked || closeOnly)
		{
			String title = IslandGameManager.localize(blueprintId);
			String subtitle = c.g().b().getString(R.string.blueprintUniqueBuildingAlert);
			String close = c.g().b().getString(R.string.buttonCancelText);
			
			AlertDialogHelper.show(title, subtitle, c.g().b().getString(R.string.buttonOkText), null, null, null);
		}
		else
		{
			// With enough money, owning every part shows a "have all" alert and
			// "quantum_generator" shows the unique-building alert. Any other blueprint goes to
			// buyAllBlueprints, which shows its own confirmation.
			if ( ServiceLocator.getSessionInfo().getMoney2()>=cost )
			{
		        if(list!=null)
		        {
		            if(list.size() == 0)
		            {
				 	    String title = IslandGameManager.localize(blueprintId);
				 	    String subtitle = c.g().b().getString(R.string.youHaveAllBlueprintText);
				 	    String close = c.g().b().getString(R.string.buttonCancelText);
				 	   
				 	    AlertDialogHelper.show(title, subtitle, null, null, close, null);
				    }
				    else if(blueprintId.equals("quantum_generator"))    //uniq building
				    {
				        String title = IslandGameManager.localize(blueprintId);
				        String subtitle = c.g().b().getString(R.string.blueprintUniqueBuildingAlert);
				        String close = c.g().b().getString(R.string.buttonCancelText);

				        AlertDialogHelper.show(title, subtitle, null, null, close, null);
				    }				    
				    else
				    {
						buyAllBlueprints();
					}
		        }
			}
			else
			{
				// Without enough money, a yes/no prompt is shown. Its Yes calls buyAllBlueprints,
				// which, unless the balance has changed, opens the not-enough-money window.
				if(blueprintId.equals("quantum_generator"))    //uniq building
				{
					String title = IslandGameManager.localize(blueprintId);
					String subtitle = c.g().b().getString(R.string.blueprintUniqueBuildingAlert);
					String close = c.g().b().getString(R.string.buttonCancelText);
					
					AlertDialogHelper.show(title, subtitle, null, null, close, null);
				}
				else
				{
					BlueprintManager m = ServiceLocator.getSessionInfo().getBlueprintParts();
					String title = res.getString(R.string.warningTitleText);
					String okText = res.getString(R.string.buttonYesText);
					String cancelText = res.getString(R.string.buttonNoText);
							
					String text = res.getString(R.string.blueprintBuyAllAcception);
					text = String.format(text,
							m.getBlueprintName(blueprintId),
							cost);

					AlertDialogHelper.show(title, text, okText, new AlertDialogHelper.Callback()
							{
						@Override
						public void onClick()
						{
							buyAllBlueprints();
						}
							}, cancelText, null);
				}
			}
		}
    }
    
    /**
     * Recomputes the missing parts and cost at call time and captures both for the confirmation
     * callback. Confirming adds one of each missing part, deducts the cost, logs the purchase,
     * rebuilds the blueprint cell so it shows as complete, and posts "NotifyBlueprintBought".
     */
    protected void buyAllBlueprints()
    {
        final ArrayList<Integer> list = ServiceLocator.getSessionInfo().getBlueprintParts().getMissingParts(blueprintId);
        
        HashMap<String, Object> blueprint = ServiceLocator.getSessionInfo().getBlueprintParts().getBlueprint(blueprintId);
        int blueprintPrice = (Integer)blueprint.get("money2");
        
        int count = list.size();
        final int cost = blueprintPrice * count;
        
        if ( ServiceLocator.getSessionInfo().getMoney2()<cost )
        {
            WindowUtils.showNotEnoughMoney(1);
        }
        else
        {
            Resources res = c.g().b().getResources();
            String title = IslandGameManager.localize(blueprintId);
            String text = String.format(res.getString(R.string.blueprintBuyAllAcception),
                    IslandGameManager.localize(blueprintId),
                    String.valueOf(cost));
            String cancelText = c.g().b().getString(R.string.buttonCancelText);
            
            AlertDialogHelper.show(title, text, c.g().b().getString(R.string.buttonBuyText), new AlertDialogHelper.Callback()
				{
					@Override
					public void onClick()
					{
		                for(int i = 0; i < list.size(); i++)
					    {
					    	ServiceLocator.getSessionInfo().getBlueprintParts().addItem(blueprintId, list.get(i), 1);
					    }
					    ServiceLocator.getSessionInfo().addMoney2(-1 * cost);
					    
					    Analytics.getInstance().logEvent("egi", "type", "blueprint", "cost", cost, "itemId", blueprintId);
					    
		                if(resourcesLayout!=null)
		                {
		                    addBlueprintCell(resourcesLayout);
		                    ((TextView) dialog.findViewById(R.id.requirements)).setVisibility(View.VISIBLE);
		                }
		                else
		                {
		                    ((TextView) dialog.findViewById(R.id.requirements)).setVisibility(View.GONE);
		                }

		                NotificationCenter.getInstance().postNotification("NotifyBlueprintBought", null, null);
					}
					
				}, cancelText, null);
        }
    }
    
   	/**
   	 * Wraps a new layout in a container added to the dialog root and hangs a TutorialArrow on it.
   	 * The left margin is half the spare width beside the main button, minus (56+30)dp, plus pt.a.
   	 * For example, a 600px row, a 300px button and density 2 give 150 - 172 = -22, so pt.a = 100
   	 * yields 78.
   	 */
   	private void showTutorialHighlight(e pt, RelativeLayout s, float offsetX, float offsetY)
   	{
		float density = c.g().b().getResources().getDisplayMetrics().density;
   		
   		RelativeLayout mainL = new RelativeLayout(c.a);
   		mainL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
   		
   		RelativeLayout root = new RelativeLayout(c.a);
       	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
       	
       	int ww = ((RelativeLayout) dialog.findViewById(R.id.mainButtonLayout)).getWidth();
			
		// integer halving of the free space beside the main button
		float cc = (((RelativeLayout)dialog.findViewById(R.id.buttonLayout)).getWidth() - ww) / 2;
		float ss = 56;
		float hh = 30;
			
		cc = cc - (ss * density + hh * density);
		Log.e("density", String.valueOf(density));

		params.leftMargin = (int) (cc + pt.a);
		params.topMargin = (int) (pt.b + offsetY);
		
		root.setLayoutParams(params);
		
		mainL.addView(root, params);
		
		s.addView(mainL, mainL.getLayoutParams());
   	
   		new TutorialArrow(dialog, 270, root);
   	}
}
