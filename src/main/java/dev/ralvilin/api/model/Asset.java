/*
 * Holds one asset's id and name with plain accessors; two assets count as equal when their ids
 * match.
 */
package dev.ralvilin.api.model;

/**
 * A vehicle (asset) of the fleet, as the vehicle filter lists it.
 */
public class Asset {

    private int assetId;
    private String assetName;

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    // Identity is the id alone, so the "All" entry (-1) is found in a list whatever its label.
    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && ((Asset) o).assetId == assetId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, so equal assets hash alike, as HashMap and HashSet need; the name
        // never affects either method.
        return assetId;
    }
}
