/*
 * Describes one stop of a delivery, the shipper or a receiver as told by the isShipper flag, with
 * its planned date, time zone offset, review and comment as strings. The location sits in the
 * nested ID class, whose nested Address holds the postal parts. ID and Address are inner,
 * non-static classes, so an ID can only be created through an existing ShipperReceiver and an
 * Address only through an existing ID.
 */
package com.zalrirex.model.delivery;

import java.util.Arrays;

public class ShipperReceiver {
    private ID id;
    private String plannedDate;
    private String timeZoneOffset;
    private String review;
    private String comment;
    /**
     * Read with isShipper and written with setShipper; as a primitive it reads false until set.
     */
    private boolean isShipper;

    public ShipperReceiver() {
    }

    public ID getId() {
        return id;
    }

    public void setId(ID _id) {
        this.id = _id;
    }

    public String getPlannedDate() {
        return plannedDate;
    }

    public void setPlannedDate(String plannedDate) {
        this.plannedDate = plannedDate;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isShipper() {
        return isShipper;
    }

    public void setShipper(boolean shipper) {
        this.isShipper = shipper;
    }

    @Override
    public String toString() {
        // The label is Shipper{ whatever isShipper holds, and isShipper itself is not printed, so
        // shipper and receiver stops print alike; the ID's own toString is wrapped in quotes.
        return "Shipper{" +
                "id='" + id + '\'' +
                ", plannedDate='" + plannedDate + '\'' +
                ", timeZoneOffset='" + timeZoneOffset + '\'' +
                ", review='" + review + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }

    public class ID{
        public String _id;
        /**
         * Arrays.toString prints this as a bracketed list, or null if unset; the number and order
         * of coordinates are not checked here.
         */
        public double[] locationGeo;
        public String name;
        public Address address;

        @Override
        public String toString() {
            return "ID{" +
                    "_id='" + _id + '\'' +
                    ", locationGeo=" + Arrays.toString(locationGeo) +
                    ", name='" + name + '\'' +
                    ", address=" + address +
                    '}';
        }

        public class Address{
            public String state;
            public String street;
            public String city;
            public String zip;
            public String country;

            @Override
            public String toString() {
                return "Address{" +
                        "state='" + state + '\'' +
                        ", street='" + street + '\'' +
                        ", city='" + city + '\'' +
                        ", zip='" + zip + '\'' +
                        ", country='" + country + '\'' +
                        '}';
            }
        }
    }
}
