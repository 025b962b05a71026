/*
 * Shows a grid of saved-game slots and reports the user's choice through RestoreListener. The grid
 * has one cell per map in the supplied list, plus an optional trailing extra cell. The constructor
 * builds and shows the dialog at once. The inner adapter reads the outer items and hasExtraItem
 * fields on every call, so setData only has to swap them and notify. Tapping a slot cell asks for
 * confirmation before onRestoreSlot fires, while tapping the extra cell calls onRestoreCancelled
 * directly. Every dismissal runs cleanup through a Runnable handed to c.g().d().a, and cancelling
 * also plays the click sound.
 */
package com.garsanex.android.islandcn.dialogs;

import com.garsanex.android.common.CommonUtils;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.cocos2d.g.c;

public class RestoreDialog {
    
    /**
     * onRestoreSlot gets the zero-based index into the slot list. onRestoreCancelled comes only
     * from the extra cell. onDialogClosed follows any dismissal, and a cancel ends in a dismissal
     * too.
     */
    public interface RestoreListener {
        void onRestoreSlot(int slot);
        void onRestoreCancelled();
        void onDialogClosed();
    }

    private Dialog dialog;
    /**
     * Each map describes one slot by key: "date" in seconds since the epoch, "exp", "level",
     * "money1" and "money2". Values may be Integer, Long or String.
     */
    private ArrayList<HashMap<String, Object>> items;
    private RestoreListener listener;
    final RestoreAdapter adapter;
    /**
     * When true, the grid shows one more cell than items holds, placed at index items.size().
     */
    private boolean hasExtraItem;

    /**
     * Static, so it is shared by all instances. It is set in the constructor and cleared only
     * inside the dismiss Runnable, so it stays true until that Runnable has executed.
     */
    public static boolean isOpen = false;
    
    /**
     * Converts a slot value to text. A missing key or any other type, such as a Double, yields ""
     * rather than null, so callers test for emptiness. For example, a Long 1500 gives "1500".
     */
    private String getStringValue(HashMap<String, Object> data, String key) {
        Object v = data.get(key);
        if (v == null)
            return "";
        if (v instanceof Integer)
            return String.valueOf((Integer) v);
        if (v instanceof Long)
            return String.valueOf((Long) v);
        if (v instanceof String)
            return (String) v;
        return "";
    }
    
    /**
     * The list is stored by reference, not copied. The adapter rereads both fields on every
     * getCount and getView, so notifying it is enough to redraw.
     */
    public void setData(ArrayList<HashMap<String, Object>> slots, boolean hasExtraItem) {
        items = slots;
        this.hasExtraItem = hasExtraItem;
        adapter.notifyDataSetChanged();
    }
    
    /**
     * The dialog is built and shown immediately, with title written into textView1. The slot list
     * is assigned before show is called, so the first layout already has data.
     */
    public RestoreDialog(ArrayList<HashMap<String, Object>> slots, RestoreListener listener, boolean hasExtraItem, String title) {
        isOpen = true;

        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.restore_view);
        this.listener = listener;
        this.hasExtraItem = hasExtraItem;
        
        GridView gridView = (GridView) dialog.findViewById(R.id.gridView);

