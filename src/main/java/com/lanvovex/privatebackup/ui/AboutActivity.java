/*
 * Shows an about screen that puts the app's version into a formatted build-number text and, on
 * creation, writes a diagnostic dump to the app logger. onCreate drives everything: it removes the
 * title bar, inflates the layout, logs display, build, directory and storage details through
 * logDeviceInfo, then looks up the version name and shows it. Neither helper keeps state between
 * calls, and only the text view is kept as a field.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.DeviceUtil;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.StorageUtil;

public class AboutActivity extends Activity {
    private static final String TAG = AboutActivity.class.getSimpleName();
    private TextView buildInfoView;

    /**
     * Reads versionName from the package manager for this app's own package. A null or empty name
     * returns an empty string at once, without logging. If the lookup throws, the stack trace is
     * printed, and the empty initial value is logged and returned.
     */
    public String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MbrLogger.info(TAG, "AppVersionName:" + versionName);
        return versionName;
    }

    public void logDeviceInfo(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // This line needs the activity's own window manager, so the method must run on a live
        // activity. The context argument is used only for the device id.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        MbrLogger.info(TAG, "widthPixels: " + displayMetrics.widthPixels + " heightPixels: " + displayMetrics.heightPixels);
        MbrLogger.info(TAG, "density: " + displayMetrics.density + " densityDpi: " + displayMetrics.densityDpi + " scaledDensity: " + displayMetrics.scaledDensity);
        MbrLogger.info(TAG, "PackageName:" + getApplicationContext().getPackageName());
        MbrLogger.info(TAG, "DeviceId:" + DeviceUtil.getUuid(context));
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class. For example,
        // a layout whose size bits equal SCREENLAYOUT_SIZE_LARGE fails the XLARGE test and logs
        // SCREENLAYOUT_SIZE_LARGE. Any other value, including undefined, reaches the last branch.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            MbrLogger.info(TAG, "SCREENLAYOUT_SIZE_XLARGE");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            MbrLogger.info(TAG, "SCREENLAYOUT_SIZE_LARGE");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            MbrLogger.info(TAG, "SCREENLAYOUT_SIZE_NORMAL");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            MbrLogger.info(TAG, "SCREENLAYOUT_SIZE_SMALL");
        } else {
            MbrLogger.info(TAG, "SCREENLAYOUT_SIZE_UNDEFINED");
        }
        // Each Build field goes on its own line inside braces, so an empty field shows as {} and a
        // null one as {null}.
        StringBuffer sb = new StringBuffer();
        sb.append("\nVERSION.RELEASE {" + Build.VERSION.RELEASE + "}")
                .append("\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}")
                .append("\nVERSION.SDK {" + Build.VERSION.SDK_INT + "}")
                .append("\nBOARD {" + Build.BOARD + "}")
                .append("\nBRAND {" + Build.BRAND + "}")
                .append("\nDEVICE {" + Build.DEVICE + "}")
                .append("\nFINGERPRINT {" + Build.FINGERPRINT + "}")
                .append("\nHOST {" + Build.HOST + "}")
                .append("\nID {" + Build.ID + "}");
        MbrLogger.info(TAG, "Build:" + sb.toString());

        MbrLogger.info(TAG, "DataDirectory: " + Environment.getDataDirectory());
        MbrLogger.info(TAG, "FilesDirectory: " + getApplication().getFilesDir());
        MbrLogger.info(TAG, "CacheDirectory: " + getApplication().getCacheDir());
        MbrLogger.info(TAG, "ExternalStorageDir.AbsolutePath:" + Environment.getExternalStorageDirectory().getAbsolutePath());
        MbrLogger.info(TAG, "ExternalStorageState:" + Environment.getExternalStorageState());
        MbrLogger.info(TAG, "---------------------------------------------------------");
        // These lines come from StorageUtil, and the free-space figures are logged with a KB
        // label.
        MbrLogger.info(TAG, "GetRealSdcardPath: " + StorageUtil.getExternalStoragePath());
        MbrLogger.info(TAG, "RealSdcardStae: " + StorageUtil.isExternalSdcardMounted());
        MbrLogger.info(TAG, "InternalStorage " + StorageUtil.getInternalFreeSpace() + " KB.");
        MbrLogger.info(TAG, "ExternalStorage " + StorageUtil.getExternalFreeSpace() + " KB.");
    }

    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the framework rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        logDeviceInfo(getApplicationContext());
        buildInfoView = (TextView) findViewById(R.id.build_info);
        String version = getAppVersionName(getApplicationContext());
        // The version fills the format argument of R.string.build_number. When the lookup fails,
        // the format gets an empty string.
        buildInfoView.setText(String.format(getString(R.string.build_number), version));
    }
}
