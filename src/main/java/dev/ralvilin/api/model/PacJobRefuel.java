/*
 * Read-only refuel record. Gson fills the fields from the envelope's data and Parceler copies them
 * when the record moves between screens, so the fields have no setters.
 */
package dev.ralvilin.api.model;

import org.parceler.Parcel;

import java.util.Date;
import java.util.List;

/**
 * A refuel record as the API server returns it; passed between screens with Parcels.wrap/unwrap.
 */
@Parcel
public class PacJobRefuel {
    // Package-private so the generated Parcelable reads them without reflection.
    int id;
    /**
     * Gson matches JSON keys to these field names exactly as written, since ApiRequester's Gson
     * sets no naming policy; a key the server leaves out keeps the default null or 0.
     */
    String no;
    /**
     * Parsed with ApiRequester.DATE_FORMAT.
     */
    Date createdDate;
    Date refuelDate;
    int gasStationId;
    String gasStationName;
    int phaseId;
    String phaseName;
    String taxNo;
    double amountLitre;
    double amountMoney;
    double objectMileage;
    String remark;
    /**
     * Null when the reply has no key for it.
     */
    List<PacJobRefuelAttach> pacJobRefuelAttachList;

    public int getId() {
        return id;
    }

    public String getNo() {
        return no;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getRefuelDate() {
        return refuelDate;
    }

    public int getGasStationId() {
        return gasStationId;
    }

    public String getGasStationName() {
        return gasStationName;
    }

    public int getPhaseId() {
        return phaseId;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public double getAmountLitre() {
        return amountLitre;
    }

    public double getAmountMoney() {
        return amountMoney;
    }

    public double getObjectMileage() {
        return objectMileage;
    }

    public String getRemark() {
        return remark;
    }

    public List<PacJobRefuelAttach> getPacJobRefuelAttachList() {
        return pacJobRefuelAttachList;
    }
}
