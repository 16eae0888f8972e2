/*
 * Sends every link tapped in the help page to an outside viewer instead of loading it in the
 * WebView.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

class HelpWebViewClient extends WebViewClient{
	
	final MbrHelpActivity activity;
	
	HelpWebViewClient(MbrHelpActivity activity){
		this.activity = activity;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Locale locale = Locale.getDefault();
        // Appends the device locale, e.g. English in the US gives &Locale=en-US; it starts with &
        // so it joins an existing query string.
        String localeStr = String.format("&Locale=%s-%s", locale.getLanguage(), locale.getCountry());
        url = url.concat(localeStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, 
        		Uri.parse(url));
        activity.startActivity(intent);
        // Returning true tells the WebView not to load the URL itself.
        return true;
    }

}
