/*
 * Shows one refuel record passed in under the "REFUEL" extra. It fills the text fields, using "-"
 * for empty values, and loads up to three attachment photos into image views by attach type. The
 * record can be replaced by the editor's result (request code 88) or fetched again from the server
 * by id. Each replacement goes through displayData, which redraws the whole screen and rebuilds
 * selectedPhotoMapper. Tapping a loaded photo opens its URL from that map in a dialog. Going back
 * hands the current record to the caller with RESULT_OK.
 */
package dev.ralvilin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import dev.ralvilin.api.ApiRequester;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.listener.ResponseAsyncListener;
import dev.ralvilin.api.model.PacJobRefuel;
import dev.ralvilin.api.model.PacJobRefuelAttach;
import dev.ralvilin.common.activity.BaseActivity;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.AppUtils;
import dev.ralvilin.common.util.DateUtils;
import dev.ralvilin.common.util.DialogUtils;
import dev.ralvilin.fragment.PhotoViewDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.parceler.Parcels;

public class RefuelDetailActivity extends BaseActivity {
    /**
     * Current record. It stays null when no extras were passed; then displayData hides the edit
     * button and reloadRefuel does nothing.
     */
    private PacJobRefuel refuel;

    private TextView refuelDocNo;
    private TextView refuelCreatedDate;
    private TextView refuelDate;
    private TextView refuelGasStation;
    private TextView refuelPhase;
    private TextView refuelTaxNo;
    private TextView refuelAmountLitre;
    private TextView refuelAmountMoney;
    private TextView refuelObjectMileage;
    private TextView refuelRemark;
    private ImageView refuelPhotoMileage;
    private ImageView refuelPhotoStationMonitor;
    private ImageView refuelPhotoReceiptSlip;
    private Button btnEdit;
    private Button btnBack;

