/*
 * Builds the list's rows as child views rather than through an adapter. setItems and setMode
 * rebuild everything through resetView, which adds an optional source line and then one clickable
 * row per item, starting an icon load for each row that has an address. Clicks go to the item
 * listener when one is set, and otherwise to the plain click listener with the attached panel as
 * the clicked view. Each row carries its item as its tag, which is how showItem finds it again.
 */
package com.elnoren.ti.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.ti.image.ImageLoader;
import com.elnoren.ti.model.DownloadItem;
import com.elnoren.ti.storage.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of apps in the panel's first tab: one row per item with its icon and package name.
 * Rows are laid out directly, since the list sits in the panel's ScrollView.
 */
public class TaskListView extends LinearLayout {
    private final List<DownloadItem> items = new ArrayList<DownloadItem>();
    private View panel;
    private int mode;
    private String source;
    private View.OnClickListener clickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * The view showing source; it is null after clearView, so setSource only updates the text when
     * a source line was built.
     */
    private TextView sourceView;

    public TaskListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * The panel this list belongs to; rows are clicked on its behalf.
     */
    public void attachTo(View panel) {
        this.panel = panel;
    }

    public void setMode(int mode) {
        this.mode = mode;
        resetView();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The list must not be null. Entries that are not DownloadItem are dropped silently, and order
     * is kept.
     */
    public void setItems(List list) {
        items.clear();
        for (Object item : list) {
            if (item instanceof DownloadItem) {
                items.add((DownloadItem) item);
            }
        }
        resetView();
    }

    /**
     * A negative direction asks whether the given view can still scroll towards its top.
     */
    public boolean canScrollUp(View view) {
        return view.canScrollVertically(-1);
    }

    public void clearView() {
        removeAllViews();
        sourceView = null;
    }

    /**
     * Scrolls the row of the item into sight.
     */
    public void showItem(DownloadItem item) {
        int index = items.indexOf(item);
        // findViewWithTag matches tags with equals, and DownloadItem does not override it, so only
        // the very instance passed to setItems is found.
        View row = index < 0 ? null : findViewWithTag(item);
        if (row != null) {
            // Asks the parents, such as the enclosing ScrollView, to scroll until the whole row is
            // visible.
            row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()));
        }
    }

    /**
     * Setting a source when no line is shown takes effect only at the next resetView, because the
     * line is created there.
     */
    public void setSource(String source) {
        this.source = source;
        if (sourceView != null) {
            sourceView.setText(source);
        }
    }

    public void resetView() {
        clearView();
        Context context = getContext();
        // 8 dp of padding; the icon square below is five times that, 40 dp, or 80 pixels at
        // density 2.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        if (source != null) {
            sourceView = new TextView(context);
            sourceView.setText(source);
            sourceView.setPadding(padding, padding, padding, 0);
            addView(sourceView);
        }
        for (int i = 0; i < items.size(); i++) {
            final DownloadItem item = items.get(i);
            // Copied into a final local so each row's click handler reports its own index.
            final int position = i;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);
            row.setTag(item);
            ImageView icon = new ImageView(context);
            int iconSize = padding * 5;
            row.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView name = new TextView(context);
            name.setText(item.packageName);
            name.setPadding(padding, 0, 0, 0);
            row.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // The row index is passed as both position and id, and since there is no
                        // AdapterView parent the listener receives null for it.
                        itemClickListener.onItemClick(null, view, position, position);
                    } else if (clickListener != null) {
                        clickListener.onClick(panel != null ? panel : view);
                    }
                }
            });
            addView(row);
            // Every rebuild starts a new load for each icon; after the first success the cache
            // file saves the download.
            if (item.iconUrl != null) {
                ImageLoader.getInstance(context).load(icon, item.iconUrl, FileUtils.getIconFile(item), null);
            }
        }
    }
}
