/*
 * Runs a form for creating or editing one refuel record: litres, money, mileage, remark, tax
 * number, date, gas station, phase and up to three photos, sent as a multipart request. onCreate
 * reads the mode and any existing record from the intent and binds the views. onPostCreate then
 * loads the station and phase lists, from a preference cache or the API, and
 * checkAndDisplayExistData fills the spinners and, when editing, the fields. A photo slot
 * remembers itself in currentSelectedImageView until the camera or gallery result arrives, and the
 * compressed file path is stored in selectedPhotoMapper by attach type 1 to 3. Save validates,
 * asks for confirmation, uploads, and returns the saved record to the caller under "REFUEL".
 */
package dev.ralvilin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.frosquivel.magicalcamera.MagicalCamera;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dev.ralvilin.adapter.PacJobGasStationSpinnerAdapter;
import dev.ralvilin.adapter.PacJobRefuelPhaseSpinnerAdapter;
import dev.ralvilin.api.ApiRequester;
import dev.ralvilin.api.DataUtils;
import dev.ralvilin.api.listener.ResponseAsyncListener;
import dev.ralvilin.api.model.PacJobGasStation;
import dev.ralvilin.api.model.PacJobRefuel;
import dev.ralvilin.api.model.PacJobRefuelAttach;
import dev.ralvilin.api.model.PacJobRefuelPhase;
import dev.ralvilin.api.model.PacJobRefuelSelectData;
import dev.ralvilin.api.model.response.ObjectResponse;
import dev.ralvilin.common.AppConstant;
import dev.ralvilin.common.activity.BaseActivity;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.location.LocationTracker;
import dev.ralvilin.common.util.AppUtils;
import dev.ralvilin.common.util.BeanUtils;
import dev.ralvilin.common.util.DateUtils;
import dev.ralvilin.common.util.DialogUtils;
import dev.ralvilin.common.util.FilesUtils;
import dev.ralvilin.common.util.JsonUtils;
import dev.ralvilin.common.util.SharedPreferenceUtils;
import dev.ralvilin.dialog.PhotoChoiceDialog;
import dev.ralvilin.fragment.PhotoViewDialogFragment;
import dev.ralvilin.manager.CameraManager;
import dev.ralvilin.manager.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.parceler.Parcels;

import retrofit2.Call;

/**
 * The same activity serves both modes; most methods branch on currentMode, and edit mode also
 * needs existsRefuel to be non-null before it fills the form or builds an update call.
 */
public class RefuelEditorActivity extends BaseActivity {
  /**
   * Also used as the fallback when the REFUEL_EDITOR_MODE extra is absent, so an intent with no
   * extras opens an empty create form.
   */
  public final static int EDITOR_MODE_CREATE = 1;
  public final static int EDITOR_MODE_EDIT = 2;

  private TextView refuelDocNo;
  private EditText refuelAmountLitre;
  private EditText refuelAmountMoney;
  private EditText refuelObjectMileage;
  private EditText refuelRemark;
  private EditText refuelDate;
  private EditText refuelTaxNo;
  private AppCompatSpinner refuelGasStation;
  private AppCompatSpinner refuelPhase;

  private ImageView refuelPhotoMileage;
  private ImageView refuelPhotoStationMonitor;
  private ImageView refuelPhotoReceiptSlip;

  private Button btnSave;
  private Button btnBack;

  /**
   * Built only in checkAndDisplayExistData, so it stays null until the select data has been
   * handled, and tapping the date field does nothing before then.
   */
  private DatePickerDialog refuelDateDialog;

  private CameraManager cameraManager;
  /**
   * Links the asynchronous camera or gallery result to the slot that was tapped: addPhoto sets it,
   * and displayPhotoFromTaken or displayPhotoFromPicked read it and then clear it in their finally
   * blocks.
   */
  private ImageView currentSelectedImageView;
  private PhotoChoiceDialog photoChoiceDialog;

  private UserManager userManager;

  private RequestOptions glideRequestOptions;
  /**
   * Written by GlideRequestListener when a load fails, keyed by the attachment id passed in; newly
   * chosen photos all use key 0.
   */
  private Map<Integer, Boolean> photoErrorId = new HashMap<>();

  private int currentMode = EDITOR_MODE_CREATE;
  /**
   * Set by a photo being chosen or by the comparisons in onBackPressed, and never reset, so once
   * true the exit confirmation is always shown.
   */
  private boolean isModify;

  /**
   * The record passed in under the "REFUEL" extra; it can be null, and it supplies the station and
   * phase ids on save when no spinner adapter exists.
   */
  private PacJobRefuel existsRefuel;
  /**
   * Attach type (1 mileage, 2 station monitor, 3 receipt slip) to the local compressed file of a
   * photo chosen on this screen; only these files are uploaded, and a later choice for the same
   * slot replaces the entry.
   */
  private Map<Integer, String> selectedPhotoMapper = new HashMap<>();
  /**
   * Attach type to the server URL of a photo that already belongs to the edited record; it is used
   * only by viewPhoto and is never uploaded.
   */
  private Map<Integer, String> existsPhotoMapper = new HashMap<>();

  /**
   * Both lists are appended to with addAll from either the cache or the API response, and drive
   * whether the spinner adapters are created.
   */
  private List<PacJobGasStation> pacJobGasStationList = new ArrayList<>();
  private List<PacJobRefuelPhase> pacJobRefuelPhaseList = new ArrayList<>();

  /**
   * Stay null when their list is empty; save then falls back to existsRefuel's ids, and validation
   * skips the spinner checks.
   */
  private PacJobGasStationSpinnerAdapter pacJobGasStationSpinnerAdapter;
  private PacJobRefuelPhaseSpinnerAdapter pacJobRefuelPhaseSpinnerAdapter;

  /**
   * monthOfYear is zero-based like Calendar's month, so it is passed straight to cal.set; the text
   * uses dd/MM/yyyy, the same pattern the form is filled with and the save sends as entered.
   */
  private DatePickerDialog.OnDateSetListener onRefuelDateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
      try {
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);

