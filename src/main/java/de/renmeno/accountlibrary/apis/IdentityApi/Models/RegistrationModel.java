/*
 * Gathers all registration fields in one mutable bean, with the personal data nested as a
 * PersonModel. The nine-argument constructor stores each argument as given, and the no-argument
 * constructor leaves every field null. Each field has a getter and setter that read or replace it
 * without checks.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields, that are needed to send a register api call.
 */
public class RegistrationModel {
    private String MglNo;
    private String Email;
    private String Postleitzahl;
    private String Password;
    private String PasswordConfirmed;
    /**
     * Stored as an ArrayList because the constructor and setRollen both require one, while
     * getRollen hands it out typed only as List.
     */
    private ArrayList<String> Rollen;
    private String ProcessUrl;
    /**
     * Held by reference, so edits to the PersonModel after it is passed in change what this model
     * carries.
     */
    private PersonModel Person;
    private String ClientId;

    /**
     * Arguments map in order: mgl to MglNo, plz to Postleitzahl, personModel to Person. Nothing
     * compares password with passwordConfirmed or rejects null values.
     */
    public RegistrationModel(final String mgl,
                             final String email,
                             final String plz,
                             final String password,
                             final String passwordConfirmed,
                             final ArrayList<String> rollen,
                             final String processUrl,
                             final PersonModel personModel,
                             final String clientId) {
        this.MglNo = mgl;
        this.Email = email;
        this.Postleitzahl = plz;
        this.Password = password;
        this.PasswordConfirmed = passwordConfirmed;
        this.Rollen = rollen;
        this.ProcessUrl = processUrl;
        this.Person = personModel;
        this.ClientId = clientId;
    }

    public RegistrationModel() {
    }

    public String getMglNo() {
        return this.MglNo;
    }

    public void setMglNo(final String mglNo) {
        this.MglNo = mglNo;
    }

    public String getEmail() {
        return this.Email;
    }

    public void setEmail(final String email) {
        this.Email = email;
    }

    public String getPostleitzahl() {
        return this.Postleitzahl;
    }

    public void setPostleitzahl(final String postleitzahl) {
        this.Postleitzahl = postleitzahl;
    }

    public String getPassword() {
        return this.Password;
    }

    public void setPassword(final String password) {
        this.Password = password;
    }

    public String getPasswordConfirmed() {
        return this.PasswordConfirmed;
    }

    public void setPasswordConfirmed(final String passwordConfirmed) {
        this.PasswordConfirmed = passwordConfirmed;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes a caller makes to it show in
     * this model. After the no-argument constructor it is null until setRollen.
     */
    public List<String> getRollen() {
        return this.Rollen;
    }

    public void setRollen(final ArrayList<String> rollen) {
        this.Rollen = rollen;
    }

    public String getProcessUrl() {
        return this.ProcessUrl;
    }

    public void setProcessUrl(final String processUrl) {
        this.ProcessUrl = processUrl;
    }

    public PersonModel getPerson() {
        return this.Person;
    }

    public void setPerson(final PersonModel person) {
        this.Person = person;
    }

    public String getClientId() {
        return this.ClientId;
    }

    public void setClientId(final String clientId) {
        this.ClientId = clientId;
    }
}
