/*
 * One stored photo's id, slot type and relative path, filled by Gson and carried between screens
 * by Parceler.
 */
package dev.ralvilin.api.model;

import org.parceler.Parcel;

/**
 * A stored photo of a refuel record. type: 1 = mileage, 2 = station monitor, 3 = receipt slip;
 * path is relative to the server's files URL (see DataUtils.generateAttachFromURLPath).
 */
@Parcel
public class PacJobRefuelAttach {
    // Package-private so the generated Parcelable reads them without reflection.
    int id;
    /**
     * A value outside 1 to 3 matches none of the three photo slots.
     */
    int type;
    String path;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
