package pl.meldalia.autostop.mobile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import pl.meldalia.crypto.MCrypt;
import replacement.RestServer;

/**
 * Tests that run the app against the replacement server, on the port that local.properties names;
 * and the REST calls that other users' apps make to it.
 */
public abstract class ServerTest {

    protected static RestServer sServer;

    /** Before the App is created, which checks the server at once. */
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = RestServer.start(new URL(properties().getProperty("rest.server.base.url")).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
    }

    static Properties properties() throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream("src/main/assets/local.properties");
        properties.load(in);
        in.close();
        return properties;
    }

    /** A call to the server (the path from its root), as another app makes it; answers the text. */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(properties().getProperty("rest.server.base.url") + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The user as the server keeps it. */
    static JsonObject serverUser(int id) throws Exception {
        return json(http("GET", "/rest/users/" + id, null));
    }

    /** An account made as the app's sign-up does; answers its id. */
    static int register(String name, String password, String phoneNo) throws Exception {
        return json(http("POST", "/rest/users", "{\"mName\":\"" + name + "\",\"mFullName\":\"" + name + "\",\"mPassword\":\""
                + password + "\",\"mPhoneNo\":\"" + phoneNo + "\"}")).get("mId").getAsInt();
    }

    /** Signs in as the user's own app, here or on another device, does; answers the server's answer. */
    static JsonObject login(String name, String password, boolean force) throws Exception {
        return json(http("POST", "/rest/login?mName=" + name + "&mPass=" + new MCrypt().encrypt(password) + "&forceLogin=" + force, null));
    }

    static String token(String name, String password, boolean force) throws Exception {
        return login(name, password, force).get("mToken").getAsString();
    }

    /** The user's own app updates the user. */
    static JsonObject updateUser(int id, String token, String json) throws Exception {
        return json(http("POST", "/rest/users/" + id + "?mToken=" + token, json));
    }
}
