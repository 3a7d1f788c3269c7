package host;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;

import bookserver.BookServer;

/** Runs the stub book server around a test class: it is up before the app starts and loads the book list. */
public abstract class RunningBookServer {

    protected static HttpServer server;

    @BeforeClass
    public static void startBookServer() throws IOException {
        server = BookServer.start(new File("stubs/books"));
    }

    @AfterClass
    public static void stopBookServer() {
        server.stop(0);
    }
}
