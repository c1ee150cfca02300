package de.renmeno.accountlibrary.apis.IdentityApi.Enums;

/**
 * Types of calls supported by the identity api
 */
public enum CallType {
    /**
     * One constant for each kind of request the identity api client can send.
     */
    AccessToken, Login, Register, ForgotUsername, ForgotPassword
}
