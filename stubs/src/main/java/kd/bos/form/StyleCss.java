/* Stand-in for the platform's inline form style (plain stand-in: width and height). */
package kd.bos.form;

/**
 * Inline size of an opened form.
 */
public class StyleCss {

    private String width;

    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
