/*
 * Checks StringUtils packing and unpacking of separator-joined lists, with and without escaping,
 * including empty, null and nested elements.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {
	@Test
	public void escapedPackingKeepsSeparatorsAndBackslashesInsideElements() {
		String[] pair = { "Name;x", "a\\;b" };
		String inner = StringUtils.PackParamsString(pair, ";", false);
		String[] list = { inner, "", "C:\\dir\\", "last" };
		String packed = StringUtils.PackParamsString(list, ";", true);
		// With escaping, each ';' inside an element becomes "\;" and each backslash becomes "\\".
		// The empty element leaves two adjacent separators.
		assertEquals("Name\\;x\\;a\\\\\\;b;;C:\\\\dir\\\\;last", packed);
		String[] unpacked = StringUtils.UnpackParamsString(packed, ";", true);
		assertArrayEquals(list, unpacked);
		// Unpacking the inner string without escaping splits at every ';'. The backslash that had
		// escaped "a\;b" therefore stays on "a\".
		assertArrayEquals(new String[] { "Name", "x", "a\\", "b" }, StringUtils.UnpackParamsString(unpacked[0], ";", false));
	}

	@Test
	public void plainUnpackKeepsEmptyElementsAndNullGivesNull() {
		assertArrayEquals(new String[] { "6", "", "" }, StringUtils.UnpackParamsString("6;;", ";", false));
		// An empty input gives one empty element, not an empty array.
		assertArrayEquals(new String[] { "" }, StringUtils.UnpackParamsString("", ";", true));
		assertNull(StringUtils.UnpackParamsString(null, ";", false));
		assertNull(StringUtils.PackParamsString(null, ";", false));
		// A single null element makes the whole packed result null.
		assertNull(StringUtils.PackParamsString(new String[] { "-2", null }, ";", false));
	}
}
