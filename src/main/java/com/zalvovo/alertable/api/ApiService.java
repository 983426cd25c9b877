/*
 * Declares the Retrofit endpoints that ApiManager turns into a proxy, and each method returns an
 * unexecuted Call that the caller runs with execute or enqueue. Relative paths resolve against the
 * base URL set in ApiManager. The alert feed, area maps and roaming feed use absolute URLs, and
 * the @Url methods take a full address at call time, so those requests ignore the base URL.
 * Form-encoded posts send their fields as key=value pairs, while @Body objects are serialized to
 * JSON by the Moshi converter.
 */
package com.zalvovo.alertable.api;

import com.zalvovo.alertable.api.model.AlertCriteriaResponse;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.DeviceAreasBody;
import com.zalvovo.alertable.api.model.GeocodeResponseItem;
import com.zalvovo.alertable.api.model.LocationDataUpdatesResponse;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.api.model.PrefRequest;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * Sends id, old_id and type as a form body; Retrofit leaves out any field whose argument is
     * null.
     */
    @POST("register/")
    @FormUrlEncoded
    Call<ResponseBody> registerDevice(@Field("id") String id, @Field("old_id") String oldId, @Field("type") String type);

    @POST("location/")
    Call<LocationResponse> saveLocation(@Body LocationRequest request);

    @POST("pref/")
    Call<ResponseBody> savePrefs(@Body PrefRequest request);

    /**
     * The registration id goes in the query string as reg_id, while the areas go as the JSON body.
     */
    @POST("device_areas/")
    Call<ResponseBody> postDeviceAreas(@Query("reg_id") String id, @Body DeviceAreasBody request);


    /**
     * A null argument drops its query parameter, so callers pass only the filters they need.
     */
    @GET("geocode_lookup/")
    Call<List<GeocodeResponseItem>> geocodePoint(@Query("regid") String id, @Query("center") String centerCoords, @Query("radius") String radius, @Query("bounds") String bounds, @Query("name") String name, @Query("result-level") String resultLevel);

    /**
     * Same endpoint, with each map entry added as a query parameter after regid; Retrofit rejects
     * a map with a null key or value.
     */
    @GET("geocode_lookup/")
    Call<List<GeocodeResponseItem>> geocodePoint(@Query("regid") String id, @QueryMap Map<String, String> params);


    @GET("https://feeds.warnhub.example/mobile/v2/feed.json")
    Call<AlertsResponse> getAlerts();

    /**
     * The int geocode fills the file name, e.g. 123 requests areas/123.json.
     */
    @GET("https://maps.warnhub.example/mobile/v2/areas/{geocode}.json")
    Call<AreaResponse> getArea(@Path("geocode") int geocode);

    @GET("https://test.qa-host.example/test/feed.json")
    Call<AlertsResponse> getRoamingAlerts();

    /**
     * The full URL is supplied per call; if a relative value is passed, it still resolves against
     * the base URL.
     */
    @GET
    Call<List<AlertCriteriaResponse.AlertCriteria>> getAlertCriteriaEn(@Url String url);

    @GET
    Call<List<AlertCriteriaResponse.AlertCriteria>> getAlertCriteriaFr(@Url String url);

    @GET
    Call<List<LocationDataUpdatesResponse.LocationDataUpdates>> getLocationDataUpdates(@Url String url);

    @GET
    Call<CapResponse> getCap(@Url String urlCAP);

    @GET
    Call<ResponseBody> receiptRequest(@Url String urlReceipt);

    @FormUrlEncoded
    @POST("welcome/")
    Call<ResponseBody> sendWelcomeNotification(@Field("id") String id);

    /**
     * Both fields, id and alert_id, are sent as a form body.
     */
    @FormUrlEncoded
    @POST("receipt/")
    Call<ResponseBody> logNotificationReceipt(@Field("id") String id, @Field("alert_id") String alertId);

}
