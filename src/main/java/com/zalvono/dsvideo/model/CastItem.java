/*
 * Holds a cast member's role type and name, and derives a badge of at most two uppercase initials
 * from the name.
 */
package com.zalvono.dsvideo.model;

public class CastItem {
    private String castType;
    private String cast;

    public CastItem(String castType, String cast) {
        this.castType = castType;
        this.cast = cast;
    }

    public String getCastType() {
        return castType;
    }

    public String getCast() {
        return cast;
    }

    public String getCastShort() {
        if (cast == null)
            return "";

        // Trimming and splitting on runs of spaces gives "john  smith" as ["john", "smith"], which
        // becomes "JS". An all-blank name splits to [""], which the emptiness check below turns
        // into "".
        String[] castSplit = cast.trim().split(" +");
        if (castSplit.length > 0 && !castSplit[0].isEmpty()) {
            String info = castSplit[0].substring(0,1).toUpperCase();
            if (castSplit.length > 1) {
                // In the platform's default charset (UTF-8 on Android), a first initial that takes
                // more than one byte, such as "É", is returned alone without a second letter.
                byte[] bytes = info.getBytes();
                if (bytes.length > 1) {
                    return info;
                } else {
                    return info + castSplit[1].substring(0, 1).toUpperCase();
                }
            } else {
                return info;
            }
        }
        return "";
    }
}
