/*
 * Entry screen that loads product settings, logs the app version, server and device build fields,
 * records the first launch time once, and restores saved backup alarms. If the backup/restore
 * service is already running, it jumps to RunningActivity. Otherwise it opens SplashActivity for a
 * result with request code 2. When the splash returns, a saved sign-in flag decides between a
 * direct hand-off and opening LoginActivity for a result with request code 1. Any result for
 * request 1 closes this screen.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.ProductConfig;

public class LauncherActivity extends Activity
{

  /**
   * Joins the fields into a single log message. Any failure, such as missing package info, is
   * printed and swallowed so the launch goes on.
   */
  private static void logDeviceInfo( Context context )
  {
    try {
      String msg =
          "BUILD {" + context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName + "}"
              + "SERVER {" + ProductConfig.serverAddress + "}"
              + "\nVERSION.RELEASE {" + Build.VERSION.RELEASE + "}"
              + "\nVERSION.SDK {" + Build.VERSION.SDK_INT + "}"
              + "\nBRAND {" + Build.BRAND + "}"
              + "\nDEVICE {" + Build.DEVICE + "}"
              + "\nMODEL {" + Build.MODEL + "}";
      MbrLogger.info( "Launcher", msg );
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    requestWindowFeature( Window.FEATURE_NO_TITLE );

    // Runs before logDeviceInfo, so the logged server field is read after the config has been
    // loaded.
    ProductConfig.loadProductConfig( getApplicationContext() );
    logDeviceInfo( this );

    // A stored value of -1 means nothing has been saved yet, so the timestamp is written only on
    // the first launch and is never overwritten later.
    if( AppPreferences.getLong( getApplicationContext(), "first_launch_time" ) == -1 ) {
      AppPreferences.putLong( getApplicationContext(), "first_launch_time",
          System.currentTimeMillis() );
    }
    // restore previous alarm status
    BackupAlarmScheduler.restoreAlarms( getApplicationContext() );

    // When the service is active, openRunningIfActive has already finished this activity, so the
    // splash is skipped.
    if( !openRunningIfActive() ) {
      startActivityForResult( new Intent( this, SplashActivity.class ), 2 );
    }
  }

  private boolean openRunningIfActive()
  {
    if( BackupRestoreService.isRunning() ) {
      final Intent intents = new Intent( this, RunningActivity.class );
      startActivity( intents );
      finish();
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    switch( requestCode ) {
    case 1: // login screen
      finish();
      break;
    case 2: // Splash screen
      // A signed-in user goes straight on and this screen finishes: eula_show false leads to
      // LoginActivity, and true leads to BackupRestoreActivity. Anyone else gets LoginActivity
      // with request code 1, and its result then closes this screen through case 1.
      final boolean signin = AppPreferences.getBoolean( getApplicationContext(), "last_signin" );
      if( signin ) {
        if( !AppPreferences.getBoolean( LauncherActivity.this, "eula_show" ) ) {
          startActivity( new Intent( LauncherActivity.this, LoginActivity.class ) );
        } else {
          startActivity( new Intent( LauncherActivity.this, BackupRestoreActivity.class ) );
        }
        finish();
      } else {
        startActivityForResult( new Intent( this, LoginActivity.class ), 1 );
      }
      break;
    }
  }

}
