package com.zalrirex.model;

/**
 * Every field is static, so all User instances share one state. A setter called on any instance is
 * seen through every other instance. A "new User()" does not start empty.
 */
public class User {

    private static String cookie;
    private static String firstName;
    private static String lastName;
    private static String email;
    private static String password;
    private static String expiresCookie;
    /**
     * The spelling "LogedId" carries through to the getter and setter names. Renaming the field
     * alone would not rename the accessors.
     */
    private static boolean isLogedId;
    private static String id;
    private static String assetId;
    private static String androidTokenId;
    /**
     * The confirmation state is an int with no defined range in this class. It is 0 until set.
     */
    private static int emailConfirmation;

    public User() {
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        User.cookie = cookie;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        User.id = id;
    }

    public boolean isLogedId() {
        return isLogedId;
    }

    /**
     * This writes the shared static flag, the same as the other setters.
     */
    public void setLogedId(boolean logedId) {
        isLogedId = logedId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        User.assetId = assetId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        User.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        User.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        User.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        User.lastName = lastName;
    }

    public String getExpiresCookie() {
        return expiresCookie;
    }

    public void setExpiresCookie(String expiresCookie) {
        User.expiresCookie = expiresCookie;
    }

    public String getAndroidTokenId() {
        return androidTokenId;
    }

    public void setAndroidTokenId(String androidTokenId) {
        User.androidTokenId = androidTokenId;
    }

    /**
     * This prints every shared field, including the cookie and the password, in plain text.
     */
    @Override
    public String toString() {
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
        User.emailConfirmation = emailConfirmation;
    }
}
