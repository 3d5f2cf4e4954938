package com.zalvono.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id for this installation of the app: made once, kept in a file of the app's own, and the
 * same on every call until the app's data is cleared.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    try (FileOutputStream out = new FileOutputStream(installation)) {
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    sID = new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
