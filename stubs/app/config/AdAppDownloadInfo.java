// Stand-in for the ad network SDK (an ad service, not rebuilt): the app that a download ad offers.
package app.config;

public class AdAppDownloadInfo {

    private final long appSize;
    private final String appName;
    private final String packageName;
    private final String functionUrl;
    private final String publisher;
    private final String appVersion;
    private final String privacyUrl;
    private final String permissionUrl;
    private final String downloadCount;

    public AdAppDownloadInfo(long appSize, String appName, String packageName, String functionUrl, String publisher,
                             String appVersion, String privacyUrl, String permissionUrl, String downloadCount) {
        this.appSize = appSize;
        this.appName = appName;
        this.packageName = packageName;
        this.functionUrl = functionUrl;
        this.publisher = publisher;
        this.appVersion = appVersion;
        this.privacyUrl = privacyUrl;
        this.permissionUrl = permissionUrl;
        this.downloadCount = downloadCount;
    }

    public long getAppSize() {
        return appSize;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFunctionUrl() {
        return functionUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getDownloadCount() {
        return downloadCount;
    }
}
