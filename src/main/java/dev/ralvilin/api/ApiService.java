/*
 * Declares the four refuel endpoints as Retrofit methods; ApiRequester.getService builds the
 * implementation and Request runs each returned Call. Every reply is read as the ObjectResponse
 * envelope, and the caller decides the data's type.
 */
package dev.ralvilin.api;

import dev.ralvilin.api.model.response.ObjectResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * The refuel calls of the API server. Parameters follow the order RefuelEditorActivity passes
 * them; a null photo part is left out of the form, so only newly chosen photos are uploaded.
 */
public interface ApiService {
    /**
     * The paths have no leading slash, so Retrofit appends them to the base URL's own path; {id}
     * is filled in from the argument.
     */
    @GET("api/refuel/detail/{id}")
    Call<ObjectResponse> getRefuelDetailById(@Path("id") int id);

    /**
     * Takes no arguments: one GET returns the lists for both of the editor's spinners.
     */
    @GET("api/refuel/select-data")
    Call<ObjectResponse> getRefuelSelectData();

    @Multipart
    @POST("api/refuel/create")
    Call<ObjectResponse> createRefuel(@Part("user_id") RequestBody userId,
                                      @Part("amount_litre") RequestBody amountLitre,
                                      @Part("amount_money") RequestBody amountMoney,
                                      @Part("object_mileage") RequestBody objectMileage,
                                      @Part("remark") RequestBody remark,
                                      @Part("tax_no") RequestBody taxNo,
                                      @Part("refuel_date") RequestBody refuelDate,
                                      @Part("gas_station_id") RequestBody gasStationId,
                                      @Part("gas_station_value") RequestBody gasStationValue,
                                      @Part("refuel_phase_id") RequestBody refuelPhaseId,
                                      @Part MultipartBody.Part photoMileage,
                                      @Part MultipartBody.Part photoStationMonitor,
                                      @Part MultipartBody.Part photoReceiptSlip,
                                      @Part("location") RequestBody location);

    /**
     * Repeats create's fields with the record id second and no location part; a photo passed as
     * null sends no file for that slot.
     */
    @Multipart
    @POST("api/refuel/update")
    Call<ObjectResponse> updateRefuel(@Part("user_id") RequestBody userId,
                                      @Part("id") RequestBody id,
                                      @Part("amount_litre") RequestBody amountLitre,
                                      @Part("amount_money") RequestBody amountMoney,
                                      @Part("object_mileage") RequestBody objectMileage,
                                      @Part("remark") RequestBody remark,
                                      @Part("tax_no") RequestBody taxNo,
                                      @Part("refuel_date") RequestBody refuelDate,
                                      @Part("gas_station_id") RequestBody gasStationId,
                                      @Part("gas_station_value") RequestBody gasStationValue,
                                      @Part("refuel_phase_id") RequestBody refuelPhaseId,
                                      @Part MultipartBody.Part photoMileage,
                                      @Part MultipartBody.Part photoStationMonitor,
                                      @Part MultipartBody.Part photoReceiptSlip);
}