    /**
     * Built once in onCreate. It turns off both disk and memory caching, shows the placeholder
     * while a photo loads and the error drawable if the load fails.
     */
    private RequestOptions glideRequestOptions;
    /**
     * Maps attach type (1, 2 or 3) to the full URL of the photo shown in that type's view.
     * displayData rebuilds it and OnClickViewPhoto reads it.
     */
    private Map<Integer, String> selectedPhotoMapper = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuel_detail);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Unwrapped with Parceler, the same library onBackPressed and onClickEdit use to wrap
            // the record when sending it on.
            refuel = Parcels.unwrap(b.getParcelable("REFUEL"));
        }

        glideRequestOptions = new RequestOptions()
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_action_three_dot_gray)
                .error(R.drawable.ic_action_explanation_red);
        // Binds every view before onPostCreate calls displayData, which writes to them without
        // null checks.
        initInstance();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has finished, so the views bound in initInstance are
        // ready when the first draw happens here.
        displayData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 88 is the request code onClickEdit uses to start the editor, so only editor results get
        // here. A returned record is shown directly. An OK result without one triggers a fresh
        // fetch by id.
        if (resultCode == RESULT_OK && requestCode == 88) {
            if (data != null && data.getParcelableExtra("REFUEL") != null) {
                refuel = Parcels.unwrap(data.getParcelableExtra("REFUEL"));
                displayData();
            } else {
                reloadRefuel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK with the current record, so the caller receives any edit
        // or reload made on this screen.
        Intent intent = new Intent();
        intent.putExtra("REFUEL", Parcels.wrap(refuel));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each toolbar view is null-checked, so a layout without one of them still works. Refresh
     * fetches the record again from the server.
     */
    private void setupToolbar() {
        TextView textView = findViewById(R.id.headerText);
        ImageButton btnBack = findViewById(R.id.btnToolbarBack);
        ImageButton btnRefresh = findViewById(R.id.btnToolbarRefresh);

        if (textView != null) {
            textView.setText(getString(R.string.detail));
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    reloadRefuel();
                }
            });
        }
    }

    private void initInstance() {
        setupToolbar();

        refuelDocNo = findViewById(R.id.refuelDocNo);
        refuelCreatedDate = findViewById(R.id.refuelCreatedDate);
        refuelDate = findViewById(R.id.refuelDate);
        refuelGasStation = findViewById(R.id.refuelGasStation);
        refuelPhase = findViewById(R.id.refuelPhase);
        refuelTaxNo = findViewById(R.id.refuelTaxNo);
        refuelAmountLitre = findViewById(R.id.refuelAmountLitre);
        refuelAmountMoney = findViewById(R.id.refuelAmountMoney);
        refuelObjectMileage = findViewById(R.id.refuelObjectMileage);
        refuelRemark = findViewById(R.id.refuelRemark);
        refuelPhotoMileage = findViewById(R.id.refuelPhotoMileage);
        refuelPhotoStationMonitor = findViewById(R.id.refuelPhotoStationMonitor);
        refuelPhotoReceiptSlip = findViewById(R.id.refuelPhotoReceiptSlip);
        btnEdit = findViewById(R.id.btnEdit);
        btnBack = findViewById(R.id.btnBack);

        // displayData sets onClickEdit again whenever a record is present, which restores it after
        // an earlier draw with no record removed it.
        btnEdit.setOnClickListener(onClickEdit);
        btnBack.setOnClickListener(onClickBack);
    }

    private void displayData() {
        if (refuel != null) {
            // Text fields fall back to "-" when empty or null. The three numeric fields print the
            // raw double, so 40 litres shows as "40.0" and 40.5 as "40.5".
            refuelDocNo.setText(!TextUtils.isEmpty(refuel.getNo()) ? refuel.getNo() : "-");
            refuelCreatedDate.setText(refuel.getCreatedDate() != null ? DateUtils.formatDate(refuel.getCreatedDate(), "dd/MM/yyyy HH:mm:ss") : "-");
            refuelDate.setText(refuel.getRefuelDate() != null ? DateUtils.formatDate(refuel.getRefuelDate(), "dd/MM/yyyy") : "-");
            refuelGasStation.setText(!TextUtils.isEmpty(refuel.getGasStationName()) ? refuel.getGasStationName() : "-");
            refuelPhase.setText(!TextUtils.isEmpty(refuel.getPhaseName()) ? refuel.getPhaseName() : "-");
            refuelAmountLitre.setText(Double.toString(refuel.getAmountLitre()));
            refuelAmountMoney.setText(Double.toString(refuel.getAmountMoney()));
            refuelObjectMileage.setText(Double.toString(refuel.getObjectMileage()));
            refuelRemark.setText(!TextUtils.isEmpty(refuel.getRemark()) ? refuel.getRemark() : "-");
            refuelTaxNo.setText(!TextUtils.isEmpty(refuel.getTaxNo()) ? refuel.getTaxNo() : "-");

            // A photo the earlier record had and this one lacks is taken down and can't be opened.
            selectedPhotoMapper.clear();
            for (ImageView view : new ImageView[]{refuelPhotoMileage, refuelPhotoStationMonitor, refuelPhotoReceiptSlip}) {
                // Clearing through Glide cancels any load still pending for this view, so a slow
                // request for an earlier record can't paint over the new one.
                Glide.with(getApplicationContext()).clear(view);
                view.setImageDrawable(null);
            }

            // Display photo from URL
            if (refuel != null && refuel.getPacJobRefuelAttachList() != null && refuel.getPacJobRefuelAttachList().size() > 0) {
                // Loop through attach list
                for (PacJobRefuelAttach att : refuel.getPacJobRefuelAttachList()) {
                    // Attachments that are null or have an empty path are skipped and leave their
                    // image view empty.
                    if (att != null && !TextUtils.isEmpty(att.getPath())) {
                        // An attach type other than 1, 2 or 3 leaves view null, and the check
                        // below then skips that attachment.
                        ImageView view = null;
                        int attachType = 0;
                        // 1 = mileage, 2 = station monitor, 3 = receipt slip
                        switch (att.getType()) {
                            case 1:
                                view = refuelPhotoMileage;
                                attachType = 1;
                                break;
                            case 2:
                                view = refuelPhotoStationMonitor;
                                attachType = 2;
                                break;
                            case 3:
                                view = refuelPhotoReceiptSlip;
                                attachType = 3;
                                break;
                        }
                        // Create fullpath
                        String fullPath = DataUtils.generateAttachFromURLPath(att.getPath());
                        if (view != null && !TextUtils.isEmpty(fullPath)) {
                            // A new ObjectKey from the current time gives every load its own
                            // signature, so each redraw makes a fresh request for the photo.
                            Glide.with(getApplicationContext())
                                    .setDefaultRequestOptions(glideRequestOptions)
                                    .load(fullPath)
                                    .apply(glideRequestOptions.signature(new ObjectKey(System.currentTimeMillis())))
                                    .into(view);
                            // When two attachments share a type, the later one in the list
                            // replaces both the image and the map entry.
                            view.setOnClickListener(new OnClickViewPhoto());
                            selectedPhotoMapper.put(attachType, fullPath);
                        }
                    }
                }
            }

            // Edit mode
            btnEdit.setOnClickListener(onClickEdit);
            btnEdit.setVisibility(View.VISIBLE);
        } else {
            // With no record there is nothing to edit, so the button is hidden and has no
            // listener.
            btnEdit.setOnClickListener(null);
            btnEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the record by its id behind a progress dialog that can't be cancelled. A non-null
     * result replaces refuel and redraws the screen. A null result keeps the old record on screen.
     * Both error paths close the dialog and show the message. Without a record there is no id, so
     * nothing is sent.
     */
    private void reloadRefuel() {
        if (refuel != null) {
            DialogUtils.showProgressDialog(this, null, getString(R.string.loading), false);
            ApiRequester.Request(ApiRequester.getService().getRefuelDetailById(refuel.getId()), PacJobRefuel.class, new ResponseAsyncListener<PacJobRefuel>() {
                @Override
                public void OnSuccess(PacJobRefuel result) {
                    DialogUtils.dismissProgressDialog();
                    if (result != null) {
                        refuel = result;
                        displayData();
                    }
                }

                @Override
                public void OnError(String errMsg) {
                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showAlertDialog(RefuelDetailActivity.this, getString(R.string.title_error), errMsg);
                }

                @Override
                public void OnFailure(String errMsg, Throwable t) {
                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showAlertDialog(RefuelDetailActivity.this, getString(R.string.title_error), errMsg);
                }
            });
        }
    }

    /**
     * Reverse of the type switch in displayData. Any other view id gives 0, which is never a key
     * in selectedPhotoMapper, so the click is ignored.
     */
    private int getPhotoAttachTypeFromImageViewId(int id) {
        int result = 0;
        switch (id) {
            case R.id.refuelPhotoMileage:
                result = 1;
                break;
            case R.id.refuelPhotoStationMonitor:
                result = 2;
                break;
            case R.id.refuelPhotoReceiptSlip:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Opens the editor in edit mode with the current record. Its result comes back to
     * onActivityResult under request code 88.
     */
    private OnOneClickListener onClickEdit = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            Bundle b = new Bundle();
            b.putInt("REFUEL_EDITOR_MODE", RefuelEditorActivity.EDITOR_MODE_EDIT);
            b.putParcelable("REFUEL", Parcels.wrap(refuel));
            AppUtils.startNewActivityWithResult(RefuelDetailActivity.this, RefuelEditorActivity.class, b, 88);
        }
    };

    private OnOneClickListener onClickBack = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Shows the tapped view's photo URL in a PhotoViewDialogFragment, with deleting turned off.
     */
    private class OnClickViewPhoto extends OnOneClickListener {

        @Override
        public void onOneClick(View v) {
            if (v instanceof ImageView) {
                ImageView imgv = (ImageView) v;
                final int attachType = getPhotoAttachTypeFromImageViewId(imgv.getId());
                if (selectedPhotoMapper.containsKey(attachType)) {
                    Bundle b = new Bundle();
                    b.putString("PHOTO_PATH", selectedPhotoMapper.get(attachType));
                    b.putBoolean("CAN_DELETE", false);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    PhotoViewDialogFragment photoView = PhotoViewDialogFragment.newInstance();
                    photoView.setArguments(b);
                    photoView.show(ft, "REFUEL_PHOTO_VIEW");
                }
            }
        }
    }
}
