/* Stand-in for the platform's localized string (plain stand-in: one text for every locale). */
package kd.bos.dataentity.entity;

/**
 * A display text; this stand-in keeps one value for all locales.
 */
public class LocaleString {

    private String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
