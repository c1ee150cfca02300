/*
 * Declares one call that asks the implementer to show a login screen, passing a login handler.
 */
package com.garteren.android.adacmap;

import com.garteren.android.adacmap.util.MembershipUtil;

public interface LoginActivator {
	public void showLoginScreen(MembershipUtil.LoginHandler loginHandler);
}
