/*
 * Holds the panel's display texts as non-final public static fields, so any code can replace them
 * at run time and every later read sees the new text.
 */
package com.elnoren.ti.strings;

/**
 * The download panel's texts.
 */
public class StringConstants {
    public static String actionButtonText = "Install";
    public static String firstBadgeText = "Official";
    public static String secondBadgeText = "Safe";
    public static String thirdBadgeText = "No ads";
    public static String startText = "Download";
    public static String downloadingText = "Downloading";
    public static String completedText = "Installed";
    public static String errorText = "Download failed";
}
