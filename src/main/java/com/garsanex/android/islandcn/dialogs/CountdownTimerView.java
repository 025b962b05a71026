/*
 * Runs a once-per-second countdown inside an existing dialog. The constructor inflates the timer
 * layout into the dialog's timerLayout container, styles the text, and starts a java.util.Timer
 * whose task calls updateText. Each run formats the current remainingSeconds, posts the text
 * change through c.g().d(), then lowers the count and may dismiss the dialog. The dismiss listener
 * cancels the Timer, so the countdown lasts only as long as the dialog.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.TimeFormatter;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2d.g.c;

public class CountdownTimerView
{
    private static final Integer defaultColor = Color.argb(255, 255, 255, 255);
    private static final Integer defaultTextSize = 12;

    Timer timer = new Timer();
    TextView timeText;
    Long remainingSeconds;

    private boolean dismissOnZero = true;

    private Dialog dialog;

    public CountdownTimerView(Dialog _dialog, Long seconds, Integer color, Integer textSize, String font, Boolean shadow, final Boolean fullFormat)
    {
        this(_dialog, seconds, color, textSize, font, shadow, fullFormat, true);
    }

    public CountdownTimerView(Dialog _dialog, Long seconds, Integer color, Integer textSize, String font, Boolean shadow, final Boolean fullFormat,boolean _dismissOnZero)
    {
        dismissOnZero = _dismissOnZero;
        dialog = _dialog;
        // The dialog must already hold a RelativeLayout with id timerLayout. time_text is looked
        // up only after addView, so the views from the inflated timer layout can be reached
        // through the dialog.
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.timerLayout);
        LayoutInflater minflater = (LayoutInflater) c.g().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View subview = minflater.inflate(R.layout.timer, layout, false);
        layout.addView(subview);

        timeText = (TextView) dialog.findViewById(R.id.time_text);
        if (color != null)
            timeText.setTextColor(color);
        else
            timeText.setTextColor(defaultColor);

        if (textSize != null)
            timeText.setTextSize(textSize);
        else
            timeText.setTextSize(defaultTextSize);
        if (shadow != null && shadow == true)
            timeText.setShadowLayer(2, 2, 2, Color.argb(255, 115, 54, 0));
        else
            timeText.setShadowLayer(0, 0, 0, 0);

        remainingSeconds = seconds;
        timer = new Timer();

        // A zero delay shows the starting value at once, and each run happens on the Timer's own
        // thread.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                updateText(fullFormat);
            }
        }, 0, 1000);

        // This replaces any dismiss listener the caller had set on the same dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                timer.cancel();

            }
        });
    }

    /**
     * fullFormat must not be null, because it is unboxed. With seconds = 3 and dismissOnZero true,
     * the runs show 3, 2 and 1, and the third run lowers the count to 0 and dismisses the dialog.
     */
    private void updateText(Boolean fullFormat)
    {
        String s;
        if (!fullFormat)
            s = CommonUtils.formatDuration(remainingSeconds.intValue());
        else
        {
            if (remainingSeconds.intValue() > 86400)
                s = TimeFormatter.format(remainingSeconds.intValue(), true);
            else
                s = CommonUtils.formatDuration(remainingSeconds.intValue());
        }
        final String text = s;
        c.g().d().post(new Runnable()
        {
            @Override
            public void run()
            {
                timeText.setText(text);
                // The field is read when this runnable runs, which may be after the decrement
                // below. Once the count is at zero or less and the dialog stays open, "--:--"
                // replaces the formatted text.
                if (remainingSeconds <= 0 && !dismissOnZero)
                {
                    timeText.setText("--:--");
                }
            }
        });
        remainingSeconds -= 1;
        if (remainingSeconds <= 0 && dismissOnZero)
            dialog.dismiss();
    }

    public void setVisibility(int visibility)
    {
        timeText.setVisibility(visibility);
    }
}
