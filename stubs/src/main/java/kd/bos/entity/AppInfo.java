/* Stand-in for the platform's application metadata (plain stand-in: the id is the app number). */
package kd.bos.entity;

/**
 * Metadata of one application. In this stand-in the id is the app number itself.
 */
public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    /** The application id (here the app number, e.g. "wtte"). */
    public String getId() {
        return number;
    }
}
