// Test-side https handler: sends https://*.example/ URLs as plain http to the stand-in server, the rest to the JDK.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class ExampleHostsHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        final URLStreamHandler jdk;
        try {
            // The JDK's own handler, exported to this class path by surefire's --add-exports.
            jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new URLStreamHandler() {

            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, null);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                String address = System.getProperty(StandInServer.ADDRESS_PROPERTY);
                if (address != null && url.getHost().endsWith(".example")) {
                    URL local = new URL("http://" + address + url.getFile());
                    return proxy == null ? local.openConnection() : local.openConnection(proxy);
                }
                // Reaches the JDK's own https handler through a URL built on it.
                URL real = new URL(null, url.toExternalForm(), jdk);
                return proxy == null ? real.openConnection() : real.openConnection(proxy);
            }
        };
    }
}
