package com.zalrirex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One company location (spot). Coordinates and the average ratings are kept as the text the
 * server sends; a missing value stays null. Parcelable so it can travel in a Bundle or an Intent.
 */
public class Spot implements Parcelable {
    private String id;
    private String name;
    private String website;
    private String phone;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String office;
    private String lat;
    private String lng;
    private String avRateRecommend;
    private String avRateStaff;
    private String avRateDelay;
    private String reviews;
    private String hint;
    private String info;
    private String lumperServiceAvailable;
    private String overnightParkingAvailable;
    private String locationSpecifics;
    private int waitingTime;

    public Spot() {
    }

    protected Spot(Parcel in) {
        id = in.readString();
        name = in.readString();
        website = in.readString();
        phone = in.readString();
        street = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        country = in.readString();
        office = in.readString();
        lat = in.readString();
        lng = in.readString();
        avRateRecommend = in.readString();
        avRateStaff = in.readString();
        avRateDelay = in.readString();
        reviews = in.readString();
        hint = in.readString();
        info = in.readString();
        lumperServiceAvailable = in.readString();
        overnightParkingAvailable = in.readString();
        locationSpecifics = in.readString();
        waitingTime = in.readInt();
    }

    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(website);
        dest.writeString(phone);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(office);
        dest.writeString(lat);
        dest.writeString(lng);
        dest.writeString(avRateRecommend);
        dest.writeString(avRateStaff);
        dest.writeString(avRateDelay);
        dest.writeString(reviews);
        dest.writeString(hint);
        dest.writeString(info);
        dest.writeString(lumperServiceAvailable);
        dest.writeString(overnightParkingAvailable);
        dest.writeString(locationSpecifics);
        dest.writeInt(waitingTime);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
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

    public String getReviews() {
        return reviews;
    }

    public void setReviews(String reviews) {
        this.reviews = reviews;
    }

    public String getHint() {
        return hint;
    }

    public String getInfo() {
        return info;
    }

    public String getLumperServiceAvailable() {
        return lumperServiceAvailable;
    }

    public String getOvernightParkingAvailable() {
        return overnightParkingAvailable;
    }

    public String getLocationSpecifics() {
        return locationSpecifics;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    @Override
    public String toString() {
        return "Spot{id=" + id + ", name=" + name + ", street=" + street + ", city=" + city
                + ", state=" + state + ", zip=" + zip + ", lat=" + lat + ", lng=" + lng + "}";
    }
}
