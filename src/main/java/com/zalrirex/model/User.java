/*
 * Holds one user's account and session data as a plain mutable bean, with a no-argument
 * constructor and a getter and setter per field, and no checks or derived values. Session state is
 * spread over cookie, expiresCookie and the isLogedId flag, which are set independently, so
 * callers must keep them in step.
 */
package com.zalrirex.model;

public class User {

    private String cookie;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * The expiry is kept as a string; nothing here parses it or compares it with the current time.
     */
    private String expiresCookie;
    /**
     * Accessed through isLogedId and setLogedId; as a primitive it reads false until set.
     */
    private boolean isLogedId;
    private String id;
    private String assetId;
    private String androidTokenId;
    /**
     * An int rather than a boolean, 0 until set; this class attaches no meaning to any particular
     * value.
     */
    private int emailConfirmation;

    public User() {
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLogedId() {
        return isLogedId;
    }

    public void setLogedId(boolean logedId) {
        isLogedId = logedId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getExpiresCookie() {
        return expiresCookie;
    }

    public void setExpiresCookie(String expiresCookie) {
        this.expiresCookie = expiresCookie;
    }

    public String getAndroidTokenId() {
        return androidTokenId;
    }

    public void setAndroidTokenId(String androidTokenId) {
        this.androidTokenId = androidTokenId;
    }

    /**
     * This prints every field, including the cookie and the password, in plain text.
     */
    @Override
    public String toString() {
        // Leaves out emailConfirmation while printing all other fields.
        return "User{" +
                "cookie='" + cookie + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", expiresCookie='" + expiresCookie + '\'' +
                ", isLogedId=" + isLogedId +
                ", id='" + id + '\'' +
                ", assetId='" + assetId + '\'' +
                ", androidTokenId='" + androidTokenId + '\'' +
                '}';
    }

    public int getEmailConfirmation() {
        return emailConfirmation;
    }

    public void setEmailConfirmation(int emailConfirmation) {
        this.emailConfirmation = emailConfirmation;
    }
}
