/*
 * Sign-in screen that checks the form fields, talks to a bound service and decides where the
 * device goes next. onCreate reads the device guid, builds the form and binds the service. The
 * handler, connection, button, focus and callback objects are separate classes, each given this
 * activity, and replies come back as Messages to handleMessage. requestUserDevices lists
 * profilesBase; in the 1003 reply, a container whose second name field equals guid marks this
 * device as already known, and otherwise NameDeviceActivity opens. Both exits save the account and
 * password and return RESULT_OK.
 */
package com.lanvovex.privatebackup.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.DeviceUtil;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.lanvovex.privatebackup.util.ProductConfig;
import com.pelsavio.neutron.NeutronControl;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.response.AccountResponse;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

public class LoginActivity extends android.support.v4.app.FragmentActivity
{

  private static final String TAG = LoginActivity.class.getSimpleName();
  private ProgressDialog progressDialog = null;
  EditText usernameField;
  TextView usernameError;
  EditText passwordField;
  TextView passwordError;
  private TextView forgotPasswordText;
  private Button okButton;
  Handler handler = new LoginHandler( this );
  /**
   * Kept from the sign-in attempt; saveCredentials writes email and userKey to preferences.
   */
  String email;
  String userKey;
  /**
   * Folder path that requestUserDevices lists to look for this device's entry.
   */
  String profilesBase;
  /**
   * Id of the latest service request, overwritten by each signIn or requestUserDevices call.
   */
  int requestId;
  private String guid;
  NeutronBinder neutronService;

  private ServiceConnection serviceConnection = new LoginServiceConnection( this );

