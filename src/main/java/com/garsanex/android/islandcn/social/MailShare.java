/*
 * Builds a send intent typed message/rfc822 with the subject and body, and starts it through a
 * chooser titled with the subject.
 */
package com.garsanex.android.islandcn.social;

import android.content.Intent;

/**
 * Hands a message to the device's mail client.
 */
public class MailShare {

    public static void send(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        org.cocos2d.g.c.g().b().startActivity(chooser);
    }
}
