// Stand-in launcher for the app's servers, which can't be had here: the refuel API server and the map tile server.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, which can't be had here: one JDK-only HTTP server on this machine
 * that answers as the refuel API server (ApiStub) and as the map tile server with its key checker
 * (TileStub). Started by itself with stubs/start-servers.sh, and by the tests through startOnce().
 */
public final class StubServers {
    /** The port that the app's api_base_url setting points at. */
    public static final int DEFAULT_PORT = 8089;

    private static HttpServer shared;

    private StubServers() {
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        ApiStub.register(server, dataDir);
        TileStub.register(server);
        server.start();
        return server;
    }

    /**
     * Starts one server on the default port for the whole test run. When the port is already
     * taken, a stub server started by hand is assumed to answer there.
     */
    public static synchronized void startOnce() throws IOException {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT, new File("stubs/server/data"));
            } catch (BindException e) {
                System.err.println("port " + DEFAULT_PORT + " in use: using the server already there");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dataDir);
        System.out.println("stub servers on http://localhost:" + port + "/ (data: " + dataDir + ")");
    }
}
