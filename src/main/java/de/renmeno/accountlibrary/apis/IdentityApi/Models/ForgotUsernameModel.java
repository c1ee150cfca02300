/*
 * Holds the fields of a forgot username call as a mutable bean. The seven-argument constructor
 * fills every field except ProcessUrl. The no-argument constructor leaves all fields null. Each
 * field has a plain getter and setter that reads or replaces it without checks.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * All fields, that are needed to send a forgot username api call.
 */
public class ForgotUsernameModel {

    /**
     * Field names keep their capitalised form; the accessors expose each one under a lower camel
     * case getter and setter of the same name.
     */
    private String Anrede;
    private String Vorname;
    private String Nachname;
    private String Firmenname;
    private String Postleitzahl;
    private String Email;
    private String MglNo;
    /**
     * ProcessUrl is the only field the filling constructor takes no argument for; after the
     * no-argument constructor it is null, not "", until setProcessUrl runs.
     */
    private String ProcessUrl;

    /**
     * The mglNo parameter fills MglNo. ProcessUrl is not a parameter: it starts as an empty string
     * and only gets a value through setProcessUrl.
     */
    public ForgotUsernameModel(final String anrede, final String vorname, final String nachname, final String firmenname, final String postleitzahl,
                               final String email, final String mglNo) {
        this.Anrede = anrede;
        this.Vorname = vorname;
        this.Nachname = nachname;
        this.Firmenname = firmenname;
        this.Postleitzahl = postleitzahl;
        this.Email = email;
        this.MglNo = mglNo;
        this.ProcessUrl = "";
    }

    /**
     * Every field, ProcessUrl included, stays null here, so a caller using this constructor must
     * fill each needed value through the setters.
     */
    public ForgotUsernameModel() {

    }

    public String getAnrede() {
        return this.Anrede;
    }

    public void setAnrede(final String anrede) {
        this.Anrede = anrede;
    }

    public String getVorname() {
        return this.Vorname;
    }

    public void setVorname(final String vorname) {
        this.Vorname = vorname;
    }

    public String getNachname() {
        return this.Nachname;
    }

    public void setNachname(final String nachname) {
        this.Nachname = nachname;
    }

    public String getFirmenname() {
        return this.Firmenname;
    }

    public void setFirmenname(final String firmenname) {
        this.Firmenname = firmenname;
    }

    public String getPostleitzahl() {
        return this.Postleitzahl;
    }

    public void setPostleitzahl(final String postleitzahl) {
        this.Postleitzahl = postleitzahl;
    }

    public String getEmail() {
        return this.Email;
    }

    public void setEmail(final String email) {
        this.Email = email;
    }

    public String getMglNo() {
        return this.MglNo;
    }

    public void setMglNo(final String mglNo) {
        this.MglNo = mglNo;
    }

    public String getProcessUrl() {
        return this.ProcessUrl;
    }

    /**
     * Accepts any value, null included, and nothing else reads or changes ProcessUrl.
     */
    public void setProcessUrl(final String processUrl) {
        this.ProcessUrl = processUrl;
    }
}
