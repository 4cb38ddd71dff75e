// Stand-in for the ad network SDK (an ad service, not rebuilt): the fill table that plays the ad server,
// one eCPM and creative per unit id, filled by the host's example or a test.
package adsdk;

import app.config.AdAppDownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdFill {

    private static final Map<String, AdFill> TABLE = new ConcurrentHashMap<>();

    final int ecpm;
    final String title;
    final String description;
    final String iconUrl;
    final String imageUrl;
    final String actionText;
    final AdAppDownloadInfo downloadInfo;

    public AdFill(int ecpm, String title, String description, String iconUrl, String imageUrl, String actionText,
                  AdAppDownloadInfo downloadInfo) {
        this.ecpm = ecpm;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.actionText = actionText;
        this.downloadInfo = downloadInfo;
    }

    public static void put(String unitId, AdFill fill) {
        TABLE.put(unitId, fill);
    }

    static AdFill get(String unitId) {
        return TABLE.get(unitId);
    }
}
