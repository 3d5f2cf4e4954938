package com.zalvono.sylibx.synofile;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps between paths on shared storage and the documents of the system's external storage
 * provider (Storage Access Framework). The primary volume is "/storage/emulated/N" (document id
 * "primary:..."), other volumes are "/storage/ID" (document id "ID:...").
 */
public final class SAFUtils {
    static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private static final Pattern PRIMARY = Pattern.compile("^/storage/emulated/\\d+(/.*)?$");
    private static final Pattern SECONDARY = Pattern.compile("^/storage/([^/]+)(/.*)?$");

    private SAFUtils() {
    }

    /**
     * The path of the folder a tree URI (from ACTION_OPEN_DOCUMENT_TREE) points at; null when the
     * tree is not on the device's external storage.
     */
    public static String getPathFromTreeUri(Uri treeUri) {
        if (treeUri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return null;
        }
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = docId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume) ? "/storage/emulated/0" : "/storage/" + volume;
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    /**
     * The document URI of a path on shared storage; null for any other path.
     */
    static Uri getDocumentUriFromPath(String path) {
        String docId = getDocumentId(path);
        return docId == null ? null : DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, docId);
    }

    static String getDocumentId(String path) {
        if (path == null) {
            return null;
        }
        Matcher primary = PRIMARY.matcher(path);
        if (primary.matches()) {
            return "primary:" + relative(primary.group(1));
        }
        Matcher secondary = SECONDARY.matcher(path);
        if (secondary.matches() && !"emulated".equals(secondary.group(1)) && !"self".equals(secondary.group(1))) {
            return secondary.group(1) + ":" + relative(secondary.group(2));
        }
        return null;
    }

    private static String relative(String group) {
        if (group == null) {
            return "";
        }
        String s = group.startsWith("/") ? group.substring(1) : group;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
