/*
 * Shows a timed event window where the player first links a Facebook account and then visits a
 * group page, and can claim gifts once both steps are done. The static show method uses the static
 * showing flag to block a second window, and it builds the instance inside a posted Runnable. The
 * constructor fills the views from the event map and runs one countdown and button refresh. It
 * then repeats both every second on a single-thread executor, and those ticks change views only
 * through runOnUiThread. The info, award and claim paths all go through showAction, which turns
 * the map's gifts list into a reward map for DiscountPackDialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class FacebookEventDialog
{
    /**
     * Single-thread executor that drives the once-a-second refresh; updateCountdown sets it to
     * null once the countdown reaches zero.
     */
    private ScheduledThreadPoolExecutor timer;
    private Dialog dialog;
    private Button connectButton;
    private Button groupConnectButton;
    private ImageView connectCompleteIcon;
    private ImageView groupCompleteIcon;
    private NotificationListener eventListener;

    /**
     * Latched flags: updateButtons and the group click handler only ever set them to true, and
     * both must be true before showAction offers the claim.
     */
    private boolean registered = false;
    private boolean groupVisited = false;

    private TextView timerText;
    /**
     * Event start in seconds, taken as the item's activation time divided by 1000; together with
     * endTime it gives the full span used to pick the countdown color.
     */
    private long startTime;
    private long endTime;
    /**
     * Remaining seconds, decremented once per updateCountdown call and clamped at zero.
     */
    private Long secondsLeft;

    /**
     * Event map passed to show; the keys read are title, text, gifts, reward_title, reward_text
     * and fbGroupVisited.
     */
    private HashMap<String,Object> eventData;

    /**
     * Static so it spans instances: it is true from show until a dismiss handler clears it, and
     * any show call in that time does nothing.
     */
    static private boolean showing = false;

    //------------------------------------------------------------------------------------------------------------------
    public static void show(long inSecondsLeft, final HashMap<String,Object> inData){
        if (!showing){
            showing = true;
            // These two calls are paired with q() and a(true) in the dismiss handler that the
            // constructor sets.
            d.b().a(false);
            c.g().p();
            // Copied into a final local because the anonymous Runnable can only capture final
            // locals; the instance is created inside that Runnable, not directly on the calling
            // thread.
            final long secondsLeft = inSecondsLeft;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new FacebookEventDialog(secondsLeft, inData);
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private FacebookEventDialog(long inSecondsLeft, HashMap<String,Object> inEventData){
        // eventData must be set before initViews, which reads title and text from it.
        eventData = inEventData;
        initViews();

        // startTime and endTime must be set before the first updateCountdown, which uses them for
        // the color band.
        startTime = ServiceLocator.getItemRegistry().findByName("facebookConnect").getActivationTime() / 1000;
        endTime = ServiceLocator.getItemRegistry().findByName("facebookConnect").getTimeEnd();

        secondsLeft = inSecondsLeft;

        // Because updateCountdown decrements first, this call already shows one second less than
        // inSecondsLeft; for example show(5, ...) displays 4, and the window closes after four
        // more ticks (3, 2, 1, 0).
        updateCountdown();
        updateButtons();

        // Ticks run on the executor thread, with the first one a second after scheduling; for this
        // reason updateCountdown and updateButtons send their view changes through runOnUiThread.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateCountdown();
                updateButtons();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // On dismiss this stops the executor, clears showing so show works again, and makes the
        // calls that pair with those in show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    timer.shutdownNow();
                } catch (Exception e) {
                    // ignore
                }
                showing = false;
                c.g().q();
                d.b().a(true);
            }
        });

        dialog.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    private void createDialog()
    {
        // Registers eventListener with the notification center; the dismiss handler below removes
        // it again.
        NotificationCenter.getInstance().addListener(eventListener);
        final Activity activity = c.g().b();
        dialog = new Dialog(activity,R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.facebook_event_window);

        // The cleanup runs in a Runnable and checks timer for null, because updateCountdown may
        // already have cleared it at zero.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (timer != null){
                                timer.shutdownNow();
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        showing = false;
                        NotificationCenter.getInstance().removeListener(eventListener);
                    }
                });
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    private void initViews(){
        createDialog();

        // Title and description fall back to localized defaults when the map has no value for the
        // key.
        String title = (String) eventData.get("title");
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        if (title != null)
            titleView.setText(title);
        else
            titleView.setText(IslandGameManager.localize("fbEventTitle"));

        String eventDescription = (String) eventData.get("text");
        TextView eventDescriptionView = (TextView) dialog.findViewById(R.id.event_description);
        if (eventDescription != null)
            eventDescriptionView.setText(eventDescription);
        else
            eventDescriptionView.setText(IslandGameManager.localize("fbEventText"));

        // These view references are kept in fields because updateCountdown and updateButtons use
        // them on later ticks.
        timerText = (TextView) dialog.findViewById(R.id.timerTextView);
        connectButton = (Button) dialog.findViewById(R.id.button_connect_fb);
        groupConnectButton = (Button) dialog.findViewById(R.id.button_connect_fb_group);
        connectCompleteIcon = (ImageView) dialog.findViewById(R.id.fb_connect_complete);
        groupCompleteIcon = (ImageView) dialog.findViewById(R.id.fbgroup_connect_complete);
        // register FB account
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the Facebook connection and logs an analytics event tagged with the
                // facebookConnect item's id; registered is not set here but by the next
                // updateButtons, from the session flags.
                SocialSharing.connectFacebook();
                int eventId = ServiceLocator.getItemRegistry().findByName("facebookConnect").getId();
                Analytics.getInstance().logEvent("facebookRegistered", "FB_eventId", eventId);
                Log.e("", "send register");
            }
        });
        // visit fb group
        groupConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before registration do nothing, so the group step cannot be completed
                // first.
                if(!registered) {
                    return;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleGameGroup"));
                c.g().b().startActivity(browserIntent);
                int eventId = ServiceLocator.getItemRegistry().findByName("facebookConnect").getId();
                Analytics.getInstance().logEvent("communityVisited", "FB_eventId", eventId);
                Log.e("", "send visit");
                // Marks the step locally and posts NotifyFacebookGroupVisited with null extras;
                // the next updateButtons call hides this button and shows the group check icon.
                groupVisited = true;
                NotificationCenter.getInstance().postNotification("NotifyFacebookGroupVisited", null, null);
            }
        });

        // Sets the first visibility state before the dialog is shown; the constructor calls it
        // again afterwards.
        updateButtons();

        // close
        ((Button) dialog.findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // info
        ((ImageView) dialog.findViewById(R.id.event_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event icon and the info button both route to showAction("info").
                showAction("info");
            }
        });
        // info
        ((Button) dialog.findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAction("info");
            }
        });
        // get things
        ((Button) dialog.findViewById(R.id.reward_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAction("award");
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    private void close(){
        // Dismissing here runs the dismiss listener, which stops the timer and resets showing.
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    //контроллер
    private void showAction(String inAction){
        // Gift entries of type "stat" fill these totals by id. A later entry with the same id
        // overwrites the total rather than adding to it, and count must be a numeric string or
        // Integer.valueOf throws. For example, gifts [{type stat, id money1, count "50"}, {type
        // item, ...}] give money1 = 50 and one entry in rewards.
        int money1 = 0;
        int money2 = 0;
        int xp = 0;

        ArrayList rewards = new ArrayList();
        // Precondition: the map must hold a gifts list, and each entry must have a type value,
        // because both are dereferenced without checks.
        ArrayList resources = (ArrayList)eventData.get("gifts");
        for (Object obj : resources) {
            HashMap resources1 = (HashMap)obj;
            if(resources1.get("type").equals("stat")) {
                if(resources1.get("id").equals("money1")) {
                    money1 = Integer.valueOf(((String)resources1.get("count"))).intValue();
                } else if(resources1.get("id").equals("money2")) {
                    money2 = Integer.valueOf(((String)resources1.get("count"))).intValue();
                } else if(resources1.get("id").equals("xp")) {
                    xp = Integer.valueOf(((String)resources1.get("count"))).intValue();
                }
            }
        }

        String reward_title = (String) eventData.get("reward_title");
        // A missing or empty reward title or text falls back to the localized chest strings.
        if (reward_title == null || reward_title.equals(""))
            reward_title = IslandGameManager.localize("rewardChestTitle");

        final String title = reward_title;

        String reward_text = (String) eventData.get("reward_text");
        if (reward_text == null || reward_text.equals(""))
            reward_text = IslandGameManager.localize("rewardChestText");

        final String text = reward_text;

        // A second pass keeps every non-stat entry unchanged, for applyReward later.
        for (Object obj : resources) {
            HashMap resources1 = (HashMap)obj;
            if(!resources1.get("type").equals("stat")) {
                rewards.add(resources1);
            }
        }
        final Resources res = c.g().b().getResources();

        HashMap<String,Object> reward = new HashMap<String, Object>();
        reward.put("money1", money1);
        reward.put("money2", money2);
        reward.put("xp", xp);
        reward.put("resources", rewards);
        reward.put("text", text);
        reward.put("title", title);
        reward.put("icon", "facebookEventResourcePack.png");

		// Completion is checked before the action, so once both steps are done the info icon and
		// the info button open the same claim dialog as the award button.
		if(registered == true && groupVisited == true) {


            reward.put("button", res.getString(R.string.chestButtonTake));

            final int money1Reward = money1;
            final int money2Reward = money2;
            final int xpReward = xp;

            DiscountPackDialog.show(reward, true, new DiscountPackDialog.ActionCallback() {

                // Guards against granting the rewards twice if onAction fires more than once for
                // this dialog.
                boolean done = false;

                @Override
                public void onAction() {

                    if (done)
                        return;

                    done = true;

                    // Only positive totals are added; zero and negative counts are skipped.
                    if (money1Reward > 0)
                        ServiceLocator.getSessionInfo().addMoney1(money1Reward);
                    if (money2Reward > 0)
                        ServiceLocator.getSessionInfo().addMoney2(money2Reward);
                    if (xpReward > 0)
                        ServiceLocator.getSessionInfo().addExp(xpReward);

                    for ( Object i : rewards ) {
                        HashMap res = (HashMap)i;
                        ServiceLocator.getSessionInfo().applyReward(res);
                    }

                    GameEvent facebookEvent = ServiceLocator.getItemRegistry().findByName("facebookConnect");
                    if (facebookEvent != null){
                        // Sets status 2 on the event item and saves the game, but only when the
                        // item is found.
                        facebookEvent.setStatus(2);
                        ServiceLocator.getGameController().saveGame();
                    }
                    // Closing this window also runs its dismiss handler, which stops the timer.
                    dialog.dismiss();
                }
            }, new DiscountPackDialog.ActionCallback() {
                @Override
                public void onAction() {
                }
            });
        } else {
            // While a step is unfinished, award shows a localized warning alert, and info shows
            // the same reward preview with an OK button and no callback.
            if (inAction.equals("award")) {
                String warningText = IslandGameManager.localize("warningTitleText");
                String errorText = IslandGameManager.localize("christmas_event_not_done");
                String okButton = IslandGameManager.localize("buttonOkText");
                AlertDialogHelper.show(warningText, errorText, okButton, null);
            } else if (inAction.equals("info")) {

                reward.put("button", res.getString(R.string.buttonOkText));

                DiscountPackDialog.show(reward, true, null);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private void updateCountdown(){
        // Decrementing and then clamping keeps secondsLeft at zero or above, so any tick after
        // zero leaves it at 0.
        secondsLeft--;
        secondsLeft = Math.max(secondsLeft, 0);
        final ColorStateList textColor;
        final String timeText;

        // At zero, the timer is stopped and set to null and the window is closed, all on the UI
        // thread, because this tick runs on the executor thread.
        if(secondsLeft == 0){
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        timer.shutdownNow();
                        timer = null;
                        close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // percentLeft compares the wall-clock time left with the full span, both in seconds,
            // and does not use secondsLeft. For example, a span of 1000 with 300 left gives 30,
            // which falls in the middle band. Values above 40 and at or below 10 use the other two
            // colors, and an endTime of 0 forces the middle color.
            long fullTime = endTime - startTime;
            long currentTime = (endTime-System.currentTimeMillis()/1000);
            double percentLeft = currentTime/((double)fullTime)*100;
            ColorStateList textColor1 = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            if (percentLeft > 40){
                textColor1 = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (percentLeft <= 40 && percentLeft > 10){
                textColor1 = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (percentLeft <= 10){
                textColor1 = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }
            if (endTime == 0)
                textColor1 = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            textColor = textColor1;
            final String timeText1;
            // More than one day (86400 s) goes to TimeFormatter.format. A day or less goes
            // to CommonUtils.formatDuration.
            if (secondsLeft.intValue() > 86400){
                timeText1 = TimeFormatter.format(secondsLeft.intValue(), true);
            } else {
                timeText1 = CommonUtils.formatDuration(secondsLeft.intValue());
            }
            timeText = timeText1;
            // The text and color are applied on the UI thread.
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(timeText);
                    timerText.setTextColor(textColor);
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private void updateButtons(){
        // 0x200: the player has registered with Facebook
        if ((ServiceLocator.getSessionInfo().getFlags() & 0x200) > 0)
            registered = true;
        // A true fbGroupVisited in the event map counts as already visited; a missing key or false
        // leaves groupVisited unchanged.
        if ( eventData.get("fbGroupVisited")!= null && ((Boolean)eventData.get("fbGroupVisited")).booleanValue()) {
            groupVisited = true;
        }

        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A registered player sees the connect check icon instead of the connect button.
                // The group button shows only when registered and not yet visited, and a visited
                // group shows its own check icon instead.
                if(registered == true) {
                    connectButton.setVisibility(View.INVISIBLE);
                    connectCompleteIcon.setVisibility(View.VISIBLE);
                    groupConnectButton.setVisibility(View.VISIBLE);
                } else {
                    connectButton.setVisibility(View.VISIBLE);
                    connectCompleteIcon.setVisibility(View.INVISIBLE);
                    groupConnectButton.setVisibility(View.INVISIBLE);
                }
                if(groupVisited == true) {
                    groupConnectButton.setVisibility(View.INVISIBLE);
                    groupCompleteIcon.setVisibility(View.VISIBLE);
                } else {
                    if(registered == true)
                        groupConnectButton.setVisibility(View.VISIBLE);
                    groupCompleteIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
