// Stand-in for the app's own server (HttpHelper's prefix), which can't be had here: lists the files of a
// folder as OCR data (URL and MD5), serves them (whole or a byte range), and stores each feedback (its params and attached file) there.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

public class AppServer {
    /** java stubs/server/stub/AppServer.java PORT DIR: serves DIR's files and writes feedback into DIR/feedback. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Starts on localhost at port (0: a free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                byte[] body = ex.getRequestBody().readAllBytes();
                if (path.startsWith("/files/")) {
                    byte[] data = Files.readAllBytes(new File(dir, path.substring(7)).toPath());
                    String range = ex.getRequestHeaders().getFirst("Range");
                    int from = 0, to = data.length - 1;
                    if (range != null) {
                        String[] ends = range.substring(6).split("-", -1);
                        from = Integer.parseInt(ends[0]);
                        if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    }
                    ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                    ex.getResponseBody().write(data, from, to - from + 1);
                } else if (path.endsWith("/downloadOcr")) {
                    StringBuilder list = new StringBuilder();
                    File[] files = dir.listFiles(File::isFile);
                    Arrays.sort(files);
                    for (File f : files) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"path\":\"http://localhost:")
                                .append(server.getAddress().getPort()).append("/files/").append(f.getName())
                                .append("\",\"md5\":\"").append(md5(Files.readAllBytes(f.toPath()))).append("\"}");
                    }
                    reply(ex, "[" + list + "]");
                } else if (path.endsWith("/feedback1")) {
                    saveFeedback(ex.getRequestHeaders().getFirst("Content-Type"), body, new File(dir, "feedback"));
                    reply(ex, "\"\"");
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    /** A success reply ({"code":1,"data":...}), encoded as BaseViewModel.decrypt reads it: URL-safe Base64, each byte XOR 0x0D. */
    static void reply(HttpExchange ex, String data) throws IOException {
        byte[] out = Base64.getUrlEncoder().withoutPadding()
                .encode(("{\"code\":1,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < out.length; i++) out[i] ^= 0x0D;
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }

    /** Upper-case hex, as the app's FileUtils.getFileMD5ToString gives it. */
    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Writes feedback N as N.json (the "params" part) and N-NAME (the "file" part, when sent). */
    static void saveFeedback(String contentType, byte[] body, File dir) throws IOException {
        dir.mkdirs();
        int n = dir.list((d, name) -> name.endsWith(".json")).length + 1;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : text.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            int file = head.indexOf("filename=\"");
            String name = head.contains("name=\"params\"") ? n + ".json"
                    : file >= 0 ? n + "-" + head.substring(file + 10, head.indexOf('"', file + 10)) : null;
            if (name != null) {
                try (OutputStream os = Files.newOutputStream(new File(dir, name).toPath())) {
                    os.write(content);
                }
            }
        }
    }
}
