/*
 * One message entry with public fields; ResponseModel holds a list of these.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

public class MessageModel {
    public Boolean Group;
    public int Id;
    public Boolean Stop;
    public String Source;
    public String Message;

}
