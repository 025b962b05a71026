/*
 * Shows the island shop as an Android Dialog holding a grid of offers split into eight tabs, and
 * pauses and resumes the game around it. show() sets the shown flag and posts createDialog(),
 * which builds a fresh ShopCatalog, fills the GridView through ShopAdapter, wires the tab buttons
 * and installs click, dismiss, cancel and show listeners. Closing the dialog saves the scroll
 * position, and resumeGame() then saves the game. refresh() and selectTab() reload the list for
 * currentTab while the dialog exists. Until the tutorial is completed, tabs, cancelling and most
 * cells are locked and a highlight and annotation point at the first cell.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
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
import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.dialogs.shop.ShopCatalog;
import com.garsanex.android.islandcn.dialogs.shop.Offer;
import com.garsanex.android.islandcn.dialogs.shop.items.BaseOffer;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.c.d;
import org.cocos2d.g.c;
import org.cocos2d.l.e;

public class ShopDialog {
    /**
     * tabValues[i] equals i, so the constants below are tab indexes 7, 4 and 6; every tab index
     * used with allRBs must stay within 0..7.
     */
    public static final int[] tabValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    public static final int tabCategoryC = tabValues[7];
    private static final int tabCategoryA = tabValues[4];
    private static final int tabCategoryB = tabValues[6];
    ShopCatalog catalog;
    /**
     * Written by createDialog, which show() posts with c.g().d().post, and read in hide()'s posted
     * Runnable, so it stays null until createDialog has run.
     */
    private volatile Dialog dialog;
    /**
     * Guards show() and hide() against repeats, so c.g().p() and c.g().q() run once per opening;
     * it is set to true before the dialog is actually built.
     */
    private boolean shown = false;
    private float density = c.g().b().getResources().getDisplayMetrics().density;
    private ArrayList<Object> ownedItems;
    /**
     * Grid position restored by createDialog; set on dismiss, and reset to 0 on a tab change or
     * refresh().
     */
    private int scrollPosition;
    private ShopAdapter adapter;
    private int currentTab = 0;
    private ArrayList<Offer> items;
    /**
     * Position of the last clicked offer, or -1 after resetSelection(); any scroll callback clears
     * it, and on dismiss it wins over the first visible position.
     */
    int selectedIndex;

    /**
     * Only the first call while not shown has any effect; the dialog itself is built later, inside
     * the Runnable posted at the end.
     */
    public void show() {
        if (!this.shown) {
            this.shown = true;
            // During the tutorial the scene's arrow is hidden and the shop's build button is made
            // untouchable before the dialog opens.
            if (!Tutorial.getInstance().isCompleted()) {
                ServiceLocator.getSceneHost().hideArrow();
                IslandScene.getInstance().getShop().setBuildButtonTouchable(false);
            }
            // Paired with the d.b().a(true) call in resumeGame(), which runs when the dialog is
            // dismissed.
            d.b().a(false);
            c.g().p();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    ShopDialog.this.createDialog();
                }
            });
        }
    }

    /**
     * Clears shown first so resumeGame() does not repeat c.g().q(); the dismissal itself happens
     * inside the posted Runnable.
     */
    public synchronized void hide() {
        if (this.shown) {
            this.shown = false;
            c.g().q();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locks the same monitor as hide(); the null check covers a hide() that
                        // arrives before createDialog has assigned the dialog.
                        synchronized (ShopDialog.this) {
                            if (ShopDialog.this.dialog != null) {
                                ShopDialog.this.dialog.dismiss();
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs from the dismiss listener, so it follows every close, whether it came from hide(), the
     * close button or a purchase flow; c.g().q() is called only if hide() has not already done so.
     */
    private void resumeGame() {
        d.b().a(true);
        ServiceLocator.getGameController().saveGame();
        if (this.shown) {
            this.shown = false;
            c.g().q();
        }
    }

    /**
     * Builds the asset path from the corner icon id, so id 3 opens "sale/sale_3.png"; returns null
     * if neither that file nor the generic badge decodes.
     */
    private Bitmap loadSaleBitmap(int saleType) {
        String saleAssetPath = String.format("sale/sale_%d.png", new Object[]{Integer.valueOf(saleType)});

        Bitmap saleBitmap;

        try {
            saleBitmap = BitmapFactory.decodeStream(c.a.getAssets().open(saleAssetPath));
        } catch (Exception ex) {
            saleBitmap = null;
        }

        // Falls back to the generic sale badge
        if (saleBitmap == null) {
            try {
                saleBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("sale/sale.png"));
            } catch (Exception ex) {
            }
        }

        return saleBitmap;
    }

    /**
     * Titles of 15 or more characters get their first space turned into a line break, so "Small
     * Wooden House" (18) becomes "Small" over "Wooden House"; shorter titles and titles without a
     * space are unchanged, and a null title throws.
     */
    private String wrapTitle(String title) {
        if (title.length() >= 15) {
            title = title.replaceFirst(" ", "\n");
        }

        return title;
    }

    private void createDialog() {
        Tutorial gameState = Tutorial.getInstance();
        // Tutorial steps 2, 3 and 5 force tabs 2, 1 and 0; any other step keeps the tab set
        // earlier, for example by selectTab().
        switch (gameState.getTutorialStep()) {
            case 2:
                this.currentTab = 2;
                break;
            case 3:
                this.currentTab = 1;
                break;
            case 5:
                this.currentTab = 0;
        }
        // A new catalog is built on every opening, so offers reflect the current game state; items
        // must be non-null because ShopAdapter.getCount() calls size() on it.
        this.catalog = new ShopCatalog();
        this.items = this.catalog.getCategory(this.currentTab).getOffers();
        this.resetSelection();
        this.ownedItems = ServiceLocator.getStorageRegistry().getItems();
        this.dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.shop_view);
        final GridView gridView = (GridView) this.dialog.findViewById(R.id.gridview);
        this.adapter = new ShopDialog.ShopAdapter(c.g().b());
        gridView.setAdapter(this.adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // While the tutorial runs, a click only goes through if it is on position 0 for
                // tabs 0 to 2 and the offer is a BaseOffer whose key equals the tutorial's current
                // item key; a null key, a non-BaseOffer item or a mismatch ends the click.
                if (!Tutorial.getInstance().isCompleted()) {
                    if (ShopDialog.this.currentTab == ShopDialog.tabValues[0] || ShopDialog.this.currentTab == ShopDialog.tabValues[1] || currentTab == ShopDialog.tabValues[2]) {
                        if (position != 0) {
                            return;
                        }
                    }

                    String currentItemKey = Tutorial.getInstance().getCurrentItemKey();
                    if (currentItemKey == null) {
                        return;
                    }

                    BaseOffer offer = null;

                    try {
                        offer = (BaseOffer) ShopDialog.this.items.get(position);
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }

                    if (offer == null) {
                        return;
                    }

                    if (!currentItemKey.equals(offer.getKey())) {
                        return;
                    }
                }
                // Kept so the dismiss listener can reopen the grid at the offer just bought.
                selectedIndex = position;

                // The Runnable reads items when it runs rather than when the cell was clicked, and
                // casts the entry at the captured position to Offer.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        ((Offer) ShopDialog.this.items.get(position)).purchase();
                    }
                });
            }
        });
        // Restores the position saved by the previous dismiss, or 0 after a tab change.
        gridView.setSelection(this.scrollPosition);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ShopDialog.this.resetSelection();
            }

            public void onScrollStateChanged(AbsListView listview, int scrollState) {
            }
        });

        int[] allRBs = new int[]{R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08};

        // Each tab button carries its tab index as tag
        for (int i = 0; i < allRBs.length; ++i) {
            View v = (View) this.dialog.findViewById(allRBs[i]);
            v.setTag(Integer.valueOf(i));
        }

        final TextView emptyText = (TextView) this.dialog.findViewById(R.id.is_empty);
        // Shared by all eight tab buttons; it depends on each button's tag being its tab index, as
        // set in the loop above.
        View.OnClickListener radioButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                int tag = ((Integer) v.getTag()).intValue();
                ShopDialog.this.currentTab = tag;
                ShopDialog.this.items = ShopDialog.this.catalog.getCategory(ShopDialog.this.currentTab).getOffers();
                // Scroll position is reset, and clearCache() empties the position-keyed icon cache
                // and the bound-view set, because positions in the new tab point at different
                // offers.
                ShopDialog.this.scrollPosition = 0;

                ShopDialog.this.adapter.clearCache();
                ShopDialog.this.adapter.notifyDataSetInvalidated();
                gridView.setSelection(ShopDialog.this.scrollPosition);
                // The empty-state text is shown for a null or empty offer list and hidden
                // otherwise; the same test runs once more below for the first tab.
                if (ShopDialog.this.items == null || ShopDialog.this.items.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
        };

        if (this.items == null || this.items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        // The loop binds the shared listener to the tab buttons one by one; once i passes the last
        // one, the branch below finishes the setup and returns, so it runs exactly once.
        int i = 0;
        while (true) {
            if (i >= allRBs.length) {
                RadioGroup groupTabs = (RadioGroup) this.dialog.findViewById(R.id.tabs);
                // Checks the button at index currentTab, so currentTab must lie in 0..7 or the
                // array access throws.
                groupTabs.check(allRBs[this.currentTab]);
                // Tutorial mode makes every tab button unclickable so the player stays on the tab
                // chosen above.
                if (!Tutorial.getInstance().isCompleted()) {
                    for (i = 0; i < allRBs.length; ++i) {
                        RadioButton rb = (RadioButton) this.dialog.findViewById(allRBs[i]);
                        rb.setClickable(false);
                    }
                }

                RadioButton rb = (RadioButton) this.dialog.findViewById(R.id.RB05);

                // The fifth tab's icon depends on the current map: index 1 uses tab_5_2, every
                // other map uses tab_5.
                if (ServiceLocator.getGameController().getCurrentMapIndex() == 1) {
                    rb.setButtonDrawable(R.drawable.tab_5_2);
                } else {
                    rb.setButtonDrawable(R.drawable.tab_5);
                }
                Button closeButton = (Button) this.dialog.findViewById(R.id.but_close);
                // The close button does nothing until the tutorial is completed; after that it
                // cancels, which also triggers the dismiss listener.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Tutorial.getInstance().isCompleted()) {
                            ShopDialog.this.dialog.cancel();
                        }

                    }
                });
                this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {

                        // Saves the clicked position if there is one, else the first visible cell,
                        // and then queues resumeGame().
                        if (ShopDialog.this.selectedIndex != -1) {
                            ShopDialog.this.scrollPosition = ShopDialog.this.selectedIndex;
                        } else {
                            ShopDialog.this.scrollPosition = gridView.getFirstVisiblePosition();
                        }

                        c.g().d().a(new Runnable() {
                            @Override
                            public void run() {
                                ShopDialog.this.resumeGame();
                            }
                        });

                    }
                });
                // Cancel comes from the close button or the back key, and also dismisses the
                // dialog, so both hideShop() and resumeGame() get queued.
                this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        c.g().d().a(new Runnable() {
                            @Override
                            public void run() {
                                hideShop();
                            }
                        });
                    }
                });
                // Runs once the dialog is visible, so the grid's first child exists and can be
                // measured for the tutorial highlight.
                this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        if (!Tutorial.getInstance().isCompleted()) {
                            int[] allRBs = new int[]{R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08};

                            for (int i = 0; i < allRBs.length; ++i) {
                                RadioButton rb = (RadioButton) ShopDialog.this.dialog.findViewById(allRBs[i]);
                                rb.setClickable(false);
                            }

                            int step = gameState.getTutorialStep();
                            e.b();
                            int[] location = new int[2];
                            RelativeLayout cell = (RelativeLayout) gridView.getChildAt(0);
                            // Steps 2, 3 and 5 fill location from the first cell's screen position
                            // and then fall into the default block; any other step reaches it with
                            // location still {0, 0}.
                            switch (step) {
                                case 2:
                                case 3:
                                case 5:
                                    cell.getLocationOnScreen(location);
                                default:
                                    e wp = e.a(location[0], location[1]);
                                    RelativeLayout shopWindow = (RelativeLayout) ShopDialog.this.dialog.findViewById(R.id.shop_window);
                                    float height = (float) cell.getHeight();
                                    float width = (float) cell.getWidth();
                                    ImageView imageView = new ImageView(c.g().b());
                                    imageView.setImageResource(R.drawable.tutorial_shop_light);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    ((RelativeLayout) cell.findViewById(R.id.relativeLayout1)).addView(imageView, new ViewGroup.LayoutParams(-1, -1));
                                    ShopDialog.this.addTutorialHighlight(wp, shopWindow, height, width);
                                    // Blocks scrolling of the grid during the tutorial
                                    gridView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return 2 == event.getAction();
                                        }
                                    });
                                    if (!Tutorial.getInstance().isCompleted()) {
                                        // Clears the dim amount and FLAG_DIM_BEHIND (value 2) so
                                        // the game stays fully visible behind the tutorial shop.
                                        WindowManager.LayoutParams params = ShopDialog.this.dialog.getWindow().getAttributes();
                                        params.dimAmount = 0.0F;
                                        ShopDialog.this.dialog.getWindow().setAttributes(params);
                                        ShopDialog.this.dialog.getWindow().clearFlags(2);
                                        if (!Tutorial.getInstance().isCompleted()) {
                                            // The annotation text key is built from the step, so
                                            // step 3 looks up "tutor_step_3_annotation_shop";
                                            // analytics then records 5, 15 or 9 for steps 2, 3 or
                                            // 5.
                                            String message = IslandGameManager.localize(String.format("tutor_step_%s_annotation_shop", new Object[]{Integer.valueOf(Tutorial.getInstance().getTutorialStep())}));
                                            Tutorial.getInstance().showAnnotation(message, ShopDialog.this.dialog, 85, 0, 0, 0, 5, 330, 160, R.id.shop_window, 0.0F, 0.0F, false);
                                            switch (step) {
                                                case 2:
                                                    Analytics.getInstance().trackTutorialStep(5);
                                                    break;
                                                case 3:
                                                    Analytics.getInstance().trackTutorialStep(15);
                                                    break;
                                                case 5:
                                                    Analytics.getInstance().trackTutorialStep(9);
                                            }
                                        }
                                    }
                            }
                        }

                    }
                });
                // Back-key cancel is disabled during the tutorial, matching the inert close
                // button.
                if (!Tutorial.getInstance().isCompleted()) {
                    this.dialog.setCancelable(false);
                }

                this.dialog.show();
                return;
            }

            RadioButton v = (RadioButton) this.dialog.findViewById(allRBs[i]);
            v.setOnClickListener(radioButtonListener);
            ++i;
        }
    }

    /**
     * -1 marks "no selection", which the dismiss listener checks.
     */
    private void resetSelection() {
        this.selectedIndex = -1;
    }

    /**
     * Returns whether the offer's key is marked new. It is always false for tabs 4 and 7, for
     * non-BaseOffer items, and for positions past the end of the list.
     */
    private boolean isNewBuilding(int i) {
        if (this.currentTab != ShopDialog.tabCategoryA && this.currentTab != tabCategoryC && i < this.items.size()) {
            Offer offer = (Offer) this.items.get(i);
            if (offer instanceof BaseOffer) {
                BaseOffer bo = (BaseOffer) offer;
                return ServiceLocator.getStorageRegistry().isNew(bo.getKey());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Plays the click sound and posts "ActionHideShop" with no sender or data; the listeners for
     * that name decide how the shop closes.
     */
    private void hideShop() {
        SoundPlayer.play(R.raw.mouse_click);
        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
    }

    /**
     * Requires createDialog to have run, since it uses catalog, adapter and dialog; it reloads
     * currentTab, resets the scroll position and checks the matching tab button.
     */
    public void refresh() {
        this.items = this.catalog.getCategory(this.currentTab).getOffers();
        this.scrollPosition = 0;
        this.adapter.clearCache();
        this.adapter.notifyDataSetInvalidated();
        RadioGroup groupTabs = (RadioGroup) this.dialog.findViewById(R.id.tabs);
        int[] allRBs = new int[]{R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08};
        groupTabs.check(allRBs[this.currentTab]);

    }

    /**
     * While shown the open dialog switches tabs in place; otherwise show() builds it, and
     * createDialog starts on this tab unless a tutorial step overrides it.
     */
    public void selectTab(int tabIndex) {
        this.setCurrentTab(tabIndex);
        if (this.shown) {
            this.refresh();
        } else {
            this.show();
        }
    }

    public void setCurrentTab(int tabIndex) {
        this.currentTab = tabIndex;
    }

    /**
     * Width is capped at 200 before being added to wp.a, so a cell 250 wide and 290 high with wp
     * at (40, 100) gives margins left 240 and top 200 (100 + 290 / 2.9).
     */
    private void addTutorialHighlight(e wp, RelativeLayout shopWindow, float height, float width) {
        RelativeLayout fullScreenLayout = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        fullScreenLayout.setLayoutParams(lp);
        RelativeLayout rel1 = new RelativeLayout(c.a);
        lp = new RelativeLayout.LayoutParams(-2, -2);
        if (width > 200.0F) {
            width = 200.0F;
        }
        lp.leftMargin = (int) (wp.a + width);
        lp.topMargin = (int) (wp.b + height / 2.9);
        rel1.setLayoutParams(lp);
        fullScreenLayout.addView(rel1, lp);
        shopWindow.addView(fullScreenLayout, fullScreenLayout.getLayoutParams());
        // The arrow is built from the dialog, a 90 angle and the positioned layout; the instance
        // is not kept.
        new TutorialArrow(this.dialog, 90.0F, rel1);
    }

    /**
     * Binds offers from the enclosing dialog's items list to shop_cell views, caching decoded
     * bitmaps behind SoftReferences so they are decoded again only after they are collected.
     */
    public class ShopAdapter extends BaseAdapter {
        private Context context;
        /**
         * Keyed by position only, so it is valid for one tab's list and must be cleared whenever
         * items changes.
         */
        HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
        /**
         * Views bound since the last clearCache; only these may skip rebinding in getView.
         */
        private HashSet<View> boundViews = new HashSet<>();
        SoftReference<Bitmap> dollarBitmap;
        SoftReference<Bitmap> piastrBitmap;
        SoftReference<Bitmap> checkBitmap;
        SoftReference<Bitmap> lockBitmap;

        public ShopAdapter(Context c) {
            this.context = c;
        }

        public int getCount() {
            return ShopDialog.this.items.size();
        }

        /**
         * Returns null and id 0; the click handler reads items directly instead of going through
         * these.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        public void clearCache() {
            this.bitmapCache.clear();
            this.boundViews.clear();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                view = inflater.inflate(R.layout.shop_cell, parent, false);
            } else {
                view = convertView;
                // The tag holds the tab in the high bits and the position in the low bits
                Integer tag = (Integer) convertView.getTag();
                // A reused cell whose tag already equals this tab and position, and which was bound
                // since the last clearCache, is returned without rebinding. The tag packs the tab
                // above bit 16 and the position below it, so tab
                // 3 and position 5 give 0x30005 (196613). Positions must stay under 65536 or they
                // run into the tab bits.
                if (tag != null && tag.intValue() == (ShopDialog.this.currentTab << 16 | position) && this.boundViews.contains(view)) {
                    return view;
                }
            }

            view.setTag(Integer.valueOf(ShopDialog.this.currentTab << 16 | position));
            this.boundViews.add(view);
            boolean flag = false;
            TextView nameTextCtrl = (TextView) view.findViewById(R.id.label_name);
            TextView priceTextCtrl = (TextView) view.findViewById(R.id.label_price);
            ImageView img = (ImageView) view.findViewById(R.id.image);
            ImageView img2 = (ImageView) view.findViewById(R.id.image_left_top_corner);
            ImageView priceTypeImg = (ImageView) view.findViewById(R.id.price_type);
            ImageView newBuildingsImg = (ImageView) view.findViewById(R.id.newBuildingIcon);
            boolean isNew = ShopDialog.this.isNewBuilding(position);
            if (isNew) {
                newBuildingsImg.setVisibility(View.VISIBLE);
            } else {
                newBuildingsImg.setVisibility(View.GONE);
            }

            // Price type 1 shows the award price with the dollar icon, 2 the cash price with the
            // piastre icon, and 0 the buy text with no icon.
            int priceType = 1;
            Offer offer = (Offer) ShopDialog.this.items.get(position);
            TextView countTextCtrl = (TextView) view.findViewById(R.id.item_count);
            countTextCtrl.setVisibility(View.INVISIBLE);
            int priceFlags = offer.getPriceFlags();
            // Bit 2 picks cash, so flags 3 give type 2 while flags 1 keep type 1.
            if ((priceFlags & 2) == 2) {
                priceType = 2;
            }

            // An offer with both prices at 0 becomes type 0 whatever its flags are.
            if (offer.getPriceAward() == 0 && offer.getPriceCash() == 0) {
                priceType = 0;
            }

            nameTextCtrl.setText(ShopDialog.this.wrapTitle(offer.getTitle()));
            String priceText;
            switch (priceType) {
                case 1:
                    priceText = CommonUtils.formatNumberSpaced(offer.getPriceAward());
                    break;
                case 2:
                    priceText = CommonUtils.formatNumberSpaced(offer.getPriceCash());
                    break;
                default:
                    priceText = c.a.getString(R.string.buttonBuyText);
            }

            priceTextCtrl.setText(priceText);
            ImageView bgImage = (ImageView) view.findViewById(R.id.image_right_bottom_corner);
            // A positive corner icon id shows the sale badge and loads it through loadSaleBitmap;
            // an id of 0 or less hides it.
            flag = offer.getCornerIconId() > 0;
            if (flag) {
                bgImage.setVisibility(View.VISIBLE);
            } else {
                bgImage.setVisibility(View.GONE);
            }

            if (flag) {
                Bitmap bg = ShopDialog.this.loadSaleBitmap(offer.getCornerIconId());
                if (bg != null) {
                    bgImage.setImageBitmap(bg);
                }
            }

            // An IOException from any asset open skips the rest of this block, and the view is
            // still returned with the text fields already set.
            try {
                Bitmap priceTypeBitmap = null;
                priceTypeImg.setVisibility(View.VISIBLE);
                switch (priceType) {
                    case 1:
                        if (this.dollarBitmap != null) {
                            priceTypeBitmap = this.dollarBitmap.get();
                        }

                        if (priceTypeBitmap == null) {
                            priceTypeBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("dollarsSmall.png"));
                            this.dollarBitmap = new SoftReference<>(priceTypeBitmap);
                        }
                        break;
                    case 2:
                        if (this.piastrBitmap != null) {
                            priceTypeBitmap = this.piastrBitmap.get();
                        }

                        if (priceTypeBitmap == null) {
                            priceTypeBitmap = BitmapFactory.decodeStream(c.a.getAssets().open("piastrSmall.png"));
                            this.piastrBitmap = new SoftReference<>(priceTypeBitmap);
                        }
                        break;
                    default:
                        priceTypeImg.setVisibility(View.GONE);
                }

                priceTypeImg.setImageBitmap(priceTypeBitmap);
                boolean isBuilt = offer.isBuilt();
                boolean isLocked = offer.isLocked();
                Bitmap bitmap = null;

                // Lock takes precedence over built; when neither holds the bitmap stays null,
                // which clears the corner image left over from a reused cell.
                if (isLocked) {
                    if (this.lockBitmap != null) {
                        bitmap = this.lockBitmap.get();
                    }

                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("build_lock.png"));
                        this.lockBitmap = new SoftReference<>(bitmap);
                    }
                } else if (isBuilt) {
                    if (this.checkBitmap != null) {
                        bitmap = this.checkBitmap.get();
                    }

                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("build_check.png"));
                        this.checkBitmap = new SoftReference<>(bitmap);
                    }
                }

                img2.setImageBitmap(bitmap);

                Bitmap iconBitmap = null;
                // Icons are cached per position and decoded again when the soft reference has been
                // cleared.
                SoftReference<Bitmap> cached = this.bitmapCache.get(Integer.valueOf(position));
                if (cached != null) {
                    iconBitmap = cached.get();
                }

                if (iconBitmap == null) {
                    iconBitmap = CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(offer.getIconName()));
                    cached = new SoftReference<>(iconBitmap);
                    this.bitmapCache.put(Integer.valueOf(position), cached);
                }

                img.setImageBitmap(iconBitmap);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return view;
        }
    }
}
