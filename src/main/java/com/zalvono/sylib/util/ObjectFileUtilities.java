/*
 * Saves objects to JSON files and reads them back with Gson, using gson-fire with RFC 3339 dates
 * by default. Each public overload turns its builder into the next step (GsonFireBuilder, then
 * GsonBuilder, then Gson), ending in a private method that does the file I/O. A save writes a
 * sibling temp file and renames it over the target. A load deletes any such temp file that is left
 * over.
 */
package com.zalvono.sylib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.gsonfire.DateSerializationPolicy;
import io.gsonfire.GsonFireBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ObjectFileUtilities {

	/**
	 * Get base gson fire builder.
	 * You can use {@link GsonFireBuilder#createGsonBuilder()}
	 * to get a {@link com.google.gson.GsonBuilder} instance.
	 *
	 * The methods {@link #saveObjectToJsonFile(com.google.gson.GsonBuilder, java.io.File, Object, Class)},
	 *           {@link #loadObjectByJsonFile(com.google.gson.GsonBuilder, java.io.File, Class)} depend on {@link GsonBuilder}.
	 * Method chain is below:
     *
	 * <pre>
	 * {@code
	 *     getBaseGsonFireBuilder()
	 *     [.registerTypeAdapter()]
	 *     .createGsonBuilder()
	 * }
	 * </pre>
	 *
	 * @return a gson fire builder with RFC 3339 date serialization
	 */
	public static GsonFireBuilder getBaseGsonFireBuilder() {
		GsonFireBuilder gsonFireBuilder = new GsonFireBuilder();

		// support format date
		gsonFireBuilder.dateSerializationPolicy(DateSerializationPolicy.rfc3339Date);

		return gsonFireBuilder;
	}

	public static <T> void saveObjectToJsonFile(File file, Object object, Class<T> clz) {
			saveObjectToJsonFile(getBaseGsonFireBuilder(), file, object, clz);
	}

	public static <T> void saveObjectToJsonFile(GsonFireBuilder gsonFireBuilder, File file, Object object, Class<T> clz) {
		saveObjectToJsonFile(gsonFireBuilder.createGsonBuilder(), file, object, clz);
	}

	public static <T> void saveObjectToJsonFile(GsonBuilder gsonBuilder, File file, Object object, Class<T> clz) {
		saveObjectToJsonFile(gsonBuilder.create(), file, object, clz);
	}

	private static <T> void saveObjectToJsonFile(Gson gson, File file, Object object, Class<T> clz) {
		File tempFile = getTempFile(file);
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(tempFile);
			gson.toJson(object, clz, fileWriter);
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Returning before the rename leaves the existing target file untouched.
			return;
		} finally {
			IOUtils.closeSilently(fileWriter);
		}
		tempFile.renameTo(file);
	}

	public static <T> T loadObjectByJsonFile(File file, Class<T> clz) {
		return loadObjectByJsonFile(getBaseGsonFireBuilder(), file, clz);
	}

	public static <T> T loadObjectByJsonFile(GsonFireBuilder gsonFireBuilder, File file, Class<T> clz) {
		return loadObjectByJsonFile(gsonFireBuilder.createGsonBuilder(), file, clz);
	}

	public static <T> T loadObjectByJsonFile(GsonBuilder gsonBuilder, File file, Class<T> clz) {
		return loadObjectByJsonFile(gsonBuilder.create(), file, clz);
	}

	/**
	 * Returns null if the file is missing or if reading or parsing throws any exception.
	 */
	private static <T> T loadObjectByJsonFile(Gson gson, File file, Class<T> clz) {
		T result = null;
		if (file.exists()) {
			InputStreamReader reader = null;
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				reader = new InputStreamReader(fileInputStream);
				result = gson.fromJson(reader, clz);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeSilently(reader);
				// This runs after every load of an existing file, success or not, removing a temp
				// file left by a save that never reached its rename.
				File tempFile = getTempFile(file);
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		return result;
	}


	/**
	 * For example, "/data/cfg.json" becomes "/data/temp-cfg.json". Keeping it in the same folder
	 * keeps the rename on one file system.
	 */
	private static File getTempFile(File file) {
		return new File(file.getParentFile(), "temp-" + file.getName());
	}
}
