/*
 * Frames a captured bitmap inside a border image from the assets and offers the result in a dialog
 * for sharing to social targets or through a generic share. show guards against re-entry with the
 * static isScreenshotting flag and hands the work to a Runnable through c.g().d().post.
 * buildAndShow then composes the image, recycles the source bitmap and wires up the buttons. Every
 * button dismisses the dialog, and the dismiss listener clears the flag again.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.social.FacebookHolder;
import com.garsanex.android.islandcn.social.OrkutManager;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.social.TwitterHelper;
import com.garsanex.android.islandcn.util.AnalyticsWrapper;

import java.io.IOException;
import java.util.Locale;

import org.cocos2d.g.c;

public class ScreenshotDialog {
    /**
     * True from the moment show accepts a request until the dialog is dismissed. While it is set,
     * further show calls are dropped and their bitmaps are left untouched.
     */
    private static boolean isScreenshotting = false;

    /**
     * Once a call is accepted, the caller gives up the bitmap, because buildAndShow recycles it
     * after drawing.
     */
    public static void show(final String title, final String info, final Bitmap bitmap) {
        if (isScreenshotting)
            return;

        isScreenshotting = true;

        c.g().d().post(new Runnable() {
            @Override
            public void run() {
                buildAndShow(title, info, bitmap);
            }
        });
    }

    private static void buildAndShow(final String title, final String info, final Bitmap bitmap) {
        DisplayMetrics metrics = c.g().b().getResources().getDisplayMetrics();
        // Screens narrower than 800 px use the second border asset, with its own rectangle and
        // point values.
        boolean small = (metrics.widthPixels < 800);

        // Only the border's dimensions are decoded here. They size the combined bitmap, so the
        // border drawn later fills it exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Locale.getDefault().getLanguage();

        // Differs per border and is only handed on to the Facebook share below.
        Point addPoint = null;

        try {
            if (small) {
                BitmapFactory.decodeStream(c.g().b().getAssets().open("screenshot_border_2.png"), null, options);

                addPoint = new Point(22, 22);
            }
            else {
                BitmapFactory.decodeStream(c.g().b().getAssets().open("screenshot_border.png"), null, options);

                addPoint = new Point(13, 4);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        int height = options.outHeight;
        int width = options.outWidth;

        final Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        Canvas canvas = new Canvas(combined);
        // The screenshot is scaled into a fixed window. Its coordinates are in border pixels,
        // because combined has the border's size.
        if (small)
            canvas.drawBitmap(bitmap, null, new Rect(185, 76, 667, 390), paint);
        else
            canvas.drawBitmap(bitmap, null, new Rect(112, 40, 735, 390), paint);
        // The source bitmap is no longer needed after this. Every share handler uses combined.
        bitmap.recycle();

        Bitmap bmp1 = null;

        try {
            if (small)
                bmp1 = BitmapFactory.decodeStream(c.g().b().getAssets().open("screenshot_border_2.png"));
            else
                bmp1 = BitmapFactory.decodeStream(c.g().b().getAssets().open("screenshot_border.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The border is drawn last so it lies over the screenshot's edges. Its rectangle equals
        // its own size, so it is not scaled.
        canvas.drawBitmap(bmp1, null, new Rect(0, 0, width, height), null);
        bmp1.recycle();

        final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.make_screenshot_view);

        // Swallows the search key. Other keys fall through, so back still cancels the dialog,
        // which then dismisses it and resets the flag.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }

                return false;
            }
        });

        ((TextView) dialog.findViewById(R.id.title)).setText(title);

        TextView infoText = (TextView) dialog.findViewById(R.id.info_text);
        infoText.setText(info);

        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                SoundPlayer.play(R.raw.mouse_click);

                isScreenshotting = false;
            }
        });

        final Point point = addPoint;

        Button fb_button = (Button)dialog.findViewById(R.id.but_fb);
        fb_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share runs only when isReady() returns false. In either case the dialog
                // closes.
                if (!FacebookHolder.isReady()) {
                    AnalyticsWrapper.trackEventParam("fb", "ss");

                    SocialSharing.shareFacebookPhoto(combined, "", point);
                }

                dialog.dismiss();
            }
        });

        Button tw_button = (Button) dialog.findViewById(R.id.but_tw);
        tw_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while a post is already in progress. Otherwise it opens a link chosen by
                // device language, then posts combined with the localized text. On success it
                // bumps the "count_photos_tw_sent" achievement counter and shows an alert; on
                // failure nothing happens.
                if (!TwitterHelper.isPosting()) {
                    String message = c.g().b().getString(R.string.tw_post_bitmap_text);

                    AnalyticsWrapper.trackEventParam("twitter", "ss");

                    if (Locale.getDefault().getLanguage().equals("pt"))
                        SocialSharing.openLink("/action.php?type=post&link=fbp_ilha");
                    else
                        SocialSharing.openLink("/action.php?type=post&link=twp_island");

                    TwitterHelper.postStatusWithMedia(combined, message, new TwitterHelper.StatusCallback() {
                        @Override
                        public void onSuccess() {
                            AchievementManager.getInstance().addToCounter(1L, "count_photos_tw_sent");

                            Activity parent = c.g().b();

                            String okBtn = parent.getString(R.string.buttonOkText);

                            AlertDialogHelper.show(parent.getString(R.string.infoTitleText),parent.getString(R.string.screenshotUploadedTextTw), okBtn, null);
                        }

                        @Override
                        public void onFailure() {
                        }
                    }, false);
                }

                dialog.dismiss();
            }
        });

        Button orqut_button = (Button) dialog.findViewById(R.id.but_orqut);

        // The language and country come from IslandGameManager, not Locale. pt with BR gives an
        // Orkut upload, ru gives VK with a swapped background, and anything else, such as pt with
        // PT, hides the button.
        if (IslandGameManager.getLanguage().equals("pt") && IslandGameManager.getCountry().equals("BR")) {
            orqut_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = c.g().b().getResources().getString(R.string.orkut_post_bitmap_text);

                    OrkutManager.uploadPhoto(combined, message);

                    dialog.dismiss();
                }
            });

        }else if(IslandGameManager.getLanguage().equals("ru")){
            orqut_button.setBackgroundResource(R.drawable.vk_button);
            orqut_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialSharing.shareVkScreenshot(combined, true);

                    dialog.dismiss();
                }
            });
        }else{
            orqut_button.setVisibility(View.GONE);
        }


        Button third_button = (Button)dialog.findViewById(R.id.but_third);
        third_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeFormatter.shareBitmap(combined);
                dialog.dismiss();
            }
        });

        // Runs on every exit, including the back key, so the flag cannot stay set once the dialog
        // is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                isScreenshotting = false;
            }
        });


        dialog.show();
    }
}
