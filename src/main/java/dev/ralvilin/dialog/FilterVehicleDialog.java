/*
 * Shows a vehicle filter dialog with a free-text field, a single-choice asset spinner and a
 * multi-choice status spinner, keeps the choices in shared preferences, and hands them to a
 * callback on Close. The constructor turns the raw status values into shown labels, translated
 * when the app locale is "en", and statusTextMapping turns each label back into its raw value.
 * show() calls displayData(), which adds an "All" asset entry when needed, builds a new asset
 * adapter and restores the saved selections. Clear deletes the three stored keys and redisplays;
 * Close saves, calls back and dismisses.
 */
package dev.ralvilin.dialog;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dev.ralvilin.R;
import dev.ralvilin.adapter.AssetSpinnerAdapter;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.model.Asset;
import dev.ralvilin.common.Contextor;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.AppUtils;
import dev.ralvilin.common.util.BeanUtils;
import dev.ralvilin.common.util.SharedPreferenceUtils;
import dev.ralvilin.view.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterVehicleDialog {

    private AppCompatActivity activity;
    private FilterVehicleCallback filterVehicleCallback;

    private EditText filterText;
    private AppCompatSpinner assetListSpinner;
    private MultiSelectionSpinner statusListSpinner;
    private AlertDialog alertDialog;
    private Button btnClose;
    private Button btnClear;
    private AssetSpinnerAdapter assetSpinnerAdapter;
    /**
     * Raw status values; statusListForShow holds the labels given to the spinner in the same
     * order.
     */
    private List<String> statusList = new ArrayList<>();
    private List<String> statusListForShow = new ArrayList<>();
    private List<Asset> assetList = new ArrayList<>();
    private Map<Integer, String> assetMapper = new HashMap<>();
    private boolean assetCanShowAll = false;
    /**
     * Maps each shown label to the raw value that is stored and passed to the callback.
     */
    private Map<String, String> statusTextMapping = new HashMap<>();
    /**
     * The "All" entry with id -1 inserted into assetList; null means the current list has not
     * received one yet.
     */
    private Asset assetSelectAll = null;

    public interface FilterVehicleCallback {
        /**
         * asset is -1 for "All" or when no asset spinner is found; status is null when there is no
         * status filter; text may be empty or null.
         */
        void onConfirm(String text, int asset, String status);
    }

    public FilterVehicleDialog(AppCompatActivity activity, FilterVehicleCallback filterVehicleCallback) {
        // A new mutable asset list lets the "All" entry be inserted later; the empty status list
        // gives mappingStatus() nothing to do.
        this(activity, Collections.<String>emptyList(), new ArrayList<Asset>(), filterVehicleCallback);
    }

    public FilterVehicleDialog(AppCompatActivity activity, List<String> statusList, List<Asset> assetList, FilterVehicleCallback filterVehicleCallback) {
        this.activity = activity;
        this.statusList = statusList;
        this.assetList = assetList;
        this.filterVehicleCallback = filterVehicleCallback;
        // initialDialog() must run first, because mappingStatus() fills statusListSpinner, which
        // initInstance() looks up in the inflated view.
        initialDialog();
        mappingStatus();
    }

    private void initialDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_filter_vehicle, null);
        initInstance(view);
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void initInstance(View v) {
        filterText = v.findViewById(R.id.filterText);
        assetListSpinner = v.findViewById(R.id.assetListSpinner);
        statusListSpinner = v.findViewById(R.id.statusListSpinner);
        btnClose = v.findViewById(R.id.btnClose);
        btnClear = v.findViewById(R.id.btnClear);

        btnClose.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                saveFilterVehicle();
                dismiss();
            }
        });
        btnClear.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                SharedPreferenceUtils.getInstance().removePreferencesByKey("dev.ralvilin.FILTER_VEHICLE_TEXT");
                SharedPreferenceUtils.getInstance().removePreferencesByKey("dev.ralvilin.FILTER_VEHICLE_ASSET");
                SharedPreferenceUtils.getInstance().removePreferencesByKey("dev.ralvilin.FILTER_VEHICLE_STATUS");
                displayData();
            }
        });

    }

    private void displayData() {
        if (filterText != null) {
            String filterTextString = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_VEHICLE_TEXT");
            filterText.setText(filterTextString);
        }
        // "All" is added when the flag allows it or the list is empty, and at most once per list,
        // since only setAssetList() resets assetSelectAll; a list of 3 assets with the flag set
        // becomes 4, with "All" at position 0.
        if ((isAssetCanShowAll() || (assetList.size() == 0)) && assetSelectAll == null) {
            assetSelectAll = new Asset();
            assetSelectAll.setAssetId(-1);
            assetSelectAll.setAssetName(activity.getString(R.string.title_all));
            if (!assetList.contains(assetSelectAll)) {
                if (assetList.size() > 0) {
                    assetList.add(0, assetSelectAll);
                } else {
                    assetList.add(assetSelectAll);
                }
            }
        }
        // A new adapter on each call, so a list set through setAssetList() shows up at the next
        // show().
        assetSpinnerAdapter = new AssetSpinnerAdapter(activity, assetList);

        if (assetListSpinner != null) {
            assetListSpinner.setAdapter(assetSpinnerAdapter);
        }

        // A stored id of -1, meaning "All" or no asset, selects the first row; any other id is
        // looked up by its position in the adapter.
        int selectAssetId = SharedPreferenceUtils.getInstance().getIntPreferences("dev.ralvilin.FILTER_VEHICLE_ASSET");
        if (selectAssetId != -1) {
            int assetIdPosition = assetSpinnerAdapter.getPositionById(selectAssetId);
            assetListSpinner.setSelection(assetIdPosition);
        } else {
            assetListSpinner.setSelection(0);
        }

        // Stored statuses are raw values joined by commas; for "en" they are converted to English
        // labels first, because the spinner holds labels. An empty stored value selects every
        // label, matching how "all selected" is saved as null.
        String selectStatusText = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.FILTER_VEHICLE_STATUS");
        if (!TextUtils.isEmpty(selectStatusText)) {
            String[] selectStatus = selectStatusText.split(",");
            if (AppUtils.getLocaleCode(Contextor.getInstance().getContext()).equals("en")) {
                String convertText = DataUtils.convertVehicleStatusThaiToEnglish(selectStatusText);
                String[] convertStatus = convertText.split(",");
                statusListSpinner.setSelection(convertStatus);
            } else {
                statusListSpinner.setSelection(selectStatus);
            }
        } else {
            statusListSpinner.setSelection(statusListForShow);
        }
    }

    private void saveFilterVehicle() {
        String text = null;
        if (filterText != null) {
            text = filterText.getText().toString();
        }

        int selectAssetId = -1;
        if (assetListSpinner != null && assetSpinnerAdapter != null) {
            int selectAssetPosition = assetListSpinner.getSelectedItemPosition();
            selectAssetId = assetSpinnerAdapter.getAssetIdByPosition(selectAssetPosition);
        }

        List<String> selectStatusList = Collections.emptyList();
        if (statusListSpinner != null) {
            selectStatusList = statusListSpinner.getSelectedStrings();
        }

        String statusText = null;
        // Nothing selected and everything selected both save null, meaning no status filter; with
        // 4 labels, picking 2 stores their 2 raw values joined by a comma, while picking all 4
        // stores null.
        if (selectStatusList.size() > 0 && selectStatusList.size() != statusListForShow.size()) {
            List<String> statusList = new ArrayList<>();
            for (String statusKey : selectStatusList) {
                statusList.add(statusTextMapping.get(statusKey));
            }
            statusText = TextUtils.join(",", statusList);
        }

        // All three keys are overwritten on every Close, with null or -1 where nothing was chosen.
        SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.FILTER_VEHICLE_TEXT", text);
        SharedPreferenceUtils.getInstance().setIntPreferences("dev.ralvilin.FILTER_VEHICLE_ASSET", selectAssetId);
        SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.FILTER_VEHICLE_STATUS", statusText);

        if (filterVehicleCallback != null) {
            filterVehicleCallback.onConfirm(text, selectAssetId, statusText);
        }
    }

    private void mappingStatus() {
        if (statusList != null && statusList.size() > 0) {
            if (AppUtils.getLocaleCode(Contextor.getInstance().getContext()).equals("en")) {
                String[] statusArray = statusList.toArray(new String[statusList.size()]);
                String statusText = TextUtils.join(",", statusArray);
                // The raw values are joined, converted as one string and split again, so the i-th
                // converted part must line up with the i-th raw value.
                String convertText = DataUtils.convertVehicleStatusThaiToEnglish(statusText);
                String[] convertStatusArray = convertText.split(",");
                for (int i = 0; i < statusArray.length; i++) { // English label shown, original value kept for saving
                    statusListForShow.add(convertStatusArray[i]);
                    statusTextMapping.put(convertStatusArray[i], statusArray[i]);
                }
            } else {
                statusListForShow.addAll(statusList);
                for (String status : statusList) {
                    statusTextMapping.put(status, status);
                }
            }
            // Reached only for a non-empty list; with a null or empty list the spinner's items are
            // not touched.
            statusListSpinner.setItems(statusListForShow);
        }
    }

    public void show() {
        displayData();
        alertDialog.show();
    }

    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void cancel() {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    public List<String> getStatusList() {
        return statusList;
    }

    public void setStatusList(List<String> statusList) {
        this.statusList = statusList;
        // The labels of the earlier list go, so none is shown twice.
        statusListForShow.clear();
        statusTextMapping.clear();
        mappingStatus();
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public void setAssetList(List<Asset> assetList) {
        // A null or empty list is replaced by a new mutable list so that the "All" entry can be
        // inserted into it.
        this.assetList = BeanUtils.isEmpty(assetList) ? new ArrayList<Asset>() : assetList;
        // The new list gets its own "All" entry at the next show().
        assetSelectAll = null;
    }

    public boolean isAssetCanShowAll() {
        return assetCanShowAll;
    }

    /**
     * Takes effect at the next show(), and only when the current list has no "All" entry yet.
     */
    public void setAssetCanShowAll(boolean assetCanShowAll) {
        this.assetCanShowAll = assetCanShowAll;
    }
}
