package com.zalrirex.model;

/**
 * The new values of an edit request for a spot, as text; a null value is sent as empty.
 */
public class UpdateInfo {
    private String name;
    private String web;
    private String street;
    private String office;
    private String city;
    private String state;
    private String zip;
    private String hint;
    private String locationGeo;
    private String overnightParkingAvailable;
    private String locationSpecifics;
    private String lumperServiceAvailable;
    private String lumperServicePrice;
    private String phone;
    private String comment;
    private String yourName;
    private String yourEmail;

    public UpdateInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLocationGeo() {
        return locationGeo;
    }

    public void setLocationGeo(String locationGeo) {
        this.locationGeo = locationGeo;
    }

    public String getOvernightParkingAvailable() {
        return overnightParkingAvailable;
    }

    public void setOvernightParkingAvailable(String overnightParkingAvailable) {
        this.overnightParkingAvailable = overnightParkingAvailable;
    }

    public String getLocationSpecifics() {
        return locationSpecifics;
    }

    public void setLocationSpecifics(String locationSpecifics) {
        this.locationSpecifics = locationSpecifics;
    }

    public String getLumperServiceAvailable() {
        return lumperServiceAvailable;
    }

    public void setLumperServiceAvailable(String lumperServiceAvailable) {
        this.lumperServiceAvailable = lumperServiceAvailable;
    }

    public String getLumperServicePrice() {
        return lumperServicePrice;
    }

    public void setLumperServicePrice(String lumperServicePrice) {
        this.lumperServicePrice = lumperServicePrice;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getYourName() {
        return yourName;
    }

    public void setYourName(String yourName) {
        this.yourName = yourName;
    }

    public String getYourEmail() {
        return yourEmail;
    }

    public void setYourEmail(String yourEmail) {
        this.yourEmail = yourEmail;
    }
}
