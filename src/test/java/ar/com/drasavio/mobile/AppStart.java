/*
 * The README's start command: starts the app under Robolectric (its host here) with the stand-in
 * server from stubs/, plays the WebView's part in loading the home page and no more, and prints
 * what the screen shows before and after. Not run by `mvn test`; named with -Dtest=AppStart.
 */
package ar.com.drasavio.mobile;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        StandInServer server = StandInServer.start(Path.of("stubs/data"));
        try {
            MainActivity app = Shell.start();
            System.out.println("Al abrir: " + Shell.screen(app));
            Shell.loadHome(app);
            // The update check runs off the UI thread; its answer takes a moment
            Shell.settles(() -> Shell.screen(app).toString().contains("versión nueva"), 40);
            System.out.println("Página cargada: " + Shell.screen(app));
        } finally {
            server.stop();
        }
    }
}
