/*
 * Sends the app's https calls to the stand-in server without touching the app's URL constants:
 * a URLStreamHandlerFactory, installed once per JVM, maps https://<host>/<path> to
 * http://127.0.0.1:<port>/<host>/<path>. No outside host can be reached here, so every https
 * host goes to the stand-in, which answers 404 for what it does not serve. Other protocols keep
 * their own handlers (ScrambleProxy's plain http on loopback among them).
 */
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class Routing {

    private static final String PORT_PROPERTY = "standin.port";

    private Routing() {}

    static synchronized void install(int port) {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String file = u.getFile().isEmpty() ? "/" : u.getFile();
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)),
                        "/" + u.getHost() + file).openConnection();
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        });
    }
}
