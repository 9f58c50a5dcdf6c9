/*
 * Rewrites a URL containing the new server address to the old one, reading both addresses from
 * string resources when the class loads.
 */
package com.evsanex.download;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class MigrationHack {
    private static final String oldUrl = HLApplication.get().getString(R.string.old_server_url);
    private static final String newUrl = HLApplication.get().getString(R.string.new_server_url);

    public static String processUrl(String url) {
        // Null and URLs without newUrl come back unchanged; otherwise the whole URL is lowercased
        // before the swap.
        if (url != null && url.contains(newUrl)) {
            url = url.toLowerCase().replace(newUrl, oldUrl);
        }
        return url;
    }
}
