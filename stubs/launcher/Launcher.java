// The app's start for development, a stand-in for the phone's home screen: under Robolectric (the
// app's host here) it starts the stand-in cloud server on the address of the app's product asset,
// registers the phone-data stand-ins, launches the app's MAIN/LAUNCHER activity as the home screen
// does, and prints each screen it reaches. Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package launcher;

import cloudserver.CloudServer;
import host.AndroidHost;
import phonedata.PhoneData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws Exception {
    CloudServer server = CloudServer.start(8443, new File("target/cloud"), null);
    try {
      PhoneData.install();
      AndroidHost host = new AndroidHost();
      host.launch();
      String shown = "";
      long quietSince = System.currentTimeMillis();
      while (System.currentTimeMillis() - quietSince < 4000) {
        host.run(200);
        String screen = host.screen();
        if (!screen.equals(shown)) {
          System.out.println(screen);
          shown = screen;
          quietSince = System.currentTimeMillis();
        }
      }
    } finally {
      server.stop();
    }
  }
}
