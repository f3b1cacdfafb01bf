package pl.meldalia.autostop.mobile;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import replacement.RestServer;

/** Tests that run the app against the replacement server, on the port that local.properties names. */
public abstract class ServerTest {

    protected static RestServer sServer;

    /** Before the App is created, which checks the server at once. */
    @BeforeClass
    public static void startServer() throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream("src/main/assets/local.properties");
        properties.load(in);
        in.close();
        sServer = RestServer.start(new URL(properties.getProperty("rest.server.base.url")).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
    }
}
