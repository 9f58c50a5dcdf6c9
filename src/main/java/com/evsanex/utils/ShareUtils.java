package com.evsanex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evsanex.R;

/**
 * Opens links, a new e-mail or a social network's share page in another app. When no app can take
 * the intent a toast says so.
 */
public class ShareUtils {

    public static void openLink(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A new e-mail with no recipient. text is the body and is left out when empty.
     */
    public static void openEmail(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(context, intent);
    }

    public static void openFacebook(Context context, String text) {
        openLink(context, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(text));
    }

    public static void openVk(Context context, String text) {
        openLink(context, "https://vk.com/share.php?url=" + Uri.encode(text));
    }

    public static void openTwitter(Context context, String text) {
        openLink(context, "https://twitter.com/intent/tweet?text=" + Uri.encode(text));
    }

    private static void startActivity(Context context, Intent intent) {
        if (AndroidUtils.activityForIntentExist(intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.hl_share_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
