/*
 * Wraps a list of assets in a spinner adapter. Both the closed spinner and its drop-down rows show
 * each asset's name, and two lookups convert between an asset id and its row.
 */
package dev.ralvilin.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dev.ralvilin.api.model.Asset;

import java.util.List;

/**
 * Spinner adapter that shows assets by name and maps between spinner positions and asset ids.
 */
public class AssetSpinnerAdapter extends ArrayAdapter<Asset> {

    public AssetSpinnerAdapter(Context context, List<Asset> assets) {
        super(context, android.R.layout.simple_spinner_item, assets);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Both layouts set in the constructor are a single TextView, which is what lets withName
        // cast the row.
        return withName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return withName(position, super.getDropDownView(position, convertView, parent));
    }

    // ArrayAdapter would show toString(); the asset's name is what the user should read.
    private View withName(int position, View view) {
        ((TextView) view).setText(getItem(position).getAssetName());
        return view;
    }

    /** Position of the asset with this id; 0 (the first entry) when it is not in the list. */
    public int getPositionById(int assetId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getAssetId() == assetId) {
                return i;
            }
        }
        // An id that is not in the list falls back to row 0 rather than an invalid position;
        // PromptSpinnerAdapter returns -1 instead.
        return 0;
    }

    public int getAssetIdByPosition(int position) {
        // Throws if position lies outside 0 to getCount() - 1, because the list's get does.
        return getItem(position).getAssetId();
    }
}
