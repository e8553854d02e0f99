/* Stand-in for the platform's page cache (plain stand-in: string values kept per page). */
package kd.bos.form;

/**
 * String values a page keeps between requests.
 */
public interface IPageCache {

    /** The value under the key, or null. */
    String get(String key);

    /** Stores the value; null is allowed and reads back as null. */
    void put(String key, String value);
}
