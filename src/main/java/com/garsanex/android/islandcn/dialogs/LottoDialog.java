/*
 * Shows the lottery window, filled from a key-value map, in one of three modes: running with a
 * countdown and ticket purchase panels, finished with a share panel, or a winners list. The static
 * show method allows one window at a time through isShowing. That flag is set before the window is
 * built and cleared when the window is dismissed or when fewer than two ticket products exist.
 * While the lottery runs, a one-thread executor calls tick every second, which updates the timer
 * text and dismisses the window at zero. Button presses report to the Callback, button1 opens
 * LottoRewardDialog, and winner rows open LottoWinnersDialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.Purchases;
import com.garsanex.android.islandcn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.g.c;

public class LottoDialog {
    /**
     * Receives the user's choices. The panel and share calls come just before the window is
     * dismissed, while onIgnore is handed to c.g().d().a rather than called directly.
     */
    public interface Callback{
        public void onPanel1();
        public void onPanel2();
        public void onIgnore();
        public void onShare();
    }

    /**
     * Created with the instance, before the constructor body runs, so setContentView and every
     * findViewById below act on this dialog.
     */
    private Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
    // seconds left, decremented once per second
    private long endTime;
    private TextView timerView;
    /**
     * Stays null while the lottery is finished. Otherwise it is a single-thread executor that
     * drives tick, and it is shut down when the count reaches zero or when the window is abandoned
     * for lack of tickets.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    /**
     * Static, so it guards across instances. It is true from the moment show is called until the
     * dismiss listener or the early return for missing tickets clears it, and show calls in
     * between are dropped.
     */
    private static boolean isShowing = false;
    /**
     * Static and rewritten by each constructor from the starting endTime; zero or a negative value
     * means the lottery is over.
     */
    private static boolean isFinished = false;

    /**
     * Runs once from the constructor and then on the executor thread, so view changes are posted
     * with runOnUiThread. Example: endTime 60 becomes 59 and the text for 59 seconds is shown; at
     * 1 it becomes 0, the executor stops and the window is dismissed.
     */
    private void tick() {
        endTime--;
        // Keeps the field at zero or above, so a negative count is never formatted and always
        // takes the dismiss branch.
        endTime = Math.max(endTime, 0);

        if ( endTime <= 0 ){
            try{
                // Stops further ticks; any exception from it is ignored so the dismiss below still
                // happens.
                timerExecutor.shutdownNow();
            }catch (Exception e){}
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
        else {
            // Formatted on the ticking thread and captured as a final value, so the posted
            // Runnable shows the count of this tick.
            final String time = CommonUtils.formatDuration((int) endTime);
            c.g().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerView.setText(time);
                }
            });
        }
    }



    /**
     * Does nothing while another lotto window is up. The flag is set here, before the window is
     * built, so two quick calls create only one window; construction itself is handed to
     * c.g().d().post.
     */
    public static void show(final Callback callback, final long endTime, final boolean showWinners, final HashMap<String,Object> data){
        if ( !isShowing ) {
            isShowing = true;
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    new LottoDialog(callback, endTime, showWinners, data);
                }
            });
        }
    }

    /**
     * Fills texts from data, picks the mode, starts the timer when needed, counts owned tickets
     * and shows the window. It returns early without showing when fewer than two ticket products
     * exist.
     */
    private LottoDialog(final Callback callback, long endTime, boolean showWinners, final HashMap<String, Object> data){
        dialog.setContentView(R.layout.lotto_window);

        this.endTime = endTime;
        // Zero or negative seconds left means finished: the finish texts and share panel are used
        // and no timer is started.
        if ( this.endTime <= 0 ){
            isFinished = true;
        }
        else{
            isFinished = false;
        }

        // Dismissal by any path, including tick and the panel buttons, ends with isShowing cleared
        // through c.g().d().a, which lets show open a new window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                    }
                });
            }
        });

        // Each text key is optional; a missing key leaves the layout's own text in place.
        if (data.containsKey("title")) {
            String title = (String)data.get("title");
            StrokedTextView view = (StrokedTextView) dialog.findViewById(R.id.lotto_title);
            view.setText(title);
        }

        if (data.containsKey("text")) {
            String text = (String)data.get("text");
            TextView view = (TextView) dialog.findViewById(R.id.lottotext);
            // LinkMovementMethod makes links in the HTML text tappable; in finished mode
            // finishText replaces this text below.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(Html.fromHtml(text));
        }

        if (data.containsKey("ticket1")) {
            String text = (String)data.get("ticket1");
            TextView view = (TextView) dialog.findViewById(R.id.ticket_simple);
            view.setText( text );
        }

        if (data.containsKey("ticket2")) {
            String text = (String)data.get("ticket2");
            TextView view = (TextView) dialog.findViewById(R.id.ticket_cool);
            view.setText(text);
        }

        TextView requirements = (TextView) dialog.findViewById(R.id.requirements);
        final View ticketBottomLayout = dialog.findViewById(R.id.ticket_bottom_layout);
        final View facebookLayout = dialog.findViewById(R.id.facebooklayout);
        final View winnersLayout = dialog.findViewById(R.id.winnerslayout);

        // Close and cancel both end in close, which plays the click sound before dismissing.
        Button writeButton = (Button) dialog.findViewById(R.id.buttonclose);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               close();
            }
        });

        // Hands onIgnore to c.g().d().a and closes at once, without waiting for the callback to
        // run.
        Button ignoreButton = (Button) dialog.findViewById(R.id.buttonignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        callback.onIgnore();
                    }
                });

                close();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.buttoncancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        });

        Button buyItem01 = (Button) dialog.findViewById(R.id.item_panel01);
        // Shared by the panel and its buy button, so both report onPanel1 and dismiss without the
        // click sound.
        View.OnClickListener panel1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onPanel1();
                dialog.dismiss();
            }
        };
        buyItem01.setOnClickListener(panel1Listener);

        Button buyButton01 = (Button) dialog.findViewById(R.id.buyButton01);
        buyButton01.setOnClickListener(panel1Listener);

        Button buyItem02 = (Button) dialog.findViewById(R.id.item_panel02);
        View.OnClickListener panel2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onPanel2();
                dialog.dismiss();
            }
        };
        buyItem02.setOnClickListener(panel2Listener);

        Button buyButton02 = (Button) dialog.findViewById(R.id.buyButton02);
        buyButton02.setOnClickListener(panel2Listener);

        // Opens the prize overview with the same data map, while this window stays open.
        Button button1 = (Button)dialog.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LottoRewardDialog.show(data);
            }
        });

        // The share button lives in the share panel, which only finished mode makes visible.
        Button fbButton = (Button) dialog.findViewById(R.id.fbButton);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onShare();
                dialog.dismiss();
            }
        });

        // Same view as regionDiscTimer below; tick writes here, and the finished and winners modes
        // hide it.
        timerView = (TextView)dialog.findViewById(R.id.region_disc_timer);

        TextView ticketCountSimple = (TextView)dialog.findViewById(R.id.you_have_ticket_simple);
        TextView ticketCountCool = (TextView)dialog.findViewById(R.id.you_have_ticket_cool);

        View regionDiscTimer = dialog.findViewById(R.id.region_disc_timer);
        View clock = dialog.findViewById(R.id.clock);

        // Finished mode hides the ticket panel and timer, shows the share panel, and swaps in the
        // finish title and text when given; fbTitle goes into the requirements view.
        if ( isFinished ){
            ticketBottomLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
            winnersLayout.setVisibility(View.GONE);

            regionDiscTimer.setVisibility(View.GONE);
            clock.setVisibility(View.GONE);

            if ( data.containsKey("finishTitle")) {
                String title = (String)data.get("finishTitle");
                StrokedTextView view = (StrokedTextView) dialog.findViewById(R.id.lotto_title);
                view.setText(title);
            }

            if ( data.containsKey("finishText")) {
                String text = (String)data.get("finishText");
                TextView view = (TextView) dialog.findViewById(R.id.lottotext);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setText(Html.fromHtml(text));
            }

            if ( data.containsKey("fbTitle") ){
                String title = (String)data.get("fbTitle");
                requirements.setText(title);
            }

            if ( data.containsKey("fbText") ){
                String text = (String)data.get("fbText");
                TextView fb = (TextView)dialog.findViewById(R.id.facebooktext);
                fb.setText(text);
            }
        }
        else{
            // Sets the timer text at once instead of after the first one-second delay.
            tick();

            ticketBottomLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);
            winnersLayout.setVisibility(View.GONE);

            // Ticks every 1000 ms after an initial 1000 ms delay, on one background thread.
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            timerExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);

            if ( data.containsKey("conditionsText")){
                String text = (String) data.get("conditionsText");
                requirements.setText(text);
            }
        }

        // Checked after the mode branch so the winners layout replaces whichever panel was chosen,
        // and winnersText overwrites any requirements text set above. A running countdown keeps
        // ticking with its view hidden.
        if ( showWinners ){
            ticketBottomLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.GONE);
            winnersLayout.setVisibility(View.VISIBLE);

            regionDiscTimer.setVisibility(View.GONE);
            clock.setVisibility(View.GONE);

            if ( data.containsKey("winnersText")){
                String text = (String) data.get("winnersText");
                requirements.setText(text);
            }

        }

        {
            // The first two ticket products are taken as the simple and the cool ticket.
            ArrayList<Object> tickets = Purchases.getInstance().getTickets();

            // Without both products the window is abandoned. The timer stops, and isShowing is
            // cleared here because this window is never shown.
            if ( tickets.size() < 2 ) {
                if ( timerExecutor != null )
                    timerExecutor.shutdownNow();
                isShowing = false;
                return;
            }

            String ticketSimple = (String) tickets.get(0);
            String ticketCool = (String) tickets.get(1);

            Purchases.getInstance().getInfo(ticketSimple);
            Purchases.getInstance().getInfo(ticketCool);

            int mySimpleTickets = 0;
            int myCoolTickets = 0;


            ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
            // Counts owned tickets by product and skips entries missing productId or number.
            // Example: productIds simple, simple, cool give 2 simple and 1 cool.
            for (String ticketId : rm.getTicketIds()) {
                HashMap<String, Object> data1 = rm.getTicket(ticketId);

                String purchaseId = (String) data1.get("productId");
                String number = (String) data1.get("number");
                if (purchaseId == null || number == null)
                    continue;

                if (purchaseId.equals(ticketSimple))
                    mySimpleTickets++;
                else if (purchaseId.equals(ticketCool))
                    myCoolTickets++;
            }

            String youHaveTextText = c.g().b().getResources().getString(R.string.youHaveTextText);
            // Each count is shown as the localized prefix, a space and the number, for example the
            // prefix followed by " 2".
            ticketCountSimple.setText(youHaveTextText + " " + String.valueOf(mySimpleTickets));
            ticketCountCool.setText(youHaveTextText + " " + String.valueOf(myCoolTickets));

            LinearLayout winnersListLayout = (LinearLayout) dialog.findViewById(R.id.winners_layout_list);

            // Winner rows are built only in winners mode; a missing winners list leaves the layout
            // empty.
            if ( showWinners ) {
                ArrayList<HashMap<String,Object>> winners = (ArrayList<HashMap<String,Object>>) data.get("winners");
                if ( winners != null ){
                    for (final HashMap<String,Object> info : winners){
                        View view = createWinnerCell(info);
                        winnersListLayout.addView(view);
                    }
                }
            }
        }

        dialog.show();
    }

    /**
     * Builds one row per winner. Tapping the avatar visits the island of that uid and closes this
     * window. The reward button closes it and opens that winner's details.
     */
    private View createWinnerCell(final HashMap<String,Object> winnerInfo){
        RelativeLayout cell = null;

        // Inflated with no parent and attachToRoot false, so the row is attached only by the
        // caller's addView.
        LayoutInflater vi = (LayoutInflater)c.g().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cell = (RelativeLayout)vi.inflate(R.layout.char_cell, null, false);

        TextView name = (TextView)cell.findViewById(R.id.text_name_char_cell);
        Button avatar = (Button)cell.findViewById(R.id.face_char_cell);
        TextView level = (TextView)cell.findViewById(R.id.textView2);
        Button rewardButton = (Button) cell.findViewById(R.id.reward_btn);

        name.setText((String)winnerInfo.get("companyTitle"));
        avatar.setBackgroundResource(WindowUtils.getFaceIcon((String)winnerInfo.get("avatarId")));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = (String)winnerInfo.get("uid");
                rewardWinner(uid);
            }
        });
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LottoWinnersDialog.show(winnerInfo);
            }
        });
        // exp arrives as a decimal string and is parsed to a long before conversion to a level; a
        // missing or non-numeric value throws NumberFormatException here.
        level.setText(String.valueOf(ServiceLocator.getSessionInfo().getLevelForExp(Long.parseLong((String)winnerInfo.get("exp")))));
        // Padding is in pixels, 7 on each side.
        cell.setPadding(7, 7, 7, 7);

        return cell;
    }

    /**
     * Used by the close, ignore and cancel buttons; the dismiss triggers the listener that clears
     * isShowing.
     */
    public void close() {
        SoundPlayer.play(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Called from the avatar of a winner row.
     */
    private void rewardWinner(String uid){
        ServiceLocator.getGameController().visitIsland(uid);
        dialog.dismiss();
    }
}
