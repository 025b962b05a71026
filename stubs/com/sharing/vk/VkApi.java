/*
 * Stand-in for the VK SDK of the sharing library whose listener (com.sharing.auth.listener) the
 * game's VK client takes (VK cannot be reached here, and no registry serves the library).
 * authorize signs the app in and hands the listener a new access token; wallPost takes a post
 * only with a token it issued, and keeps it on the player's wall. Nothing is sent.
 */
package com.sharing.vk;

import android.graphics.Bitmap;

import com.sharing.auth.listener.AuthListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class VkApi {
    private static final HashSet<String> tokens = new HashSet<String>();
    private static final ArrayList<HashMap<String, Object>> wall = new ArrayList<HashMap<String, Object>>();

    /** redirectUrl is the app's address that VK's login page returns to with the token. */
    public static synchronized void authorize(String redirectUrl, AuthListener listener) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        listener.onComplete(token);
    }

    /** False for a token this SDK did not issue; link and photo may be null. */
    public static synchronized boolean wallPost(String token, String message, String link, Bitmap photo) {
        if (token == null || !tokens.contains(token)) {
            return false;
        }
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("message", message);
        post.put("link", link);
        post.put("photo", photo);
        wall.add(post);
        return true;
    }

    /** The posts on the player's wall, oldest first. */
    public static synchronized ArrayList<HashMap<String, Object>> getWall() {
        return new ArrayList<HashMap<String, Object>>(wall);
    }
}
