package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StringUtils {
	private static final String ESCAPE = "\\";

	public static boolean IsNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}//FUNC_END: IsNullOrEmpty

	/**
	 * Joins params with separator, null when params or one of them is null. With escape, a
	 * backslash or separator inside an element gets a backslash before it, so that an element may
	 * itself be a packed string: ["a;b", "c"] packs as "a\;b;c".
	 */
	public static String PackParamsString(String[] params, String separator, boolean escape) {
		if (params == null || separator == null) {
			return null;
		}
		StringBuilder packed = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				return null;
			}
			if (i > 0) {
				packed.append(separator);
			}
			packed.append(escape
					? params[i].replace(ESCAPE, ESCAPE + ESCAPE).replace(separator, ESCAPE + separator)
					: params[i]);
		}
		return packed.toString();
	}//FUNC_END: PackParamsString

	/**
	 * Splits what PackParamsString packed with the same separator and flag, keeping empty
	 * elements; null for null input.
	 */
	public static String[] UnpackParamsString(String packed, String separator, boolean escaped) {
		if (packed == null || IsNullOrEmpty(separator)) {
			return null;
		}
		if (!escaped) {
			return packed.split(Pattern.quote(separator), -1);
		}
		ArrayList<String> params = new ArrayList<String>();
		StringBuilder param = new StringBuilder();
		int i = 0;
		while (i < packed.length()) {
			if (packed.startsWith(ESCAPE, i) && i + 1 < packed.length()) {
				// The escaped character, or escaped separator, is taken as it is.
				int length = packed.startsWith(separator, i + 1) ? separator.length() : 1;
				param.append(packed, i + 1, i + 1 + length);
				i += 1 + length;
			} else if (packed.startsWith(separator, i)) {
				params.add(param.toString());
				param.setLength(0);
				i += separator.length();
			} else {
				param.append(packed.charAt(i));
				i++;
			}
		}
		params.add(param.toString());
		return params.toArray(new String[params.size()]);
	}//FUNC_END: UnpackParamsString
}
