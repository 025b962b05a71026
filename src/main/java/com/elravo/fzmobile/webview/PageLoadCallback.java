/*
 * A page load callback that adds nothing to AjaxLoadCallback's methods.
 */
package com.elravo.fzmobile.webview;

public interface PageLoadCallback extends AjaxLoadCallback {
}
