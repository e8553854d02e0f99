/* Stand-in for the platform's application metadata cache (plain stand-in). */
package kd.bos.entity;

/**
 * Application metadata lookup.
 */
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The metadata of the app with this number (its id is the number). */
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
