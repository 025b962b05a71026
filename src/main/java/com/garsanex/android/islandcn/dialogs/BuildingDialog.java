/*
 * Builds and shows a modal upgrade panel for one building. The static show uses sOpen to refuse a
 * second panel, then posts construction of the panel. The constructor fills an info list from
 * createInfoRow (cost, upgrade time after active bonuses, cash capacity, experience, energy, staff
 * and specialist rows, payout time) and a horizontal strip of required-resource cells through
 * refreshResources and createResourceCell. The Upgrade button runs build, which either upgrades at
 * once or checks requirements in tryBuild; a requested upgrade clears building and dismisses. The
 * dismiss handler clears sOpen and unregisters updateListener, which otherwise rebuilds the
 * resource strip on each "NotifyUpdateWindows" notification, and tutorial state decides which
 * buttons show and whether an arrow points at the upgrade button.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.CraftBuilding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.cocos2d.c.d;
import org.cocos2d.g.c;
import org.cocos2d.l.e;

public class BuildingDialog {
    /**
     * Set by show before the panel is built and cleared by the dismiss handler or by several
     * tutorial branches of the show listener; while it is true, show calls are ignored.
     */
    private static boolean sOpen = false;
    /**
     * Set to null once an upgrade has been requested, so later calls to build and refreshResources
     * do nothing; showEnchantSlots also returns early on null.
     */
    private Building building;
    private Dialog dialog;
    private ResourceManager storage;
    /**
     * Registered at the end of the constructor and removed on dismiss; removing it keeps
     * refreshResources from rebuilding views of a dialog that is already closed.
     */
    private NotificationListener updateListener;

    /**
     * Converts the layout constants below to pixels, e.g. 120 * 2.0 = 240 px minimum height on a
     * density-2 screen.
     */
    float density;

    private LinearLayout resourcesLayout;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    private final HorizontalScrollView scrollView;
    private LinearLayout infoLayout;

    /**
     * Reads building data, fills every section, wires the buttons and listeners, then shows the
     * dialog; show runs it inside a posted Runnable after setting sOpen.
     */
    public BuildingDialog(Building building, final CraftBuilding.CraftCallback callback) {
        storage = ServiceLocator.getSessionInfo().getResources();
        density = c.g().b().getResources().getDisplayMetrics().density;
        this.building = building;
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Clearing sOpen here is what lets the next show call open a panel, and removing
                // updateListener stops notifications from reaching this closed dialog.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        sOpen = false;
                        NotificationCenter.getInstance().removeListener(updateListener);
                        c.g().q();
                        d.b().a(true);
                    }
                });
            }
        });
        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does nothing until the tutorial is completed, so the player
                // cannot leave the panel mid-tutorial this way.
                if (!Tutorial.getInstance().isCompleted()) {
                    return;
                }
                SoundPlayer.play(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        // Only two keys of this map are read: "piastres", which picks the icon of the max-cash
        // row, and "size".
        HashMap<String, Object> data = ServiceLocator.getStorageRegistry().getBuilding(this.building.getId());
        boolean usePiastres = data.containsKey("piastres");
        ((GridView) dialog.findViewById(R.id.gridView1)).setVisibility(View.GONE);
        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
        LinearLayout actionLayout = (LinearLayout) dialog.findViewById(R.id.actions_layout);
        actionLayout.setVisibility(View.GONE);
        RelativeLayout tapLayout = (RelativeLayout) dialog.findViewById(R.id.arrow_container);
        tapLayout.setVisibility(View.GONE);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        // A building at its last level (canUpgrade false, like the small house) gets the dialog
        // without its upgrade offer: no level and price rows and no Upgrade button.
        boolean canUpgrade = this.building.canUpgrade();
        buttonLayout.setVisibility(canUpgrade ? View.VISIBLE : View.GONE);
        RelativeLayout info_text_image_layout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
        TextView reqText = (TextView) dialog.findViewById(R.id.requirements);

        // With upgrade resources the requirements caption appears and the text-and-image block
        // gets a minimum height of 120 dp.
        if (this.building.hasUpgradeResources()) {
            reqText.setVisibility(View.VISIBLE);
            info_text_image_layout.setMinimumHeight((int) (120 * density));
        }

        RelativeLayout R_all_layout = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        // The bottom padding is replaced with 55 dp whatever the layout file sets; left, top and
        // right padding are kept.
        R_all_layout.setPadding(R_all_layout.getPaddingLeft(), R_all_layout.getPaddingTop(), R_all_layout.getPaddingRight(), (int) (55.0 * density));

        RelativeLayout sizeLayout = (RelativeLayout) dialog.findViewById(R.id.sizeLayout);
        // INVISIBLE keeps the block's space in the layout, unlike GONE used for the views above.
        sizeLayout.setVisibility(View.INVISIBLE);
        ImageView sizeImage = (ImageView) dialog.findViewById(R.id.sizeImage);
        TextView sizeText = (TextView) dialog.findViewById(R.id.sizeText);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(IslandGameManager.localize(this.building.getId()));

        if (this.building.getIcon() != null) {
            try {
                // Any failure while opening or decoding the icon is printed and the image view
                // keeps its layout default.
                String type = this.building.getId();
                // The admin building shows the icon of its next level
                if (type.equals("admin")) {
                    AdminBuilding adminBuilding = (AdminBuilding) this.building;
                    type = adminBuilding.getNextLevelName();
                }
                imageView.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(type)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A footprint size of 3 gives the text "3x3"; a size of 0 or less leaves the size image
        // and text untouched.
        int size = CommonUtils.toInt(data.get("size"));
        if (size > 0) {
            sizeImage.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/building/size.png"));
                sizeImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e("Building", "icon item lost");
            }
            sizeText.setText(String.valueOf(size) + "x" + String.valueOf(size));
        }

        Activity _context = c.g().b();

        TextView levelTextView;
        View itemView;
        String valueText;

        // The format takes the next level, e.g. upgrade level 2 gives 3.
        valueText = String.format(IslandGameManager.localize("canUpgradeTextShort"), building.getUpgradeLevel() + 1);

        levelTextView = new TextView(_context);
        levelTextView.setTextColor(Color.parseColor("#733600"));
        levelTextView.setTypeface(null, Typeface.BOLD);
        levelTextView.setText(valueText);

        // price first holds the upgrade cost and is reused below to hold the upgrade time.
        int price = building.getUpgradeCost();

        String title2 = IslandGameManager.localize("priceMoney1ComplexTextCaption");
        String value = String.format(IslandGameManager.localize("priceMoney1ComplexTextValue"), CommonUtils.formatNumberSpaced((long) price));
        itemView = createInfoRow(title2, value, "cash.png");
        // Both rows are built in any case but only added when the building can still be upgraded.
        if (canUpgrade) {
            infoLayout.addView(levelTextView);
            infoLayout.addView(itemView);
        }

        // The time row appears only below the maximum level.
        if (building.getUpgradeLevel() < building.getMaxUpgradeLevel()) {
            valueText = IslandGameManager.localize("upgradeTimeComplexTextValue");
            title2 = IslandGameManager.localize("upgradeTimeComplexTextCaption");

            // Bonus totals arrive as percents and are divided by 100; each applicable bonus scales
            // the running value and then subtracts its flat amount, so they compound. Example:
            // time 1000, energy bonus 20% and 50 gives 1000 * 0.8 - 50 = 750, then a 10% global
            // bonus gives 750 * 0.9 = 675.
            price = building.getUpgradeTime();
            int add = 0;
            float mult = 0;
            if (building.getEnergyUse() > 0) {
                add = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_upgrade_time_energy_building_buff", "add");
                mult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_upgrade_time_energy_building_buff", "mult") / 100f;

                price = (int) (price * (1f - mult)) - add;
            }

            int add1 = 0;
            float mult1 = 0f;

            if (building.getId().equals("admin")) {
                add1 = ServiceLocator.getDataStore().getActiveBonusTotalByType("decrease_admin_upgrade_time_buff", "add");
                mult1 = ServiceLocator.getDataStore().getActiveBonusTotalByType("decrease_admin_upgrade_time_buff", "mult") / 100f;

                price = (int) (price * (1f - mult1)) - add1;
            }

            int add2 = 0;
            float mult2 = 0f;

            // The global bonus applies to every building; add2 stays 0, so only its percent part
            // counts.
            mult2 = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_upgrade_time_building_buff", "mult") / 100f;

            price = (int) (price * (1f - mult2)) - add2;

            value = String.format(valueText, CommonUtils.formatDuration(price));
            // The row is drawn green and bold when any nonzero bonus affected the time; add2 is
            // left out since it is always 0.
            if (add == 0 && mult == 0 && mult2 == 0 && add1 == 0 && mult1 == 0)
                itemView = createInfoRow(title2, value, "constract_time.png", false);
            else
                itemView = createInfoRow(title2, value, "constract_time.png", true);
            infoLayout.addView(itemView);
        }

        TextView afterImPrSepTitle = new TextView(_context);
        afterImPrSepTitle.setTextColor(Color.parseColor("#733600"));
        afterImPrSepTitle.setTypeface(null, Typeface.BOLD);
        // Without a resource strip the caption gets a leading newline, adding a blank line above
        // it.
        if (this.building.hasUpgradeResources()) {
            afterImPrSepTitle.setText(IslandGameManager.localize("afterImproveTextTitle"));
        } else {
            afterImPrSepTitle.setText("\n" + IslandGameManager.localize("afterImproveTextTitle"));
        }
        infoLayout.addView(afterImPrSepTitle);

        // The cash row appears only when current capacity is positive and grows at the next level;
        // e.g. 1000 now and 1500 next shows 1000 followed by a green bold " +500".
        int currentCash = building.getMaxCash(building.getUpgradeLevel());
        if (currentCash > 0) {
            int diff = building.getMaxCash(building.getUpgradeLevel() + 1) - currentCash;
            if (diff > 0) {
                String image = usePiastres ? "cash_piaster.png" : "cash.png";
                title2 = IslandGameManager.localize("maxCashComplexTextMoney1Caption");
                String current = CommonUtils.formatNumberSpaced((long) currentCash);
                String diffStr = CommonUtils.formatNumberSpaced((long) diff);

                String text = String.valueOf(current) + "<b><font color = #0E760E>" + " +" + diffStr + "</font></b>";

                itemView = createInfoRow(title2, text, image);
                infoLayout.addView(itemView);
            }
        }

        // The experience bonus raises only the next level's collect experience: next 100, bonus
        // 10% and 5 gives 100 * 1.1 + 5 = 115, and with current 90 the shown gain is 25.
        int expAdd = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_exp_for_build_and_upgrade_buff", "add");
        float expMult = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_exp_for_build_and_upgrade_buff", "mult") / 100f;
        int currentPayExp = building.getPayExp();
        int nextPayExp = building.getCollectExp(building.getUpgradeLevel() + 1);
        if (expAdd > 0 || expMult > 0) {
            nextPayExp = (int) (nextPayExp * (1 + expMult)) + expAdd;
        }
        int diff = nextPayExp - currentPayExp;

        // This row needs positive current experience and a positive gain, and is skipped for
        // buildings that use energy or hide pay experience.
        if (currentPayExp > 0 && diff > 0 && building.getEnergyUse() <= 0 && !building.isPayExpHidden()) {
            valueText = IslandGameManager.localize("payExpComplexTextValue");
            title2 = IslandGameManager.localize("payExpComplexTextCaption");
            String value1 = String.format(valueText, currentPayExp);
            String value2 = String.format(valueText, diff);
            // Without a bonus only the gain is green; with one the whole value is green to mark
            // the bonus.
            if (expAdd <= 0 && !(expMult > 0)) {
                value = String.valueOf(value1) + "<b><font color = #0E760E>" + " +" + value2 + "</font></b>";
            } else
                value = "<b><font color = #0E760E>" + value1 + " +" + value2 + "</font></b>";

            itemView = createInfoRow(title2, value, "pay_exp.png");
            infoLayout.addView(itemView);
        }

        if (building.getUpgradeExp() > 0) {
            // Computed even without a bonus, where it equals the plain upgrade experience;
            // nextPayExp is reused here as the shown total.
            nextPayExp = (int) (building.getUpgradeExp() * (1 + expMult)) + expAdd;

            valueText = IslandGameManager.localize("experienceComplexTextValue");
            title2 = IslandGameManager.localize("upgradeExpComplexTextCaption");
            String value1 = String.format(valueText, nextPayExp);

            if (expAdd <= 0 && !(expMult > 0))
                value = value1;
            else
                value = "<b><font color = #0E760E>" + value1 + "</font></b>";

            itemView = createInfoRow(title2, value, "exp.png");
            infoLayout.addView(itemView);
        }

        // The energy row appears only for buildings that already produce energy.
        int currentPower = building.getEnergyProduction();
        int nextPowerTotal = building.getUpgradeEnergyTotal();

        if (currentPower > 0) {
            valueText = IslandGameManager.localize("energyUseComplexTextValue");
            title2 = IslandGameManager.localize("energyUseComplexTextCaption");
            String.format(valueText, currentPower);
            String value2 = String.format(valueText, nextPowerTotal);
            value = String.valueOf(currentPower) + "<b><font color = #0E760E>" + " +" + value2 + "</font></b>";

            itemView = createInfoRow(title2, value, "energy_use.png");
            infoLayout.addView(itemView);
        }
        // The instanceof check guards the AdminBuilding casts below.
        if (building.getId().equals("admin") && building instanceof AdminBuilding) {
            int upgradeLevel = building.getUpgradeLevel();
            int nextLevelStaff = ((AdminBuilding) building).getStaffCount(upgradeLevel + 1);

            valueText = IslandGameManager.localize("staffUseComplexTextValue");
            title2 = IslandGameManager.localize("staffUseComplexTextCaption");
            String value1 = String.format(valueText, ServiceLocator.getCounterSource().getTotalStaff());

            // Shows the player's current total staff followed by the staff of the next level in
            // green.
            value1 = ServiceLocator.getCounterSource().getTotalStaff() + "<b><font color = #0E760E>" + " +" + String.format(valueText, nextLevelStaff) + "</font></b>";
            itemView = createInfoRow(title2, value1, "staff.png");
            infoLayout.addView(itemView);

            // The town hall hires the specialists: a row for each type of buff names the one at
            // work, else the first of its type, and opens the choice of that type.
            final AdminBuilding townHall = (AdminBuilding) building;
            // The TreeSet keeps one row per buff type, however many buff names share it, and lists
            // the types in sorted order.
            TreeSet<String> buffTypes = new TreeSet<String>();
            for (String name : ((HashMap<String, Object>) ServiceLocator.getFallbackProvider().getValue("buffs")).keySet())
                buffTypes.add(BuffManager.getBuffType(name));
            for (final String type : buffTypes) {
                // An empty result means no specialist of this type is hired; the fallback takes
                // the first key of the first sorted entry, so get(0) needs that list to be
                // non-empty.
                String hired = ServiceLocator.getSessionInfo().getBuffs().findBuffByType(type);
                if (hired.length() == 0)
                    hired = ((HashMap<String, Object>) BuffManager.getSortedBuffsOfType(type).get(0)).keySet().iterator().next();
                itemView = createInfoRow(IslandGameManager.localizeId(R.string.buff_employee_block_title), IslandGameManager.localize(hired + "_specialist"), "staff.png");
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(R.raw.mouse_click);
                        // type is captured per row, so each row opens the choice for its own type;
                        // confirming adds a bubble on the town hall.
                        BuffSelectDialog.show(type, new WindowUtils.Callback() {
                            @Override
                            public void onConfirm() {
                                townHall.addBuffBubble();
                            }
                        });
                    }
                });
                infoLayout.addView(itemView);
            }
        }
        if (building.usesPiastres()) {
            // Shows the current payout time with the time saved at the next level, e.g. 3600 now
            // and 3000 next shows the formatted 3600 and a green " -" with the formatted 600.
            int paytime = building.getPayTime(building.getUpgradeLevel());
            int paytimeInc = paytime - building.getPayTime(building.getUpgradeLevel() + 1);

            title2 = IslandGameManager.localize("cashEstimatedComplexTextCaption");
            String value1 = CommonUtils.formatDuration(paytime);
            String value2 = CommonUtils.formatDuration(paytimeInc);
            value = String.valueOf(value1) + "<b><font color = #0E760E>" + " -" + value2 + "</font></b>";
            itemView = createInfoRow(title2, value, "cash_estimated.png");
            infoLayout.addView(itemView);
        }

        // These views must be found before refreshResources, which writes to resourcesLayout and
        // scrollView.
        resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLayout);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);

        refreshResources();

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft(scrollView);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollRight(scrollView);
            }
        });

        // The strip starts at scroll 0, so the left arrow starts grayed with a zero-saturation
        // filter.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
        arrowLeft.setColorFilter(grayFilter);
        // After a drag the arrows are recolored: left gray at scroll 0, right gray when the
        // visible edge reaches first-cell width times cell count, which takes all cells as equal
        // width. Returning false leaves scrolling to the scroll view itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (resourcesLayout.getChildCount() > 0)
                    if (scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(grayFilter);
                        arrowRight.setColorFilter(null);
                    } else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (resourcesLayout.getChildAt(0).getWidth() * resourcesLayout.getChildCount())) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(grayFilter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                return false;
            }
        });

        TextView infoTextView = (TextView) dialog.findViewById(R.id.textView6);
        infoTextView.setText(IslandGameManager.localize("actionUpgradeHint"));


        ((Button) dialog.findViewById(R.id.build_but)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // callback.onComplete runs after build returns, whether or not an upgrade was
                // requested.
                build();
                if(callback != null)
                    callback.onComplete();
            }
        });

        ((Button) dialog.findViewById(R.id.cancel_but)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        RelativeLayout button2_layout = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
        // The second button is hidden while the tutorial is not completed.
        if(!Tutorial.getInstance().isCompleted())
            button2_layout.setVisibility(View.GONE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs after the dialog is shown, when info_text_image_layout has a measured
                // height to copy to imageView2.
                RelativeLayout info_text_image_layout = (RelativeLayout)BuildingDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageView2 =(ImageView)BuildingDialog.this.dialog.findViewById(R.id.imageView2);
                ViewGroup.LayoutParams layoutImParams = imageView2.getLayoutParams();
                layoutImParams.height = info_text_image_layout.getHeight();

                if(!Tutorial.getInstance().isCompleted())
                {
                    int tutorialStep = Tutorial.getInstance().getTutorialStep();

                    // Outside tutorial step 4, and at step 7 unless the building status is 5, the
                    // panel stays open as usual but sOpen is cleared here, so show is not blocked
                    // by it.
                    if (tutorialStep == 7 && BuildingDialog.this.building.getStatus() != 5) {
                        d.b().a(true);
                        sOpen = false;
                    } else if (tutorialStep == 4) {
                        // Step 4 guides only the hotdog stand or pier; any other building returns
                        // early.
                        if(!BuildingDialog.this.building.getId().equals("hotdog") && !BuildingDialog.this.building.getId().equals("pier"))
                        {
                            d.b().a(true);
                            sOpen = false;
                            return;
                        }
                        e.b();

                        // A building in state 4 also leaves the tutorial guidance out.
                        if (building.getState() == 4){
                            d.b().a(true);
                            sOpen = false;
                            return;
                        }

                        // Cancel by back press is disabled and the dim behind the window removed,
                        // so the scene stays visible while the arrow and annotation guide the
                        // player.
                        BuildingDialog.this.dialog.setCancelable(false);
                        WindowManager.LayoutParams lp = BuildingDialog.this.dialog.getWindow().getAttributes();
                        lp.dimAmount = 0.0f;
                        BuildingDialog.this.dialog.getWindow().setAttributes(lp);
                        BuildingDialog.this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        RelativeLayout buttonLayoutt = (RelativeLayout) BuildingDialog.this.dialog.findViewById(R.id.buttonLayout);
                        RelativeLayout relativeLayout = (RelativeLayout) BuildingDialog.this.dialog.findViewById(R.id.root);

                        e.b();
                        // The arrow is placed at the upgrade button block's screen position, moved
                        // 90 dp to the left through dx.
                        int[] location = new int[2];
                        buttonLayoutt.getLocationOnScreen(location);
                        e arrowPos = e.a(location[0] , location[1]);

                        float dy = 0, dx = -90*density;

                        showTutorialArrow(arrowPos, relativeLayout, dy, dx);

                        // For step 4 this gives the key "tutor_step_4_annotation_3".
                        String localizedKey = String.format("tutor_step_%s_annotation_3",tutorialStep);

                        Tutorial.getInstance().showAnnotation(IslandGameManager.localize(localizedKey), BuildingDialog.this.dialog, Gravity.TOP | Gravity.RIGHT, 0, 0, 0, 0, 330, 160, R.id.root, 0, 0, false);
                        Analytics.getInstance().trackTutorialStep(21);

                    } else {
                        d.b().a(true);
                        sOpen = false;
                    }
                }
            }
        });

        // Each "NotifyUpdateWindows" notification rebuilds the resource strip so owned counts stay
        // current, e.g. after a purchase.
        updateListener = new NotificationListener("NotifyUpdateWindows") {

            @Override
            public void onNotification(Object arg0, Object arg1) {
                refreshResources();
            }
        };

        NotificationCenter.getInstance().addListener(updateListener);

        // Enchant slots are filled before show so they appear with the first frame.
        showEnchantSlots();
        dialog.show();
    }

    /**
     * Puts the building's enchant slots into their cells: an enchant shows its name, a free slot
     * opens the choice of the player's enchants for it, and a locked slot shows nothing.
     */
    private void showEnchantSlots() {
        // A null building or building without slots leaves the enchant cells as they are.
        final Building.Slots slots = building == null ? null : building.getSlots();
        if (slots == null)
            return;
        ((ViewGroup) dialog.findViewById(R.id.enchantCellLayout)).removeAllViews();
        ((ViewGroup) dialog.findViewById(R.id.enchantCellLayout2)).removeAllViews();
        // Both containers are emptied first so a rerun from onEnchantApplied does not duplicate
        // cells in them.
        for (int i = 0; i < slots.getCapacity(); i++) {
            if (slots.isNull(i))
                continue;
            // The loop index is copied to a final local so the click handler sees this slot's
            // index.
            final int index = i;
            Button cell = new Button(c.g().b());
            cell.setText(slots.isEmpty(i) ? IslandGameManager.localizeId(R.string.emptyWord) : storage.getLocalizedName(slots.getName(i)));
            ((ViewGroup) dialog.findViewById(slots.getCellId(i))).addView(cell);
            if (slots.isEmpty(i))
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(R.raw.mouse_click);
                        ChooseEnchantWindow.show(building, index, new EnchantWindow.Callback() {
                            @Override
                            public void onEnchantApplied() {
                                showEnchantSlots();
                            }
                        });
                    }
                });
        }
    }

    /**
     * sOpen is set before the post, so taps that arrive before the panel is built are ignored.
     */
    public static void show(final Building building, final CraftBuilding.CraftCallback callback) {
        if (!sOpen) {
            sOpen = true;
            d.b().a(false);
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingDialog(building,callback);
                }
            });
        }
    }

    private View createInfoRow(String title, String value, String image) {
        return createInfoRow(title, value, image, false);
    }

    /**
     * value is parsed as HTML so the green font tags render; highlight recolors the whole value
     * green and bold. The -5 dp top margin (-10 px at density 2) pulls rows closer, and a missing
     * icon is logged with the image left empty.
     */
    private View createInfoRow(String title, String value, String icon, boolean highlight) {

        LayoutInflater li = (LayoutInflater) c.g().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemLayout = (RelativeLayout) li.inflate(R.layout.building_view_item_cell, null, false);


        TextView itemCaption = (TextView) itemLayout.findViewById(R.id.item_caption);
        ImageView imageView = (ImageView) itemLayout.findViewById(R.id.item_image);
        TextView itemValue = (TextView) itemLayout.findViewById(R.id.item_value);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, CommonUtils.toInt(Float.valueOf(-5 * density)), 0, 0);
        itemLayout.setLayoutParams(params);

        itemValue.setText(Html.fromHtml(value));

        if (highlight) {
            itemValue.setTextColor(Color.parseColor("#0E760E"));
            itemValue.setTypeface(null, Typeface.BOLD);
        }

        itemCaption.setText(title);


        try {
            Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/building/" + icon));
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        return itemLayout;
    }

    /**
     * Builds one requirement cell: short of the amount shows red "owned/required", e.g. "3/5",
     * otherwise green "owned pcs". Tapping a short cell buys the shortfall (2 here); otherwise it
     * opens item info. owned is captured at creation, so refreshResources rebuilds cells to update
     * it.
     */
    private View createResourceCell(final String resourceName, final int requiredCount) {

        LayoutInflater li = (LayoutInflater) c.g().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout cell = (RelativeLayout) li.inflate(R.layout.building_resource_cell, null, false);

        ImageView Empty_imageView = (ImageView) cell.findViewById(R.id.npcEmpty);
        final ImageView imageView = (ImageView) cell.findViewById(R.id.resourceIcon);
        TextView countText = (TextView) cell.findViewById(R.id.countText);
        TextView resourceDesc = (TextView) cell.findViewById(R.id.resourceDesc);

        try {
            Empty_imageView.setBackgroundResource(R.drawable.npc_icon_empty);
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        building.getUpgradeLevel();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(c.a.getAssets().open("icons/" + storage.getIconPath(resourceName)));
            imageView.setImageBitmap(bitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }
        resourceDesc.setText(IslandGameManager.localize(storage.getNameKey(resourceName)));

        final int owned = (int) storage.getCount(resourceName);

        String value;

        if (owned < requiredCount) {
            value = String.valueOf(owned) + "/" + String.valueOf(requiredCount);
            countText.setTextColor(Color.argb(255, 220, 20, 60));
        } else {
            value = String.valueOf(owned) + " " + IslandGameManager.localizeId(R.string.soc_pcsText);
            countText.setTextColor(Color.argb(255, 0, 153, 0));
        }

        countText.setText(value);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requiredCount > owned) {
                    buyResource(resourceName, requiredCount - owned);
                } else {
                    WindowUtils.showItemInfo(resourceName);
                }
            }
        });
        return cell;
    }

    /**
     * Once buyResource sets this, every later buy tap in this dialog returns at once.
     */
    boolean resourceUnavailable = false;

    /**
     * Loads game data on each call, looks up the resource's id and caps the request at the bound
     * from getRollTimeForLevel: shortfall 7 with bound 5 opens the slider at 5. A bound of 0 or
     * less marks the resource unavailable and opens nothing.
     */
    private void buyResource(String resourceId, int count) {
        GameData.getInstance();
        GameData.load();
        if (resourceUnavailable) {
            return;
        }

        int resourceIntId = GameData.getPrice(resourceId);
        int maxCount = ServiceLocator.getSessionInfo().getResources().getRollTimeForLevel(resourceIntId);

        if (maxCount <= 0) {
            resourceUnavailable = true;
            return;
        }

        if (count >= maxCount) {
            count = maxCount;
        }

        ResourceSliderDialog.show(resourceId, resourceIntId, count, count);
    }

    /**
     * With no upgrade resources the strip, scroll view and arrows are hidden; otherwise the cells
     * are cleared and rebuilt from the requirement list at the current level index, which must
     * exist.
     */
    private void refreshResources() {
        if (building != null) {

            boolean hasUpgradeResources = this.building.hasUpgradeResources();
            RelativeLayout scrollArrowLayout = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);

            if (!hasUpgradeResources) {
                resourcesLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                scrollArrowLayout.setVisibility(View.GONE);
            } else {
                resourcesLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                scrollArrowLayout.setVisibility(View.VISIBLE);

                int curLevel = building.getUpgradeLevel();

                ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) building.getUpgradeResources().get(curLevel);

                resourcesLayout.removeAllViews();
                for (HashMap<String, Object> item : items) {
                    String resourceName = (String) item.get("type");
                    int requiredCount = CommonUtils.toInt(item.get("count"));
                    View cell = createResourceCell(resourceName, requiredCount);
                    resourcesLayout.addView(cell);
                }
            }
        }
    }

    /**
     * Snaps left to a cell boundary with cell width as the step: width 100 and scroll 250 goes to
     * 200, scroll 200 goes to 100, and scroll 0 stays. The arrows are then recolored the same way
     * as after a drag.
     */
    private void scrollLeft(HorizontalScrollView scrollView) {

        int currentScrollPos = scrollView.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
            int stepDistance = resourcesLayout.getChildAt(0).getWidth();

            if (currentScrollPos % stepDistance != 0) {
                int actualOffset = currentScrollPos % stepDistance;
                scrollView.scrollTo(currentScrollPos - actualOffset, scrollView.getScrollY());
            } else if (currentScrollPos % stepDistance == 0 && currentScrollPos != 0) {
                scrollView.scrollTo(currentScrollPos - stepDistance, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(grayFilter);
                arrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= stepDistance * resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(grayFilter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Moves right to the next cell boundary: width 100 and scroll 250 gives offset 50 and target
     * 300, while scroll 200 gives offset 100 and also 300.
     */
    private void scrollRight(HorizontalScrollView scrollView) {
        int currentScrollPos = scrollView.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
            int stepDistance = resourcesLayout.getChildAt(0).getWidth();

            int actualOffset = stepDistance - currentScrollPos % stepDistance;
            if (actualOffset != 0) {
                scrollView.scrollTo(currentScrollPos + actualOffset, scrollView.getScrollY());
            } else if (actualOffset == 0 && currentScrollPos != 0) {
                scrollView.scrollTo(currentScrollPos + stepDistance, scrollView.getScrollY());
            }
            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(grayFilter);
                arrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= stepDistance * resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(grayFilter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Returns null when the building has no upgrade resource list, else the entry at level cast to
     * a list.
     */
    private ArrayList<Object> getRequirements(int level) {
        ArrayList<Object> upgradeResources = building.getUpgradeResources();
        ArrayList<Object> requirements = null;
        if (upgradeResources != null) {
            requirements = (ArrayList<Object>) upgradeResources.get(level);
        }

        return requirements;
    }

    /**
     * Every required item must be covered, with "money1" and "money2" read from the session and
     * others from storage, and money1 must also cover the upgrade cost. A resource shortage is
     * reported before a money shortage; success requests the upgrade and closes.
     */
    private void tryBuild() {
        boolean haveResources = true;
        boolean haveMoney = true;
        int level = building.getUpgradeLevel();

        ArrayList<Object> requiredResources = getRequirements(level);
        if (requiredResources != null) {

            // The raw ArrayList cast lets the list of Objects be iterated as maps.
            for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) (ArrayList) requiredResources) {

                long have;
                String key = (String) item.get("type");
                if (key.equals("money1")) {
                    have = ServiceLocator.getSessionInfo().getMoney1();
                } else if (key.equals("money2")) {
                    have = ServiceLocator.getSessionInfo().getMoney2();
                } else {
                    have = ServiceLocator.getSessionInfo().getResources().getCount(key);
                }

                int required = CommonUtils.toInt(item.get("count"));
                if (required > have)
                    haveResources = false;
            }

            int needMoney1 = building.getUpgradeCost();
            long haveMoney1 = ServiceLocator.getSessionInfo().getMoney1();

            if (needMoney1 > haveMoney1)
                haveMoney = false;

            if (haveResources && haveMoney) {
                SoundPlayer.play(R.raw.mouse_click);
                ServiceLocator.getSceneHost().getBuildingRegistry().upgradeBuilding(building);

                building = null;
                dialog.dismiss();
            } else if (!haveResources) {
                WindowUtils.showNotEnoughResources();
            } else if (!haveMoney) {
                WindowUtils.showNotEnoughMoney(1);
            } else {
                WindowUtils.showNotEnoughResources();
            }
        }

    }

    /**
     * Does nothing once building is null, so a second tap after a requested upgrade is ignored;
     * buildings without upgrade resources are upgraded without the checks in tryBuild.
     */
    private void build() 
    {	
    	if (building != null)
            if (building.hasUpgradeResources()) {
            	SoundPlayer.play(R.raw.mouse_click);
                tryBuild();
            }
            else
            	{              
	            	SoundPlayer.play(R.raw.mouse_click);
	            	ServiceLocator.getSceneHost().getBuildingRegistry().upgradeBuilding(building);

	            	// building is cleared before dismiss so build and refreshResources stop acting
	            	// on it.
	            	building = null;
	            	dialog.dismiss();
            }    	
    }

    /**
     * Wraps an anchor layout at the point plus offsets, as margins (x 600 with dx -180 gives left
     * margin 420), adds it to the given layout and hands it to a TutorialArrow at 270 degrees.
     */
    private void showTutorialArrow(e layerPoint, RelativeLayout relativeLayout, float dy, float dx) {

        RelativeLayout tutorial_page = new RelativeLayout(c.a);
        tutorial_page.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout rLayout = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int)(layerPoint.a+dx);
        params.topMargin = (int)(layerPoint.b+dy);
        rLayout.setLayoutParams(params);
        tutorial_page.addView(rLayout, params);
        relativeLayout.addView(tutorial_page, tutorial_page.getLayoutParams());
        new TutorialArrow(dialog, 270.0f, rLayout, new float[]{1.0f, 1.0f, 1.1f, 0.9f});
    }

}
