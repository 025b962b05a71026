/*
 * Shows quest and reward dialogs one at a time through a static queue. Callers build a
 * QuestWindow, set it up with the setters, then call requestShow or enqueue, which on the UI
 * thread append it to pendingWindows and call showNext. showNext builds a dialog only when no
 * activeWindow exists, and the dismiss listener clears activeWindow, unregisters the update
 * listener and calls showNext again, so queued windows appear in order. buildDialog wires the
 * buttons, the award scroller and a "NotifyUpdateWindows" listener, then refresh fills in text,
 * images and either award cells or entry cells.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;

import org.cocos2d.g.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class QuestWindow {
    /**
     * Static, so it is shared by all windows: every constructor overwrites it, with someCel in the
     * five-argument one and false in the others.
     */
    private static boolean celebrate;
    /**
     * FIFO of windows waiting to be shown; it is added to inside runOnUiThread runnables and
     * drained by showNext.
     */
    private static Queue<QuestWindow> pendingWindows = new LinkedList<>();
    /**
     * Non-null while a queued window's dialog is up: set in showNext before buildDialog, cleared
     * in the dismiss listener.
     */
    private static QuestWindow activeWindow;
    /**
     * Created anew in each buildDialog and removed on dismiss, so a closed window stops reacting
     * to "NotifyUpdateWindows".
     */
    private NotificationListener updateListener;
    private Dialog dialog;
    private String title;
    private String terms;
    private String hint;
    private String npcName;
    private String avatarAsset;
    private com.garsanex.android.islandcn.quest.Quest quest;
    private boolean isReward;
    private String okButtonText;
    /**
     * Cells listed by fillEntries, which refresh calls only when awards is null.
     */
    private ArrayList<QuestWindowCell> entries;
    /**
     * Each map holds "name" and "count", and optionally "part_number" for blueprint parts.
     */
    private ArrayList<HashMap<String, Object>> awards;
    /**
     * When isReward is set and any of these three is above zero, fillContent inflates a reward
     * pane that shows only the positive values.
     */
    private int moneyReward;
    private int premiumReward;
    private int expReward;
    /**
     * These four views are looked up in buildDialog, and fillContent looks up all but awardLayout
     * again for reward windows.
     */
    private LinearLayout awardLayout;
    private HorizontalScrollView awardScroll;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    /**
     * Read by fillContent and flipped by the more-text button; after setup it holds the state the
     * next click will apply.
     */
    private boolean termsExpanded;

    /**
     * Returns at once while a window is active, so at most one queued dialog shows at a time; poll
     * gives null on an empty queue, and then nothing happens.
     */
    private static void showNext() {
        if (activeWindow != null) return;
        QuestWindow next = pendingWindows.poll();
        if (next != null) {
            activeWindow = next;
            next.buildDialog();
        }
    }

    public static boolean isShowing() {
        return activeWindow != null;
    }

    /**
     * Sets the shared static celebrate flag to someCel for all windows, not only this one; awards
     * stay null, so refresh lists the entry cells.
     */
    public QuestWindow(String aTitle, String someTerms, String aHint, String someAvatarAsset, boolean someCel) {
        this.title = aTitle;
        this.terms = someTerms;
        this.hint = aHint;
        this.avatarAsset = someAvatarAsset;
        this.awards = null;
        celebrate = someCel;
    }

    /**
     * Like the five-argument constructor but resets the shared celebrate flag to false.
     */
    public QuestWindow(String aTitle, String someTerms, String aHint, String someAvatarAsset) {
        this.title = aTitle;
        this.terms = someTerms;
        this.hint = aHint;
        this.avatarAsset = someAvatarAsset;
        this.awards = null;
        celebrate = false;
    }

    /**
     * A non-null award list makes refresh build award cells instead of entry cells, and makes the
     * OK button credit each award to the session.
     */
    public QuestWindow(String aTitle, String someTerms, String aHint, String someAvatarAsset, ArrayList<HashMap<String, Object>> someAwards) {
        this.title = aTitle;
        this.terms = someTerms;
        this.hint = aHint;
        this.avatarAsset = someAvatarAsset;
        this.awards = someAwards;
        celebrate = false;
    }

    /**
     * Closes whichever window is active when the runnable runs, not when it is posted; if none is
     * active it does nothing.
     */
    public static void dismissActive() {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeWindow != null) {
                    activeWindow.close();
                }
            }
        });
    }

    /**
     * Snaps back to the previous cell boundary, assuming every cell is as wide as the first. With
     * cellWidth 100: from scrollX 250, diff is 50, giving 200; from 200, diff is 0, giving 100;
     * from 0 it does not move.
     */
    private void scrollLeft(HorizontalScrollView scrV)
    {
      int aX = scrV.getScrollX();
      if (awardLayout.getChildCount() > 0) {
          ColorMatrix cm = new ColorMatrix();
          cm.setSaturation(0);
          ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
          int cellWidth = awardLayout.getChildAt(0).getWidth();
          int diff = aX % cellWidth;
          if (diff != 0)
              scrV.scrollTo(aX - diff, scrV.getScrollY());
          else if ((diff == 0) && (aX != 0))
              scrV.scrollTo(aX - cellWidth, scrV.getScrollY());

          // A saturation-0 filter greys out the arrow at the end that has been reached, and the
          // other arrow is restored to full colour.
          if (scrV.getScrollX() == 0)  {
            arrowLeft.setColorFilter(filter);
            arrowRight.setColorFilter(null);
          }
          else if (scrV.getScrollX() + scrV.getWidth() >= cellWidth * awardLayout.getChildCount()) {
            arrowRight.setColorFilter(filter);
            arrowLeft.setColorFilter(null);
          }
          else  {
            arrowLeft.setColorFilter(null);
            arrowRight.setColorFilter(null);
          }
      }
    }

    /**
     * Snaps forward to the next cell boundary. diff always falls between 1 and cellWidth, so with
     * cellWidth 100 both scrollX 250 (diff 50) and scrollX 200 (diff 100) move to 300.
     */
    private void scrollRight(HorizontalScrollView scrV)
    {
      int aX = scrV.getScrollX();
      if (awardLayout.getChildCount() > 0) {
          ColorMatrix cm = new ColorMatrix();
          cm.setSaturation(0);
          ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
          int cellWidth = awardLayout.getChildAt(0).getWidth();
          int diff = cellWidth - aX % cellWidth;
          if (diff != 0)
              scrV.scrollTo(aX + diff, scrV.getScrollY());
          else if ((diff == 0) && (aX != 0))
              scrV.scrollTo(aX + cellWidth, scrV.getScrollY());

          // Same end-of-range tinting as scrollLeft: the right end is reached when the visible
          // right edge covers cellWidth times the number of cells.
          if (scrV.getScrollX() == 0) {
            arrowLeft.setColorFilter(filter);
            arrowRight.setColorFilter(null);
          }
          else if (scrV.getScrollX() + scrV.getWidth() >= cellWidth * awardLayout.getChildCount()) {
            arrowRight.setColorFilter(filter);
            arrowLeft.setColorFilter(null);
          }
          else  {
            arrowLeft.setColorFilter(null);
            arrowRight.setColorFilter(null);
          }
      }
    }

    /**
     * Shown in npcNameTextView by fillContent when non-null.
     */
    public void setNpcName(String aNpcName) {
        this.npcName = aNpcName;
    }

    /**
     * Label for the OK button. buildDialog ignores it for reward windows, and fillContent uses it
     * unless a manually finished quest is ready to complete.
     */
    public void setOkText(String aText) {
        this.okButtonText = aText;
    }

    /**
     * Used only when awards is null.
     */
    public void setEntries(ArrayList<QuestWindowCell> aEntries) {
        this.entries = aEntries;
    }

    /**
     * The quest drives the opening sound, manual completion, the terms toggle and setNew(false) on
     * dismiss.
     */
    public void setQuest(com.garsanex.android.islandcn.quest.Quest aQuest) {
        this.quest = aQuest;
    }

    /**
     * Switches fillContent to the reward layout: fixed title, flags and stars, award cells, and no
     * hint.
     */
    public void setReward(boolean aRew) {
        this.isReward = aRew;
    }

    /**
     * Both requestShow and enqueue go through runOnUiThread, so pendingWindows is changed only on
     * the UI thread; requestShow just adds one more hop before enqueue.
     */
    public void requestShow() {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enqueue();
            }
        });
    }

    public void enqueue() {
        c.g().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adding comes before showNext, so a window enqueued while nothing is showing is
                // opened at once.
                pendingWindows.add(QuestWindow.this);
                showNext();
            }
        });
    }

    /**
     * Runs once per shown window, from showNext. The content is filled by refresh before show(),
     * and the terms toggle is set up in onShow.
     */
    private void buildDialog() {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.quest_window);

        awardLayout = (LinearLayout)dialog.findViewById(R.id.awardLayout);
        awardScroll = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);

        arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);

        if (awards != null)
        {
          // With three or fewer awards the arrows are hidden; the same check is repeated in
          // fillContent.
          if (awards.size() <= 3)
          {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
          }
        }

        arrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollLeft(awardScroll);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                scrollRight(awardScroll);
            }
        });

        // The scroll starts at 0, so the left arrow begins greyed out with this saturation-0
        // filter.
        final ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

        arrowLeft.setColorFilter(filter);

        // Updates the arrow tint from the scroll position at each touch event. It returns false so
        // the scroll view still handles the touch itself.
        awardScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (awardLayout.getChildCount() > 0)
                {
                    if (awardScroll.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if (awardScroll.getScrollX() + awardScroll.getWidth() >= awardLayout.getChildAt(0).getWidth() * awardLayout.getChildCount()) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }

                return false;
            }
        });

        // The quest's sound plays when the window opens for a quest in state 3, which fillContent
        // treats as ready to complete, or for any reward window.
        if (this.quest != null && (this.quest.getState() == 3 || isReward))
            SoundPlayer.play(quest.getSound());

        Button bClose = (Button)dialog.findViewById(R.id.button_close);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestWindow.this.close();
            }
        });
        // Reward windows always get the hurrah label, even when okButtonText is set.
        Button bOk = (Button)dialog.findViewById(R.id.btn_ok);
        if (isReward)
            bOk.setText(R.string.buttonHurrahText);
        else if (okButtonText != null)
            bOk.setText(okButtonText);
        // Closes first, then credits each award. money1, money2 and exp go to the matching session
        // totals; a known blueprint gets one part if "part_number" is present, otherwise all
        // parts; a cert goes through changeCert; anything else is added as a resource.
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestWindow.this.close();
                if (awards != null)
                {
                    for (HashMap param : awards)
                    {
                        final String itemName = (String)param.get("name");
                        final int itemCount = CommonUtils.toInt(param.get("count"));
                        final int itemPartNumber = CommonUtils.toInt(param.get("part_number"));

                        // Currency and exp read "count" with toLong; blueprint and cert calls use
                        // the int itemCount computed above.
                        if (((String)param.get("name")).equals("money1")) ServiceLocator.getSessionInfo().addMoney1(CommonUtils.toLong(param.get("count")));
                        else if (((String)param.get("name")).equals("money2")) ServiceLocator.getSessionInfo().addMoney2(CommonUtils.toLong(param.get("count")));
                        else if (((String)param.get("name")).equals("exp"))    ServiceLocator.getSessionInfo().addExp(CommonUtils.toLong(param.get("count")));
                        else // Для всего остального
                        {
                          if (ServiceLocator.getSessionInfo().getBlueprintParts().hasBlueprint(param.get("name").toString()))
                          {
                           if (param.containsKey("part_number")) ServiceLocator.getSessionInfo().getBlueprintParts().addItem(itemName, itemPartNumber, itemCount);
                          else ServiceLocator.getSessionInfo().getBlueprintParts().addAllParts(itemName, itemCount);
                          }
                          else if (ServiceLocator.getSessionInfo().getResources().isCert(itemName)) ServiceLocator.getSessionInfo().getResources().changeCert(itemName, itemCount);
                          else ServiceLocator.getSessionInfo().getResources().addResource((String)param.get("name"), CommonUtils.toLong(param.get("count")));
                        }
                    }
                }
            }
        });
        // The order matters: the notification is posted while activeWindow still points at this
        // window, so listeners get it as the sender; the update listener is then removed; and
        // showNext runs last to open the next queued window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (quest != null) quest.setNew(false);
                NotificationCenter.getInstance().postNotification("NotificationQWindowShowed", QuestWindow.activeWindow, new Boolean(false));
                QuestWindow.activeWindow = null;
                NotificationCenter.getInstance().removeListener(updateListener);
                QuestWindow.showNext();
            }
        });

        // Any "NotifyUpdateWindows" posted while this dialog is up re-runs refresh, so the content
        // is rebuilt in place.
        updateListener = new NotificationListener("NotifyUpdateWindows") {
            @Override
            public void onNotification(Object aSender, Object aData) {
                refresh();
            }
        };

        NotificationCenter.getInstance().addListener(updateListener);

        // Filled before show() so the first frame already has the content.
        refresh();
        
        // Set up after showing, not in refresh, because the toggle decision reads getLineCount,
        // which is 0 until the TextView has a layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
          @Override
          public void onShow(DialogInterface dialog)
          {
              TextView termsView = (TextView)QuestWindow.this.dialog.findViewById(R.id.termsTextView);
              setupTermsToggle(termsView);
          }
        });

        dialog.show();
        // Sent with this window as sender, because showNext set activeWindow before calling
        // buildDialog.
        NotificationCenter.getInstance().postNotification("NotificationQWindowShowed", QuestWindow.activeWindow, new Boolean(true));
    }

    /**
     * Runs on every refresh, so each step must give the same result when repeated: it sets text
     * and visibility rather than adding to them, except where views are inflated.
     */
    private void fillContent() {
        RelativeLayout awardMainLayout = (RelativeLayout)dialog.findViewById(R.id.awardMainLayout);
        if (terms != null) {
            TextView termsView = (TextView)dialog.findViewById(R.id.termsTextView);

            // While collapsed and longer than four lines, a trailing newline is appended, matching
            // the text form setTermsExpanded and setupTermsToggle use in their states.
            if (termsExpanded) {
                termsView.setText(terms);
            } else { //collapsed
                if (termsView.getLineCount() > 4)
                    termsView.setText(terms + "\n");
                else
                    termsView.setText(terms);
            }
        }
        // The hint text is hidden for reward windows or an empty hint, and its container is hidden
        // below in those cases and also when the hint is null.
        if (hint != null) {
            TextView hintView = (TextView)dialog.findViewById(R.id.hintTextView);
            hintView.setMovementMethod(new ScrollingMovementMethod());
            if (isReward || hint.length() <= 0)
                hintView.setVisibility(View.GONE);
            else
                hintView.setText(hint);
        }
        if (isReward || hint == null || hint.length() == 0) {
            View v = dialog.findViewById(R.id.relativeLayout3);
            v.setVisibility(View.GONE);
        }
        // Reward windows swap the sign background and show the flags and stars decoration.
        if (isReward) {
            RelativeLayout npcNameLayout = (RelativeLayout)dialog.findViewById(R.id.npcNameLayout);
            npcNameLayout.setBackgroundResource(R.drawable.npc_sign_bg);
            dialog.findViewById(R.id.flagsLayout).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.stars_sign).setVisibility(View.VISIBLE);
            // Each of the three rows is shown only for a positive value. For example, money 50 and
            // exp 0 shows only the money1 row, with the text "50".
            if (moneyReward > 0 || premiumReward > 0 || expReward > 0) {
                LayoutInflater inflater = (LayoutInflater)c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout rewardPane = (RelativeLayout)inflater.inflate(R.layout.reward_pane, null);
                final RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.award_container);
                rl.addView(rewardPane);
                TextView soft2Text = (TextView)rewardPane.findViewById(R.id.money1_text);
                RelativeLayout soft2Layout = (RelativeLayout) rewardPane.findViewById(R.id.money1_layout);
                if (moneyReward > 0) {
                    soft2Text.setText(String.valueOf(moneyReward));
                    soft2Layout.setVisibility(View.VISIBLE);
                } else {
                    soft2Layout.setVisibility(View.GONE);
                }
                TextView hard2Text = (TextView)rewardPane.findViewById(R.id.money2_text);
                RelativeLayout hard2Layout = (RelativeLayout) rewardPane.findViewById(R.id.money2_layout);
                if (premiumReward > 0) {
                    hard2Text.setText(String.valueOf(premiumReward));
                    hard2Layout.setVisibility(View.VISIBLE);
                } else {
                    hard2Layout.setVisibility(View.GONE);
                }
                TextView xpText = (TextView)rewardPane.findViewById(R.id.xp_text);
                RelativeLayout xpLayout = (RelativeLayout) rewardPane.findViewById(R.id.xp_layout);
                if (expReward > 0) {
                    xpText.setText(String.valueOf(expReward));
                    xpLayout.setVisibility(View.VISIBLE);
                } else {
                    xpLayout.setVisibility(View.GONE);
                }

            }
            // These views and arrow listeners are looked up and set again here on each refresh,
            // with the same three-award rule as buildDialog.
            if (awards != null)
            {
                awardScroll = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
                arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
                arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);

                if (awards != null)
                {
                    if (awards.size() <= 3) {
                        arrowLeft.setVisibility(View.INVISIBLE);
                        arrowRight.setVisibility(View.INVISIBLE);
                    }
                }

                arrowLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scrollLeft(awardScroll);
                    }
                });

                arrowRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scrollRight(awardScroll);
                    }
                });

                // Cleared first so each refresh rebuilds the cells instead of appending to them.
                awardLayout.removeAllViews();
                // Icon choice: money1, money2 and exp map to "big_money1.png", "big_money2.png"
                // and "big_xp.png". A known blueprint gets a generated shop icon for its
                // part_number, and any other name loads "icons/" plus its icon path. Only the
                // non-currency awards get an info button.
                for(final HashMap<String,Object> award : awards)
                {
                    LayoutInflater inflater3 = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final RelativeLayout rw = (RelativeLayout)inflater3.inflate(R.layout.quest_award_cell, null, false);
                    awardMainLayout.setVisibility(View.VISIBLE);
                    ImageView resImageView = (ImageView) rw.findViewById(R.id.resourceImageView);
                    // imageLoaded: the image is already set; hasInfo: the info button opens a details window
                    boolean imageLoaded = false;
                    boolean hasInfo = false;
                    final String awardName = (String) award.get("name");
                    String assetPath = "big_";
                    if (awardName.contains("money") || awardName.contains("exp")) {
                        if (awardName.equals("money1")) assetPath += "money1.png"; else
                        if (awardName.equals("money2")) assetPath += "money2.png"; else
                        if (awardName.equals("exp"))    assetPath += "xp.png";
                    }
                    else // Для всего остального
                    {
                        if (ServiceLocator.getSessionInfo().getBlueprintParts().hasBlueprint(awardName))
                        {
                            resImageView.setImageBitmap(ServiceLocator.getSessionInfo().getBlueprintParts().createShopIcon(awardName, String.valueOf(CommonUtils.toInt(award.get("part_number"))), false, false));
                            imageLoaded = true;
                            hasInfo = true;
                        }
                        else
                        {
                            hasInfo = true;
                            assetPath = "icons/" + ServiceLocator.getSessionInfo().getResources().getIconPath(awardName);
                        }
                    }

                    // The asset is loaded only when no blueprint icon was set. A failure is
                    // printed and leaves the cell image empty instead of aborting the loop.
                    if (!imageLoaded) {
                        try { resImageView.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openAsset(assetPath))); }
                        catch (Exception e) { e.printStackTrace(); }
                    }

                    final ImageView infoImageView = (ImageView) rw.findViewById(R.id.awardImageView);

                    // Info tap: a blueprint opens BlueprintWindow, with the part number only if
                    // the map has one. A cert named with the "build_" prefix opens building info
                    // for the rest of the name ("build_mill" gives "mill"), and everything else
                    // opens the item info.
                    if (hasInfo)
                    {
                        infoImageView.setClickable(true);
                        infoImageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (ServiceLocator.getSessionInfo().getBlueprintParts().hasBlueprint(awardName))
                                {
                                    if (!award.containsKey("part_number"))
                                        BlueprintWindow.show(awardName, CommonUtils.toInt(award.get("count")));
                                    else BlueprintWindow.show(awardName, CommonUtils.toInt(award.get("part_number")), CommonUtils.toInt(award.get("count")));
                                }
                                else if (ServiceLocator.getSessionInfo().getResources().isCert(awardName))
                                {
                                    if (awardName.startsWith("build_"))
                                        BuildingInfoDialog.showWithFlag(awardName.substring(6), true, true);
                                    else WindowUtils.showItemInfo(awardName);
                                }
                                else WindowUtils.showItemInfo(awardName);
                            }
                        });
                    }
                    else infoImageView.setVisibility(View.INVISIBLE);

                    TextView countTextView = (TextView) rw.findViewById(R.id.countTextView);
                    countTextView.setText(award.get("count").toString());
                    awardLayout.addView(rw);

                    // With three or fewer awards the row is stretched to MATCH_PARENT and centred;
                    // this is set again on every pass of the loop.
                    if (awards.size() <= 3)
                    {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.CENTER;
                        awardLayout.setLayoutParams(params);
                    }
                }
            } else awardMainLayout.setVisibility(View.GONE);
        } // if (isReward)
        else
        {
            // For manually finished quests, a refresh promotes state 2 to 3 once the conditions
            // are met. An update notification can therefore switch the OK button to "complete"
            // while the window is open, and tapping it completes the quest through the friend
            // list.
            boolean okBtnIsSet = false;
            if (this.quest != null && quest.isFinishManually()) {
                if (quest.getState() == 2 && quest.areConditionsMet()) quest.setState(3);
                if (quest.getState() == 3) {
                    Button bOk = (Button)dialog.findViewById(R.id.btn_ok);
                    bOk.setText(R.string.button_complete_text);
                    bOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ServiceLocator.getFriendList().completeQuest(QuestWindow.this.quest.getQuestId());
                            QuestWindow.this.close();
                        }
                    });
                    okBtnIsSet = true;
                }
            }
            // Otherwise a custom OK text gets a plain close listener, which replaces the one
            // buildDialog set.
            if (!okBtnIsSet) {
                if (this.okButtonText != null) {
                    Button bOk = (Button)dialog.findViewById(R.id.btn_ok);
                    bOk.setText(this.okButtonText);
                    bOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QuestWindow.this.close();
                        }
                    });
                }
            }
        }
        // Reward windows show the fixed congratulations title instead of title, but only when
        // title is non-null.
        if (title != null) {
            TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
            if (isReward) titleView.setText(R.string.gratsTitleText);
            else titleView.setText(title);
        }
        if (npcName != null) {
            TextView npcNameView = (TextView)dialog.findViewById(R.id.npcNameTextView);
            npcNameView.setText(npcName);
        }

        // A failed asset load is swallowed and leaves the image from the layout in place; the same
        // applies to the avatar below.
        ImageView bg = (ImageView)dialog.findViewById(R.id.ImageView01);
        Bitmap bgBM = null;
        try {
            DisplayMetrics dm = c.g().b().getResources().getDisplayMetrics();
            bgBM = BitmapFactory.decodeStream(c.a.getAssets().open("glassAvatar.png"));
        }
        catch (Exception e)
        {
        }
        if (bgBM != null) {
            bg.setImageBitmap(bgBM);
        }
        if (avatarAsset != null) {
            ImageView avView = (ImageView)dialog.findViewById(R.id.imageView1);
            Bitmap avatar = null;
            try {
                avatar = BitmapFactory.decodeStream(c.a.getAssets().open(avatarAsset));
            }
            catch (Exception e)
            {
            }
            if (avatar != null) {
                avView.setImageBitmap(avatar);
            }
        }
    }

    /**
     * The toggle is hidden for reward windows, text of four lines or fewer, windows without a
     * quest, or quest ids containing "tutor". Otherwise a quest already seen starts collapsed,
     * because termsExpanded is set to true and then setTermsExpanded(false) is applied. A new
     * quest starts with the layout's line limit and termsExpanded false.
     */
    private void setupTermsToggle(final TextView termsView) {
        final ImageView toggleButton = (ImageView)dialog.findViewById(R.id.more_text_button);

        if (isReward || (termsView.getLineCount() <= 4) || quest == null || quest.getQuestId().contains("tutor") ) {
            toggleButton.setVisibility(View.GONE);
            termsView.setText(terms);
        } else {
            if (!quest.isNew()) {
                termsExpanded = true;
                termsView.setText(terms);
                setTermsExpanded(termsView, false);
            }
            else
                termsView.setText(terms + "\n");

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The flag is applied before it is flipped. For a seen quest: the first click
                    // expands (true, then the flag becomes false) and the next click collapses.
                    // For a new quest the first click collapses to four lines.
                    setTermsExpanded(termsView, termsExpanded);
                    termsExpanded = !termsExpanded;
                }
            });
        }
    }

    /**
     * The parameter shadows the field and decides the state. Expanded means unlimited lines, the
     * collapse icon and a trailing newline; collapsed means four lines and the expand icon. The
     * frame then gets 75 dp in pixels, e.g. 150 at density 2.0.
     */
    private void setTermsExpanded(TextView termsView, boolean termsExpanded) {
        ImageView toggleButton = (ImageView)dialog.findViewById(R.id.more_text_button);
        int height = (int) (75 * c.g().b().getResources().getDisplayMetrics().density);
        termsView.setMaxLines(termsExpanded ? Integer.MAX_VALUE : 4);
        if (termsExpanded) {
            toggleButton.setImageResource(R.drawable.more_text_collapse);
            termsView.setText(terms + "\n");
        } else {
            toggleButton.setImageResource(R.drawable.more_text_expand);
            termsView.setText(terms);
        }
        TextLayoutUtils.resizeFrame(dialog.findViewById(R.id.termsFrameLayout), termsView, height);
    }

    /**
     * The layout is cleared before each refresh re-inflates the cells, so they are not duplicated.
     * The shared callback lets any cell refresh or close this window.
     */
    private void fillEntries() {
        if (this.entries != null) {
            LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
            layout.removeAllViews();
            QuestWindowCell.CellCallback cellCallback = new QuestWindowCell.CellCallback() {
                @Override
                public void onRefresh() {
                    QuestWindow.this.refresh();
                }
                @Override
                public void onClose() {
                    QuestWindow.this.close();
                }
            };
            for (QuestWindowCell cell : this.entries) {
                cell.setListener(cellCallback);
                View v = cell.inflateView();
                layout.addView(v);
            }
        }
    }

    /**
     * Needs buildDialog to have run, since that is the only place dialog is assigned. Cell timers
     * are stopped before dismissing, and the dismissal fires the listener that advances the queue.
     */
    public void close() {
      if (this.entries != null) {
          for (QuestWindowCell cell : this.entries) {
              cell.stopTimer();
          }
      }
      SoundPlayer.play(R.raw.mouse_click);
      this.dialog.dismiss();
    }

  /**
   * Award windows get their cells from fillContent, so entry cells are filled only when there are
   * no awards.
   */
  private void refresh() {
      this.fillContent();
      if (awards == null) this.fillEntries();
  }
}
