/*
 * Builds and shows the game's modal windows: error and shortage warnings, achievement and bonus
 * awards, and info or confirm windows for items, blueprints, enchants, recipes and chests. Plain
 * alerts go through AlertDialogHelper. The enchant, recipe and chest windows inflate their own
 * layouts inside a Dialog built inside a runOnUiThread runnable. Static flags, shared by the show
 * methods and the callbacks they install, keep a second money, energy, enchant, recipe or chest
 * window from opening while one is up. Confirm buttons report back through the nested Callback
 * interface, and an energy refill charges money2 and adds to a running total on the chestPursuit
 * event.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import org.cocos2d.g.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class WindowUtils {

    /**
     * Set when the not-enough-money alert opens and cleared by each of its callbacks, so repeated
     * shortage checks while it is up do not stack copies; the buy button of showResourcesPurchase
     * also clears it.
     */
    static boolean moneyDialogShown = false;
    /**
     * Set inside the runnable of showEnchantDialog and cleared only by that dialog's dismiss
     * listener, so any dismissal, by button or otherwise, lets the window open again.
     */
    static boolean enchantDialogShown = false;
    /**
     * Same lifecycle as enchantDialogShown, for the window built by showChestBonusDialog.
     */
    static boolean chestDialogShown = false;
    /**
     * Same lifecycle as enchantDialogShown, for the window built by showRecipeDialog.
     */
    static boolean recipeDialogShown = false;
    /**
     * Set by showEnergyDialog and cleared by whichever of its callbacks runs: refill, cancel, or
     * the one passed in the final slot.
     */
    static boolean energyDialogShown = false;

    /**
     * One OK button and no callback, so closing this alert changes no state.
     */
    public static void showOperationError() {
        String errorString = c.g().b().getString(R.string.cantCompleteOperationError);
        final String title = c.g().b().getString(R.string.warningTitleText);
        final String okBut = c.g().b().getString(R.string.buttonOkText);
        AlertDialogHelper.show(title, errorString, okBut, (AlertDialogHelper.Callback)null);
    }

    /**
     * Why a purchase window could not open: 0 no connection, 1 the store answered with fewer
     * prices than products, 2 the purchase service is unavailable.
     */
    public static void showConnectionError(int code) {
        // Code 1 and any unknown code fall to the last branch and show the generic operation error
        // under the connection-error title; for example, code 5 gives the same text as code 1.
        String message;
        if (code == 0) {
            message = c.g().b().getString(R.string.networkErrorTextPurchaseWindow);
        } else if (code == 2) {
            message = c.g().b().getString(R.string.google_play_unavailable);
        } else {
            message = c.g().b().getString(R.string.cantCompleteOperationError);
        }
        final String title = c.g().b().getString(R.string.errorConnection);
        final String closeBut = c.g().b().getString(R.string.buttonCloseText);
        AlertDialogHelper.show(title, message, closeBut, (AlertDialogHelper.Callback)null);
    }

    /**
     * bank picks where the deposit button leads: 0 calls BankNavigator.open(), any other value
     * calls openMoney2Bank(). showEnergyDialog passes 1 when a refill is unaffordable.
     */
    public static void showNotEnoughMoney(int bank) {
        final String title = c.g().b().getString(R.string.warningTitleText);
        final String message = c.g().b().getString(R.string.notEnoughMoney1Error);
        final String but1 = c.g().b().getString(R.string.depositMoneyText);

        // Each deposit callback clears moneyDialogShown after navigating, so a later shortage can
        // warn again.
        AlertDialogHelper.Callback firstCallback = null;
        if (bank == 0) {
            firstCallback = new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    BankNavigator.open();
                    moneyDialogShown = false;
                }
            };
        } else {
            firstCallback = new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    BankNavigator.openMoney2Bank();
                    moneyDialogShown = false;
                }
            };
        }
        // Only clears the flag. It goes in the final callback argument, with no second button
        // passed, so the alert shows a single deposit button.
        AlertDialogHelper.Callback secondCallback = new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                moneyDialogShown = false;
            }
        };

        // The callbacks are built before this guard but used only when no copy is showing. A call
        // while the flag is set does nothing at all.
        if(!moneyDialogShown) {
            moneyDialogShown = true;
            AlertDialogHelper.show(title, message, but1, firstCallback, null, null, secondCallback);
        }
    }

    /**
     * code is 1-based and selects one of the three messages. It shows only when code is from 1 to
     * 3 and not above timecheatThreshold. For example, with a threshold of 2, codes 1 and 2 warn,
     * code 3 stays silent, and 0 or a negative code never warns.
     */
    public static void showTimeCheatWarning(int code) {
        // The value is cast to Integer and unboxed, so the provider must hold an Integer under
        // this key, or the cast or unboxing throws before anything is shown.
        int threshold = (Integer) ServiceLocator.getValueProvider().getValue("timecheatThreshold");
        final int messageIds[] = {R.string.soc_timecheatMessage1, R.string.soc_timecheatMessage2, R.string.soc_timecheatMessage3};

        if (code > 0 && code <= messageIds.length && code <= threshold) {
            String message = c.a.getString(messageIds[code - 1]);
            AlertDialogHelper.show(c.a.getString(R.string.warningTitleText),message,
                    c.a.getString(R.string.buttonCloseText), (AlertDialogHelper.Callback)null);
        }
    }

    /**
     * Always offers the buy button and passes no follow-up callback.
     */
    public static void showNotEnoughResources() {
        showResourcesPurchase(null,true);
    }

    /**
     * With showBuyButton the alert has Buy and Close. Buy switches the city controller to tab 7,
     * clears moneyDialogShown and then runs onPurchased at once, before any purchase is made.
     * Without the buy button only Close appears and onPurchased is never called.
     */
    public static void showResourcesPurchase(final AlertDialogHelper.Callback onPurchased,boolean showBuyButton) {
        final String title = c.a.getString(R.string.warningTitleText);
        final String message = c.a.getString(R.string.notEnoughResourcesError);
        final String but1 = c.a.getString(R.string.buttonBuyText);
        final String but2 = c.a.getString(R.string.buttonCloseText);

        AlertDialogHelper.Callback buyCallback = new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                IslandScene.getInstance().getCityController().selectTab(7);
                moneyDialogShown = false;


                if (onPurchased != null) {
                    onPurchased.onClick();
                }
            }
        };

        // The one-button form passes a null callback, so Close does nothing beyond closing.
        if (showBuyButton)
            AlertDialogHelper.show(title, message,but1, buyCallback, but2, null);
        else
            AlertDialogHelper.show(title, message,but2, (AlertDialogHelper.Callback)null);
    }

    /**
     * title is a string resource id; its text is formatted with the refill price as the single
     * argument, so the same price appears in both the shortage and refill wording.
     */
    private static void showEnergyDialog(int title) {
        // Guards the whole body; a second call while the dialog is up returns without reading the
        // price or building callbacks.
        if(energyDialogShown == false){
            energyDialogShown = true;

            // Read fresh on each opening and captured as final by the refill callback, so the
            // amount charged is the amount that was displayed.
            final int energyRestorePrice = (Integer)ServiceLocator.getValueProvider().getValue("energyRestorePrice");

            Resources res = c.g().b().getResources();
            final String message_title = res.getString(R.string.warningTitleText);
            final String message_value = res.getString(title, energyRestorePrice);

            final String but1 = res.getString(R.string.refillText);
            final String but2 = res.getString(R.string.buttonCancelText);

            // The same cancel callback goes in both the second-button slot and the final slot.
            // Each only clears energyDialogShown.
            AlertDialogHelper.Callback secondCallback = new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    energyDialogShown = false;
                }
            };

            AlertDialogHelper.show(message_title, message_value, but1,
                    new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            energyDialogShown = false;
                            SessionInfo info = ServiceLocator.getSessionInfo();
                            // Affordability is checked with the negated price, the same delta then
                            // given to addMoney2: a price of 10 checks -10 and applies -10. When
                            // the check fails, the money2 bank warning opens instead and nothing
                            // is charged.
                            if (info.canAffordMoney2(-energyRestorePrice))
                            {
                                // Logged before the charge and refill. It is logged only in the
                                // affordable branch, so failed attempts leave no event.
                                Analytics.getInstance().logEvent("egi", "type", "action", "cost", energyRestorePrice, "itemId", "energyRefill");

                                // Money is taken before energy is refilled, and both happen before
                                // the event total is touched.
                                info.addMoney2(-energyRestorePrice);
                                info.refillActionEnergy();

                                // Only the first chestPursuit event returned is updated. With no
                                // such event the refill still completes and nothing is recorded.
                                ArrayList<GameEvent> events = ServiceLocator.getItemRegistry().getEventsByName("chestPursuit", false);
                                GameEvent event = null;
                                if (events.size() > 0) {
                                    event = events.get(0);
                                }

                                if (event != null) {
                                    HashMap<String, Object> options = event.getOptions();

                                    // A missing key counts as 0: the first refill at price 10
                                    // stores 10 and a second stores 20. A stored value that is not
                                    // an Integer would make the cast throw after money was already
                                    // charged.
                                    int totalMoney2ForEnergy = 0;
                                    if (options.containsKey("totalMoney2ForEnergy"))
                                        totalMoney2ForEnergy = (Integer)options.get("totalMoney2ForEnergy");

                                    totalMoney2ForEnergy = totalMoney2ForEnergy + energyRestorePrice;
                                    event.getOptions().put("totalMoney2ForEnergy",totalMoney2ForEnergy);
                                }
                            }
                            else
                                showNotEnoughMoney(1);
                        }
                    }, but2, secondCallback, secondCallback);
        }
    }

    /**
     * Opens the energy dialog with the shortage wording.
     */
    public static void showNotEnoughEnergy() {
        showEnergyDialog(R.string.notEnoughActionEnergyError);
    }

    /**
     * Opens the same dialog with the voluntary-refill wording; it shares the same flag, so only
     * one of the two can be up.
     */
    public static void showEnergyRefill() {
        showEnergyDialog(R.string.refillActionEnergyText);
    }

    private static boolean achievementShown = false;
    /**
     * Looks up the achievement, derives its icon id and text, scales rewards by any active buff,
     * opens AwardsWindow and plays a random fanfare. It returns immediately whenever
     * achievementShown is set.
     */
    public static void showAchievement(String achievementId) {
        if (achievementShown)
            return;

        final AchievementManager.AchievementData achievement =  AchievementManager.getInstance().getAchievement(achievementId);
        final boolean achievementUnlocked = AchievementManager.getInstance().isUnlocked(achievementId);
        final int achievementLevel;
        final int achievementCounterTotal;
        // Ungrouped achievements use level 1 of a total of 1. Because stripping a trailing digit
        // below requires a total above 1, their ids are never shortened.
        if (achievement.group != null) {
            achievementLevel = achievement.level;
            achievementCounterTotal = AchievementManager.getInstance().getCounterTotal(achievement.group);
        }
        else {
            achievementLevel = 1;
            achievementCounterTotal = 1;
        }

        // icon: for grouped achievements a trailing level digit is dropped, a "partN" suffix is kept
        String idTmp = achievementId.substring(achievementId.length() - 5, achievementId.length());
        // achievementId needs at least five characters for the substring above. Only part1 and
        // part2 count as suffixes; any other ending, such as part3, takes the plain-id branch.
        String neededpart = "part1";
        Boolean neededpartok = false;
        if(idTmp.equals("part1") || idTmp.equals("part2")) {
            neededpartok = true;
            neededpart = idTmp;
        }

        String iconId;
        if(neededpartok) {
            // Drops six characters, the suffix and the one before it. "explorer2_part1" becomes
            // "explorer2"; with a counter total above 1 the digit goes too, giving icon id
            // "explorer_part1".
            String achievementId_tmp = achievementId.substring(0, achievementId.length() - 6);
            String check_tmp = achievementId_tmp.substring(achievementId_tmp.length() - 1, achievementId_tmp.length());
            if(CommonUtils.isNumeric(check_tmp) && achievementCounterTotal > 1) {
                achievementId_tmp = achievementId_tmp.substring(0, achievementId_tmp.length() - 1);
            }
            iconId = achievementId_tmp + "_" + neededpart;
        } else {
            // "builder3" with a total of 3 gives "builder", and with a total of 1 stays
            // "builder3". Only one trailing character is removed, so "builder12" becomes
            // "builder1".
            String check_tmp = achievementId.substring(achievementId.length() - 1, achievementId.length());
            iconId = achievementId;
            if(CommonUtils.isNumeric(check_tmp)  && achievementCounterTotal > 1){
                iconId = achievementId.substring(0, achievementId.length()-1);
            }
        }

        // The icon id picks the artwork, while level, total and unlocked state are passed
        // separately for createIcon to render.
        final Bitmap icon = AchievementManager.getInstance().createIcon(iconId, achievementLevel, achievementCounterTotal, achievementUnlocked);

        // name and info
        Resources res = c.a.getResources();
        // getIdentifier returns 0 when no string resource has that name. That case selects the
        // caption-plus-description fallback.
        int rstringInfoId = res.getIdentifier("achi_" + achievementId + "_info", "string", c.a.getPackageName());
        String info = "";

        if (0 != rstringInfoId) {
            try {
                info = res.getString(rstringInfoId);
                // The info string is itself a format string filled with achievement.value. If
                // formatting throws, info keeps the unformatted text already assigned.
                info = String.format(info, achievement.value);
            } catch (Exception e) {
                Log.e("AchievementWindow", "lost info");
            }
        }
        else {
            try {
                // Builds the caption, then the description in parentheses on a new line, then
                // formats with achievement.value. A failure leaves whatever was assigned before
                // the throw: empty if the caption is missing, or the caption alone if the
                // description is missing.
                int rstringCaptionId = res.getIdentifier("achi_" + achievementId + "_caption", "string", c.a.getPackageName());
                info = res.getString(rstringCaptionId);
                int rstringDescriptionId = res.getIdentifier("achi_" + achievementId + "_desc", "string", c.a.getPackageName());
                info = String.format("%s\n(%s)", info, res.getString(rstringDescriptionId));
                info = String.format(info, achievement.value);
            } catch (Exception e) {
                Log.e("AchievementWindow", "lost info");
            }
        }

        String infoString = res.getString(R.string.youGainText);
        // If every lookup failed, info is empty and the title starts with a blank line before the
        // "you gain" text.
        final String title = info + '\n' + infoString;

        int experienceReward = achievement.experience;
        int money1Reward = achievement.primaryReward;
        int money2Reward = achievement.secondaryReward;

        // Stays null unless a buff is active. AwardsWindow receives "money1AndExp" only together
        // with amounts that are already scaled.
        String bonusKey = null;

        // The buff total is cast to float. Zero or a negative total leaves all rewards and
        // bonusKey unchanged.
        float expAndMoneyBuff = (float)ServiceLocator.getDataStore().getActiveBonusTotal("global_increase_exp_and_money_for_achivs_buff");

        if (expAndMoneyBuff > 0) {
            // The buff is a percent, as where the award is paid (IslandGameManager): a buff of 50
            // turns 100 into 150 and 25 into 37. The money2 reward is never scaled by this buff.
            experienceReward = (int) (experienceReward * (expAndMoneyBuff / 100.0f + 1.0f));
            money1Reward = (int) (money1Reward * (expAndMoneyBuff / 100.0f + 1.0f));
            bonusKey = "money1AndExp";
        }

        // Receives the buffed experience and money1 amounts and the unscaled money2 amount.
        AwardsWindow.show(icon, title, money1Reward, money2Reward, experienceReward, achievementId, bonusKey);

        // play sound
        final int[] fanfSounds = {R.raw.fanf_1, R.raw.fanf_2, R.raw.fanf_3, R.raw.fanf_4, R.raw.fanf_5};
        // Math.random() is in [0, 1), so times 5 and truncated it gives 0 to 4, always a valid
        // index into the five sounds.
        int soundIndex = (int)(Math.random() * 5);
        SoundPlayer.play(fanfSounds[soundIndex]);
    }

    /**
     * Nothing opens unless at least one amount is positive. The key keeps its case for the string
     * lookup but is lowercased for the asset path: "Daily" gives "bonus/bonus_daily.png" and the
     * string "bonusDailyText".
     */
    public static void showBonus(String bonus_key, int bonus_money1, int bonus_money2) {
        if (bonus_money1 > 0 || bonus_money2 > 0) {
            String iconPath = "bonus/bonus_" + bonus_key.toLowerCase() + ".png";
            Resources res = c.a.getResources();
            int rstringNameId = res.getIdentifier("bonus" + bonus_key + "Text", "string", c.a.getPackageName());
            // With no string of that name, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException before any dialog opens.
            String name = res.getString(rstringNameId);

            ShowBonusDialog.show(iconPath, name, bonus_money1, bonus_money2);
        }
    }

    /**
     * A non-null key must parse as an int, or parseInt throws NumberFormatException. A null key
     * and numbers outside 1 to 7 give face0: "3" gives face3 and "9" gives face0.
     */
    public static int getFaceIcon(String key) {
        int iconIndex = R.drawable.face0;
        if (key != null) {
            int i = Integer.parseInt(key);
            switch (i) {
                case 1:
                    iconIndex = R.drawable.face1;
                    break;
                case 2:
                    iconIndex = R.drawable.face2;
                    break;
                case 3:
                    iconIndex = R.drawable.face3;
                    break;
                case 4:
                    iconIndex = R.drawable.face4;
                    break;
                case 5:
                    iconIndex = R.drawable.face5;
                    break;
                case 6:
                    iconIndex = R.drawable.face6;
                    break;
                case 7:
                    iconIndex = R.drawable.face7;
                    break;
            }
        }

        return iconIndex;
    }

    /**
     * Builds the text and decodes the icon on the calling thread, then creates the alert on the UI
     * thread with the icon attached.
     */
    public static void showItemInfo(final String itemId) {

        final Activity activity = c.g().b();
        final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

        String message = "";

        // Items without description text show their localized name as the body, while the title
        // comes from the name key below.
        if (resourceManager.hasDescriptionText(itemId)) {
            message = resourceManager.getDescriptionText(itemId);
        }
        else {
            message = resourceManager.getLocalizedName(itemId);
        }

        final String description = message;
        final String okText = activity.getResources().getString(R.string.buttonOkText);
        final String title = IslandGameManager.localize(resourceManager.getNameKey(itemId));

        // Icons are loaded from the app's assets under "icons/", using the item's icon path.
        String iconName = "icons/" + resourceManager.getIconPath(itemId);
        Bitmap icon = null;
        InputStream is = null;

        try {
            is = c.g().b().getAssets().open(iconName);
            icon = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset cannot be opened or decoded, only an error is logged and no dialog is shown
        // at all.
        if (null == icon)
            Log.e("WindowUtils", "Can't find icon for" + itemId);
        else {
            final Bitmap image = icon;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The constructor is used instead of the static show so that setImage can be
                    // called on the instance. Both the OK callback and the final-slot callback
                    // play the click sound.
                    AlertDialogHelper alert = new AlertDialogHelper(title, description, okText, new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            SoundPlayer.play(R.raw.mouse_click);
                        }
                    }, null, null, new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {
                            SoundPlayer.play(R.raw.mouse_click);
                        }
                    }, false
                    );
                    alert.setImage(image);
                }
            });
        }
    }

    /**
     * The description fills the blueprint template with the item's localized name, the title is
     * the generic info title, and every blueprint shares one fixed icon.
     */
    public static void showBlueprintInfo(final String itemId) {

        final Activity activity = c.g().b();
        final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();
        final String description = String.format(IslandGameManager.localize("resources_blueprint_description"),
                IslandGameManager.localize(itemId));
        final String okText = activity.getResources().getString(R.string.buttonOkText);
        final String title = activity.getResources().getString(R.string.infoTitleText);
        String iconName = "icons/resources/blueprint/aqua_price.png";

        Bitmap icon = null;
        InputStream is = null;

        try {
            is = c.g().b().getAssets().open(iconName);
            icon = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // As in showItemInfo, a missing icon suppresses the dialog entirely.
        if (null == icon)
            Log.e("WindowUtils", "Can't find icon for " + itemId);
        else {
            final Bitmap image = icon;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The OK callback does nothing and the final slot is null, so closing only
                    // dismisses.
                    AlertDialogHelper alert = new AlertDialogHelper(title, description, okText, new AlertDialogHelper.Callback() {
                        @Override
                        public void onClick() {

                        }
                    }, null, null, null, false
                    );
                    alert.setImage(image);
                }
            });
        }
    }

    /**
     * Fired by the confirm buttons of the enchant, recipe and chest windows. The chest window also
     * uses a second instance for its later and close actions.
     */
    public static interface Callback {
        void onConfirm();
    }

    /**
     * Everything, including the flag check, runs on the UI thread. Two quick calls therefore run
     * in turn, and the second sees the flag set by the first and does nothing.
     */
    public static void showEnchantDialog(final String itemId, final boolean canRemove, final Callback handler) {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enchantDialogShown == false){
                    enchantDialogShown = true;
                    final Dialog mDialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
                    mDialog.setContentView(R.layout.enchant_accept_view);
                    final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

                    TextView remove_text = (TextView) mDialog.findViewById(R.id.remove_text);
                    // The removal question is HTML from the resource manager. For the special
                    // slot-increase item it is replaced by a plain localized question.
                    remove_text.setText(Html.fromHtml(resourceManager.getRemoveEnchantText(itemId)));

                    if(itemId.equals("enchant_slot_increase_1"))
                        remove_text.setText(IslandGameManager.localizeId(R.string.remove_enchant_special_item_question));

                    // The only place the flag is cleared, so it covers every close path, including
                    // the confirm button.
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            enchantDialogShown = false;
                        }
                    });

                    // Shared by but_close and but_second. Both just dismiss, so neither reaches
                    // the handler.
                    final View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    };

                    ((Button) mDialog.findViewById(R.id.but_close)).setOnClickListener(onClick);

                    String title = resourceManager.getLocalizedName(itemId);
                    String descr;
                    TextView additionalText = (TextView) mDialog.findViewById(R.id.additional_text);

                    // Hidden by default and shown, filled with the HTML hint, only when removal is
                    // not allowed. The description is the same in both branches.
                    additionalText.setVisibility(View.GONE);

                    if (canRemove) {
                        descr = resourceManager.getEnchantDescription(itemId);
                    } else {
                        additionalText.setVisibility(View.VISIBLE);
                        descr = resourceManager.getEnchantDescription(itemId);
                        additionalText.setText(Html.fromHtml(resourceManager.getEnchantHint(itemId)));
                    }

                    TextView name_text = (TextView) mDialog.findViewById(R.id.name_text);
                    TextView info_text = (TextView) mDialog.findViewById(R.id.info_text);

                    TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
                    titleTextView.setText(title);
                    info_text.setText(Html.fromHtml(descr));

                    ((Button)mDialog.findViewById(R.id.but_second)).setOnClickListener(onClick);
                    ((Button)mDialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
                        // The flag belongs to this listener instance. It makes handler.onConfirm
                        // run at most once even if the button is tapped twice before the dismissal
                        // takes effect.
                        boolean clicked = false;
                        @Override
                        public void onClick(View v) {
                            if(!clicked) {
                                clicked = true;
                                mDialog.dismiss();
                                if (handler != null)
                                    handler.onConfirm();
                            }
                        }
                    });

                    // A missing or undecodable icon leaves the layout's default image, and the
                    // dialog still opens, unlike showItemInfo.
                    ImageView check_image = (ImageView) mDialog.findViewById(R.id.imageView1);
                    String iconName = resourceManager.getIconPath(itemId);
                    InputStream is = null;
                    Bitmap icon = null;

                    try {
                        is = c.g().b().getAssets().open("icons/" + iconName);
                        icon = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (icon != null)
                        check_image.setImageBitmap(icon);

                    // Only removable enchants show the removal text, the price icon view and the
                    // price line; for example, a cost of 5 formats remove_for_text with 5.
                    if (canRemove) {
                        remove_text.setVisibility(View.VISIBLE);
                        TextView for_text = (TextView) mDialog.findViewById(R.id.textView6);
                        int cost = resourceManager.getRemovePrice(itemId);

                        int countItems = resourceManager.getRemovePrice(itemId);
                        ImageView check_image2 = (ImageView) mDialog.findViewById(R.id.imageView2);
                        check_image2.setVisibility(View.VISIBLE);

                        // The piastre icon appears only when the removal has a money2 cost. The
                        // label shows the getRemovePrice amount.
                        if(countItems > 0)
                            check_image2.setImageResource(R.drawable.piastr_small);

                        for_text.setText(String.format(IslandGameManager.localizeId(R.string.remove_for_text), cost));
                    }

                    // Shown last, after every view and listener is wired.
                    mDialog.show();
                }
            }
        });
    }

    /**
     * Same structure and flag handling as showEnchantDialog. isCraftNow decides between a single
     * craft or OK button and a note telling the player the recipe must be studied.
     */
    public static void showRecipeDialog(final String itemId, final boolean isCraftNow, final Callback handler) {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(recipeDialogShown == false){
                    recipeDialogShown = true;
                    final Dialog mDialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
                    mDialog.setContentView(R.layout.recipe_info_view);
                    final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            recipeDialogShown = false;
                        }
                    });

                    final View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    };

                    ((Button) mDialog.findViewById(R.id.but_close)).setOnClickListener(onClick);

                    String title = resourceManager.getLocalizedName(itemId);
                    String descr = "";

                    // Without description text, the localized name doubles as the body.
                    if (resourceManager.hasDescriptionText(itemId)) {
                        descr = resourceManager.getDescriptionText(itemId);
                    }
                    else {
                        descr = resourceManager.getLocalizedName(itemId);
                    }

                    TextView info_text = (TextView) mDialog.findViewById(R.id.info_text);

                    TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
                    titleTextView.setText(title);

                    // A "<b>" marks the text as HTML. Newlines become <br/> first because HTML
                    // rendering collapses raw line breaks. Other text is set as plain text and
                    // keeps its newlines.
                    if(descr.contains("<b>")) {
                        descr = descr.replaceAll("\n", "<br/>");
                        info_text.setText(Html.fromHtml(descr));
                    }
                    else
                        info_text.setText(descr);

                    ((Button)mDialog.findViewById(R.id.but_second)).setOnClickListener(onClick);
                    ((Button)mDialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
                        // Per-instance guard so a double tap confirms at most once.
                        boolean clicked = false;
                        @Override
                        public void onClick(View v) {
                            if(!clicked) {
                                clicked = true;
                                mDialog.dismiss();
                                if (handler != null)
                                    handler.onConfirm();
                            }
                        }
                    });

                    ImageView check_image = (ImageView) mDialog.findViewById(R.id.imageView1);
                    String iconName = resourceManager.getIconPath(itemId);
                    InputStream is = null;
                    Bitmap icon = null;

                    try {
                        is = c.g().b().getAssets().open("icons/" + iconName);
                        icon = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (icon != null)
                        check_image.setImageBitmap(icon);

                    // The second button is hidden, and the first reads "craft building" when a
                    // handler exists, or OK when there is none, in which case tapping it only
                    // dismisses.
                    if (isCraftNow) {
                        RelativeLayout button2_layout = (RelativeLayout) mDialog.findViewById(R.id.button2_layout);
                        button2_layout.setVisibility(View.GONE);

                        TextView buttonText = (TextView) mDialog.findViewById(R.id.textView6);

                        if(handler != null)
                            buttonText.setText(IslandGameManager.localizeId(R.string.toCraftBuildingText));
                        else
                            buttonText.setText(IslandGameManager.localizeId(R.string.buttonOkText));
                    }
                    else {
                        // The attention template is filled with the study-recipe text and rendered
                        // as HTML. The button labels stay as the layout defines them.
                        TextView additionalText = (TextView) mDialog.findViewById(R.id.additional_text);
                        String additionStr = String.format(IslandGameManager.localizeId(R.string.attention_text), IslandGameManager.localizeId(R.string.study_recipe_text));
                        additionalText.setText(Html.fromHtml(additionStr));
                        additionalText.setVisibility(View.VISIBLE);
                    }

                    mDialog.show();
                }
            }
        });
    }

    /**
     * Same alert with no callback.
     */
    public static void showDebuffAlert() {
        showDebuffAlertWithCallback(null);
    }

    /**
     * Shows only when the buffs report that an update is needed. The energy and staff lines are
     * prepended only for debuffs that were reached.
     */
    public static void showDebuffAlertWithCallback(AlertDialogHelper.Callback callback) {
        if(ServiceLocator.getSessionInfo().getBuffs().isUpdateNeeded()) {
            String title = IslandGameManager.localizeId(R.string.warningTitleText);
            String okText = IslandGameManager.localizeId(R.string.buttonCloseText);

            String energy = "";
            if(ServiceLocator.getSessionInfo().getBuffs().isDeBuffExpReached())
                energy = IslandGameManager.localize("debuff_alert_energy") + "\n";

            String staff = "";
            if(ServiceLocator.getSessionInfo().getBuffs().isDeBuffCollectReached())
                staff = IslandGameManager.localize("debuff_alert_staff") + "\n";

            String common = IslandGameManager.localize("debuff_alert_common");
            // The common text takes two counters, in order: the experience debuff counter, then
            // the collect-time debuff counter.
            common = String.format(common, ServiceLocator.getSessionInfo().getCounter(BuffManager.getDeBuffExpKey()),
                    ServiceLocator.getSessionInfo().getCounter(BuffManager.getDeBuffCollectTimeKey()));

            // The assembled text, already formatted, is passed through localize once more before
            // display.
            String message = energy + staff + common;
            message = IslandGameManager.localize(message);

            AlertDialogHelper.show(title, message, okText, callback, null, null);
        } else if(ServiceLocator.getSessionInfo().getBuffs().isUpdateNeeded()) {
            ServiceLocator.getSessionInfo().getBuffs().setPendingUpdate(false);
        }
    }

    /**
     * Codes 0, 1 and 2 map to internet, connection and store-update messages. Any other code shows
     * the literal text "error".
     */
    public static void showNotEnoughEnergyWarning(int code) {
        String title = IslandGameManager.localizeId(R.string.warningTitleText);
        String okText = IslandGameManager.localizeId(R.string.buttonOkText);
        String message = "error";

        switch (code) {
            case 0:
                message = IslandGameManager.localizeId(R.string.errorInternet);
                break;
            case 1:
                message = IslandGameManager.localizeId(R.string.errorConnection);
                break;
            case 2:
                message = IslandGameManager.localizeId(R.string.update_google_play);
                break;
        }

        AlertDialogHelper.show(title, message, okText, (AlertDialogHelper.Callback)null);
    }

    /**
     * Shared structure with the enchant and recipe windows. mode chooses the layout: 0 is plain
     * info, 1 is a world-wonder completion with Open and Later, and 2 relabels the first button as
     * Open. handler runs on the first button, and closeSoonestHandler runs on the second button
     * and, in mode 1 only, on close.
     */
    public static void showChestBonusDialog(final String itemId, final Callback handler, final Callback closeSoonestHandler, final int mode) {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chestDialogShown == false) {
                    chestDialogShown = true;
                    final Dialog mDialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
                    mDialog.setContentView(R.layout.chest_bonus_info_view);
                    final ResourceManager resourceManager = ServiceLocator.getSessionInfo().getResources();

                    String title = resourceManager.getLocalizedName(itemId);
                    String descr;

                    descr = resourceManager.getLocalizedDescription(itemId);

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            chestDialogShown = false;
                        }
                    });

                    // In mode 1, closing counts the same as Later and fires closeSoonestHandler
                    // before dismissing. In other modes close only dismisses.
                    final View.OnClickListener onClick = new View.OnClickListener() {
                        boolean clicked = false;

                        @Override
                        public void onClick(View v) {
                            if (!clicked) {
                                clicked = true;

                                if (mode == 1 && closeSoonestHandler != null) {
                                    closeSoonestHandler.onConfirm();
                                }

                                mDialog.dismiss();
                            }
                        }
                    };

                    ((Button) mDialog.findViewById(R.id.but_close)).setOnClickListener(onClick);

                    TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
                    titleTextView.setText(title);

                    TextView info_text = (TextView) mDialog.findViewById(R.id.info_text);

                    info_text.setText(descr);

                    TextView buttonText = (TextView) mDialog.findViewById(R.id.textView6);
                    TextView modeButtonText = (TextView) mDialog.findViewById(R.id.TextView01);

                    RelativeLayout button2_layout = (RelativeLayout) mDialog.findViewById(R.id.button2_layout);

                    Button firstButton = (Button) mDialog.findViewById(R.id.but_first);
                    Button secondButton = (Button) mDialog.findViewById(R.id.but_second);

                    // In mode 0 without a handler the first button is restyled brown and labelled
                    // Close, so it just dismisses. With a handler, the layout defaults stay.
                    if (mode == 0) {
                        if (handler == null) {
                            firstButton.setBackgroundResource(R.drawable.button_brown);
                            buttonText.setText(R.string.buttonCloseText);
                        }
                    }
                    else if (mode == 1) {
                        // Mode 1 replaces the description with the completion text naming the
                        // item, relabels the first button Open and reveals the Later button.
                        String buildingName = ServiceLocator.getSessionInfo().getResources().getLocalizedName(itemId);
                        info_text.setText(Html.fromHtml(String.format(IslandGameManager.localizeId(R.string.worldWonderCraftCompleteText), buildingName)));
                        buttonText.setText(IslandGameManager.localizeId(R.string.open_text));
                        button2_layout.setVisibility(View.VISIBLE);

                        modeButtonText.setText(IslandGameManager.localizeId(R.string.buttonLaterText));
                    }
                    else if (mode == 2)
                        buttonText.setText(IslandGameManager.localizeId(R.string.open_text));

                    // Runs handler before dismissing, with a per-instance flag so it fires at most
                    // once.
                    firstButton.setOnClickListener(new View.OnClickListener() {
                        boolean clicked = false;

                        @Override
                        public void onClick(View v) {
                            if (!clicked) {
                                clicked = true;

                                if (handler != null)
                                    handler.onConfirm();

                                mDialog.dismiss();
                            }
                        }
                    });

                    // Fires closeSoonestHandler in every mode, but the layout is made visible only
                    // in mode 1.
                    secondButton.setOnClickListener(new View.OnClickListener() {
                        boolean clicked = false;

                        @Override
                        public void onClick(View v) {
                            if (!clicked) {
                                clicked = true;

                                if (closeSoonestHandler != null)
                                    closeSoonestHandler.onConfirm();

                                mDialog.dismiss();
                            }
                        }
                    });

                    // Icon failure leaves the default image; the dialog still opens.
                    ImageView check_image = (ImageView) mDialog.findViewById(R.id.imageView1);
                    String iconName = resourceManager.getIconPath(itemId);
                    InputStream is = null;
                    Bitmap icon = null;

                    try {
                        is = c.g().b().getAssets().open("icons/" + iconName);
                        icon = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (icon != null)
                        check_image.setImageBitmap(icon);

                    mDialog.show();
                }
            }
        });
    }
}
