// Stand-in for the mediation SDK (not served by any registry): the app behind a download ad.
package com.anythink.core.api;

public abstract class ATAdAppInfo {

    public abstract long getAppSize();

    public abstract String getAppName();

    public abstract String getAppPackageName();

    public abstract String getFunctionUrl();

    public abstract String getPublisher();

    public abstract String getAppVersion();

    public abstract String getAppPrivacyUrl();

    public abstract String getAppPermissonUrl();

    public abstract String getDownloadCount();
}
