/*
 * Screen where the user names this device; on create it fills in the model name and binds the
 * service. fetchDevices lists the profile_filesview folder. In the 1003 reply, handleMessage
 * compares the typed name with each container's parsed display name: a match shows a
 * duplicate-name dialog, and no match calls createDevice. createDevice saves the name and asks the
 * service to create an entry named from key_uuid and the device name. A 1002 or 1004 reply shows a
 * server or network dialog, and openBackupRestore moves on to BackupRestoreActivity.
 */
package com.lanvovex.privatebackup.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.pelsavio.neutron.NeutronControl;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.ObjectResponse;
import com.pelsavio.neutron.response.SearchResponse;

public class NameDeviceActivity extends android.support.v4.app.FragmentActivity
{

  EditText nameEditBox;
  private Button startButton;
  /**
   * Compared in handleMessage and saved by createDevice, so it must be set before the listing
   * reply is handled.
   */
  String deviceName;
  /**
   * The model name placed in the box at start, or empty when Build.MODEL is null.
   */
  String initialName = "";
  private ServiceConnection serviceConnection = new NameDeviceServiceConnection( this );
  Handler handler = new NameDeviceHandler( this );
  NeutronBinder service;
  /**
   * Latest request id; onDestroy cancels it while it is non-zero.
   */
  private int requestId;
  private ProgressDialog progressDialog = null;
  private TextWatcher textWatcher = new NameInputWatcher( this );

  /**
   * The status and return codes are not consulted: network availability alone picks the server or
   * network dialog. Both paths then hide the progress dialog.
   */
  private void showServerError( int statusCode, int resultCode )
  {
    if( NetworkUtil.isNetworkAvailable( getApplicationContext() ) ) {
      ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.CANNOT_CONTACT_SERVER_DIALOG );
      edf.show( getSupportFragmentManager(), "server_fail" );
    } else {
      ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.INTERNET_ERROR_DIALOG );
      edf.show( getSupportFragmentManager(), "network_error" );
    }
    hideProgress();
  }

  void handleMessage( Message msg )
  {
    switch( msg.what ) {
    case 1003:
      SearchResponse result = (SearchResponse) msg.obj;
      // An empty listing means no name can clash.
      if( result.nodes.isEmpty() ) {
        createDevice();
      } else {
        boolean conflict = false;
        for( FileNode node : result.nodes ) {
          if( node.container ) {
            // Only containers count, and the comparison is exact and case-sensitive, so "Phone"
            // and "phone" don't clash.
            if( deviceName.equals( DbFileNames.parseDisplayName( node.name ) ) ) {
              conflict = true;
              break;
            }
          }
        }
        if( conflict ) {
          hideProgress();
          ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.DUPLICATED_DEVICE_NAME_DIALOG );
          edf.show( getSupportFragmentManager(), "duplicated_name" );
        } else {
          createDevice();
        }
      }
      break;
    case 1002:
      SearchResponse errorSearch = (SearchResponse) msg.obj;
      showServerError( errorSearch.httpStatus, errorSearch.returnCode );
      break;
    case 1004:
      ObjectResponse ret = (ObjectResponse) msg.obj;
      showServerError( ret.httpStatus, ret.returnCode );
      break;
    // Any other message code just ends the wait.
    default:
      hideProgress();
      break;
    }
  }

  final void showToast( int msg, int length )
  {
    Toast.makeText( this, getString( msg ), length ).show();
  }

  final void fetchDevices()
  {
    // The same folder is listed here and used as the parent in createDevice, so the conflict check
    // covers the folder where the new entry goes.
    String path = AppPreferences.getString( this, "profile_filesview" );
    BaseEntry entry = new BaseEntry( path, null, NeutronSession.getInstance().authToken );
    requestId = service.listDirectory( true, entry, new NameDeviceRegisterCallback( this ) );
  }

  final void createDevice()
  {
    // Saved before the request is sent; the outcome comes back through NameDeviceTaskCallback.
    AppPreferences.putString( this, "device_name", deviceName );
    ItemRequest item = new ItemRequest( FileAction.CREATE,
        AppPreferences.getString( this, "profile_filesview" ),
        DbFileNames.buildAndroidName( AppPreferences.getString( this, "key_uuid" ), deviceName ),
        NeutronSession.getInstance().authToken );
    requestId = service.fileOperation( true, item, new NameDeviceTaskCallback( this ) );
  }

  final void openBackupRestore()
  {
    hideProgress();
    startActivity( new Intent( this, BackupRestoreActivity.class ) );
    finish();
  }

  final void showProgress()
  {
    NameDeviceActivity.this.progressDialog = new ProgressDialog( this );
    NameDeviceActivity.this.progressDialog.setMessage( getString( R.string.waiting ) );
    NameDeviceActivity.this.progressDialog.setIndeterminate( true );
    NameDeviceActivity.this.progressDialog.setCancelable( true );
    NameDeviceActivity.this.progressDialog.setCanceledOnTouchOutside( false );
    NameDeviceActivity.this.progressDialog.setOnCancelListener( new NameDeviceCancelListener( this ) );
    NameDeviceActivity.this.progressDialog.show();
  }

  private void hideProgress()
  {
    // Only a dialog that is showing is dismissed. Exceptions from dismiss are ignored.
    if( NameDeviceActivity.this.progressDialog != null && NameDeviceActivity.this.progressDialog.isShowing() ) {
      try {
        NameDeviceActivity.this.progressDialog.dismiss();
        NameDeviceActivity.this.progressDialog = null;
      } catch( Exception ignore ) {
      }
    }
  }

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView( R.layout.name_device_screen );
    nameEditBox = (EditText) findViewById( R.id.name_device_editbox );
    startButton = (Button) findViewById( R.id.start_name_device_button );

    // Prefilling the model name lets the user start without typing anything.
    String model = Build.MODEL;
    if( model != null ) {
      nameEditBox.setText( model );
      initialName = model;
    }
    // The watcher is added after setText, so the prefill does not trigger it.
    nameEditBox.addTextChangedListener( textWatcher );

    startButton.setOnClickListener( new NameDeviceSaveClickListener( this ) );

    NeutronControl.bind( this, serviceConnection, Context.BIND_AUTO_CREATE );
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // A requestId of 0 means nothing was sent. Any pending request is cancelled while the binder
    // is still held, before unbinding.
    if( requestId != 0 && service != null ) {
      service.cancelTask( requestId );
    }
    NeutronControl.unbind( this, serviceConnection );
    service = null;
    serviceConnection = null;
    handler = null;
  }

}
