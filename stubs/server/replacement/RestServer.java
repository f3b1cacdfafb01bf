/*
 * Stand-in server, not the real one. It replaces the app's own REST server, which can't be had,
 * and the Google web APIs the app calls (directions, place autocomplete, place details), which are
 * not reachable here. One local HTTP server answers both from in-memory state: AppApi for /rest
 * and /images, GoogleApi for /maps and the place icons.
 *
 * It is written on a plain ServerSocket, because the client matches the "LUT" response header
 * case-sensitively and com.sun.net.httpserver rewrites every header name to "Lut".
 */
package replacement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RestServer {

    public static final int DEFAULT_PORT = 18080;

    private final ServerSocket mServerSocket;
    private final ExecutorService mExecutor;
    private volatile AppApi mAppApi = new AppApi();
    private final GoogleApi mGoogleApi = new GoogleApi();

    /** One HTTP request, read whole. Header names are lower-cased. */
    static class Request {
        String mMethod;
        String mPath;
        Map<String, List<String>> mParams = new HashMap<String, List<String>>();
        Map<String, String> mHeaders = new HashMap<String, String>();
        byte[] mBody;

        String param(String name) {
            List<String> values = mParams.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /** One HTTP response. Extra headers are sent with their names exactly as given. */
    static class Response {
        int mStatus;
        String mContentType;
        byte[] mBody;
        Map<String, String> mHeaders = new LinkedHashMap<String, String>();

        Response(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }
    }

    private RestServer(int port) throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "RestServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        });
    }

    /** Starts a server with empty state on 127.0.0.1:port. */
    public static RestServer start(int port) throws IOException {
        return new RestServer(port);
    }

    public void stop() throws IOException {
        mServerSocket.close();
        mExecutor.shutdownNow();
    }

    /** Forgets all users, offers and photos. */
    public void reset() {
        mAppApi = new AppApi();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("RestServer listening on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void acceptConnections() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request request = new Request();
            String[] requestLine = readLine(in).split(" ");
            request.mMethod = requestLine[0];
            String target = requestLine[1];
            int query = target.indexOf('?');
            request.mPath = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                for (String pair : target.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    if (!request.mParams.containsKey(name)) {
                        request.mParams.put(name, new ArrayList<String>());
                    }
                    request.mParams.get(name).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String line;
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                request.mHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String length = request.mHeaders.get("content-length");
            request.mBody = new byte[length == null ? 0 : Integer.parseInt(length)];
            new DataInputStream(in).readFully(request.mBody);

            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "text/plain", e.toString().getBytes("UTF-8"));
            }
            write(response, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Response handle(Request request) throws IOException {
        Response response = null;
        if (request.mPath.startsWith("/rest/") || request.mPath.startsWith("/images/")) {
            response = mAppApi.handle(request);
        } else if (request.mPath.startsWith("/maps/") || request.mPath.startsWith("/mapfiles/")) {
            response = mGoogleApi.handle(request);
        }
        return response != null ? response : new Response(404, "text/plain", "Not found".getBytes("UTF-8"));
    }

    private static void write(Response response, OutputStream out) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.mStatus)
                .append(response.mStatus == 200 ? " OK" : response.mStatus == 404 ? " Not Found" : " Internal Server Error").append("\r\n");
        head.append("Date: ").append(dateFormat.format(new Date())).append("\r\n");
        head.append("Content-Type: ").append(response.mContentType).append("\r\n");
        head.append("Content-Length: ").append(response.mBody.length).append("\r\n");
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> header : response.mHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(response.mBody);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
