package com.zalvono.sylibx.synofile;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file or folder on the device, by path.
 */
public class SynoFile extends File {

    /** How {@link #getOutputStream(OpenMode)} opens the file. */
    public enum OpenMode {
        /** From the start; what was there is replaced. */
        WriteOnly,
        /** After what is already there. */
        Append
    }

    public SynoFile(String path) {
        super(path);
    }

    public SynoFile(File parent, String name) {
        super(parent, name);
    }

    /**
     * Opens the file for writing, creating it if needed.
     */
    public OutputStream getOutputStream(OpenMode mode) throws IOException {
        return new FileOutputStream(this, mode == OpenMode.Append);
    }

    /**
     * Creates the file if it does not exist yet; false when it exists or cannot be created.
     */
    @Override
    public boolean createNewFile() {
        try {
            return super.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the file, or the folder with all it holds (as the storage provider deletes a
     * document); false when it can't.
     */
    @Override
    public boolean delete() {
        SynoFile[] children = isDirectory() ? listFiles() : null;
        if (children != null) {
            for (SynoFile child : children) {
                child.delete();
            }
        }
        return super.delete();
    }

    /**
     * The entries of this folder; null when this is not a folder or cannot be read.
     */
    @Override
    public SynoFile[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        SynoFile[] files = new SynoFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SynoFile(this, names[i]);
        }
        return files;
    }

    /**
     * A URI for the file. With {@code asDocument}, a file on shared storage is given as its
     * document in the system's storage provider (a content URI that may be granted to another
     * app, see {@link SAFUtils}); otherwise, and for other files, a file URI.
     */
    public Uri getUri(boolean asDocument) {
        if (asDocument) {
            Uri document = SAFUtils.getDocumentUriFromPath(getAbsolutePath());
            if (document != null) {
                return document;
            }
        }
        return Uri.fromFile(this);
    }
}
