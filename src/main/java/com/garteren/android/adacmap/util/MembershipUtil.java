/*
 * Holds membership login state: a token kept in the default shared preferences under one key, and
 * a logged-in flag set from it at construction. saveUserToken is the only path that changes the
 * flag, and every call notifies each LoginTokenChangedListener. verifyLogin runs one token refresh
 * at a time and, depending on the result, stores the refreshed token or clears it. wakeUp triggers
 * that refresh at most once. The instance creates and owns a RouteStore and acts as its delegate
 * for login state and the token.
 */
package com.garteren.android.adacmap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.manager.URLManager;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.tasks.RefreshTokenTask;

import java.util.ArrayList;
import java.util.Iterator;

public class MembershipUtil implements AccountTransactionManager.TransactionListener, RouteStore.Delegate {

	public interface LoginHandler {
		public void success();
		public void error(Exception error);
	}
	
	private static final String LOGIN_TOKEN_KEY = "loginToken";
	
	private Context mContext = null;
	private RouteStore mRouteStore = null;
	
	/**
	 * The token can outlive mLoggedIn turning false while an account transaction is running.
	 * syncState drops it once no transaction is active.
	 */
	private String mUserToken = null;
	private boolean mLoggedIn = false;
	
	/**
	 * Cleared by the first wakeUp and by logout, so any later wakeUp does nothing.
	 */
	private boolean mVerifyTokenOnWake = true;
	
	private AccountTransactionManager mAccountTransactionManager = null;
	private RefreshTokenTask mRefreshTokenTask = null;
	
	public interface LoginTokenChangedListener {
		public void onLoginTokenChanged();
	}
	private ArrayList<LoginTokenChangedListener> mLoginTokenChangedListeners
		= new ArrayList<LoginTokenChangedListener>();
	
	public MembershipUtil(Context context, URLManager urlManager,
			AccountTransactionManager accountTransactionManager) {
		AccountLibrary.setClientId("YOUR_CLIENT_ID");
		AccountLibrary.setClientSecret("YOUR_CLIENT_SECRET");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored token alone counts as logged in; it is checked only later, by verifyLogin.
		mUserToken = prefs.getString(LOGIN_TOKEN_KEY, null);
		mLoggedIn = mUserToken != null;
		mContext = context;
		
		mAccountTransactionManager = accountTransactionManager;
		mAccountTransactionManager.addTransactionListener(this);
		mRouteStore = new RouteStore(context, urlManager,
				mAccountTransactionManager, this);
	}
	
	public void sleep() {
	}
	
	/**
	 * Cancels any running refresh, unregisters from the transaction manager and shuts down the
	 * owned RouteStore.
	 */
	public void shutdown() {
		if (mRefreshTokenTask != null) {
			mRefreshTokenTask.cancel(true);
			mRefreshTokenTask = null;
		}
		
		mAccountTransactionManager.removeTransactionListener(this);
		
		mRouteStore.shutdown();
	}
	
	public void wakeUp() {
		if (mVerifyTokenOnWake) {
			mVerifyTokenOnWake = false;
			verifyLogin();
		}
	}
	
	/**
	 * Outside the members version use is never restricted; in it, use is restricted until logged
	 * in.
	 */
	public boolean isUseRestricted() {
		if (Globals.isMembersVersion(mContext)) {
			return !mLoggedIn;
		}
		
		return false;
	}
	
	public void verifyLogin() {
		if (!Globals.isMembersVersion(mContext)) {
			return;
		}
		// A non-null task marks a refresh in flight. Both callbacks clear it, so a later call can
		// start a new one.
		if (mRefreshTokenTask != null) {
			return;
		}
		if (!isLoggedIn()) {
			return;
		}
		
		mRefreshTokenTask = new RefreshTokenTask(mContext);
		mRefreshTokenTask.setRefreshTokenTaskListener(new RefreshTokenTask.RefreshTokenTaskListener() {
			
			@Override
			public void taskStarted() {
			}
			
			@Override
			public void refreshTokenTaskSuccessful(TokenModel tokenModel) {
				mRefreshTokenTask = null;
				// On success, the refresh token from the result becomes the stored user token.
				saveUserToken(tokenModel.getRefreshToken());
			}
			
			@Override
			public void refreshTokenTaskFailed(String reason) {
				mRefreshTokenTask = null;
				// On failure the login is cleared locally, so listeners see a logout, but the
				// account library's logout is not called.
				saveUserToken(null);
			}
		});
		mRefreshTokenTask.execute();
	}
	
	/**
	 * The token is saved first, so isLoggedIn and getAuthenticationToken already report it when
	 * checkNotificationSettings runs.
	 */
	public void login(String bearerToken) {
		saveUserToken(bearerToken);
		
		/* Trigger initial check of notification settings */
		mRouteStore.checkNotificationSettings();
	}
	
	/**
	 * Listeners are called in the order they were added. They must not add or remove listeners in
	 * the callback, or the ArrayList iterator throws ConcurrentModificationException.
	 */
	private void notifyTokenChanged() {
		Iterator<LoginTokenChangedListener> it = mLoginTokenChangedListeners.iterator();
		while (it.hasNext()) {
			LoginTokenChangedListener listener = it.next();
			listener.onLoginTokenChanged();
		}
	}
	
	public void logout() {
		if (mRefreshTokenTask != null) {
			mRefreshTokenTask.cancel(true);
			mRefreshTokenTask = null;
		}
		
		mVerifyTokenOnWake = false;
		
		saveUserToken(null);
		
		// Logout from AccountLibrary
		AccountLibrary.logout(mContext);
	}
	
	public void addLoginTokenChangedListener(LoginTokenChangedListener listener) {
		mLoginTokenChangedListeners.add(listener);
	}
	
	public void removeLoginTokenChangedListener(LoginTokenChangedListener listener) {
		mLoginTokenChangedListeners.remove(listener);
	}
	
	public RouteStore getRouteStore() {
		return mRouteStore;
	}
	
	/********************************
	 * RouteStore.Delegate
	 ********************************/
	
	@Override
	public boolean isLoggedIn() {
		return mLoggedIn;
	}
	
	@Override
	public String getAuthenticationToken() {
		return mUserToken;
	}
	
	/********************************
	 * AccountTransactionManager.TransactionListener
	 ********************************/
	
	@Override
	public void onTransactionFinished() {
		syncState();
	}
	
	/**
	 * During a transaction the token is left in place; after it, a logged-out state drops the
	 * token.
	 */
	private void syncState() {
		if (mAccountTransactionManager.inTransaction()) {
			return;
		}
		
		if (!mLoggedIn) {
			mUserToken = null;
		}
	}
	
	private void saveUserToken(String bearerToken) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		
		// A null token does not clear mUserToken directly; syncState does, and only when no
		// transaction is active.
		if (bearerToken == null) {
			editor.remove(LOGIN_TOKEN_KEY);
			mLoggedIn = false;
			syncState();
		}
		else {
			editor.putString(LOGIN_TOKEN_KEY, bearerToken);
			mLoggedIn = true;
			mUserToken = bearerToken;
		}
		
		// apply writes in the background, but the fields are already updated, so listeners see the
		// new state at once.
		editor.apply();
		notifyTokenChanged();
	}
	
}
