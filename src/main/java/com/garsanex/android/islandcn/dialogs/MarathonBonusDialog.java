/*
 * Shows the marathon reward screen: a total-money row, five daily rewards with their claimed
 * checks, and two social bonuses that are credited when a registration notification arrives. show
 * stores the total and both entry lists in static fields and hands construction to c.g().d().post.
 * The constructor registers both notification listeners first, then fills the views from the
 * lists, which must hold five day maps and two bonus maps with a Boolean "got" and Integer "money"
 * and "moneyType" values. A registration notification runs claimBonus, which credits the player,
 * raises the static total and refreshes that button; dismissal removes both listeners.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.c;

public class MarathonBonusDialog
{

    /**
     * Static running total shown in text_money1; reset by each show and raised by claimBonus, so
     * any live instance shares it.
     */
    private static int accumulatedMoney;

    /**
     * Read with fixed indexes 0 to 4; a list with fewer than five entries makes get throw.
     */
    private static ArrayList<Object> marathonDays;

    /**
     * Index 0 holds the Facebook bonus and index 1 the Twitter bonus, the order used by both the
     * constructor loop and claimBonus.
     */
    private static ArrayList<Object> bonusEntries;

    private Dialog dialog;

    public static void show(final int money, final MoneyType moneyType, final int money3, ArrayList<Object> marathonDays, ArrayList<Object> bonusEntries)
    {
        accumulatedMoney = money;
        MarathonBonusDialog.marathonDays = marathonDays;
        MarathonBonusDialog.bonusEntries = bonusEntries;
        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                new MarathonBonusDialog(money, moneyType, money3);
            }
        });
    }

    /**
     * Kept so onDismissed can remove the exact listener objects that were added; index 0 is
     * Facebook, 1 is Twitter.
     */
    NotificationListener socialListeners[] = new NotificationListener[2];

    public MarathonBonusDialog(int money1, MoneyType moneyType, int money2) {
        // Registered before the views are built; while listening, a notification for either
        // service credits that bonus.
        NotificationCenter.getInstance().addListener(socialListeners[0] = new NotificationListener("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onNotification(Object object, Object data) {
                onFacebookRegistered();
            }
        });
        NotificationCenter.getInstance().addListener(socialListeners[1] = new NotificationListener("NOTIFICATION_TWITTERREGISTRATION_CHANGED") {
            @Override
            public void onNotification(Object object, Object data) {
                onTwitterRegistered();
            }
        });
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.marathon_view);

        RelativeLayout buksl = (RelativeLayout) dialog.findViewById(R.id.bucks_layout);
        TextView tm1 = (TextView) dialog.findViewById(R.id.text_money1);
        TextView tm2 = (TextView) dialog.findViewById(R.id.text_money2);
        ImageView im = (ImageView) dialog.findViewById(R.id.image_money1);
        // The top row is hidden when the amount is zero or negative; its icon follows the passed
        // money type.
        if (money1 > 0) {
            im.setImageResource(moneyType == MoneyType.MONEY_TYPE1 ? R.drawable.money_bucks1 : R.drawable.money_piastre1);
            buksl.setVisibility(View.VISIBLE);
            tm1.setText("" + money1);
        } else
            buksl.setVisibility(View.GONE);

        int moneyTV[] = {
                R.id.text_money_day1,
                R.id.text_money_day2,
                R.id.text_money_day3,
                R.id.text_money_day4,
                R.id.text_money_day5
        };

        int moneysack[] = {
                R.id.moneysack_day1,
                R.id.moneysack_day2,
                R.id.moneysack_day3,
                R.id.moneysack_day4,
                R.id.moneysack_day5
        };

        int checks[] = {
                R.id.marathon_check_day1,
                R.id.marathon_check_day2,
                R.id.marathon_check_day3,
                R.id.marathon_check_day4,
                R.id.marathon_check_day5
        };

        int imgMoney[] = {
                R.id.img_money_day1,
                R.id.img_money_day2,
                R.id.img_money_day3,
                R.id.img_money_day4,
                R.id.img_money_day5
        };

        int days[] = {
                R.id.day1_text,
                R.id.day2_text,
                R.id.day3_text,
                R.id.day4_text,
                R.id.day5_text
        };

        for (int i = 0; i < 5; i++) {
            // Each day map is cast unchecked; a missing "got", "money" or "moneyType" key makes
            // the unboxing throw NullPointerException.
            HashMap<String, Object> dayData = (HashMap<String, Object>) marathonDays.get(i);
            boolean got = (Boolean) dayData.get("got");

            ImageView moneySack = (ImageView) dialog.findViewById(moneysack[i]);
            ImageView check = (ImageView) dialog.findViewById(checks[i]);

            if (got) {
                // The fifth day (index 4) gets the piastre sack image and days 1 to 4 the dollar
                // one; unclaimed days keep the layout's images and hidden check.
                if (i != 4) {
                    moneySack.setImageResource(R.drawable.marathon_dollar_enabled);
                    check.setVisibility(View.VISIBLE);
                } else {
                    moneySack.setImageResource(R.drawable.marathon_piastre_enabled);
                    check.setVisibility(View.VISIBLE);
                }
            }

            TextView dayTV = (TextView) dialog.findViewById(days[i]);
            // Day labels are 1-based: index 0 is formatted with 1.
            dayTV.setText(String.format(c.g().b().getString(R.string.marathonDayText), i + 1));

            int moneyD = (Integer) dayData.get("money");
            TextView moneyTVD = (TextView) dialog.findViewById(moneyTV[i]);
            moneyTVD.setText("" + moneyD);

            int type = (Integer) dayData.get("moneyType");

            ImageView moneyImgD = (ImageView) dialog.findViewById(imgMoney[i]);
            // Reuses the constructor parameter, which was last read for the top row, so here it
            // only picks each day's icon.
            moneyType = moneyTypeOf(type);
            moneyImgD.setImageResource(moneyType == MoneyType.MONEY_TYPE1 ? R.drawable.money_bucks1 : R.drawable.money_piastre1);

        }

        int bonusMoneyTV[] = {
                R.id.facebook_text,
                R.id.twitter_text
        };

        int bonusMoney[] = {
                R.id.facebook_money,
                R.id.twitter_money,
        };

        int bonusChecks[] = {
                R.id.facebook_check,
                R.id.twitter_check
        };

        for (int i = 0; i < 2; i++) {
            HashMap<String, Object> bonusData = (HashMap<String, Object>) bonusEntries.get(i);
            boolean got = (Boolean) bonusData.get("got");

            ImageView check = (ImageView) dialog.findViewById(bonusChecks[i]);
            if (got)
                check.setVisibility(View.VISIBLE);

            // Loop index 0 maps to Facebook and 1 to Twitter, matching the index claimBonus reads.
            final BonusType bonusType = i == 0 ? BonusType.EXTRA_BONUS_FACEBOOK : BonusType.EXTRA_BONUS_TWITTER;
            // The button state comes from the stored "got" flag, so a bonus already claimed starts
            // with its button disabled.
            updateSocialButton(bonusType, got);

            int moneyD = (Integer) bonusData.get("money");
            TextView moneyTVD = (TextView) dialog.findViewById(bonusMoneyTV[i]);
            moneyTVD.setText("" + moneyD);

            int type = (Integer) bonusData.get("moneyType");
            ImageView moneyImgD = (ImageView) dialog.findViewById(bonusMoney[i]);
            MoneyType moneyType2 = moneyTypeOf(type);
            moneyImgD.setImageResource(moneyType2 == MoneyType.MONEY_TYPE1 ? R.drawable.money_bucks1 : R.drawable.money_piastre1);

        }

        Button closeBut = (Button) dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also dismisses the dialog, so the dismiss listener below still runs
                // and the notification listeners get removed.
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onDismissed is handed to c.g().d().a rather than run directly in this callback.
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        MarathonBonusDialog.this.onDismissed();
                    }
                });
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                c.g().d().a(
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            }
        });

        dialog.show();
    }

    public void shareTwitter() {
        SocialSharing.shareDefault();
    }

    public void shareFacebook() {
        SocialSharing.shareFacebookAchievement();
    }

    private void animateMoney() {
        TextView moneyTV = (TextView) dialog.findViewById(R.id.text_money1);
        ImageView moneyImg = (ImageView) dialog.findViewById(R.id.image_money1);

        // scale up and back sequences; they are built but not run
        org.cocos2d.a.f.v.a(org.cocos2d.a.f.u.b(0.4F, 1.4F), org.cocos2d.a.f.u.b(0.4F, 1.0F));
        org.cocos2d.a.f.v.a(org.cocos2d.a.f.u.b(0.4F, 1.4F), org.cocos2d.a.f.u.b(0.4F, 1.0F));
    }

    private void claimBonus(BonusType bonusType) {
        // Any type other than Facebook maps to index 1.
        int bonusIndex = (bonusType == BonusType.EXTRA_BONUS_FACEBOOK) ? 0 : 1;
        HashMap<String, Object> bonusData = (HashMap<String, Object>) bonusEntries.get(bonusIndex);
        MoneyType moneyType = moneyTypeOf((Integer) bonusData.get("moneyType"));
        int money = (Integer) bonusData.get("money");
        // Type 0 credits the counter source, any other type goes to addMoney2; with
        // accumulatedMoney at 50 and a 20-unit bonus, text_money1 then reads 70.
        if (moneyType == MoneyType.MONEY_TYPE1)
            ServiceLocator.getCounterSource().add(money);
        else
            ServiceLocator.getSessionInfo().addMoney2(money);

        TextView moneyTV = (TextView) dialog.findViewById(R.id.text_money1);
        accumulatedMoney += money;
        moneyTV.setText("" + accumulatedMoney);

        animateMoney();

        // Marks the button as claimed: social image shown and further clicks disabled.
        updateSocialButton(bonusType, true);
    }

    /**
     * Claimed buttons get the soc_ image and are disabled; unclaimed ones stay enabled with the
     * _button_disabled image. Each call sets a new click listener that starts sharing; the credit
     * itself comes later from the registration notification.
     */
    private void updateSocialButton(BonusType bonusType, boolean claimed) {
        if (bonusType == BonusType.EXTRA_BONUS_FACEBOOK) {
            int picRes = claimed ? R.drawable.soc_facebook : R.drawable.facebook_button_disabled;
            ImageView button = (ImageView) dialog.findViewById(R.id.facebook_img);
            button.setEnabled(claimed ? false : true);
            button.setImageResource(picRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFacebook();
                }
            });
        } else {
            int picRes = claimed ? R.drawable.soc_twitter : R.drawable.twitter_button_disabled;
            ImageView button = (ImageView) dialog.findViewById(R.id.twitter_img);
            button.setEnabled(claimed ? false : true);
            button.setImageResource(picRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTwitter();
                }
            });
        }
    }

    /**
     * Nothing here checks the stored "got" flag, so each registration notification received while
     * listening shows the check and runs claimBonus again.
     */
    private void onFacebookRegistered() {
        ImageView check = (ImageView) dialog.findViewById(R.id.facebook_check);
        check.setVisibility(View.VISIBLE);

        claimBonus(BonusType.EXTRA_BONUS_FACEBOOK);
    }

    private void onTwitterRegistered() {
        ImageView check = (ImageView) dialog.findViewById(R.id.twitter_check);
        check.setVisibility(View.VISIBLE);

        claimBonus(BonusType.EXTRA_BONUS_TWITTER);
    }

    /**
     * Only 0 maps to MONEY_TYPE1; any other value, such as 1 or -1, maps to MONEY_TYPE2.
     */
    private MoneyType moneyTypeOf(int type) {
        return type == 0 ? MoneyType.MONEY_TYPE1 : MoneyType.MONEY_TYPE2;
    }

    /**
     * Removes both listeners so later registration notifications no longer reach this dialog's
     * views after it closes.
     */
    private void onDismissed() {
        SoundPlayer.play(R.raw.mouse_click);

        NotificationCenter.getInstance().removeListener(socialListeners[0]);
        NotificationCenter.getInstance().removeListener(socialListeners[1]);
    }

    /**
     * Each constant maps to a fixed bonusEntries index: Facebook to 0, Twitter to 1.
     */
    public enum BonusType
    {
        EXTRA_BONUS_FACEBOOK,
        EXTRA_BONUS_TWITTER,
    }

    /**
     * MONEY_TYPE1 selects the bucks icon and the counter source; MONEY_TYPE2 selects the piastre
     * icon and addMoney2.
     */
    public enum MoneyType
    {
        MONEY_TYPE1,
        MONEY_TYPE2
    }
}