        refuelDate.setText(DateUtils.formatDate(cal.getTime(), "dd/MM/yyyy"));
      } catch (Exception e) {
        e.printStackTrace();
        AppUtils.showToast(RefuelEditorActivity.this, e.getMessage());
      }
    }
  };

  /**
   * The null check covers the time before the select data arrives and the dialog is built.
   */
  private OnOneClickListener onClickRefuelDate = new OnOneClickListener() {
    @Override
    public void onOneClick(View view) {
      if (refuelDateDialog != null) {
        refuelDateDialog.show(getFragmentManager(), "refuelDateDialog");
      }
    }
  };

  /**
   * Runs validation first; only a passing form shows the confirmation, and only its positive
   * button builds and sends the request.
   */
  private OnOneClickListener onClickSave = new OnOneClickListener() {
    @Override
    public void onOneClick(View view) {
      if (validateRequiredField()) {
        DialogUtils.showConfirmDialog(RefuelEditorActivity.this
            , getString(R.string.confirm_save_data)
            , new DialogUtils.OnOneClickListener() {
              @Override
              public void onOneClick(DialogInterface dialog, int which) {
                try {
                  // Stays null in edit mode when existsRefuel is null, in which case nothing is
                  // sent and no progress dialog is shown.
                  Call<ObjectResponse> call = null;

                  // User id
                  RequestBody userId = ApiRequester.createRequestBodyParam(Integer.toString(UserManager.getInstance().getObjectId()));

                  // Amount litre
                  RequestBody amountLitre = ApiRequester.createRequestBodyParam(refuelAmountLitre.getText().toString());

                  // Amount money
                  RequestBody amountMoney = ApiRequester.createRequestBodyParam(refuelAmountMoney.getText().toString());

                  // Object mileage
                  RequestBody objectMileage = ApiRequester.createRequestBodyParam(refuelObjectMileage.getText().toString());

                  // Remark
                  RequestBody remark = ApiRequester.createRequestBodyParam(refuelRemark.getText().toString());

                  // Tax no
                  RequestBody taxNo = ApiRequester.createRequestBodyParam(refuelTaxNo.getText().toString());

                  // Refuel date
                  RequestBody refuelDate = ApiRequester.createRequestBodyParam(RefuelEditorActivity.this.refuelDate.getText().toString());

                  // Selected gas station; when no station list was loaded, an edit keeps the
                  // record's own station, and so for the phase below
                  PacJobGasStation gasStation = pacJobGasStationSpinnerAdapter != null ? pacJobGasStationSpinnerAdapter.getItem(refuelGasStation.getSelectedItemPosition()) : null;

                  // Gas station id
                  RequestBody gasStationId = ApiRequester.createRequestBodyParam(Integer.toString(gasStation != null ? gasStation.getId() : existsRefuel.getGasStationId()));

                  // Gas station name
                  RequestBody gasStationValue = ApiRequester.createRequestBodyParam(gasStation != null ? gasStation.getName() : existsRefuel.getGasStationName());

                  // Selected refuel phase
                  PacJobRefuelPhase refuelPhase = pacJobRefuelPhaseSpinnerAdapter != null ? pacJobRefuelPhaseSpinnerAdapter.getItem(RefuelEditorActivity.this.refuelPhase.getSelectedItemPosition()) : null;

                  // Refuel phase id
                  RequestBody refuelPhaseId = ApiRequester.createRequestBodyParam(Integer.toString(refuelPhase != null ? refuelPhase.getId() : existsRefuel.getPhaseId()));

                  // photo mileage
                  MultipartBody.Part photoMileage = null;

                  // photo station monitor
                  MultipartBody.Part photoStationMonitor = null;

                  // photo receipt slip
                  MultipartBody.Part photoReceiptSlip = null;

                  // then set selected photo
                  Iterator<Map.Entry<Integer, String>> it = selectedPhotoMapper.entrySet().iterator();
                  // Only photos chosen on this screen are attached; a slot with no new photo
                  // leaves its part null, so an edit keeps the server's existing photo out of the
                  // request.
                  while (it.hasNext()) {
                    Map.Entry<Integer, String> pairs = it.next();

                    File photoFile = FilesUtils.getFile(pairs.getValue());
                    RequestBody fileRefuel = null;
                    // A file that no longer exists is skipped, leaving that photo part null as if
                    // it had not been chosen.
                    if (photoFile.exists()) {
                      fileRefuel = ApiRequester.createRequestBodyImage(photoFile);
                    }

                    if (fileRefuel != null) {
                      // Keys come from getPhotoAttachTypeFromImageViewId, so 1, 2 and 3 map to the
                      // three form-data names; a key of 0 from an unknown view matches no case and
                      // is dropped.
                      switch (pairs.getKey()) {
                        case 1:
                          photoMileage = ApiRequester.createFormData("photo_mileage", photoFile.getName(), fileRefuel);
                          break;
                        case 2:
                          photoStationMonitor = ApiRequester.createFormData("photo_station_monitor", photoFile.getName(), fileRefuel);
                          break;
                        case 3:
                          photoReceiptSlip = ApiRequester.createFormData("photo_receipt_slip", photoFile.getName(), fileRefuel);
                          break;
                      }
                    }
                  }

                  // The update call carries the record id and no location; the create call below
                  // carries a location and no id, and otherwise both send the same fields.
                  if (currentMode == EDITOR_MODE_EDIT) {
                    // update
                    if (existsRefuel != null) {

                      // id
                      RequestBody id = ApiRequester.createRequestBodyParam(Integer.toString(existsRefuel.getId()));

                      call = ApiRequester.getService().updateRefuel(
                          userId,
                          id,
                          amountLitre,
                          amountMoney,
                          objectMileage,
                          remark,
                          taxNo,
                          refuelDate,
                          gasStationId,
                          gasStationValue,
                          refuelPhaseId,
                          photoMileage,
                          photoStationMonitor,
                          photoReceiptSlip
                      );
                    }
                  } else if (currentMode == EDITOR_MODE_CREATE) {
                    // location
                    RequestBody loc = null;
                    // Prefers the tracker's current location and falls back to the last one stored
                    // in preferences when the tracker has none.
                    String lastLocation = getLocationTracker().getLocation();
                    if (TextUtils.isEmpty(lastLocation)) {
                      lastLocation = SharedPreferenceUtils.getInstance().getStringPreferences(LocationTracker.PREF_LAST_LOCATION);
                    }
                    loc = ApiRequester.createRequestBodyParam(lastLocation);

                    // create

                    call = ApiRequester.getService().createRefuel(
                        userId,
                        amountLitre,
                        amountMoney,
                        objectMileage,
                        remark,
                        taxNo,
                        refuelDate,
                        gasStationId,
                        gasStationValue,
                        refuelPhaseId,
                        photoMileage,
                        photoStationMonitor,
                        photoReceiptSlip,
                        loc
                    );

                  }

                  // The progress dialog is opened only when a request was actually built, and each
                  // of the three callbacks closes it again.
                  if (call != null) {
                    DialogUtils.showProgressDialog(RefuelEditorActivity.this, null, getString(R.string.saving), false);
                    ApiRequester.Request(call, PacJobRefuel.class, new ResponseAsyncListener<PacJobRefuel>() {
                      @Override
                      public void OnSuccess(final PacJobRefuel pacJobRefuel) {
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showAlertDialog(RefuelEditorActivity.this
                            , null
                            , getString(R.string.save_successfully)
                            , getString(R.string.ok)
                            , new DialogUtils.OnOneClickListener() {
                              @Override
                              public void onOneClick(DialogInterface dialog, int which) {
                                Intent dataIntent = new Intent();
                                // Uses the same "REFUEL" key the editor reads its input from, so
                                // the caller can unwrap the server's version of the saved record.
                                dataIntent.putExtra("REFUEL", Parcels.wrap(pacJobRefuel));
                                // The result is set and the activity finished only after the user
                                // dismisses the success alert.
                                setResult(RESULT_OK, dataIntent);
                                finish();
                              }
                            });
                      }

                      @Override
                      public void OnError(String message) {
                        // A server-side error and a transport failure are handled the same way:
                        // the message is shown and the form stays open for another try.
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showAlertDialog(RefuelEditorActivity.this
                            , getString(R.string.title_error)
                            , message);
                      }

                      @Override
                      public void OnFailure(String message, Throwable t) {
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showAlertDialog(RefuelEditorActivity.this
                            , getString(R.string.title_error)
                            , message);
                      }
                    });
                  }
                } catch (Exception e) {
                  // Any exception while building the request parts is reported as a toast and
                  // nothing is sent.
                  e.printStackTrace();
                  AppUtils.showToast(RefuelEditorActivity.this, e.getMessage());
                }
              }
            }
            , new DialogUtils.OnOneClickListener() {
              @Override
              public void onOneClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }
            , getString(R.string.save)
            , getString(R.string.cancel));
      }
    }
  };

  /**
   * Goes through onBackPressed so the back button in the layout gets the same unsaved-changes
   * check as the system back key.
   */
  private OnOneClickListener onClickBack = new OnOneClickListener() {
    @Override
    public void onOneClick(View view) {
      onBackPressed();
    }
  };

  private PhotoChoiceDialog.Listeners photoChoiceListener = new PhotoChoiceDialog.Listeners() {
    @Override
    public void onSelectTakePhoto() {
      // The captured photo comes back through onActivityResult under MagicalCamera.TAKE_PHOTO.
      cameraManager.takePhoto();
    }

    @Override
    public void onSelectPickGallery() {
      // Request code 91 is the same value onActivityResult switches on for a gallery pick.
      Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      pickIntent.setType("image/*");

      // Read permission is requested so the returned content Uri can be opened by getBitmap in
      // displayPhotoFromPicked.
      pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivityForResult(pickIntent, 91);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_refuel_editor);

    // Get bundle data
    Bundle bundle = getIntent().getExtras();

    if (bundle != null) {
      // Without the extra the screen stays in create mode even if a record is also passed.
      currentMode = bundle.getInt("REFUEL_EDITOR_MODE", EDITOR_MODE_CREATE);
      existsRefuel = Parcels.unwrap(bundle.getParcelable("REFUEL"));
    }

    cameraManager = new CameraManager(RefuelEditorActivity.this, 60);

    // Caching is turned off because each photo slot always uses the same temporary file name, so a
    // cached image of the previous photo could be shown after a retake; the time-based signature
    // applied on each load serves the same purpose.
    glideRequestOptions = new RequestOptions()
        .centerInside()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .placeholder(R.drawable.ic_action_three_dot_gray)
        .error(R.drawable.ic_action_explanation_red);

    // Views must be bound here, before onPostCreate, because checkRefuelSelectData fills them as
    // soon as the cached data is read.
    initInstance();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Loading the select data after onCreate means the spinners, fields and photo views already
    // exist when checkAndDisplayExistData runs.
    checkRefuelSelectData();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // The camera result comes with MagicalCamera.TAKE_PHOTO and the gallery pick started in
        // onSelectPickGallery with 91. Only RESULT_OK is handled, so a cancelled pick leaves the
        // form unchanged.
        case MagicalCamera.TAKE_PHOTO:
          // The camera manager must process the result first; displayPhotoFromTaken then
          // compresses the photo it holds.
          cameraManager.resultTakePhoto(requestCode, resultCode, data);
          displayPhotoFromTaken();
          break;
        case 91:
          if (data != null && data.getData() != null) {
            if (data.getData() instanceof Uri) {
              displayPhotoFromPicked(data.getData());
            }
          }
          break;
      }
    }
  }

  /**
   * Permission results are handed to the camera manager, which requested them for taking photos.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    cameraManager.resultPermissionRequest(requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed() {
    // In edit mode a field counts as changed only if it is not empty and differs from the record's
    // value in the same text form used to fill it; for example an amount stored as 40.0 is shown
    // as "40.0", so retyping it as "40" counts as a change, while clearing the field does not.
    if (currentMode == EDITOR_MODE_EDIT && existsRefuel != null && !isModify) {
      // Check data vs exists data
      if (!TextUtils.isEmpty(refuelAmountLitre.getText()) && !refuelAmountLitre.getText().toString().equals(Double.toString(existsRefuel.getAmountLitre()))) {
        isModify = true;
      } else if (!TextUtils.isEmpty(refuelAmountMoney.getText()) && !refuelAmountMoney.getText().toString().equals(Double.toString(existsRefuel.getAmountMoney()))) {
        isModify = true;
      } else if (!TextUtils.isEmpty(refuelObjectMileage.getText()) && !refuelObjectMileage.getText().toString().equals(Double.toString(existsRefuel.getObjectMileage()))) {
        isModify = true;
      } else if (!TextUtils.isEmpty(refuelRemark.getText()) && !refuelRemark.getText().toString().equals(existsRefuel.getRemark())) {
        isModify = true;
      }
    } else if (currentMode == EDITOR_MODE_CREATE && !isModify) {
      // Check data each widget
      if (!TextUtils.isEmpty(refuelAmountLitre.getText())
          || !TextUtils.isEmpty(refuelAmountMoney.getText())
          || !TextUtils.isEmpty(refuelObjectMileage.getText())
          || !TextUtils.isEmpty(refuelRemark.getText())) {
        isModify = true;
      }
    }

    if (isModify) {
      // The confirm button finishes without saving; cancel only closes the dialog and keeps the
      // form open.
      DialogUtils.showConfirmDialog(RefuelEditorActivity.this
          , getString(R.string.confirm_has_modified_data_before_exit)
          , new DialogUtils.OnOneClickListener() {
            @Override
            public void onOneClick(DialogInterface dialog, int which) {
              RefuelEditorActivity.this.finish();
            }
          }
          , new DialogUtils.OnOneClickListener() {
            @Override
            public void onOneClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }
          , getString(R.string.confirm)
          , getString(R.string.cancel));
    } else {
      // Reached only when nothing counts as changed, so the default back handling closes the
      // screen at once.
      super.onBackPressed();
    }
  }

  private void initInstance() {
    // Toolbar
    setupToolbar();

    // Doc no
    refuelDocNo = findViewById(R.id.refuelDocNo);

    // Amount litre
    refuelAmountLitre = findViewById(R.id.refuelAmountLitre);

    // Amount money
    refuelAmountMoney = findViewById(R.id.refuelAmountMoney);

    // Object mileage
    refuelObjectMileage = findViewById(R.id.refuelObjectMileage);

    // Remark
    refuelRemark = findViewById(R.id.refuelRemark);

    // Date
    refuelDate = findViewById(R.id.refuelDate);

    // Tax No
    refuelTaxNo = findViewById(R.id.refuelTaxNo);

    // Gas Station
    refuelGasStation = findViewById(R.id.refuelGasStation);

    // Refuel Phase
    refuelPhase = findViewById(R.id.refuelPhase);

    // Photo mileage
    refuelPhotoMileage = findViewById(R.id.refuelPhotoMileage);

    // Photo station monitor
    refuelPhotoStationMonitor = findViewById(R.id.refuelPhotoStationMonitor);

    // Photo receipt slip
    refuelPhotoReceiptSlip = findViewById(R.id.refuelPhotoReceiptSlip);

    // buttons
    btnSave = findViewById(R.id.btnSave);
    btnBack = findViewById(R.id.btnBack);

    // Not focusable, so a tap opens the date picker instead of the keyboard; the field's text is
    // set only through the picker or when the form is filled.
    refuelDate.setFocusable(false);
    refuelDate.setOnClickListener(onClickRefuelDate);

    btnSave.setOnClickListener(onClickSave);
    btnBack.setOnClickListener(onClickBack);

    // Every slot starts by offering to add a photo; slots that receive a photo later get view and
    // change listeners in place of this one.
    refuelPhotoMileage.setOnClickListener(new OnClickAddPhoto());
    refuelPhotoStationMonitor.setOnClickListener(new OnClickAddPhoto());
    refuelPhotoReceiptSlip.setOnClickListener(new OnClickAddPhoto());
  }

  private void setupToolbar() {
    // Toolbar title
    TextView headerTextView = findViewById(R.id.headerText);

    // The header view may be missing from the layout, in which case no title is set.
    if (headerTextView != null) {
      headerTextView.setText(getString(R.string.title_refuel_record));
    }
  }

  /**
   * Called once the select data is known, whether from cache or from the API; it creates adapters
   * only for non-empty lists, then fills the form from existsRefuel in edit mode or resets it in
   * create mode.
   */
  private void checkAndDisplayExistData() {
    // Gas station
    if (pacJobGasStationList.size() > 0) {
      pacJobGasStationSpinnerAdapter = new PacJobGasStationSpinnerAdapter(this, pacJobGasStationList);
      refuelGasStation.setAdapter(pacJobGasStationSpinnerAdapter);
    }

    // Refuel phase
    if (pacJobRefuelPhaseList.size() > 0) {
      pacJobRefuelPhaseSpinnerAdapter = new PacJobRefuelPhaseSpinnerAdapter(this, pacJobRefuelPhaseList);
      refuelPhase.setAdapter(pacJobRefuelPhaseSpinnerAdapter);
    }

    // If Edit Mode
    if (currentMode == EDITOR_MODE_EDIT && BeanUtils.isNotEmpty(existsRefuel)) {
      // A record with no document number shows "-" in place of an empty label.
      refuelDocNo.setText(!TextUtils.isEmpty(existsRefuel.getNo()) ? existsRefuel.getNo() : "-");
      // Double.toString is the same form onBackPressed compares against, which keeps an untouched
      // field from counting as a change.
      refuelAmountLitre.setText(Double.toString(existsRefuel.getAmountLitre()));
      refuelAmountMoney.setText(Double.toString(existsRefuel.getAmountMoney()));
      refuelObjectMileage.setText(Double.toString(existsRefuel.getObjectMileage()));
      refuelRemark.setText(!TextUtils.isEmpty(existsRefuel.getRemark()) ? existsRefuel.getRemark() : null);
      refuelTaxNo.setText(!TextUtils.isEmpty(existsRefuel.getTaxNo()) ? existsRefuel.getTaxNo() : null);

      // Calendar dialog
      Calendar cal = Calendar.getInstance();
      // Without a stored date, cal keeps the current date, so the picker and the field both start
      // at today.
      if (BeanUtils.isNotNull(existsRefuel.getRefuelDate())) {
        cal.setTime(existsRefuel.getRefuelDate());
      }


      refuelDateDialog = DatePickerDialog.newInstance(
          onRefuelDateSetListener,
          cal.get(Calendar.YEAR),
          cal.get(Calendar.MONTH),
          cal.get(Calendar.DAY_OF_MONTH));
      refuelDateDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
      // Dates after today cannot be picked.
      refuelDateDialog.setMaxDate(Calendar.getInstance());

      refuelDate.setText(DateUtils.formatDate(cal.getTime(), "dd/MM/yyyy"));

      // Gas station
      int pacJobGasStationIdx = pacJobGasStationSpinnerAdapter != null ? pacJobGasStationSpinnerAdapter.getPositionById(existsRefuel.getGasStationId()) : -1;
      // -1 means the stored station is not in the current list, or no list was loaded, so the
      // spinner keeps its current item.
      if (pacJobGasStationIdx != -1) {
        // The second argument animates the change to the stored station's position.
        refuelGasStation.setSelection(pacJobGasStationIdx, true);
      }

      // Refuel phase
      int pacJobRefuelPhaseIdx = pacJobRefuelPhaseSpinnerAdapter != null ? pacJobRefuelPhaseSpinnerAdapter.getPositionById(existsRefuel.getPhaseId()) : -1;
      if (pacJobRefuelPhaseIdx != -1) {
        refuelPhase.setSelection(pacJobRefuelPhaseIdx, true);
      }

      // Photos
      if (existsRefuel != null && existsRefuel.getPacJobRefuelAttachList() != null && existsRefuel.getPacJobRefuelAttachList().size() > 0) {
        for (PacJobRefuelAttach attach : existsRefuel.getPacJobRefuelAttachList()) {
          if (attach != null && !TextUtils.isEmpty(attach.getPath())) {
            ImageView refuelPhotoWidget = null;
            int photoType = 0;

            switch (attach.getType()) {
              case 1:
                refuelPhotoWidget = refuelPhotoMileage;
                photoType = 1;
                break;
              case 2:
                refuelPhotoWidget = refuelPhotoStationMonitor;
                photoType = 2;
                break;
              case 3:
                refuelPhotoWidget = refuelPhotoReceiptSlip;
                photoType = 3;
                break;
            }

            if (refuelPhotoWidget != null) {
              // The stored attachment path is turned into a full URL, which is both loaded here
              // and kept for viewPhoto.
              String photoURL = DataUtils.generateAttachFromURLPath(attach.getPath());

              // Uses the attachment id as the listener key, so a failed download is recorded under
              // that id in photoErrorId.
              Glide.with(getApplicationContext())
                  .setDefaultRequestOptions(glideRequestOptions)
                  .load(photoURL)
                  .apply(glideRequestOptions.signature(new ObjectKey(System.currentTimeMillis())))
                  .listener(new GlideRequestListener(attach.getId()))
                  .into(refuelPhotoWidget);

              // Event for view when click
              refuelPhotoWidget.setOnClickListener(new OnClickViewPhoto());

              // Long click offers viewing or changing the photo
              refuelPhotoWidget.setOnLongClickListener(new OnLongClickExistsPhoto());

              // Collect to Map
              existsPhotoMapper.put(photoType, photoURL);
            }
          }
        }
      }
    } else {
      // A new record has no document number yet, so the label shows the new-document title.
      refuelDocNo.setText(getString(R.string.title_new_document));

      // Calendar dialog
      Calendar cal = Calendar.getInstance();

      refuelDateDialog = DatePickerDialog.newInstance(
          onRefuelDateSetListener,
          cal.get(Calendar.YEAR),
          cal.get(Calendar.MONTH),
          cal.get(Calendar.DAY_OF_MONTH));
      refuelDateDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
      // The same calendar is used for the start date and the maximum date, so today is both the
      // default and the latest date that can be picked.
      refuelDateDialog.setMaxDate(cal);

      refuelDate.setText(DateUtils.formatDate(cal.getTime(), "dd/MM/yyyy"));

      // Cleared so an empty form also leaves onBackPressed with nothing that counts as a change.
      refuelAmountLitre.setText(null);
      refuelAmountMoney.setText(null);
      refuelObjectMileage.setText(null);
      refuelTaxNo.setText(null);
      refuelRemark.setText(null);

      // Resets every slot to the add-photo action, matching the state set in initInstance.
      refuelPhotoMileage.setOnClickListener(new OnClickAddPhoto());
      refuelPhotoStationMonitor.setOnClickListener(new OnClickAddPhoto());
      refuelPhotoReceiptSlip.setOnClickListener(new OnClickAddPhoto());

      // Both spinners start at their first item; in create mode validateRequiredField rejects a
      // selection whose id is -1.
      refuelGasStation.setSelection(0);
      refuelPhase.setSelection(0);
    }

    // Hide the keyboard and clear focus after a short delay
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AppUtils.hideKeyboard(RefuelEditorActivity.this);
            AppUtils.clearAllFocus(RefuelEditorActivity.this);
          }
        });
      }
    }, 100);
  }

  /**
   * Compresses the camera photo to a JPEG of 720 by 480 at quality 50 under the slot's fixed
   * temporary name in the app's temp folder, shows it, records its path for upload, and switches
   * the slot to view on tap and to a view-or-change menu on long press.
   */
  private void displayPhotoFromTaken() {
    if (currentSelectedImageView != null) {
      try {
        String currentPhotoPath = getPhotoTmpNameFromImageViewId(currentSelectedImageView.getId());
        // The id maps to 1, 2 or 3 for the three photo views and to 0 for any other view.
        int attachType = getPhotoAttachTypeFromImageViewId(currentSelectedImageView.getId());
        if (!TextUtils.isEmpty(currentPhotoPath)) {
          int width = 720;
          int height = 480;
          int quality = 50;
          String photoPath = cameraManager.savePhotoWithCompress(currentPhotoPath, AppConstant.DIR_APP_TMP, MagicalCamera.JPEG, quality, width, height);
          if (!TextUtils.isEmpty(photoPath)) {
            Glide.with(getApplicationContext())
                .setDefaultRequestOptions(glideRequestOptions)
                .load(photoPath)
                .apply(glideRequestOptions.signature(new ObjectKey(System.currentTimeMillis())))
                .listener(new GlideRequestListener(0))
                .into(currentSelectedImageView);

            // Collect to Map
            selectedPhotoMapper.put(attachType, photoPath);

            // Event for view when click
            currentSelectedImageView.setOnClickListener(new OnClickViewPhoto());

            // Long click offers viewing or changing the photo
            currentSelectedImageView.setOnLongClickListener(new OnLongClickExistsPhoto());

            // A new photo is an unsaved change even when the text fields are untouched.
            isModify = true;
          } else {
            DialogUtils.dismissProgressDialog();
            AppUtils.showToast(RefuelEditorActivity.this, getString(R.string.error_cannot_save_photo));
          }
        }
      } catch (Exception e) {
        DialogUtils.dismissProgressDialog();
        e.printStackTrace();
        AppUtils.showToast(RefuelEditorActivity.this, e.getMessage());
      } finally {
        // Cleared whatever the outcome, so a later camera or gallery result is ignored unless a
        // slot is tapped again.
        currentSelectedImageView = null;
      }
    }
  }

  /**
   * Same steps as displayPhotoFromTaken, except the full picked image is first decoded into a
   * bitmap through the content resolver and then compressed with the same size and quality.
   */
  private void displayPhotoFromPicked(Uri imageUri) {
    if (currentSelectedImageView != null && imageUri != null) {
      try {
        String currentPhotoPath = getPhotoTmpNameFromImageViewId(currentSelectedImageView.getId());
        int attachType = getPhotoAttachTypeFromImageViewId(currentSelectedImageView.getId());
        if (!TextUtils.isEmpty(currentPhotoPath)) {
          int width = 720;
          int height = 480;
          int quality = 50;

          // Decoding reads the whole picked image into memory before it is scaled down.
          Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
          if (bm != null) {
            String photoPath = cameraManager.savePhotoFromBitmapWithCompress(bm, currentPhotoPath, AppConstant.DIR_APP_TMP, MagicalCamera.JPEG, quality, width, height);
            Glide.with(RefuelEditorActivity.this)
                .setDefaultRequestOptions(glideRequestOptions)
                .load(photoPath)
                .apply(glideRequestOptions.signature(new ObjectKey(System.currentTimeMillis())))
                .listener(new GlideRequestListener(0))
                .into(currentSelectedImageView);

            // Collect to Map
            selectedPhotoMapper.put(attachType, photoPath);

            // Event for view when click
            currentSelectedImageView.setOnClickListener(new OnClickViewPhoto());

            // Long click offers viewing or changing the photo
            currentSelectedImageView.setOnLongClickListener(new OnLongClickExistsPhoto());

            // Like a taken photo, a picked one marks the form as changed.
            isModify = true;
          }
        }
      } catch (Exception e) {
        DialogUtils.dismissProgressDialog();
        e.printStackTrace();
        AppUtils.showToast(RefuelEditorActivity.this, e.getMessage());
      } finally {
        currentSelectedImageView = null;
      }
    }
  }

  /**
   * Returns false at the first failed rule, marking a text field with an error or showing an
   * alert. Create mode checks the date, the spinners (only when their adapters exist), the three
   * numbers, and requires the mileage (1) and receipt slip (3) photos, while the station monitor
   * photo (2) is optional. Edit mode checks only the three numbers.
   */
  private boolean validateRequiredField() {
    if (currentMode == EDITOR_MODE_CREATE) {
      if (TextUtils.isEmpty(refuelDate.getText())) {
        refuelDate.setError(getString(R.string.title_please_input_field));
        return false;
      }

      if (pacJobGasStationSpinnerAdapter != null) {
        // An id of -1 from the adapter means the selected position holds no valid station; the
        // phase check below follows the same rule.
        int pacJobGasStationId = pacJobGasStationSpinnerAdapter.getIdByPosition(refuelGasStation.getSelectedItemPosition());

        if (pacJobGasStationId == -1) {
          DialogUtils.showAlertDialog(this
              , getString(R.string.title_error)
              , getString(R.string.alert_please_select_gas_station));
          return false;
        }
      }

      if (pacJobRefuelPhaseSpinnerAdapter != null) {
        int pacJobRefuelPhaseId = pacJobRefuelPhaseSpinnerAdapter.getIdByPosition(refuelPhase.getSelectedItemPosition());

        if (pacJobRefuelPhaseId == -1) {
          DialogUtils.showAlertDialog(this
              , getString(R.string.title_error)
              , getString(R.string.alert_please_select_refuel_phase));
          return false;
        }
      }

      if (TextUtils.isEmpty(refuelAmountLitre.getText())) {
        refuelAmountLitre.setError(getString(R.string.title_please_input_field));
        return false;
      }

      if (TextUtils.isEmpty(refuelAmountMoney.getText())) {
        refuelAmountMoney.setError(getString(R.string.title_please_input_field));
        return false;
      }

      if (TextUtils.isEmpty(refuelObjectMileage.getText())) {
        refuelObjectMileage.setError(getString(R.string.title_please_input_field));
        return false;
      }

      // Mileage photo is required
      if (TextUtils.isEmpty(selectedPhotoMapper.get(1))) {
        // Only a photo chosen on this screen passes, since existing server photos are never in
        // selectedPhotoMapper and this rule runs only when creating.
        DialogUtils.showAlertDialog(this
            , getString(R.string.title_error)
            , getString(R.string.alert_please_select_photo_mileage));
        return false;
      }

      // Receipt slip photo is required
      if (TextUtils.isEmpty(selectedPhotoMapper.get(3))) {
        DialogUtils.showAlertDialog(this
            , getString(R.string.title_error)
            , getString(R.string.alert_please_select_photo_receipt_slip));
        return false;
      }
    } else if (currentMode == EDITOR_MODE_EDIT) {
      // An edit keeps the record's existing date, photos and selections, so only the three
      // required numbers are checked.
      if (TextUtils.isEmpty(refuelAmountLitre.getText())) {
        refuelAmountLitre.setError(getString(R.string.title_please_input_field));
        return false;
      }

      if (TextUtils.isEmpty(refuelAmountMoney.getText())) {
        refuelAmountMoney.setError(getString(R.string.title_please_input_field));
        return false;
      }

      if (TextUtils.isEmpty(refuelObjectMileage.getText())) {
        refuelObjectMileage.setError(getString(R.string.title_please_input_field));
        return false;
      }
    }
    return true;
  }

  /**
   * Shows the take-or-pick choice and remembers the slot; the chosen photo arrives later through
   * onActivityResult, which uses currentSelectedImageView to know where it goes.
   */
  private void addPhoto(ImageView view) {
    if (view != null) {
      photoChoiceDialog = new PhotoChoiceDialog(RefuelEditorActivity.this, photoChoiceListener);
      photoChoiceDialog.show();

      currentSelectedImageView = view;
    }
  }

  /**
   * Prefers a photo chosen on this screen over the record's server photo, so after a change the
   * new local file is shown; the viewer is opened with deletion turned off.
   */
  private void viewPhoto(ImageView view) {
    if (view != null) {
      int attachType = getPhotoAttachTypeFromImageViewId(view.getId());

      String tmpPhotoPath = null;

      if (selectedPhotoMapper.containsKey(attachType)) {
        tmpPhotoPath = selectedPhotoMapper.get(attachType);
      } else if (currentMode == EDITOR_MODE_EDIT && existsPhotoMapper.containsKey(attachType)) {
        tmpPhotoPath = existsPhotoMapper.get(attachType);
      }

      if (!TextUtils.isEmpty(tmpPhotoPath)) {
        Bundle args = new Bundle();
        args.putString("PHOTO_PATH", tmpPhotoPath);
        args.putBoolean("CAN_DELETE", false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PhotoViewDialogFragment fragment = PhotoViewDialogFragment.newInstance();
        fragment.setArguments(args);
        fragment.show(ft, "REFUEL_PHOTO_VIEW");
      }
    }
  }

  /**
   * The age of the cache is the current time minus the stored last-update time; 6 * 60 * 60 * 1000
   * gives 21,600,000 ms.
   */
  private void checkRefuelSelectData() {
    // Cached select data is reused for 6 hours
    boolean isNeedReload = DateUtils.getCurrentTimeInMillis() - SharedPreferenceUtils.getInstance().getLongPreferences("dev.ralvilin.SELECT_REFUEL_LAST_UPDATE") >= 6 * 60 * 60 * 1000L;

    // A reload is tried only when the cache is at least 6 hours old and the device is online.
    // Offline, a stale cache is still used.
    if (isNeedReload && AppUtils.isInternetAvailable(this)) {
      // Load data from API
      loadRefuelSelectData();
    } else {
      // Load from cache
      String gasStationList = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.SELECT_PACJOB_GAS_STATION");
      String refuelPhaseList = SharedPreferenceUtils.getInstance().getStringPreferences("dev.ralvilin.SELECT_REFUEL_PHASE");

      // Both lists must be cached; if either is missing, both are fetched again.
      if (TextUtils.isEmpty(gasStationList) || TextUtils.isEmpty(refuelPhaseList)) {
        // Load data from API
        loadRefuelSelectData();
      } else {
        // Check from JSON
        try {
          // A parse error is caught below and also leads to a fresh fetch, so a corrupt cache does
          // not stop the form from loading.
          List<PacJobGasStation> tmpPacJobGasStationList = JsonUtils.fromJsonToObjectList(RefuelEditorActivity.this, gasStationList, PacJobGasStation.class);
          List<PacJobRefuelPhase> tmpRefuelPhaseList = JsonUtils.fromJsonToObjectList(RefuelEditorActivity.this, refuelPhaseList, PacJobRefuelPhase.class);

          if (tmpPacJobGasStationList != null
              && tmpPacJobGasStationList.size() > 0
              && tmpRefuelPhaseList != null
              && tmpRefuelPhaseList.size() > 0) {
            // Do set data
            pacJobGasStationList.addAll(tmpPacJobGasStationList);
            // The form is filled from cache only when both parsed lists are non-empty.
            pacJobRefuelPhaseList.addAll(tmpRefuelPhaseList);
            checkAndDisplayExistData();
          } else {
            // Load data from API
            loadRefuelSelectData();
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Load data from API
          loadRefuelSelectData();
        }
      }
    }
  }

  /**
   * Fetches the station and phase lists with a progress dialog, caches each non-empty list as
   * JSON, and then fills the form. On an error or failure only an alert is shown, so the spinners
   * stay empty and the date dialog is not built.
   */
  private void loadRefuelSelectData() {
    DialogUtils.showProgressDialog(RefuelEditorActivity.this, null, getString(R.string.loading), false);
    ApiRequester.Request(ApiRequester.getService().getRefuelSelectData(), PacJobRefuelSelectData.class, new ResponseAsyncListener<PacJobRefuelSelectData>() {
      @Override
      public void OnSuccess(PacJobRefuelSelectData data) {
        DialogUtils.dismissProgressDialog();

        if (data != null) {
          if (data.getPacJobGasStationList() != null && data.getPacJobGasStationList().size() > 0) {
            // Each list is appended and cached only when the server returned at least one item.
            pacJobGasStationList.addAll(data.getPacJobGasStationList());
            SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.SELECT_PACJOB_GAS_STATION", JsonUtils.toJson(data.getPacJobGasStationList()));
          }

          if (data.getPacJobRefuelPhaseList() != null && data.getPacJobRefuelPhaseList().size() > 0) {
            pacJobRefuelPhaseList.addAll(data.getPacJobRefuelPhaseList());
            SharedPreferenceUtils.getInstance().setStringPreferences("dev.ralvilin.SELECT_REFUEL_PHASE", JsonUtils.toJson(data.getPacJobRefuelPhaseList()));
          }

          // The timestamp is written for any non-null response, even one with empty lists; an
          // empty list is not cached, so the next check finds it missing and fetches again.
          SharedPreferenceUtils.getInstance().setLongPreferences("dev.ralvilin.SELECT_REFUEL_LAST_UPDATE", DateUtils.getCurrentTimeInMillis());
        }

        // Prepare form data set
        checkAndDisplayExistData();
      }

      @Override
      public void OnError(String message) {
        DialogUtils.dismissProgressDialog();
        DialogUtils.showAlertDialog(RefuelEditorActivity.this
            , getString(R.string.title_error)
            , message);
      }

      @Override
      public void OnFailure(String message, Throwable t) {
        DialogUtils.dismissProgressDialog();
        DialogUtils.showAlertDialog(RefuelEditorActivity.this
            , getString(R.string.title_error)
            , message);
      }
    });
  }

  /**
   * The long-press menu offered once a slot holds a photo. The dialog is built once per instance,
   * and view remembers the pressed view so the menu's click handler knows which slot to act on.
   */
  private class OnLongClickExistsPhoto implements View.OnLongClickListener, DialogInterface.OnClickListener {
    private List<String> choiceList;
    private Map<Integer, String> choiceMapping;
    private AlertDialog choiceDialog;
    private View view;

    public OnLongClickExistsPhoto() {
      this.choiceList = new ArrayList<>();
      this.choiceMapping = new HashMap<>();

      this.choiceList.add(getString(R.string.title_view_photo));
      // size() - 1 is the index of the item just added, so position 0 maps to viewing and position
      // 1 to changing, matching the order of the list shown in the dialog.
      this.choiceMapping.put(this.choiceList.size() - 1, "PHOTO_VIEW");

      this.choiceList.add(getString(R.string.title_change_photo));
      this.choiceMapping.put(this.choiceList.size() - 1, "PHOTO_CHANGE");


      AlertDialog.Builder builder = new AlertDialog.Builder(RefuelEditorActivity.this, R.style.AppAlertDialog);
      builder.setAdapter(new ArrayAdapter<>(RefuelEditorActivity.this, android.R.layout.simple_list_item_1, choiceList), this);

      choiceDialog = builder.create();
    }

    @Override
    public boolean onLongClick(View v) {
      // Stored before the dialog is shown, because the dialog's click handler has no other
      // reference to the pressed view.
      view = v;
      choiceDialog.show();
      // Returning true consumes the long press, so the view's click listener does not also
      // run when the finger lifts.
      return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();

      // which is the position tapped in the list, turned into an action through choiceMapping.
      String choice = choiceMapping.get(which);
      switch (choice) {
        case "PHOTO_VIEW":
          if (view instanceof ImageView) {
            viewPhoto((ImageView) view);
          }
          break;
        case "PHOTO_CHANGE":
          if (view instanceof ImageView) {
            // Changing reuses the add flow, and the new photo replaces that slot's entry in
            // selectedPhotoMapper.
            addPhoto((ImageView) view);
          }
          break;
      }
    }
  }

  /**
   * The 1, 2 and 3 returned here are the keys of selectedPhotoMapper and existsPhotoMapper, the
   * attach types read from the record's attachments, and the cases of the upload switch; any other
   * view gives 0.
   */
  private int getPhotoAttachTypeFromImageViewId(int id) {
    int photoType = 0;

    switch (id) {
      case R.id.refuelPhotoMileage:
        photoType = 1;
        break;
      case R.id.refuelPhotoStationMonitor:
        photoType = 2;
        break;
      case R.id.refuelPhotoReceiptSlip:
        photoType = 3;
        break;
    }

    return photoType;
  }

  /**
   * A slot always uses the same temporary name, so a retake for that slot reuses its file name;
   * any other view gives null, which the display methods treat as nothing to save.
   */
  private String getPhotoTmpNameFromImageViewId(int id) {
    String tmpPhotoPath = null;
    switch (id) {
      case R.id.refuelPhotoMileage:
        tmpPhotoPath = "temp_photo_mileage";
        break;
      case R.id.refuelPhotoStationMonitor:
        tmpPhotoPath = "temp_photo_station_monitor";
        break;
      case R.id.refuelPhotoReceiptSlip:
        tmpPhotoPath = "temp_photo_receipt_slip";
        break;
    }

    return tmpPhotoPath;
  }

  /**
   * Opens the take-or-pick choice for the tapped slot; only ImageViews are handled.
   */
  private class OnClickAddPhoto extends OnOneClickListener {
    @Override
    public void onOneClick(View view) {
      if (view instanceof ImageView) {
        addPhoto((ImageView) view);
      }
    }
  }


  /**
   * Opens the photo viewer for the tapped slot, showing the new local photo or the existing server
   * one.
   */
  private class OnClickViewPhoto extends OnOneClickListener {
    @Override
    public void onOneClick(View view) {
      if (view instanceof ImageView) {
        viewPhoto((ImageView) view);
      }
    }
  }

  // Glide Callback
  class GlideRequestListener implements RequestListener<Drawable> {
    /**
     * The server attachment id for existing photos, or 0 for photos chosen on this screen.
     */
    private int attachId;

    public GlideRequestListener(int attachId) {
      this.attachId = attachId;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
      // Returning false lets Glide go on to show the error drawable set in glideRequestOptions.
      photoErrorId.put(this.attachId, true);
      return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
      // Returning false lets Glide put the loaded image into the target view as usual.
      return false;
    }
  }
}
