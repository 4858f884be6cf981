// Stand-in for the translation API (TranslateService's API_URL), which can't be had here: it does not translate,
// it answers in the API's reply shape with the text q marked by the target language, e.g. "[es] Hello world".
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateServer {
    /** java stubs/server/stub/TranslateServer.java PORT */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    /**
     * Starts on localhost at port (0: a free one); getLocalPort() tells which. A plain socket: the request
     * line is read up to its last " HTTP/".
     */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    while (!in.readLine().isEmpty()) ;
                    String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" HTTP/"));
                    Map<String, String> query = new HashMap<>();
                    for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                    byte[] out = ("{\"data\":{\"translations\":[{\"translatedText\":\"" + escape("[" + query.get("target") + "] "
                            + query.getOrDefault("q", "")) + "\",\"detectedSourceLanguage\":\""
                            + escape(query.getOrDefault("source", "und")) + "\"}]}}").getBytes(StandardCharsets.UTF_8);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                            + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().write(out);
                } catch (Exception e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }).start();
        return server;
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
