/*
 * Lists the readable entries of a directory for picking a file, keeping the names in entries and
 * the directory in currentDir. The constructor normalises the extension filter first, because the
 * filter in loadDirectory reads it. It then falls back to the external storage root when the given
 * directory does not exist. Directories pass the extension filter so the user can still descend,
 * and with directoriesOnly set only directories are kept.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog {
    private final String tag = getClass().getName();
    private String[] entries;
    private File currentDir;
    private ItemHolder<Object> items;
    private ItemHolder<FileSelectListener> listeners;
    private boolean directoriesOnly;
    private final Activity activity;
    private String extensionFilter;

    public FileChooserDialog(Activity activity, File initialDir, String extension) {
        items = new ItemHolder<>();
        listeners = new ItemHolder<>();
        this.activity = activity;
        this.setExtensionFilter(extension);

        if (!initialDir.exists()) {
            initialDir = Environment.getExternalStorageDirectory();
        }

        this.loadDirectory(initialDir);
    }

    public FileChooserDialog(Activity activity, File initialDir) {
        // Without an extension, every readable file is accepted.
        this(activity, initialDir, (String) null);
    }

    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    public void addListener(FileChooserDialog.FileSelectListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Entries start with the "..." marker when the directory has a parent, followed by the
     * filtered names in the order File.list returns them. A directory that does not exist yields
     * an empty array, and a null list skips the names and dismisses an open dialog.
     */
    private void loadDirectory(File file) {
        this.currentDir = file;
        List<String> r = new ArrayList<>();
        if (file.exists()) {
            if (file.getParentFile() != null) {
                r.add("...");
            }

            String[] fileList = file.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (!sel.canRead()) {
                        return false;
                    } else if (FileChooserDialog.this.directoriesOnly) {
                        return sel.isDirectory();
                    } else {
                        // Matching is a case-insensitive suffix test: the name is lowercased here
                        // and the filter was lowercased in setExtensionFilter, so "Doc.PDF"
                        // matches ".pdf".
                        boolean endsWith = FileChooserDialog.this.extensionFilter == null || filename.toLowerCase().endsWith(FileChooserDialog.this.extensionFilter);
                        return endsWith || sel.isDirectory();
                    }
                }
            });
            if (fileList != null) {
                for (String name : fileList) {
                    r.add(name);
                }
            } else if (this.dialog != null) {
                dialog.dismiss();
            }
        }
        this.entries = r.toArray(new String[0]);
    }

    private Dialog dialog;

    private void setExtensionFilter(String extension) {
        // Lowercased once so the per-file check only lowercases the file name; a null extension
        // stays null and disables the filter.
        this.extensionFilter = extension != null ? extension.toLowerCase() : extension;
    }

    public interface FileSelectListener {
    }
}
