/*
 * Holds one review of a spot as a plain mutable bean: a no-argument constructor plus a getter and
 * setter per field, with no validation or derived values. Ratings and the lumper price are kept as
 * strings exactly as set, so any parsing or averaging happens in callers. Fields start at Java
 * defaults until set: null for objects, false for the four booleans and 0 for waitingTime.
 * toString prints only some of the fields.
 */
package com.zalrirex.model;

import java.util.Date;

public class Review {
    private String id;
    /**
     * Stored and returned by reference with no copy, so changing the Date obtained from
     * getCreatedTimeStamp also changes this review's timestamp.
     */
    private Date createdTimeStamp;
    private String userFName;
    private String userLName;
    private String spotName;
    private String spotId;
    private String comment;
    private String userId;
    /**
     * The three rating fields are strings with no range or format check; a value such as "4.5"
     * stays text until a caller parses it, and null means it was never set.
     */
    private String avRateRecommend;
    private String avRateStaff;
    private String avRateDelay;
    /**
     * The two availability flags and the two click flags are separate fields; no setter updates
     * another, so keeping them consistent is left to callers.
     */
    private boolean lumperServiceAvailable;
    /**
     * Kept as a string even when lumperServiceAvailable is false; nothing here clears it.
     */
    private String lumperServicePrice;
    private boolean overnightParkingAvailable;
    private String locationSpecifics;
    /**
     * A primitive int, so an unset waiting time reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private int waitingTime;
    private String directions;
    private String spotAddress;
    private boolean lumperClick;
    private boolean overnightClick;

    public Review() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFName() {
        return userFName;
    }

    public void setUserFName(String userFName) {
        this.userFName = userFName;
    }

    public String getUserLName() {
        return userLName;
    }

    public void setUserLName(String userLName) {
        this.userLName = userLName;
    }

    public String getSpotName() {
        return spotName;
    }

    public void setSpotName(String spotName) {
        this.spotName = spotName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public Date getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(Date createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    public String getAvRateRecommend() {
        return avRateRecommend;
    }

    public void setAvRateRecommend(String avRateRecommend) {
        this.avRateRecommend = avRateRecommend;
    }

    public String getAvRateStaff() {
        return avRateStaff;
    }

    public void setAvRateStaff(String avRateStaff) {
        this.avRateStaff = avRateStaff;
    }

    public String getAvRateDelay() {
        return avRateDelay;
    }

    public void setAvRateDelay(String avRateDelay) {
        this.avRateDelay = avRateDelay;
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

    public boolean isOvernightParkingAvailable() {
        return overnightParkingAvailable;
    }

    public void setOvernightParkingAvailable(boolean overnightParkingAvailable) {
        this.overnightParkingAvailable = overnightParkingAvailable;
    }

    public String getLocationSpecifics() {
        return locationSpecifics;
    }

    public void setLocationSpecifics(String locationSpecifics) {
        this.locationSpecifics = locationSpecifics;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    @Override
    public String toString() {
        // Prints comment, spotId, userId and the three ratings only; names, timestamp, flags,
        // price, address and the rest are left out, so two reviews can print the same while
        // differing in those fields.
        return "Review{" +
                "comment='" + comment + '\'' +
                ", spotId='" + spotId + '\'' +
                ", userId='" + userId + '\'' +
                ", avRateRecommend='" + avRateRecommend + '\'' +
                ", avRateStaff='" + avRateStaff + '\'' +
                ", avRateDelay='" + avRateDelay + '\'' +
                '}';
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public String getSpotAddress() {
        return spotAddress;
    }

    public void setSpotAddress(String spotAddress) {
        this.spotAddress = spotAddress;
    }

    public boolean isLumperClick() {
        return lumperClick;
    }

    public void setLumperClick(boolean lumperClick) {
        this.lumperClick = lumperClick;
    }

    public boolean isOvernightClick() {
        return overnightClick;
    }

    public void setOvernightClick(boolean overnightClick) {
        this.overnightClick = overnightClick;
    }
}
