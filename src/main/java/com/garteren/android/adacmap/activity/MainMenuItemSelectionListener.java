/*
 * Receives the resource id of a clicked drawer entry and returns whether the click was handled.
 */
package com.garteren.android.adacmap.activity;

interface MainMenuItemSelectionListener
{
    boolean onMainMenuItemSelected(int entryId);
}
