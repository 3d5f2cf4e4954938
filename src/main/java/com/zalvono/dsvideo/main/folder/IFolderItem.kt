/*
 * A marker interface with no members, which lets header items and content items share one list
 * type.
 */
package com.zalvono.dsvideo.main.folder

interface IFolderItem
