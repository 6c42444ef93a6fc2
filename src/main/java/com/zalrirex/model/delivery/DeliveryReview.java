/*
 * Holds one review tied to a delivery as a mutable bean. The delivery, spot and user are
 * referenced only by their id strings in _delivery, _spot and _user, not by object, so loading the
 * linked records is up to callers. Ratings, price and sign-in and sign-out times are strings, and
 * the two availability flags are primitives that read false until set.
 */
package com.zalrirex.model.delivery;

public class DeliveryReview {
    /**
     * Underscore-prefixed fields keep the underscore in their accessor names, such as get_id and
     * set_delivery, unlike Delivery, whose _id is exposed as getId.
     */
    private String _id;
    private String _delivery;
    private String _spot;
    private String _user;
    private String comment;
    private boolean lumperServiceAvailable;
    /**
     * Kept independently of lumperServiceAvailable; setting that flag to false does not clear the
     * price.
     */
    private String lumperServicePrice;
    private boolean overnightParkingAvailable;
    /**
     * Set separately from comment; no field in this class is derived from another.
     */
    private String directions;
    /**
     * Sign-in and sign-out times are plain strings; no parsing or ordering check ties signedOut to
     * signedIn.
     */
    private String signedIn;
    private String signedOut;
    /**
     * Each rating is stored as given with no range or format check, and null means it was never
     * set.
     */
    private String rateDelay;
    private String rateRecommend;
    private String rateStaff;

    public DeliveryReview() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String get_spot() {
        return _spot;
    }

    public void set_spot(String _spot) {
        this._spot = _spot;
    }

    public String get_user() {
        return _user;
    }

    public void set_user(String _user) {
        this._user = _user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRateDelay() {
        return rateDelay;
    }

    public void setRateDelay(String rateDelay) {
        this.rateDelay = rateDelay;
    }

    public String getRateRecommend() {
        return rateRecommend;
    }

    public void setRateRecommend(String rateRecommend) {
        this.rateRecommend = rateRecommend;
    }

    public String getRateStaff() {
        return rateStaff;
    }

    public void setRateStaff(String rateStaff) {
        this.rateStaff = rateStaff;
    }

    public String get_delivery() {
        return _delivery;
    }

    public void set_delivery(String _delivery) {
        this._delivery = _delivery;
    }

    public boolean isOvernightParkingAvailable() {
        return overnightParkingAvailable;
    }

    public void setOvernightParkingAvailable(boolean overnightParkingAvailable) {
        this.overnightParkingAvailable = overnightParkingAvailable;
    }

    public boolean isLumperServiceAvailable() {
        return lumperServiceAvailable;
    }

    public void setLumperServiceAvailable(boolean lumperServiceAvailable) {
        this.lumperServiceAvailable = lumperServiceAvailable;
    }

    public String getLumperServicePrice() {
        return lumperServicePrice;
    }

    public void setLumperServicePrice(String lumperServicePrice) {
        this.lumperServicePrice = lumperServicePrice;
    }

    public String getSignedIn() {
        return signedIn;
    }

    public void setSignedIn(String signedIn) {
        this.signedIn = signedIn;
    }

    public String getSignedOut() {
        return signedOut;
    }

    public void setSignedOut(String signedOut) {
        this.signedOut = signedOut;
    }

    @Override
    public String toString() {
        // Prints every field except directions, so two reviews that differ only in directions
        // print the same.
        return "DeliveryReview{" +
                "_id='" + _id + '\'' +
                ", _delivery='" + _delivery + '\'' +
                ", _spot='" + _spot + '\'' +
                ", _user='" + _user + '\'' +
                ", comment='" + comment + '\'' +
                ", lumperServiceAvailable=" + lumperServiceAvailable +
                ", lumperServicePrice='" + lumperServicePrice + '\'' +
                ", overnightParkingAvailable=" + overnightParkingAvailable +
                ", signedIn='" + signedIn + '\'' +
                ", signedOut='" + signedOut + '\'' +
                ", rateDelay='" + rateDelay + '\'' +
                ", rateRecommend='" + rateRecommend + '\'' +
                ", rateStaff='" + rateStaff + '\'' +
                '}';
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }
}
