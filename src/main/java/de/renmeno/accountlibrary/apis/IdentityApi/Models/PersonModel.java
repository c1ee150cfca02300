/*
 * Holds the personal data of a registration as a mutable bean, nested in RegistrationModel through
 * its Person field. The five-argument constructor stores each argument as given, and the
 * no-argument constructor leaves all fields null.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

import java.util.Date;

/**
 * All fields, that are needed to send a register api call.
 */
public class PersonModel {
    private String Anrede;
    private String Firma;
    private String Vorname;
    private String Nachname;
    /**
     * Date is mutable, and the constructor, getter and setter pass the same instance through
     * uncopied, so a caller changing that Date also changes this model.
     */
    private Date Geburtsdatum;

    public PersonModel(final String anrede, final String firma, final String vorname, final String nachname, final Date geburtsdatum) {
        this.Anrede = anrede;
        this.Firma = firma;
        this.Vorname = vorname;
        this.Nachname = nachname;
        this.Geburtsdatum = geburtsdatum;
    }

    /**
     * All five fields stay null until their setters run.
     */
    public PersonModel() {
    }

    public String getAnrede() {
        return this.Anrede;
    }

    public void setAnrede(final String anrede) {
        this.Anrede = anrede;
    }

    public String getFirma() {
        return this.Firma;
    }

    public void setFirma(final String firma) {
        this.Firma = firma;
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

    public Date getGeburtsdatum() {
        return this.Geburtsdatum;
    }

    public void setGeburtsdatum(final Date geburtsdatum) {
        this.Geburtsdatum = geburtsdatum;
    }
}
