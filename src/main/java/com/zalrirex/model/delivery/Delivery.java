/*
 * Describes one delivery as a mutable bean: an id, creation and acceptance times and a status kept
 * as strings, one shipper stop and a list of receiver stops, all of type ShipperReceiver. toString
 * nests the shipper's and receivers' own toString output.
 */
package com.zalrirex.model.delivery;

import java.util.List;

public class Delivery {
    /**
     * The field is named _id while its accessors are getId and setId, so code that maps by field
     * name sees _id and code that maps by bean property sees id.
     */
    private String _id;
    private String sysCreated;
    private String status;
    private String acceptedByDriverDate;
    /**
     * The list is stored and returned as the same reference, with no copy, and is null until set.
     */
    private List<ShipperReceiver> receiver;
    private ShipperReceiver shipper;

    public Delivery() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getSysCreated() {
        return sysCreated;
    }

    public void setSysCreated(String sysCreated) {
        this.sysCreated = sysCreated;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAcceptedByDriverDate() {
        return acceptedByDriverDate;
    }

    public void setAcceptedByDriverDate(String acceptedByDriverDate) {
        this.acceptedByDriverDate = acceptedByDriverDate;
    }

    public List<ShipperReceiver> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<ShipperReceiver> receiver) {
        this.receiver = receiver;
    }

    public ShipperReceiver getShipper() {
        return shipper;
    }

    public void setShipper(ShipperReceiver shipper) {
        this.shipper = shipper;
    }

    @Override
    public String toString() {
        return "Delivery{" +
                "id='" + _id + '\'' +
                ", sysCreated='" + sysCreated + '\'' +
                ", status='" + status + '\'' +
                ", acceptedByDriverDate='" + acceptedByDriverDate + '\'' +
                ", shipper=" + shipper +
                ", receiver=" + receiver +
                '}';
    }
}
