// Stand-in for the app's servers (home library API, kiosk store API and Branch's link service), run locally; see LocalServer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

/**
 * Local stand-in for the app's servers: the home library API (HlApi), the kiosk store API
 * (KioskApi) and Branch's link service (BranchApi). Each is served under the path of its base URL;
 * all may share one host and port.
 */
public class LocalServer {
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static LocalServer start(String dataDir, String hlUrl, String hlHash, String kioskUrl, String kioskHash, String branchUrl)
            throws IOException {
        Data data = Data.load(Paths.get(dataDir));
        LocalServer server = new LocalServer();
        try {
            server.mount(URI.create(hlUrl), new HlApi(data, hlUrl, hlHash));
            server.mount(URI.create(kioskUrl), new KioskApi(data, kioskUrl, kioskHash));
            server.mount(URI.create(branchUrl), new BranchApi(branchUrl));
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        for (HttpServer httpServer : server.servers) {
            httpServer.start();
        }
        return server;
    }

    public void stop() {
        for (HttpServer httpServer : servers) {
            httpServer.stop(0);
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: LocalServer <dataDir> <hlUrl> <hlHash> <kioskUrl> <kioskHash> <branchUrl>");
            System.exit(2);
        }
        start(args[0], args[1], args[2], args[3], args[4], args[5]);
        System.out.println("home library API at " + args[1] + ", kiosk API at " + args[3] + ", Branch at " + args[5]);
    }

    private void mount(URI base, Api api) throws IOException {
        InetSocketAddress address = new InetSocketAddress(base.getHost(), base.getPort());
        HttpServer target = null;
        for (HttpServer httpServer : servers) {
            if (httpServer.getAddress().equals(address)) {
                target = httpServer;
            }
        }
        if (target == null) {
            target = HttpServer.create(address, 0);
            target.setExecutor(executor);
            servers.add(target);
        }
        String path = base.getPath().isEmpty() ? "/" : base.getPath();
        api.basePath = path;
        target.createContext(path, api);
    }

    /** One request: the path segments after the base URL, the query, form or JSON-like body fields, and the body. */
    static class Request {
        final String method;
        final List<String> path;
        final Map<String, String> params = new HashMap<>();
        String body;

        Request(String method, List<String> path) {
            this.method = method;
            this.path = path;
        }

        String segment(int index) {
            return index < path.size() ? path.get(index) : null;
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int defaultValue) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(Xml xml) {
            return new Reply(200, "text/xml; charset=utf-8", xml.bytes());
        }

        static Reply file(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        static Reply error(int status) {
            return new Reply(status, "text/plain; charset=utf-8", (status + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Parses the request, lets the subclass answer it, and sends the answer with its Content-Length. */
    abstract static class Api implements HttpHandler {
        final String hash;
        private String basePath;

        Api(String hash) {
            this.hash = hash;
        }

        /** Answers null (404) for an unknown path, and 403 for a wrong hash segment. */
        abstract Reply answer(Request request);

        Reply checked(Request r, int length, int hashIndex, Supplier<Reply> answer) {
            if (r.path.size() != length) {
                return null;
            }
            if (!hash.equals(r.segment(hashIndex))) {
                return Reply.error(403);
            }
            return answer.get();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                String rest = exchange.getRequestURI().getPath().substring(basePath.length());
                List<String> path = new ArrayList<>();
                for (String segment : Arrays.asList(rest.split("/"))) {
                    if (!segment.isEmpty()) {
                        path.add(segment);
                    }
                }
                Request request = new Request(exchange.getRequestMethod(), path);
                parseForm(exchange.getRequestURI().getRawQuery(), request.params);
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
                request.body = body;
                if (body.startsWith("{")) {
                    parseJsonLike(body, request.params);
                } else {
                    parseForm(body, request.params);
                }
                synchronized (this) {
                    reply = answer(request);
                }
                if (reply == null) {
                    reply = Reply.error(404);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.error(500);
            }
            byte[] body = reply.body;
            String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (encoding != null && encoding.contains("gzip") && reply.type.contains("xml")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        private static void parseForm(String query, Map<String, String> params) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        /** The app's body for purchase reports: {"k1":"v1","k2":"v2"} with raw, unescaped values. */
        private static void parseJsonLike(String body, Map<String, String> params) {
            String inner = body.substring(1, body.length() - 1).trim();
            if (inner.startsWith("\"")) {
                inner = inner.substring(1);
            }
            if (inner.endsWith("\"")) {
                inner = inner.substring(0, inner.length() - 1);
            }
            for (String pair : inner.split("\",\"")) {
                int colon = pair.indexOf("\":\"");
                if (colon >= 0) {
                    params.put(pair.substring(0, colon), pair.substring(colon + 3));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
