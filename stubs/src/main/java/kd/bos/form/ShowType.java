/* Stand-in for the platform's form show types (plain stand-in). */
package kd.bos.form;

/**
 * How a form is opened.
 */
public enum ShowType {
    /** A modal dialog. */
    Modal,
    /** A new tab page of the main window. */
    MainNewTabPage
}
