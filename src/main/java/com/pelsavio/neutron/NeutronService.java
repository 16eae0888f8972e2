/*
 * Android service that owns the TaskManager engine and hands a NeutronBinder to bound clients.
 * onCreate builds the engine. onDestroy resets the camera uploader if one exists, closes the
 * engine and destroys the shared HTTP client manager.
 */
package com.pelsavio.neutron;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelsavio.neutron.scheduler.CameraUploader;
import com.pelsavio.neutron.scheduler.HttpClientManager;
import com.pelsavio.neutron.task.TaskManager;
import com.pelsavio.neutron.util.Log2;

public class NeutronService extends Service {
    private static final String TAG = NeutronService.class.getSimpleName();
    /**
     * Created together with the service instance, so every onBind returns this same binder object.
     */
    private final IBinder binder = new NeutronBinder(this);
    TaskManager engine;
    private CameraUploader cameraUploader = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new TaskManager(this.getApplicationContext());
        Log2.info(TAG, "NeutronService onCreate");
    }

    @Override
    public void onDestroy() {
        // Each member is set to null after it is shut down, so a second pass through onDestroy
        // skips it.
        if (cameraUploader != null) {
            cameraUploader.reset();
            cameraUploader = null;
        }
        if (engine != null) {
            engine.close();
            engine = null;
        }

        HttpClientManager.destroy();

        super.onDestroy();
        Log2.info(TAG, "NeutronService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed.
        return START_STICKY;
    }
}