  /**
   * Chooses one dialog per failure. Without a network, the network dialog wins whatever the codes
   * are. With a network, an HTTP status of 500 or more, or return code 26, shows the server
   * dialog; 911 and 29 each pick their own dialog; 25 shows nothing; any other code shows the
   * generic sign-in failure. Example: status 200 with code 40 gives the sign-in failure dialog.
   */
  private void showSignInError( int statusCode, int resultCode )
  {
    if( NetworkUtil.isNetworkAvailable( getApplicationContext() ) ) {
      if( statusCode >= 500 || resultCode == 26 ) { // server internal error
        ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.CANNOT_CONTACT_SERVER_DIALOG );
        edf.show( getSupportFragmentManager(), "server_fail" );
      } else if( resultCode == 911 ) {
        ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.NOT_CLS_ACCOUNT_DIALOG );
        edf.show( getSupportFragmentManager(), "account_fail" );
      } else if( resultCode == 29 ) {
        ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.SSL_ERROR );
        edf.show( getSupportFragmentManager(), "certificate_fail" );
      } else if( resultCode != 25 ) {
        ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.CANNOT_SIGN_DIALOG );
        edf.show( getSupportFragmentManager(), "signin_fail" );
      }
    } else {
      ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.INTERNET_ERROR_DIALOG );
      edf.show( getSupportFragmentManager(), "network_error" );
    }
  }

  void handleMessage( Message msg )
  {
    // Every reply ends the wait, so the progress dialog is hidden before any branch, including
    // unknown message codes.
    hideProgress();
    AccountResponse accountResponse;
    SearchResponse result;
    switch( msg.what ) {
    // Codes 1002 and 1001 carry different response types, but both pass their HTTP status and
    // return code to showSignInError.
    case 1002:
      result = (SearchResponse) msg.obj;
      showSignInError( result.httpStatus, result.returnCode );
      break;
    case 1001:
      accountResponse = (AccountResponse) msg.obj;
      showSignInError( accountResponse.httpStatus, accountResponse.returnCode );
      break;
    case 1003:
      result = (SearchResponse) msg.obj;
      // Only containers are checked. The first one whose parsed second field equals guid supplies
      // the display name, and the method returns before openNameDevice. No match, or an empty
      // list, falls through to naming a new device.
      for( FileNode node : result.nodes ) {
        if( node.container ) {
          MbrLogger.debug( TAG, node.name );
          boolean uuidMatch = guid.equals( DbFileNames.parseSecondField( node.name ) );
          if( uuidMatch ) {
            onDeviceResolved( DbFileNames.parseDisplayName( node.name ) );
            MbrLogger.info( TAG, "existed device" );
            return;
          }
        }
      }
      openNameDevice();
      break;
    }
  }

  /**
   * Saves credentials first, then opens NameDeviceActivity and closes with RESULT_OK.
   * LauncherActivity's request-1 case then finishes as well.
   */
  final void openNameDevice()
  {
    saveCredentials();
    Intent intent = new Intent( LoginActivity.this, NameDeviceActivity.class );
    startActivity( intent );
    setResult( RESULT_OK );
    finish();
  }

  void signIn( String email, String userKey )
  {
    UrlParts urlParts = new UrlParts( ProductConfig.serverAddress, email, userKey, ProductConfig.realm,
        ProductConfig.key1Value );
    // Asks for these account columns to come back with the login reply.
    urlParts.setColumns( "filesroot,mobilesview,maxMobiles,mobileNotificationRule,spaceQuota" );
    requestId = neutronService.login( true, urlParts, new LoginSessionCallback( LoginActivity.this ) );
  }

  private void onDeviceResolved( String deviceName )
  {
    // A null parsed display name sends the user to name the device instead of storing anything.
    if( deviceName != null ) {
      AppPreferences.putString( LoginActivity.this, "device_name", deviceName );
      openBackupRestore();
    } else {
      openNameDevice();
    }
  }

  private View.OnClickListener okClickListener = new LoginButtonClickListener( this );

  private void bindViews()
  {
    usernameField = (EditText) findViewById( R.id.username );
    usernameField.setText( AppPreferences.getAccount( this ) );
    usernameError = (TextView) findViewById( R.id.err_user_account );
    usernameField.setOnFocusChangeListener( new LoginUsernameFocusListener( this ) );
    passwordField = (EditText) findViewById( R.id.password );
    passwordField.setOnFocusChangeListener( new LoginPasswordFocusListener( this ) );
    passwordError = (TextView) findViewById( R.id.err_user_password );
    forgotPasswordText = (TextView) findViewById( R.id.forgot_pwd_text );
    okButton = (Button) findViewById( R.id.ok );

    if( !ProductConfig.forgotPasswordEnabled ) {
      forgotPasswordText.setVisibility( View.GONE );
    }
    okButton.setOnClickListener( okClickListener );
  }

  final void validateUsername()
  {
    boolean emailFormatError = false;
    String account = usernameField.getText().toString();
    if( account.length() > 0 ) {
      if( ProductConfig.emailCheckEnabled ) {
        if( !account
            .matches( "^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$" ) ) {
          usernameError.setText( getString( R.string.Incorrect_email_format ) );
          usernameError.setVisibility( View.VISIBLE );
          emailFormatError = true;
        }
      }
      if( !emailFormatError ) {
        usernameError.setVisibility( View.GONE );
      }
    } else {
      usernameError.setText( getString( R.string.field_required ) );
      usernameError.setVisibility( View.VISIBLE );
    }
  }

  /**
   * Only changes visibility; the error text is left as it is.
   */
  final void validatePassword()
  {
    if( passwordField.getText().length() > 0 ) {
      passwordError.setVisibility( View.GONE );
    } else {
      passwordError.setVisibility( View.VISIBLE );
    }
  }

  final void requestUserDevices()
  {
    // The auth token is read from the session singleton at call time.
    BaseEntry entry = new BaseEntry( profilesBase, null, NeutronSession.getInstance().authToken );
    requestId = neutronService.listDirectory( true, entry, new LoginAccountCallback( this ) );
  }

  private void saveCredentials()
  {
    AppPreferences.setAccount( LoginActivity.this, this.email );
    AppPreferences.setPassword( LoginActivity.this, this.userKey );
  }

  /**
   * Same exit as openNameDevice, but it leads to BackupRestoreActivity.
   */
  private void openBackupRestore()
  {
    saveCredentials();
    startActivity( new Intent( LoginActivity.this, BackupRestoreActivity.class ) );
    setResult( RESULT_OK );
    finish();
  }

  final void showProgress()
  {
    progressDialog = new ProgressDialog( this );
    progressDialog.setMessage( getString( R.string.loading ) );
    progressDialog.setIndeterminate( true );
    // Back can cancel the dialog, but touches outside it cannot; a cancel goes to
    // LoginCancelListener.
    progressDialog.setCancelable( true );
    progressDialog.setCanceledOnTouchOutside( false );
    progressDialog.setOnCancelListener( new LoginCancelListener( this ) );
    progressDialog.show();
  }

  final void hideProgress()
  {
    // Only a dialog that is showing is dismissed. Exceptions from dismiss are ignored.
    if( this.progressDialog != null && progressDialog.isShowing() ) {
      try {
        progressDialog.dismiss();
        progressDialog = null;
      } catch( Exception ignore ) {
      }
    }
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // The guid is needed to match this device's entry in handleMessage; when it is missing, the
    // screen is asked to finish.
    guid = DeviceUtil.getUuid( getApplicationContext() );
    if( guid == null ) {
      MbrLogger.error( TAG, "can not get guid" );
      finish();
    }

    // Callers can pass loginInvalid to open this screen with the sign-in failure dialog already
    // shown.
    boolean login = getIntent().getBooleanExtra( "loginInvalid", false );
    if( login ) {
      ErrorDialogFragment edf = ErrorDialogFragment.newInstance( ErrorDialogFragment.CANNOT_SIGN_DIALOG );
      edf.show( getSupportFragmentManager(), "signin_fail" );
    }

    // requestWindowFeature has to come before setContentView, or Android throws.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView( R.layout.login_new );
    bindViews();

    // Binding completes asynchronously through serviceConnection. signIn and requestUserDevices
    // dereference neutronService, so they need it to be set first.
    NeutronControl.bind( this, serviceConnection, Context.BIND_AUTO_CREATE );
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Unbinds with the same connection object used to bind, then clears the service, connection
    // and handler references.
    NeutronControl.unbind( this, serviceConnection );
    neutronService = null;
    serviceConnection = null;
    handler = null;
  }

}
