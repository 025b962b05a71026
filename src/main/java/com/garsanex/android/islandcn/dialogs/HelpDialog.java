/*
 * Opens a WebView dialog that loads a given URL, or the localized help page bundled in the app's
 * assets when the URL is null, and closes it with its close button.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.garsanex.android.islandcn.R;

import org.cocos2d.g.c;

/**
 * Shows the bundled help page, or another page (BlogOpener's news), inside a WebView dialog.
 */
public class HelpDialog
{
    public static void showHelp()
    {
        showPage(null);
    }

    /** Shows the page at url; null shows the bundled help page. */
    public static void showPage(final String url)
    {
        // Construction is posted through c.g().d(). There is no showing guard, so each call opens
        // another dialog.
        c.g().d().post(new Runnable()
        {
            @Override
            public void run()
            {
                buildHelpDialog(url);
            }
        });
    }

    private static void buildHelpDialog(String url)
    {
        final Dialog dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.help_view);

        WebView webView = (WebView)dialog.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);

        String folder = "en";
        try
        {
           folder = c.g().b().getString(R.string.localized_assets_folder);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        webView.loadUrl(url != null ? url : "file:///android_asset/" + folder + "/help.html");

        ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
}
