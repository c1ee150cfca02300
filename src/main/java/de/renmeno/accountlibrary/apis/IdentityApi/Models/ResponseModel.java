/*
 * Result of an api call: a success flag plus MessageModel entries.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

import java.util.List;

public class ResponseModel {

    public Boolean Success;
    public List<MessageModel> Messages;
}
