/*
 * Fetches a string by key from a resource bundle for the default locale and fills its numbered
 * placeholders.
 */
package com.installshield.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up localized strings in resource bundles.
 */
public class LocalizedStringResolver {

	/**
	 * Returns the string for the given key in the named resource bundle, with
	 * <code>{0}</code>, <code>{1}</code> ... filled from the arguments.
	 * 
	 * @param bundleName
	 *            name of the resource bundle
	 * @param key
	 *            key of the string
	 * @param args
	 *            values for the string's placeholders
	 * @return the formatted string
	 */
	public static String resolve(String bundleName, String key, String[] args) {
		// The cast passes args as the varargs array itself rather than as one argument; a missing
		// bundle or key throws MissingResourceException.
		return MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), (Object[]) args);
	}
}
