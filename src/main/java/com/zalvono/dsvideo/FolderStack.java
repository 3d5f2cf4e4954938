/*
 * Declares one callback, onStackPop, that returns a boolean.
 */
package com.zalvono.dsvideo;

public interface FolderStack {

    boolean onStackPop();
}
