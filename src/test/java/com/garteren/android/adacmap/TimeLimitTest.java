/*
 * Checks Globals.checkTimeLimit for two package names: the time-limited edition's package must
 * come back expired, while the application's own package must come back OK.
 */
package com.garteren.android.adacmap;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeLimitTest {

	@Test
	public void timeLimitedEditionIsRefusedPastItsLimitWhileMembersEditionPasses() {
		Context members = RuntimeEnvironment.getApplication();
		// A wrapper that changes only getPackageName, so both checks share everything else.
		Context fcdEdition = new ContextWrapper(members) {
			@Override
			public String getPackageName() {
				return "com.garteren.android.adacmapfcd";
			}
		};
		assertEquals(Globals.TimeLimitState.TimeLimitStateExpired, Globals.checkTimeLimit(fcdEdition));
		assertEquals(Globals.TimeLimitState.TimeLimitStateOK, Globals.checkTimeLimit(members));
	}
}
