/*
 * Holds one offered app's package name and icon address; both are public and iconUrl may be null.
 */
package com.elnoren.ti.model;

/**
 * An app the download panel offers.
 */
public class DownloadItem {
    public String packageName;
    public String iconUrl;
}
