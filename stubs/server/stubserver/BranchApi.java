// Stand-in for Branch's link service (the app's share links and deep links), run locally; see LocalServer.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.LocalServer.Reply;
import stubserver.LocalServer.Request;

/**
 * Branch's link service as the app uses it: a session open or install, and a link made for
 * shared content (v1/url), which keeps the link's data and answers a link of this server. A link
 * opened (fetched, as a browser does) is remembered, and the next session open answers its data as
 * the referring params, once, as Branch does for a link that opened or installed the app on this
 * device. Branch's other requests (close, logout, events) get an empty answer.
 */
final class BranchApi extends LocalServer.Api {
    private final String base;
    private final List<String> links = new ArrayList<>();
    private String opened;

    BranchApi(String base) {
        super("");
        this.base = base.endsWith("/") ? base : base + "/";
    }

    @Override
    Reply answer(Request r) {
        String path = String.join("/", r.path);
        if (r.path.size() == 2 && "l".equals(r.segment(0))) {
            int index = Integer.parseInt(r.segment(1)) - 1;
            if (index < 0 || index >= links.size()) {
                return null;
            }
            opened = links.get(index);
            return new Reply(200, "text/plain; charset=utf-8", "Opening EvsaNex\n".getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("v1/url")) {
            links.add(object(r.body, "data"));
            return json("{\"url\":\"" + base + "l/" + links.size() + "\"}");
        }
        if (path.equals("v1/install") || path.equals("v1/open")) {
            String data = opened == null ? "{\"+clicked_branch_link\":false}"
                    : "{\"+clicked_branch_link\":true" + (opened.length() > 2 ? "," + opened.substring(1) : "}");
            opened = null;
            return json("{\"session_id\":\"1\",\"identity_id\":\"1\",\"device_fingerprint_id\":\"1\",\"link\":\"" + base + "\",\"data\":\""
                    + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
        return json("{}");
    }

    private static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of the JSON object under a key of a JSON body, or an empty object. */
    private static String object(String json, String key) {
        int start = json.indexOf("\"" + key + "\":{");
        if (start < 0) {
            return "{}";
        }
        start += key.length() + 3;
        boolean quoted = false;
        for (int i = start, depth = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return "{}";
    }
}
