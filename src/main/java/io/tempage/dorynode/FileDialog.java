/*
 * Lists one folder into a sorted name array that an AlertDialog shows, and rebuilds the dialog
 * each time a folder is chosen. The constructor loads the initial folder, so showDialog can follow
 * at once; loadFileList replaces currentPath and fileList together, and both click handlers read
 * them. The directory option only counts for the next showDialog, since the button is added while
 * the dialog is built, but listeners are read only when a choice fires them, through
 * ListenerList.fireEvent with one handler per listener type.
 */
package io.tempage.dorynode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses folders: ".." first, then the folder's folders and files (only files
 * ending with fileEndsWith when one is given). Choosing a folder opens it, choosing a file fires
 * the file listeners, and with the directory option a button fires the directory listeners with
 * the folder shown.
 */
public class FileDialog {
    /**
     * Listed only when the folder has a parent; a click on this name goes to
     * currentPath.getParentFile() instead of a child of the folder.
     */
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    private final Activity activity;
    private final String fileEndsWith;
    private final ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    private final ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
    /**
     * When false the dialog has no button, so directory listeners never fire.
     */
    private boolean selectDirectoryOption = false;
    private File currentPath;
    /**
     * The index a click hands to setItems's listener points into this array, so it must stay the
     * one the dialog was built from.
     */
    private String[] fileList;

    public FileDialog(Activity activity, File initialPath) {
        this(activity, initialPath, null);
    }

    public FileDialog(Activity activity, File initialPath, String fileEndsWith) {
        this.activity = activity;
        this.fileEndsWith = fileEndsWith;
        loadFileList(initialPath);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Read at click time, so it is the folder the dialog shows, not the initial
                    // one.
                    final File directory = currentPath;
                    dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
                        public void fireEvent(DirectorySelectedListener listener) {
                            listener.directorySelected(directory);
                        }
                    });
                }
            });
        }
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final File chosen = PARENT_DIR.equals(fileList[which])
                        ? currentPath.getParentFile() : new File(currentPath, fileList[which]);
                // A folder reloads the list and opens a new dialog in place of this one; anything
                // else, including a name that no longer exists, goes to the file listeners.
                if (chosen.isDirectory()) {
                    loadFileList(chosen);
                    dialog.dismiss();
                    showDialog();
                } else {
                    fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
                        public void fireEvent(FileSelectedListener listener) {
                            listener.fileSelected(chosen);
                        }
                    });
                }
            }
        });
        builder.show();
    }

    private void loadFileList(File path) {
        currentPath = path;
        List<String> folders = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        // list() gives null when the path can't be listed; the dialog then shows only "..", or
        // nothing at the root.
        String[] names = path.list();
        if (names != null) {
            // Natural String order is case-sensitive: "B" sorts before "a".
            Arrays.sort(names);
            for (String name : names) {
                // Folders are kept whatever fileEndsWith says, so every branch stays reachable.
                if (new File(path, name).isDirectory()) {
                    folders.add(name);
                } else if (fileEndsWith == null || name.toLowerCase().endsWith(fileEndsWith.toLowerCase())) {
                    files.add(name);
                }
            }
        }
        List<String> list = new ArrayList<String>();
        if (path.getParentFile() != null) list.add(PARENT_DIR);
        list.addAll(folders);
        list.addAll(files);
        // A folder holding folders "b" and "a" and the file "x.js" gives {"..", "a", "b", "x.js"}.
        fileList = list.toArray(new String[0]);
    }
}
