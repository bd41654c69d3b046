// Stand-in for the speech recognition service, for tests; it is not a rebuild of it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * POST /dsr takes 16-bit little-endian
 * PCM. Its "recognition": the non-zero low bytes of the samples, read as UTF-8, are the spoken text.
 * Answers {"results":[{"text":..,"confidence":1.0}]}, or {"results":[]} when they spell no readable text.
 */
public class DsrServer {
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dsr", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dsr";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] pcm = ex.getRequestBody().readAllBytes();
        byte[] low = new byte[pcm.length / 2];
        int n = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (pcm[i] != 0) {
                low[n++] = pcm[i];
            }
        }
        String text = null;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(low, 0, n)).toString().trim();
        } catch (CharacterCodingException e) {
            // not text
        }
        boolean readable = text != null && !text.isEmpty() && text.codePoints().noneMatch(Character::isISOControl);
        String body = readable ? "{\"results\":[{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"confidence\":1.0}]}" : "{\"results\":[]}";
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
