package com.zalvono.sylib.util;

import java.io.File;

/**
 * This class solve the problem that when transferring files from one to another,
 * it may suffer from file naming issues such as a file with the same name.
 *
 * You can use this class and rename a file with a unique name and avoid to overwrite the existed one.
 */
public class UniqueFileNameGenerator {
    final private static String DEFAULT_FILE_PATTERN = "%s-%d";
    private String mPattern = DEFAULT_FILE_PATTERN;

    private int mIndex = 0;
    final private boolean mWithDot;
    final private File mTargetFolder;
    final private String mTargetFileName;
    final private String mMainName;
    final private String mExtName;

    public UniqueFileNameGenerator(File targetFolder, String fileName) {
        this(targetFolder, fileName, DEFAULT_FILE_PATTERN);
    }

    /**
     * A unique file name generator
     *
     * @param targetFolder file folder
     * @param fileName file name
     * @param pattern file name pattern, formatted with the name without extension and the index, e.g. "%s-%d"
     */
    public UniqueFileNameGenerator(File targetFolder, String fileName, String pattern) {
        // The pattern is formatted with a string and then an integer, in that order.
        mPattern = pattern;
        mTargetFolder = targetFolder;
        mTargetFileName = fileName;

        // Splits at the last dot, so "a.tar.gz" gives main name "a.tar" and extension "gz". A name
        // without a dot gets an empty extension.
        int index = mTargetFileName.lastIndexOf(".");
        mWithDot = (index >= 0);
        if (mWithDot) {
            mMainName = mTargetFileName.substring(0, index);
            mExtName = mTargetFileName.substring(index + 1);
        } else {
            mMainName = mTargetFileName;
            mExtName = "";
        }
    }

    final public File determineUniqueFile() {
        String targetFileName = getName();
        File candidateFile = new File(mTargetFolder, targetFileName);
        // The index rises by one for each name already present, so the first free name is
        // returned.
        while (candidateFile.exists()) {
            next();
            targetFileName = getName();
            candidateFile = new File(mTargetFolder, targetFileName);
        }
        return candidateFile;
    }

    final public String getName() {
        String newFileName;
        if (mIndex == 0) {
            newFileName = mTargetFileName;
        } else {
            // Index 0 returns the name unchanged. With "%s-%d" at index 2, "photo.jpg" becomes
            // "photo-2.jpg" and "notes" becomes "notes-2".
            newFileName = mWithDot? String.format(mPattern, mMainName, mIndex) + "." + mExtName :
                                    String.format(mPattern, mTargetFileName, mIndex);
        }
        return newFileName;
    }

    final public void next() {
        mIndex++;
    }
}
