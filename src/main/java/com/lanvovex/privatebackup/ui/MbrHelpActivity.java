/*
 * Shows the FAQ page from the app's assets in a WebView, choosing a language-specific page when
 * the installed package contains one. resolveFaqPage builds the file name from the locale and
 * confirms it exists by scanning the APK as a zip. It falls back to MBR_FAQ.html otherwise.
 */
package com.lanvovex.privatebackup.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvovex.privatebackup.R;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MbrHelpActivity extends android.support.v7.app.AppCompatActivity
{

  private WebView webView;
  private WebViewClient webViewClient;

  /**
   * Scans every entry for "assets/FAQ/" followed by the wanted name. Any error while opening or
   * reading gives false, and the zip is closed in every case. Example: the entry
   * "assets/FAQ/MBR_FAQ_fr.html" matches "MBR_FAQ_fr.html".
   */
  private boolean hasAssetFile( String zipFileName, String aquiredFileName )
  {
    boolean ret = false;
    if( zipFileName != null ) {
      final String prefix = "assets/FAQ/";

      ZipFile file = null;
      try {
        file = new ZipFile( zipFileName );

        Enumeration enu = file.entries();
        while( enu.hasMoreElements() ) {
          String entryName = ((ZipEntry) enu.nextElement()).getName();
          if( entryName.startsWith( prefix ) ) {
            String assetName = entryName.substring( prefix.length() );
            if( assetName.equals( aquiredFileName ) ) {
              ret = true;
              break;
            }
          }
        }
      } catch( Exception e ) {
        e.printStackTrace();
      } finally {
        if( file != null ) {
          try {
            file.close();
          } catch( IOException e ) {
            e.printStackTrace();
          }
        }
      }
    }
    return ret;
  }

  private String resolveFaqPage()
  {
    final String baseName = "MBR_FAQ";
    final String ext = ".html";
    String lang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
    // English, or a null language, goes straight to the base page.
    if( lang != null && lang.equalsIgnoreCase( "EN" ) == false ) {
      String path = null;
      String name = baseName + "_" + lang + ext;
      
      // Chinese adds the region in resource style; for example, zh with country TW gives
      // MBR_FAQ_zh_rTW.html.
      if ( lang.equalsIgnoreCase( "ZH" ) ) {
        String country = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        name = baseName + "_" + lang + (country!=null?("_r"+country.toUpperCase()):"") + ext;
      }
      // use the localized page only if the package contains it
      if( hasAssetFile( getPackageCodePath(), name ) ) {
        path = name;
        return path;
      }
    }
    return baseName + ext;
  }

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    setContentView( R.layout.mbr_help_view );

    webView = (WebView) findViewById( R.id.license_content );

    String path = resolveFaqPage();

    webView.loadUrl( "file:///android_asset/FAQ/" + path );

    webView.getSettings().setJavaScriptEnabled( true );
    webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );

    webViewClient = new HelpWebViewClient( this );
    webView.setWebViewClient( webViewClient );
  }

  @Override
  protected void onDestroy()
  {
    // The WebView is emptied and destroyed before super.onDestroy runs.
    webViewClient = null;
    webView.removeAllViews();
    webView.destroy();
    webView = null;

    super.onDestroy();
  }
}
