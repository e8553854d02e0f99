/* Stand-in for the platform's before-export-file event (plain stand-in: keeps the file name). */
package kd.bos.form.events;

/**
 * Raised before a list exports a file; a handler may set the file name.
 */
public class BeforeExportFileEvent {

    private String fileName;

    public BeforeExportFileEvent() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
