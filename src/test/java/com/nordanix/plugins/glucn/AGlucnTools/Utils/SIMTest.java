/*
 * Checks SIM.GetSPType against a table of SIM operator codes; each row gives a code and the
 * expected provider name, or null. The same TelephonyManager shadow is rewritten for each row. The
 * code is passed as the assertion message, so a failure names its row.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SIMTest {
	@Test
	public void operatorTable() {
		Context context = RuntimeEnvironment.getApplication();
		String[][] table = {
				{ "46000", "cm" }, { "46002", "cm" }, { "46007", "cm" },
				{ "46001", "cu" }, { "46006", "cu" },
				{ "46003", "ct" }, { "46005", "ct" }, { "46011", "ct" },
				{ "46004", null }, { "31026", null }, { "", null },
		};
		for (String[] row : table) {
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(row[0]);
			assertEquals(row[0], row[1], SIM.GetSPType(context));
		}
	}
}
