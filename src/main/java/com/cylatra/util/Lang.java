package com.cylatra.util;

import android.content.Context;

/**
 * Simple locale language string helper class
 */
public class Lang {

	/**
	 * Gets the string specified by id
	 * @param context the context executing request
	 * @param id string resource id
	 * @return string value
	 */
	public static String get(Context context, int id) {
		return context.getResources().getString(id);
	}

	/**
	 * Gets proper language string data according to the passed arguments. This method works like
	 * simple pluralization
	 *
	 * @param context the context executing request
	 * @param idOne string resource id for the first case: 1, 21, 31, ...
	 * @param idMany string resource id for the default case: 2, 3, 4, 5, 6, 7, 8, 9, 10, ...
	 * @param many the number depending on which and request is executed
	 */
	public static String get(Context context, int idOne, int idMany, int many) {
		String value;
		// When both ids are equal no count check is needed.
		if (idMany == idOne) {
			value = get(context, idOne);
		} else {
			// Picks the singular form for counts ending in 1 but not in 11: 1, 21 and 101 use
			// idOne, while 11, 12 and 111 use idMany.
			String s = ""+many;
			if (many % 100 != 11 && s.endsWith("1")) {
				value = get(context, idOne);
			} else {
				value = get(context, idMany);
			}		
		}
		return value;
	}

	/**
	 * Gets and format language string specified by id
	 *
	 * @param context the context executing request
	 * @param id string resource id
	 */
	public static String format(Context context, int id, Object... args) {
		// The resource string is the format pattern, so its placeholders must match args.
		String pattern = get(context, id);
		return String.format(pattern, args);
	}

}
