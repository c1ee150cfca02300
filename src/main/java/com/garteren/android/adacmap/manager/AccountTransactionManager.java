/*
 * Tracks a single, non-nested transaction flag and notifies listeners when it ends.
 * beginTransaction and endTransaction must alternate, or IllegalStateException is thrown. Ending a
 * transaction runs the one-time listeners first, then the permanent ones.
 */
package com.garteren.android.adacmap.manager;

import java.util.ArrayList;

/**
 * Verwaltet, ob gerade eine Änderungs-Transaktion am Konto stattfindet, und benachrichtigt
 * Listener über deren Ende.
 */
public class AccountTransactionManager {
	public interface TransactionListener {
		void onTransactionFinished();
	}
	
	private boolean mInTransaction;
	
	/**
	 * Listener, die über eine finishende Transaktion benachrichtigt werden
	 */
	private ArrayList<TransactionListener> mTransactionListeners = new ArrayList<TransactionListener>();
	/**
	 * Listener, die genau für eine finishende Transaktion benachrichtigt werden
	 */
	private ArrayList<TransactionListener> mOneTimeTransactionListeners = new ArrayList<TransactionListener>();
	
	public void beginTransaction() {
		assertNoTransaction();
		mInTransaction = true;
	}
	
	/**
	 * The flag is cleared before notifying, so listeners see inTransaction() as false and may
	 * begin a new transaction.
	 */
	public void endTransaction() {
		assertTransaction();
		mInTransaction = false;
		notifyTransactionFinished();
	}
	
	/**
	 * Findet gerade eine Änderungs-Transaktion statt?
	 */
	public boolean inTransaction() {
		return mInTransaction;
	}
	
	/**
	 * Duplicates are allowed and are notified once per registration; remove drops only the first
	 * match.
	 */
	public void addTransactionListener(TransactionListener listener) {
		mTransactionListeners.add(listener);
	}
	public void removeTransactionListener(TransactionListener listener) {
		mTransactionListeners.remove(listener);
	}
	public void addOneTimeTransactionListener(TransactionListener listener) {
		mOneTimeTransactionListeners.add(listener);
	}
	public void removeOneTimeTransactionListener(TransactionListener listener) {
		mOneTimeTransactionListeners.remove(listener);
	}
	/**
	 * The one-time list is swapped out before the calls, so a one-time listener added during
	 * notification waits for the next transaction end. Permanent listeners are iterated directly
	 * and must not be added or removed from inside a callback.
	 */
	private void notifyTransactionFinished() {
		ArrayList<TransactionListener> oneTimeListeners = mOneTimeTransactionListeners;
		mOneTimeTransactionListeners = new ArrayList<TransactionListener>();
		
		for (TransactionListener l : oneTimeListeners) 
			l.onTransactionFinished();
		for (TransactionListener l : mTransactionListeners) 
			l.onTransactionFinished();
	}
	
	public void assertTransaction() {
		if (!mInTransaction)
			throw new IllegalStateException("Need to be in a transaction.");
	}
	
	public void assertNoTransaction() {
		if (mInTransaction)
			throw new IllegalStateException("Must not be in a transaction.");
	}
}
