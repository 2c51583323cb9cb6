/*
 * Lists the supported social networks, each with a heavy icon used in plain style and a colored
 * icon used in colored style. loadConfigured builds the list of configured networks from the
 * comma-separated settings string and stores each account handle on the enum constant itself.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.text.TextUtils;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

enum SocialPlatform {
    Twitter(R.mipmap.ic_social_heavy_twitter_96, R.mipmap.ic_social_colored_twitter_100),
    WhatsApp(R.mipmap.ic_social_heavy_whatsapp_96, R.mipmap.ic_social_colored_whatsapp_100),
    Facebook(R.mipmap.ic_social_heavy_facebook_96, R.mipmap.ic_social_colored_facebook_100),
    Instagram(R.mipmap.ic_social_heavy_instagram_96, R.mipmap.ic_social_colored_instagram_100),
    Telegram(R.mipmap.ic_social_heavy_telegram_96, R.mipmap.ic_social_colored_telegram_100),
    Youtube(R.mipmap.ic_social_heavy_youtube_96, R.mipmap.ic_social_colored_youtube_100);

    final int heavyIconRes;
    final int colorIconRes;
    /**
     * Mutable and held by the single enum constant, so the handle from the most recent
     * loadConfigured call is the one every user sees.
     */
    String handle;

    SocialPlatform(int heavyIconRes, int colorIconRes) {
        this.heavyIconRes = heavyIconRes;
        this.colorIconRes = colorIconRes;
    }

    /**
     * Example: "Twitter:acme,Foo:x,Telegram,Youtube:chan" gives [Twitter, Youtube] in settings
     * order. Foo fails valueOf, and names are case sensitive. A repeated platform is added twice,
     * and both entries show its last handle. A null setting gives an empty list.
     */
    static List<SocialPlatform> loadConfigured() {
        List<SocialPlatform> configured = new ArrayList<>();
        String socialLinks = SettingsManager.getInstance().getSocialLinks();

        if (socialLinks == null) return configured;

        for (String socialLink : socialLinks.split(",")) {
            String[] tokens = socialLink.split(":");
            // Skips "a:b:c" and also "Twitter:", because split drops the trailing empty token and
            // leaves one token.
            if (tokens.length != 2) continue;
            if (TextUtils.isEmpty(tokens[0]) || TextUtils.isEmpty(tokens[1])) continue;

            try {
                SocialPlatform platform = SocialPlatform.valueOf(tokens[0]);
                platform.setHandle(tokens[1]);
                configured.add(platform);
            } catch (IllegalArgumentException e) {
                // unknown platform name, skipped
            }
        }

        return configured;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }
}
