// Stand-in for android-file-chooser (ir.sohreco.androidfilechooser, not served): working replacement.
package ir.sohreco.androidfilechooser;

/** Thrown by FileChooser.Builder.build() when external storage is not mounted. */
public class ExternalStorageNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExternalStorageNotAvailableException() {
        super("External storage is not available");
    }
}
