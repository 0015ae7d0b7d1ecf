/*
 * Single loadUrl contract, implemented by AndesWebView, for loading pages.
 */
package com.daltedex.andes.web;

public interface IWebViewProxy {
    void loadUrl(String url);
}
