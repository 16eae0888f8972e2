// Stand-in part of the Android system for development and tests: Robolectric records the services
// that the app starts but never runs them. This shadow hands each started or stopped service
// intent to AndroidHost, which runs it (binds stay with Robolectric's real bound services).
package host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class HostContextShadow extends ShadowContextImpl {

  @Implementation
  @Override
  protected ComponentName startService(Intent service) {
    AndroidHost.pending.add(new Intent(service));
    return super.startService(service);
  }

  @Implementation
  @Override
  protected boolean stopService(Intent service) {
    AndroidHost.pending.add(new Intent(service).putExtra(AndroidHost.STOP, true));
    return super.stopService(service);
  }
}