        adapter = new RestoreAdapter(c.g().b());
        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The extra cell, if present, sits after the last slot
                if(!RestoreDialog.this.hasExtraItem || position != items.size()) {
                    // Positions below items.size() are slot indexes and are passed straight
                    // through. With 3 slots plus the extra cell, positions 0 to 2 ask for
                    // confirmation and position 3 calls notifyExtraItemClick.
                    confirmRestore(position);
                } else
                    notifyExtraItemClick();
            }
        });
        
        items = slots;
        
        TextView text = (TextView)dialog.findViewById(R.id.textView1);
        text.setText(title);

        Button buttonClose = (Button)dialog.findViewById(R.id.but_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // cancel() fires the cancel listener, which plays the sound, and then dismisses,
                // so both listeners run.
                dialog.cancel();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // The cleanup is deferred into a Runnable, so isOpen only resets when that
                // Runnable runs. A call to dismiss() from code takes this same path but plays no
                // sound.
                c.g().d().a(new Runnable() {
                    
                    @Override
                    public void run() {
                        isOpen = false;

                        if(RestoreDialog.this.listener != null)
                            RestoreDialog.this.listener.onDialogClosed();

                        c.g().q();
                    }
                });
            }
        });
        
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    @Override
                    public void run() {
                        playClickSound();
                    }
                });
            }
        });
        
        dialog.show();
    }
    
    /**
     * Replaces the listener used by later clicks and by the close path. Passing null makes slot
     * and extra-cell clicks do nothing and skips onDialogClosed.
     */
    public void setListener(RestoreListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void playClickSound() {
        SoundPlayer.play(R.raw.mouse_click);
    }

    /**
     * Returns without any prompt when no listener is set. Otherwise it shows a yes/no alert. Only
     * Yes calls onRestoreSlot, reading the listener field at the moment of the click. No passes a
     * null callback and simply closes the alert.
     */
    private void confirmRestore(final int slot) {
        if(listener == null)
            return;

        Resources resources = c.g().b().getResources();

        AlertDialogHelper.show(resources.getString(R.string.infoTitleText), resources.getString(R.string.confirmLoadText), resources.getString(R.string.buttonYesText), new AlertDialogHelper.Callback() {
            @Override
            public void onClick() {
                listener.onRestoreSlot(slot);
            }
        }, resources.getString(R.string.buttonNoText), null);
    }

    private void notifyExtraItemClick() {
        if(listener != null)
            listener.onRestoreCancelled();
    }

    /**
     * Positions 0 to items.size()-1 are slots, and position items.size() is the extra cell when
     * hasExtraItem is set. getItem and getItemId return placeholders because clicks are resolved
     * by position in the outer listener.
     */
    public class RestoreAdapter extends BaseAdapter {
        private Context context;
        HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();

        public RestoreAdapter(Context ctx) {
            this.context = ctx;
        }
        
        @Override
        public int getCount() {
            // For example, 4 slots with the extra cell gives 5 cells, and a null list with the
            // extra cell gives 1.
            return  (items == null ? 0 : items.size()) + (hasExtraItem ? 1 : 0);
        }
        
        @Override
        public Object getItem(int pos) {
            return null;
        }
        
        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Cells are recycled, so every visibility below is set explicitly for both kinds of
            // cell. This keeps a reused slot cell from showing stale fields when it becomes the
            // extra cell.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflator.inflate(R.layout.restore_cell, parent, false);
            }

            // Only the position just past the last slot qualifies: with 2 slots, position 2 is the
            // extra cell.
            boolean isExtraItem = hasExtraItem && (pos == items.size());

            RelativeLayout layout_xp = (RelativeLayout)view.findViewById(R.id.layout_xp);
            RelativeLayout layout_like = (RelativeLayout)view.findViewById(R.id.layout_like);
            RelativeLayout layout_money1 = (RelativeLayout)view.findViewById(R.id.layout_money1);
            RelativeLayout layout_money2 = (RelativeLayout)view.findViewById(R.id.layout_money2);
            TextView loadRemote = (TextView)view.findViewById(R.id.loadRemotes_text);
            TextView remotesText = (TextView)view.findViewById(R.id.remotes_text);
            TextView timestampText = (TextView)view.findViewById(R.id.timestamp);

            layout_xp.setVisibility(isExtraItem ? View.GONE : View.VISIBLE);
            layout_like.setVisibility(isExtraItem ? View.GONE : View.VISIBLE);
            layout_money1.setVisibility(isExtraItem ? View.GONE : View.VISIBLE);
            layout_money2.setVisibility(isExtraItem ? View.GONE : View.VISIBLE);
            timestampText.setVisibility(isExtraItem ? View.GONE : View.VISIBLE);

            loadRemote.setVisibility(isExtraItem ? View.VISIBLE : View.GONE);
            remotesText.setVisibility(isExtraItem ? View.VISIBLE : View.GONE);

            if(!isExtraItem) {
                TextView kingXP = (TextView)view.findViewById(R.id.text_xp);
                TextView kingLevel = (TextView)view.findViewById(R.id.text_level);
                TextView money1text = (TextView)view.findViewById(R.id.text_money1);
                TextView money2text = (TextView)view.findViewById(R.id.text_money2);

                final HashMap<String, Object> data = (HashMap<String, Object>) items.get(pos);

                // "date" is read as seconds and multiplied by 1000 for Date; for example,
                // "1300000000" becomes 1300000000000 ms. A missing or non-numeric value makes
                // parseLong throw, which leaves 0, so the cell shows the epoch start.
                long java_timestamp = 0;
                try
                {
                    java_timestamp = Long.parseLong(getStringValue(data, "date")) * 1000;
                }
                catch(Exception e)
                {
                }
                Date d = new java.util.Date(java_timestamp);

                // Formats the date in the device's default locale and time zone.
                String date = d.toLocaleString();

                timestampText.setText(date);

                // An empty value shows a plain "0". A non-numeric value is parsed as 0 and then
                // shown through CommonUtils.formatNumber. exp is kept because the level fallback
                // below uses it.
                String expText = getStringValue(data, "exp");
                int exp = 0;
                if(expText != null && expText.length() > 0) {
                    try {
                        exp = Integer.parseInt(expText);
                    } catch (NumberFormatException e) {
                        exp = 0;
                    }
                    kingXP.setText(CommonUtils.formatNumber(exp));
                }
                else
                    kingXP.setText("0");

                // When the slot stores no level, it is derived from exp through the session info.
                // With no exp either, this gives the level for 0 XP.
                String level = getStringValue(data, "level");
                if(level.length() == 0) {
                    level = String.valueOf(ServiceLocator.getSessionInfo().getLevelForExp((long) exp));
                }

                kingLevel.setText(level);

                // Parsed as a long, so amounts beyond the int range survive. A non-numeric value
                // shows as 0, formatted with spaces.
                String money1text_text = getStringValue(data, "money1");
                if(money1text_text != null && money1text_text.length() > 0) {
                    long money1 = 0;
                    try {
                        money1 = Long.valueOf(money1text_text);
                    } catch (NumberFormatException ex) {
                        money1 = 0;
                    }
                    money1text.setText(CommonUtils.formatNumberSpaced(money1));
                }
                else
                    money1text.setText("0");

                // Shown exactly as stored, with no formatting. A missing value leaves the text
                // empty.
                String money2text_text = getStringValue(data, "money2");

                money2text.setText(money2text_text);
            }

            return view;
        }      
    }
}
