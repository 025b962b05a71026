/*
 * Shows a timed event window where a session counter of collected letters moves a slider past
 * three thresholds, each tied to a present whose reward table can be previewed. show() hands
 * construction to c.g().d().post. The constructor registers a refresh listener, builds the views,
 * and starts a one-thread ScheduledThreadPoolExecutor that counts remainingSeconds down each
 * second and pushes the timer text and colour through runOnUiThread. At zero the timer hides and
 * the window closes itself, and each dismissal stops the executor, clears the static active flag
 * and removes the listener. If the event building is missing from storage, the dialog is never
 * shown and that setup is undone at once.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.events.BirthdayBasketConfig;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class BirthdayBasketWindow {

    private Dialog dialog;
    /**
     * Blocks a second window while one is being created or is open.
     */
    private static boolean active = false;

    // letter counts needed for each of the three presents
    private String key = BirthdayBasketConfig.key;
    private final int threshold1 = BirthdayBasketConfig.threshold1;
    private final int threshold2 = BirthdayBasketConfig.threshold2;
    private final int threshold3 = BirthdayBasketConfig.threshold3;



    private final int duration = BirthdayBasketConfig.duration; // seconds for timer

    private TextView  timerText;
    private ProgressBar progressBar;
    private RelativeLayout sliderLayout;

    private ImageView present1Image;
    private ImageView present2Image;
    private ImageView present3Image;
    private ImageView mainImage;

    private TextView countLetters;

    /**
     * Boxed Long decremented by the constructor's first call and then on the executor thread;
     * updateTimer clamps it at zero.
     */
    private Long remainingSeconds;
    /**
     * Start of the event span in epoch seconds, duration seconds before expiry; together with
     * endTime it gives the span the timer colour is measured against.
     */
    private long progressBase;
    private long endTime;
    private ScheduledThreadPoolExecutor timer;

    /**
     * Present the slider has reached, 0 to 2, or -1 before the first threshold; picks which images
     * updateSlider swaps.
     */
    private int selectedIndex = -1;

    private String itemId;

    private final ArrayList<String> presentTypes = BirthdayBasketConfig.presentTypes;

    private BirthdayBasketWindow(final String itemID, final long expirationTime) {

        // refreshListener is a field initializer, which Java runs before this constructor body, so
        // it is already non-null here.
        NotificationCenter.getInstance().addListener(refreshListener);

        itemId = itemID;

        createDialog();

        // If the building is missing, the else branch resets active and removes the listener; the
        // created dialog is never shown.
        HashMap hashMap = ServiceLocator.getStorageRegistry().getBuilding(itemId);

        if(hashMap != null) {
            bindButtons();
            initViews();
            updateSlider();

            // expirationTime is compared with currentTimeMillis()/1000, so it is in epoch seconds;
            // e.g. an expiry 100 s ahead gives 100.
            remainingSeconds = (expirationTime - System.currentTimeMillis() / 1000);

            progressBase = expirationTime - duration;
            endTime = expirationTime;
            // This first call already decrements, so the example above first displays 99 seconds.
            updateTimer();


            timer = new ScheduledThreadPoolExecutor(1);
            // Ticks start after one second and repeat every second on the executor's own thread;
            // updateTimer hands all view changes to runOnUiThread.
            timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                   updateTimer();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);

            dialog.show();
        } else {
            active = false;
            NotificationCenter.getInstance().removeListener(refreshListener);
        }
    }

    public static void show(final String itemID, final long expirationTime) {
        // active is set before posting, so repeat calls made before the constructor runs are
        // dropped.
        if (!active) {
            active = true;

            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new BirthdayBasketWindow(itemID, expirationTime);
                }
            });
        }
    }

    /**
     * Hides both the countdown text and its clock icon.
     */
    private void hideTimer() {
        dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
        dialog.findViewById(R.id.clock).setVisibility(View.GONE);
    }

    private void createDialog() {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.birthday_basket_view);

        // Stopping the timer here ends ticks after close. active and the listener are reset here
        // through c.g().d().a, or in the constructor when the item is missing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                c.g().d().a(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if(timer != null ) {
                                timer.shutdownNow();
                            }
                        } catch (Exception ignored) {
                        }

                        active = false;
                        NotificationCenter.getInstance().removeListener(refreshListener);
                    }
                });
            }
        });
    }

    private void bindButtons() {
        Button button = (Button) dialog.findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindow();
            }
        });

        // Each present's info button and image share one listener, so either opens the same
        // preview.
        View.OnClickListener onClickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(0);
            }
        };

        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(1);
            }
        };

        View.OnClickListener onClickListener3 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPresent(2);
            }
        };

        Button present1InfoButton = (Button) dialog.findViewById(R.id.present1_info);
        present1InfoButton.setOnClickListener(onClickListener1);
        Button present2InfoButton = (Button) dialog.findViewById(R.id.present2_info);
        present2InfoButton.setOnClickListener(onClickListener2);
        Button present3InfoButton = (Button) dialog.findViewById(R.id.present3_info);
        present3InfoButton.setOnClickListener(onClickListener3);


        present1Image = (ImageView) dialog.findViewById(R.id.present1_image);
        present2Image = (ImageView) dialog.findViewById(R.id.present2_image);
        present3Image = (ImageView) dialog.findViewById(R.id.present3_image);

        present1Image.setOnClickListener(onClickListener1);
        present2Image.setOnClickListener(onClickListener2);
        present3Image.setOnClickListener(onClickListener3);
    }

    /**
     * Builds a preview map for the present at this index from the reward table named in
     * presentTypes and passes it to DiscountPackDialog; each entry contributes its id and the
     * result of one rollCount() call as a string.
     */
    private void openPresent(int presentIndex) {
        ArrayList<RewardEntry> entries = GameData.getRewardTable(presentTypes.get(presentIndex)).getItems();

        ArrayList<HashMap<String, String>> resources = new ArrayList<>();

        for (RewardEntry entry : entries) {
            String actualID = entry.getValue();

            HashMap<String, String> resourceInfo = new HashMap<String, String>();

            resourceInfo.put("count", String.valueOf(entry.rollCount()));
            resourceInfo.put("id", actualID);

            resources.add(resourceInfo);
        }

        Resources res = c.g().b().getResources();

        HashMap<String, Object> presentInfo = new HashMap<String, Object>();
        presentInfo.put("resources", resources);

        // Names are one-based: index 0 gives icon "gift1.png" and keys
        // "birthdayBasket_present1_title" and "birthdayBasket_present1_desc".
        StringBuilder gift = new StringBuilder(20);
        gift.append("gift")
                .append(String.valueOf(presentIndex + 1))
                .append(".png");

        presentInfo.put("icon", gift.toString());


        StringBuilder title = new StringBuilder(100);
        title.append("birthdayBasket_present")
                .append(String.valueOf(presentIndex + 1))
                .append("_title");

        presentInfo.put("title", IslandGameManager.localize(title.toString()));

        StringBuilder text = new StringBuilder(100);
        text.append("birthdayBasket_present")
                .append(String.valueOf(presentIndex + 1))
                .append("_desc");

        presentInfo.put("text", IslandGameManager.localize(text.toString()));


        presentInfo.put("button", res.getString(R.string.buttonOkText));

        DiscountPackDialog.show(presentInfo, true, null);
    }

    private void initViews() {
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView text = (TextView) dialog.findViewById(R.id.info_text);
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        progressBar  = (ProgressBar) dialog.findViewById(R.id.progressbar);
        mainImage = (ImageView) dialog.findViewById(R.id.mainImage);
        sliderLayout = (RelativeLayout) dialog.findViewById(R.id.slider_layout);
        countLetters = (TextView) dialog.findViewById(R.id.count_letters);

        TextView label1Level = (TextView) dialog.findViewById(R.id.value_1);
        TextView label2Level = (TextView) dialog.findViewById(R.id.value_2);
        TextView label3Level = (TextView) dialog.findViewById(R.id.value_3);
        TextView label1Count = (TextView) dialog.findViewById(R.id.count_1);
        TextView label2Count = (TextView) dialog.findViewById(R.id.count_2);
        TextView label3Count = (TextView) dialog.findViewById(R.id.count_3);

        // Each threshold is shown twice, once as a level label and once as a count label.
        label1Level.setText(String.valueOf(threshold1));
        label2Level.setText(String.valueOf(threshold2));
        label3Level.setText(String.valueOf(threshold3));
        label1Count.setText(String.valueOf(threshold1));
        label2Count.setText(String.valueOf(threshold2));
        label3Count.setText(String.valueOf(threshold3));

        // A max of 1000 makes each progress value in updateSlider a permille of the bar.
        progressBar.setMax(1000);

        title.setText(R.string.birthdayBasket_window_title);
        text.setText(R.string.burthdayBasket_building_main_text);
    }

    /**
     * Redraws the slider whenever "NotifyUpdateWindows" is posted, so letters gained while the
     * window is open appear without reopening it.
     */
    private NotificationListener refreshListener = new NotificationListener("NotifyUpdateWindows") {
        @Override
        public void onNotification(Object sender, Object param) {
           updateSlider();
        }
    };

    /**
     * Maps the letter counter, clamped to threshold3, onto the bar: 0 below threshold1, 150 at
     * threshold1, 150 to 500 up to threshold2, 500 to 850 below threshold3 and 1000 at threshold3.
     */
    private void updateSlider() {

        int letterCount = ServiceLocator.getSessionInfo().getCounter(key);


        if (letterCount > threshold3) {
            letterCount = threshold3;
        }

        int progressPercent;
        int marginLeft;

        if (letterCount < threshold1) {
            progressPercent = 0;
            marginLeft = 0;
        } else if (letterCount == threshold1) {
            progressPercent = 150;
            marginLeft = 2;
            selectedIndex = 0;
        } else if (letterCount <= threshold2) {
            progressPercent = threshold2 + (int)(((float)letterCount/threshold2)*threshold2);
            // Linear step between the first two marks, truncated by the cast: with thresholds 10
            // and 20, 15 letters give 150 + 5/10 × 350 = 325.
            progressPercent = (int)(150 + ((float)(letterCount - threshold1)) / (threshold2 - threshold1) * 350);
            marginLeft = 2;
            if (letterCount == threshold2) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        } else if (letterCount < threshold3) {
            // Same interpolation from 500 towards 850; a count equal to threshold3 takes the last
            // branch instead.
            progressPercent = (int)(500 + ((float)(letterCount - threshold2)) / (threshold3 - threshold2) * 350);
            marginLeft = 2;
            if (letterCount == threshold3) {
                selectedIndex = 2;
            } else {
                selectedIndex = 1;
            }
        } else {
            progressPercent = 1000;
            marginLeft = 0;
            selectedIndex = 2;
        }

        progressBar.setProgress(progressPercent);

        // Only the reached present is switched to its "_on" drawable, with the main image
        // following; with -1 no image changes.
        switch (selectedIndex) {
            case 0:
                present1Image.setImageResource(R.drawable.birthday_basket_1_on);
                mainImage.setImageResource(R.drawable.birthday_basket_1);
                break;
            case 1:
                present2Image.setImageResource(R.drawable.birthday_basket_2_on);
                mainImage.setImageResource(R.drawable.birthday_basket_2);
                break;
            case 2:
                present3Image.setImageResource(R.drawable.birthday_basket_3_on);
                mainImage.setImageResource(R.drawable.birthday_basket_3);
                break;
        }


        countLetters.setText(String.valueOf(letterCount));

        // For a non-zero bar the slider's left margin in dp follows the bar, capped at 856
        // permille: 325 gives 2 + (int)(434 × 0.325) − 22 = 2 + 141 − 22 = 121.
        if (progressPercent != 0) {
            progressPercent = Math.min(progressPercent, 856);
            marginLeft += (int)(434 * progressPercent / 1000.0) - 22;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sliderLayout.getLayoutParams();
        // Margins are computed in dp and converted to pixels with the display density; the top
        // margin is fixed at 130 dp.
        float scale = c.g().b().getResources().getDisplayMetrics().density;
        layoutParams.setMargins((int)(marginLeft * scale), (int)(130 * scale), 0, 0);
    }

    /**
     * Plays the click sound, then dismisses, which runs the cleanup in the dismiss listener.
     */
    private void closeWindow() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Runs once from the constructor and then on each tick; decrements the remaining time and
     * clamps it at zero.
     */
    private void updateTimer() {
        remainingSeconds--;

        remainingSeconds = Math.max(remainingSeconds, 0);

        // At zero the executor is shut down and nulled inside runOnUiThread before closing, so the
        // dismiss listener finds no timer to stop.
        if (remainingSeconds == 0) {
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimer();

                    try {
                        BirthdayBasketWindow.this.timer.shutdownNow();
                        BirthdayBasketWindow.this.timer = null;
                        closeWindow();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            final ColorStateList csl;

            // passedTime holds the seconds still left, so prop is the percentage of the event span
            // remaining; e.g. 300 of 1000 seconds left gives 30.
            long allTime = (endTime-progressBase);
            long passedTime = endTime - System.currentTimeMillis() / 1000;
            double prop = (passedTime/(double)allTime)*100;
            ColorStateList select2 = ColorStateList.valueOf(Color.parseColor("#30D451"));

            ColorStateList select40 = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

            ColorStateList select10 = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

            // Above 40 percent picks select2, above 10 up to 40 picks select40, and 10 or below
            // picks select10, so 30 gives select40.
            csl = (prop > 40) ? select2 : (((prop <= 40) && (prop > 10)) ? select40 : ((prop <= 10) ? select10 : select40)) ;

            // An endTime of zero forces select40.
            ColorStateList cslTMp = (endTime == 0) ? select40 : csl;

            final ColorStateList finalColor = cslTMp;
            // More than one day left uses TimeFormatter.format; otherwise
            // CommonUtils.formatDuration.
            final String timeText = (remainingSeconds.intValue() > 24 * 3600)
                    ? TimeFormatter.format(remainingSeconds.intValue(), true)
                    : CommonUtils.formatDuration(remainingSeconds.intValue());

            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(finalColor);

                }
            });

        }
    }

}
