/* Stand-in for the platform's result-set cache hint (plain stand-in: carries no settings). */
package kd.bos.algo;

/**
 * Hint for {@link DataSet#cache(CacheHint)}; the in-memory cache needs no settings.
 */
public class CacheHint {

    public CacheHint() {
    }
}
