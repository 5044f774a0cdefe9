/*
 * Copies a native library from a URL into a temp-folder file and loads it with System.load, which
 * takes a file path rather than a URL.
 */
package com.installshield.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads native libraries from URLs, such as entries of the installer's jar.
 */
public class LibraryLoader {

	/**
	 * Copies the library at the given URL to a file named <code>libName</code>
	 * in the temp folder and loads it.
	 * 
	 * @param libURL
	 *            URL to the library
	 * @param libName
	 *            name of the local copy
	 * @throws Exception
	 *             if the library cannot be read, copied or loaded
	 */
	public static void loadLibrary(URL libURL, String libName) throws Exception {
		// libName is used as the file name as it is, so libraries loaded under the same name share
		// one file.
		File lib = new File(System.getProperty("java.io.tmpdir"), libName);
		try (InputStream in = libURL.openStream()) {
			// REPLACE_EXISTING lets a repeated load overwrite an earlier copy; without it
			// Files.copy throws FileAlreadyExistsException.
			Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.load(lib.getAbsolutePath());
	}
}
