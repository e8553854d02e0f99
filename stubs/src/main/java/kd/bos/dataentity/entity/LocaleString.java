/* Stand-in for the platform's localized string (plain stand-in: one text for every locale). */
package kd.bos.dataentity.entity;

import java.util.Objects;

/**
 * A display text; this stand-in keeps one value for all locales.
 */
public class LocaleString {

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
