/*
 * Builds the page address by appending "/blog" to the server address from RequestManager and hands
 * it to HelpDialog.showPage.
 */
package com.garsanex.android.islandcn.dialogs;

import com.garsanex.android.common.RequestManager;

import org.cocos2d.g.c;

/**
 * Shows the game's news page, served under the server address (the setting server_url), in the
 * help page's WebView dialog.
 */
public class BlogOpener
{
    public static void open()
    {
        HelpDialog.showPage(RequestManager.getServerUrl(c.g().b()) + "/blog");
    }
}
