/*
 * Intent extra keys and command values shared between the FCD service, which reads the settings
 * keys, and the statistics helper service, which reads the command and amount keys.
 */
package com.garteren.android.adacmap.service;

/**
 * Helper interface defining extras for floating car data.
 */
public interface FCDExtras {

    String FCD_URL = "com.garteren.android.adacmap.FCD_URL";
    String UNIQUE_ID = "com.garteren.android.adacmap.UNIQUE_ID";
    String FCD_NUMBER = "com.garteren.android.adacmap.FCD_NUMBER";
    String ENABLED_IN_BATTERY_MODE = "com.garteren.android.adacmap.ENABLED_IN_BATTERY_MODE";

    String COMMAND = "com.garteren.android.adacmap.COMMAND";
    String AMOUNT = "com.garteren.android.adacmap.AMOUNT";

    String COMMAND_INCREMENT_SUCCESS = "INCREMENT_SUCCESS";
    String COMMAND_INCREMENT_ERROR = "INCREMENT_ERROR";
}
