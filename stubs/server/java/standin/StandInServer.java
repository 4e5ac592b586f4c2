// Stand-in for the servers the code names (the MDM ad backend and the event server): one local HTTP server.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StandInServer {

    public static final String ADDRESS_PROPERTY = "standin.address";

    private static HttpServer server;

    /**
     * Starts the server once on a free loopback port and points the https handler of
     * ExampleHostsHandlerProvider at it.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            MdmBackend mdmBackend = new MdmBackend();
            server.createContext("/mbh-ad/", mdmBackend);
            server.createContext("/mdm-ad/", mdmBackend);
            server.createContext("/api/", new EventServer());
            // Short links of push messages: /go/NAME redirects to https://news.example/NAME.
            server.createContext("/go/", exchange -> {
                exchange.getResponseHeaders().set("Location", "https://news.example/" + exchange.getRequestURI().getPath().substring(4));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            server.start();
        }
        String address = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(ADDRESS_PROPERTY, address);
        return address;
    }
}
