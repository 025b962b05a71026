/*
 * Shows one gift dialog at a time through a static instance. show creates the instance and posts
 * create, the dismiss listener sets it back to null, and update closes the open dialog once no
 * unfinished purchaseGifts event is left. create looks the product up in the controller's shop
 * items, fills in the title, text and icon, and wires the buttons; the text comes from one of two
 * describe overloads that both feed addLine. The buy button dismisses the dialog and then runs
 * buy, which checks the connection and the purchase service before purchasing the stored
 * productId.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.bonus.ItemReward;
import com.garsanex.android.islandcn.bonus.RewardEntry;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.events.GameEvent;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.c;

import java.util.ArrayList;

/**
 * The gift window of a bank product that comes with gifts: the gift's icon, its description as
 * title and the items it holds (hidden items are left out). From the bank (canBuy) the first button
 * buys the product, and the bank window stays open behind it. After the purchase it shows the
 * items received, under the given title. Only one gift window is open at a time.
 */
public class BuyGiftHelper {

    /**
     * Non-null from show until the dialog is dismissed; while it is set, further show calls are
     * dropped.
     */
    private static BuyGiftHelper instance = null;

    private Dialog dialog;
    private String productId;

    public static void show(final String productId, final String title, final ArrayList<RewardItem> received, final boolean canBuy) {
        if (instance == null) {
            // Assigned before the post, so a second show that arrives before create runs is
            // ignored.
            instance = new BuyGiftHelper();
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    instance.create(productId, title, received, canBuy);
                }
            });
        }
    }

    /**
     * Called when a bank offer ends. Once no "purchaseGifts" event runs, the gift can no longer be
     * bought and its window closes.
     */
    public static void update() {
        // Captured in a local, so the posted Runnable dismisses the window seen now even if
        // instance is cleared meanwhile.
        final BuyGiftHelper window = instance;
        if (window != null && !hasPurchaseGifts()) {
            c.g().d().post(new Runnable() {
                @Override
                public void run() {
                    // dialog stays null until create has run, so a window still waiting for its
                    // post is left alone.
                    if (window.dialog != null) {
                        window.dialog.dismiss();
                    }
                }
            });
        }
    }

    private static boolean hasPurchaseGifts() {
        // Event end times are compared with now in whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        for (GameEvent event : ServiceLocator.getItemRegistry().getEventsByType(0)) {
            if (event.getType().equals("purchaseGifts") && event.getTimeEnd() > now) {
                return true;
            }
        }
        return false;
    }

    private void create(String productId, String title, ArrayList<RewardItem> received, boolean canBuy) {
        this.productId = productId;
        // A missing shop list or an unknown productId leaves gift null; the window then has no
        // icon, and without received items its text is empty.
        ItemReward gift = ServiceLocator.getGameController().getShopItems() != null
                ? ServiceLocator.getGameController().getShopItems().get(productId) : null;

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.alert_view_new);

        // A given title wins; otherwise the title is the gift's localized category, or empty.
        if (title == null) {
            title = gift != null && gift.getCategory() != null ? IslandGameManager.localize(gift.getCategory()) : "";
        }
        String text = "";
        // Received items take precedence over the gift's own list, so after a purchase the window
        // shows what arrived.
        if (received != null) {
            text = describe(received);
        } else if (gift != null) {
            text = describe(gift);
        }
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.info_text)).setText(text);

        ImageView icon = (ImageView) dialog.findViewById(R.id.imageView1);
        if (gift != null && gift.getIcon() != null) {
            try {
                // Icons are read from the assets folder "icons/bank/"; a failed read is logged and
                // leaves the image view as laid out.
                icon.setImageBitmap(BitmapFactory.decodeStream(c.a.getAssets().open("icons/bank/" + gift.getIcon())));
            } catch (Exception e) {
                Log.e("BuyGiftHelper", "lost icon:" + gift.getIcon());
            }
        }

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play(R.raw.mouse_click);
                dialog.dismiss();
            }
        };
        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(close);

        TextView firstText = (TextView) dialog.findViewById(R.id.textView6);
        // Buy mode uses both buttons, buy and close; otherwise the first button is OK and the
        // second button's row is hidden.
        if (canBuy) {
            firstText.setText(IslandGameManager.localizeId(R.string.buttonBuyText));
            ((Button) dialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.play(R.raw.mouse_click);
                    // Dismissing first clears instance through the listener; buy still runs on
                    // this object and uses its productId.
                    dialog.dismiss();
                    buy();
                }
            });
            ((TextView) dialog.findViewById(R.id.TextView01)).setText(IslandGameManager.localizeId(R.string.buttonCloseText));
            ((Button) dialog.findViewById(R.id.but_second)).setOnClickListener(close);
        } else {
            firstText.setText(IslandGameManager.localizeId(R.string.buttonOkText));
            ((Button) dialog.findViewById(R.id.but_first)).setOnClickListener(close);
            dialog.findViewById(R.id.button2_layout).setVisibility(View.GONE);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                instance = null;
            }
        });
        dialog.show();
    }

    /**
     * One line per item, for example "500 Piastres" or "3 Wood".
     */
    private static String describe(ItemReward gift) {
        StringBuilder lines = new StringBuilder();
        for (RewardEntry item : gift.getItems()) {
            // Special entries are the hidden ones and are left out; the count shown is the entry's
            // max count.
            if (!item.isSpecial()) {
                addLine(lines, item.getType(), item.getValue(), item.getMaxCount());
            }
        }
        return lines.toString();
    }

    private static String describe(ArrayList<RewardItem> received) {
        StringBuilder lines = new StringBuilder();
        for (RewardItem item : received) {
            addLine(lines, item.getType(), item.getValue(), item.getNumber());
        }
        return lines.toString();
    }

    private static void addLine(StringBuilder lines, String type, String value, int count) {
        ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
        String name;
        // Names are looked up in this order: the two currencies and "exp" (shown as "xp") by
        // localization key, then a known resource's own name, and last the value as a localization
        // key, or the type when value is null.
        if (type.equals("money1") || type.equals("money2")) {
            name = IslandGameManager.localize(type);
        } else if (type.equals("exp")) {
            name = IslandGameManager.localize("xp");
        } else if (value != null && resources.isKnownResource(value)) {
            name = resources.getLocalizedName(value);
        } else {
            name = IslandGameManager.localize(value != null ? value : type);
        }
        // A newline goes before every line but the first, so the text has no trailing break.
        if (lines.length() > 0) {
            lines.append('\n');
        }
        lines.append(count).append(' ').append(name);
    }

    /**
     * The same checks as the bank's plain products: connection first, then the purchase service.
     */
    private void buy() {
        if (!ServiceLocator.getNetworkSender().isConnected()) {
            WindowUtils.showConnectionError(0);
        } else if (!PurchaseManager.getInstance().isAvailable()) {
            WindowUtils.showConnectionError(2);
        } else {
            PurchaseManager.getInstance().purchase(productId);
        }
    }
}
