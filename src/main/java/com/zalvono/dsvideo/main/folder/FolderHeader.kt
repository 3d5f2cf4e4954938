/*
 * A section header item, whose isFolder flag makes the adapter show either the folder title or the
 * file title.
 */
package com.zalvono.dsvideo.main.folder

data class FolderHeader(
    val isFolder: Boolean
) : IFolderItem
