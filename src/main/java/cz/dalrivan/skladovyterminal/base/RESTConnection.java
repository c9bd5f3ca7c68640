/*
 * Builds, caches and exposes Retrofit services for the REST API, and declares every endpoint in
 * the nested interface. getService lazily calls initialize for the requested timeout kind and
 * stores the result in the services slot given by that kind's ordinal. initialize builds an OkHttp
 * client whose interceptor stamps headers from Globals on each request and copies a version header
 * back into Globals, then wires a Gson converter and Retrofit around it. login runs on the
 * short-timeout service and turns error bodies into exceptions. resetConnection empties the slots
 * so the next getService rebuilds from the current Globals.
 */
package cz.dalrivan.skladovyterminal.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.dalrivan.skladovyterminal.models.Models.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Class represents a connection to the REST API.
 */
public class RESTConnection {

    /**
     * Custom exception which is thrown when the server responded with BAD_CREDENTIALS.
     */
    public static class BadCredentialsException extends RuntimeException {
    }

    /**
     * Custom exception which is thrown when the server responded with Authorization: Error.
     */
    public static class AuthorizationErrorException extends RuntimeException {
    }

    /**
     * Clears the cached services, forcing the app to recreate the online connection on next request.
     */
    public static void resetConnection() {
        // Only the service slots are emptied; the static client keeps its last instance until the
        // next initialize replaces it. The next getService call rebuilds its slot, picking up a
        // changed Globals.API_URL or timeout values.
        for (int i = 0; i < services.length; i++) {
            services[i] = null;
        }
    }

    // constants for different timeout lengths
    public enum TimeoutLength {
        /**
         * Each constant's ordinal is its index in services: tlShort uses slot 0 and tlLong slot 1.
         */
        tlShort,
        tlLong
    }

    // request header constants
    private static final String HEADER_CurrentModuleCode = "ModuleCode";
    /**
     * Requested-Client-Version is only read from responses and is never sent; the other four names
     * are request headers added by the interceptor.
     */
    private static final String HEADER_RequestedClientVersion = "Requested-Client-Version";
    private static final String HEADER_LoggedUserID = "UserID";
    private static final String HEADER_DEVICEID = "DeviceID";
    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Holds whichever client initialize built last, so after the long-timeout service is created
     * it is the long-timeout client that getClient returns.
     */
    private static OkHttpClient client;
    /**
     * Indexed by TimeoutLength.ordinal(), so its length must match the number of enum constants,
     * or getService throws ArrayIndexOutOfBoundsException for a new constant.
     */
    private static REST_SkladTerm_API[] services = new REST_SkladTerm_API[2];
    public static int count;

    /**
     * Builds the short-timeout connection only when no client exists yet; otherwise it returns the
     * existing client, whichever timeout it was built with.
     */
    public static OkHttpClient getClient() {
        if (client == null)
            initialize(TimeoutLength.tlShort);
        return client;
    }


    /**
     * Defaults to the short timeout, which login also uses.
     */
    public static REST_SkladTerm_API getService() {
        return getService(TimeoutLength.tlShort);
    }

    /**
     * @return REST interface to the API.
     */
    public static REST_SkladTerm_API getService(TimeoutLength timeoutLength) {
        // A slot is built on first use and then reused until resetConnection clears it, so each
        // timeout kind has its own Retrofit instance and OkHttp client.
        if (services[timeoutLength.ordinal()] == null)
            initialize(timeoutLength);

        return services[timeoutLength.ordinal()];
    }

    /**
     * Creates the connection for the given timeout length. Is called automatically by getClient() and getService().
     */
    private static void initialize(TimeoutLength timeoutLength) {
        // custom OkHttp client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Runs on every call made through this client, so the Globals values below are read at
        // request time: a login or module change takes effect without rebuilding the service.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response;

                // add request headers
                Request.Builder request = chain.request().newBuilder();
                // addHeader appends rather than replaces, so a header already on the request stays
                // alongside. OkHttp rejects a null header value with an exception, so each of
                // these Globals fields must be non-null before any request.
                request.addHeader(HEADER_AUTHORIZATION, Globals.API_Authorization);
                request.addHeader(HEADER_DEVICEID, Globals.DeviceID);
                request.addHeader(HEADER_LoggedUserID, Globals.LoggedUser_ID);
                request.addHeader(HEADER_CurrentModuleCode, Globals.CurrentModuleCode);

                // executing the request, getting the response
                response = chain.proceed(request.build());

                // get response headers
                Globals.RequestedClientVersion = response.header(HEADER_RequestedClientVersion, "");

                // Globals.RequestedClientVersion is overwritten by each response, becoming an
                // empty string when the server omits the header, so it reflects the most recent
                // call. The response itself is passed on unread.
                return response;
            }
        });

        // timeout settings
        int timeoutSeconds = 15;
        // Falls back to 15 seconds when the matching Globals value is 0. Example:
        // ConnectionTimeout 0 and ConnectionTimeoutLong 60 give the short client 15 s and the long
        // client 60 s.
        if (timeoutLength == TimeoutLength.tlShort && Globals.ConnectionTimeout != 0)
            timeoutSeconds = Globals.ConnectionTimeout;
        if (timeoutLength == TimeoutLength.tlLong && Globals.ConnectionTimeoutLong != 0)
            timeoutSeconds = Globals.ConnectionTimeoutLong;
        // The chosen value limits connect, read and write separately, so a slow call can take
        // longer than timeoutSeconds in total.
        clientBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        clientBuilder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Replaces the shared client field, so building one timeout kind changes what getClient
        // returns.
        client = clientBuilder.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient parsing lets Gson accept JSON that strict parsing would reject, such as unquoted
        // names.
        gsonBuilder.setLenient();
        // Only the fields marked @Expose travel, so the rows' header back-references stay out.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // Dates are written and parsed with minute precision, so seconds are not carried in either
        // direction.
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm");
        Gson gson = gsonBuilder.create();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Read only here, so a changed API_URL applies only after resetConnection. Retrofit
        // requires the base URL to end with a slash, and each relative endpoint path such as login
        // is resolved against it.
        retrofitBuilder.baseUrl(Globals.API_URL);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofitBuilder.client(client);
        Retrofit retrofit = retrofitBuilder.build();

        // Stored in the slot matching this timeout kind; getService returns this instance until
        // the slot is cleared.
        services[timeoutLength.ordinal()] = retrofit.create(REST_SkladTerm_API.class);
    }

    /**
     * Creates credentials-holding object, posts to API and returns the response.
     *
     * @param Username The username.
     * @param Password The password.
     * @param Version  The version.
     * @return The response.
     */
    public static LoginResponse login(String Username, String Password, String Version) throws Exception {
        // The three values travel in the request body of the login endpoint.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.username = Username;
        loginRequest.password = Password;
        loginRequest.version = Version;
        // execute() sends the request synchronously and blocks the calling thread until the
        // response arrives or the short timeout expires; I/O failures propagate as IOException.
        retrofit2.Response<LoginResponse> response = RESTConnection.getService().login(loginRequest).execute();
        if (response.isSuccessful())
            return response.body();
        else {
            // Reading the error body as a string consumes it. BAD_CREDENTIALS is checked before
            // Authorization: Error, so a message containing both raises BadCredentialsException.
            // Any other message is thrown as a plain RuntimeException carrying the raw text.
            String message = response.errorBody().string();
            if (message.contains("BAD_CREDENTIALS"))
                throw new RESTConnection.BadCredentialsException();
            else if (message.contains("Authorization: Error"))
                throw new RESTConnection.AuthorizationErrorException();
            else
                throw new RuntimeException(message);
        }
    }


    /**
     * The interface to the REST API.
     */
    public interface REST_SkladTerm_API {
        /**
         * Each method returns an unexecuted Call that the caller runs with execute or enqueue.
         * Path values are percent-encoded into the URL, non-String values are converted with
         * toString, and Retrofit throws IllegalArgumentException for a null path value.
         */
        @POST("login")
        Call<LoginResponse> login(@Body LoginRequest loginRequest);

        @POST("logout")
        Call<PlainResponse> logout();

        @GET("isStoreLogistic/{ID}")
        Call<PlainResponse> isStoreLogistic(@Path("ID") String ID);

        @GET("locationInfo/{LocationIdentification}")
        Call<LocationInfoHeader> locationInfo(@Path("LocationIdentification") String LocationIdentification);

        @GET("firmInfo/{Firm_ID}")
        Call<FirmInfoHeader> firmInfo(@Path("Firm_ID") String Firm_ID);

        @GET("postProviderInfo/{PostProvider_ID}")
        Call<PostProviderInfoHeader> postProviderInfo(@Path("PostProvider_ID") String PostProvider_ID);

        @GET("packageInfo/{PostProvider_ID}/{PostNumber}")
        Call<PackageInfoHeader> packageInfo(@Path("PostProvider_ID") String PostProvider_ID, @Path("PostNumber") String PostNumber);

        @GET("storeInfo/{Store_ID}")
        Call<StoreInfoHeader> storeInfo(@Path("Store_ID") String Store_ID);

        /**
         * The two storePositionInfo overloads differ only by the extra StoreCard_ID segment, so
         * the server gets a two- or three-segment URL depending on which one is called.
         */
        @GET("storePositionInfo/{StorePosition_ID}/{ExtendedInfo}")
        Call<StorePositionInfoHeader> storePositionInfo(@Path("StorePosition_ID") String StorePosition_ID, @Path("ExtendedInfo") String ExtendedInfo);

        @GET("storePositionInfo/{StorePosition_ID}/{ExtendedInfo}/{StoreCard_ID}")
        Call<StorePositionInfoHeader> storePositionInfo(@Path("StorePosition_ID") String StorePosition_ID, @Path("ExtendedInfo") String ExtendedInfo, @Path("StoreCard_ID") String StoreCard_ID);

        @GET("storePositionInfo2/{StorePosition_ID}/{dip_ID}")
        Call<StorePositionInfoHeader> storePositionInfo2(@Path("StorePosition_ID") String StorePosition_ID, @Path("dip_ID") String dip_ID);

        @GET("auxStorePositionInfo/{Store_ID}")
        Call<StorePositionInfoHeader> auxStorePositionInfo(@Path("Store_ID") String Store_ID);

        @GET("storeCardInfo/{Module}/{StoreCardIdentification}/{StoreCardIsId}/{ExtendedInfo}")
        Call<StoreCardInfoHeader> storeCardInfo(@Path("Module") String Module, @Path("StoreCardIdentification") String StoreCardIdentification, @Path("StoreCardIsId") String StoreCardIsId, @Path("ExtendedInfo") String ExtendedInfo);

        /**
         * One overload selects a batch by a single ID segment, the other by name plus StoreCard_ID
         * in two segments.
         */
        @GET("storeBatchInfo/{StoreBatch_ID}")
        Call<StoreBatchInfoHeader> storeBatchInfo(@Path("StoreBatch_ID") String StoreBatch_ID);

        @GET("storeBatchInfo/{StoreBatchName}/{StoreCard_ID}")
        Call<StoreBatchInfoHeader> storeBatchInfo(@Path("StoreBatchName") String StoreBatchName, @Path("StoreCard_ID") String StoreCard_ID);

        @GET("parseBarcodeForRow/{Barcode}/{SupportSpecial}/{Is2D}")
        Call<BarcodeForRow> parseBarcodeForRow(@Path("Barcode") String Barcode, @Path("SupportSpecial") String SupportSpecial, @Path("Is2D") String Is2D);

        /**
         * Retrofit binds path values by name, not by argument order: EnteredQuantity is passed
         * fourth but fills the fifth URL segment, and QuantityDifference fills the fourth. The
         * BigDecimal goes into the URL through toString.
         */
        @GET("availableQuantity/{Store_ID}/{StoreCard_ID}/{StoreDocument2_ID}/{QuantityDifference}/{EnteredQuantity}/{StoreBatch_ID}/{StorePosition_ID}")
        Call<AvailableQuantity> availableQuantity(@Path("Store_ID") String Store_ID, @Path("StoreCard_ID") String StoreCard_ID, @Path("StoreDocument2_ID") String StoreDocument2_ID,
                                                  @Path("EnteredQuantity") BigDecimal EnteredQuantity, @Path("QuantityDifference") int QuantityDifference, @Path("StoreBatch_ID") String StoreBatch_ID,
                                                  @Path("StorePosition_ID") String StorePosition_ID);

        @GET("getAsperaAvailableQuantityInFirmPlan/{Firm_ID}/{StoreCard_ID}")
        Call<AvailableQuantity> getAsperaAvailableQuantityInFirmPlan(@Path("Firm_ID") String Firm_ID, @Path("StoreCard_ID") String StoreCard_ID);

        @GET("getSumQuantityForStoreCardAndStoreDocument/{StoreCard_ID}/{StoreDocument_ID}")
        Call<AvailableQuantity> getSumQuantityForStoreCardAndStoreDocument(@Path("StoreCard_ID") String StoreCard_ID, @Path("StoreDocument_ID") String StoreDocument_ID);

        @GET("storeCardPicture/{StoreCard_ID}")
        Call<Picture> storeCardPicture(@Path("StoreCard_ID") String StoreCard_ID);

        /**
         * The search text is a path segment, so it is percent-encoded; spaces, for instance, do
         * not split the URL.
         */
        @GET("listFirms/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listFirms(@Path("Search") String Search);

        @GET("listPostProviders/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listPostProviders(@Path("Search") String Search);

        @GET("listStores/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStores(@Path("Search") String Search);

        @GET("listStoreCards/{Module}/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStoreCards(@Path("Module") String Module, @Path("Search") String Search);

        @GET("listStoreCardsForInv/{ID}/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStoreCardsForInv(@Path("ID") String ID, @Path("Search") String Search);

        @GET("listStorePositions/{Store_ID}/{StoreCard_ID}/{StoreBatch_ID}/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStorePositions(@Path("Store_ID") String Store_ID, @Path("StoreCard_ID") String StoreCard_ID, @Path("StoreBatch_ID") String StoreBatch_ID, @Path("Search") String Search);

        @GET("listStorePositionsInv/{ID}/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStorePositionsInv(@Path("ID") String ID, @Path("Search") String Search);

        @GET("listStoreBatches/{StoreCard_ID}/{Store_ID}/{StorePosition_ID}/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listStoreBatches(@Path("StoreCard_ID") String StoreCard_ID, @Path("Store_ID") String Store_ID, @Path("StorePosition_ID") String StorePosition_ID, @Path("Search") String Search);

        @GET("getStoreDocumentRow/{StoreDocument2_ID}")
        Call<ArrayList<DocDetailRow>> getStoreDocumentRow(@Path("StoreDocument2_ID") String StoreDocument2_ID);

        @GET("getIvarStoreDocumentRow/{StoreDocument2_ID}")
        Call<ArrayList<DocDetailRow>> getIvarStoreDocumentRow(@Path("StoreDocument2_ID") String StoreDocument2_ID);

        @GET("gerIvarCheckEan/{EAN}")
        Call<PlainResponse> gerIvarCheckEan(@Path("EAN") String EAN);

        @GET("getStoreBatchesByEAN/{EAN}")
        Call<ArrayList<PlainResponse>> getStoreBatchesByEAN(@Path("EAN") String EAN);

        @GET("getIvarUnits/{StoreCard_ID}")
        Call<IvarProductInformationHeader> getIvarUnits(@Path("StoreCard_ID") String StoreCard_ID);

        @POST("putIvarUnitsSave/{StoreCard_ID}")
        Call<PlainResponse> putIvarUnitsSave(@Path("StoreCard_ID") String StoreCard_ID, @Body IvarProductInformationUnit ivarProductInformationUnit);

        @GET("listDocQueue/{DocType}/{Search}")
        Call<ArrayList<QueueDoc>> listDocQueue(@Path("DocType") String DocType, @Path("Search") String Search);

        @GET("listPartialInvProtocols/{Search}")
        Call<ArrayList<QueueDoc>> listPartialInvProtocols(@Path("Search") String Search);

        @GET("listMainInvProtocols/{Search}")
        Call<ArrayList<QueueDoc>> listMainInvProtocols(@Path("Search") String Search);

        @POST("putPartialInvProtocolDocDetailStartPicking/{ID}")
        Call<DocDetail> putPartialInvProtocolDocDetailStartPicking(@Path("ID") String ID);

        @POST("putMainInvProtocolDocDetailStartPicking/{ID}")
        Call<DocDetail> putMainInvProtocolDocDetailStartPicking(@Path("ID") String ID);

        /**
         * With the Gson converter, a String body is written as a quoted JSON string literal, not
         * as raw text.
         */
        @POST("prepareReceiptCardDocQueueTest")
        Call<PlainResponse> prepareReceiptCardDocQueueTest(@Body String valueString);

        @POST("receiptCardWithoutDocTest")
        Call<PlainResponse> receiptCardWithoutDocTest(@Body JSONObject body);

        @POST("putSaveCompletation")
        Call<PlainResponse> putSaveCompletation(@Body DocDetail docDetail);

        @POST("putPartialInvProtocolDocDetailStopPicking/{ID}")
        Call<PlainResponse> putPartialInvProtocolDocDetailStopPicking(@Path("ID") String ID, @Body DocDetail docDetail);

        /**
         * The server path is saveInventorizationFree even though the method name follows the
         * StopPicking pattern.
         */
        @POST("saveInventorizationFree")
        Call<PlainResponse> putMainInvProtocolDocDetailStopPicking(@Body DocDetail docDetail);

        @POST("putQueueDocDetailStartPicking/{ID}")
        Call<DocDetail> putQueueDocDetailStartPicking(@Path("ID") String ID);

        @POST("putQueueDocDetailStopPicking/{ID}")
        Call<PlainResponse> putQueueDocDetailStopPicking(@Path("ID") String ID, @Body DocDetail docDetail);

        /**
         * Inv is an int, so the last segment is its decimal text, for example 1.
         */
        @POST("putQueueDocDetailCancelPicking/{ID}/{TemporaryStorageID}/{Inv}")
        Call<PlainResponse> putQueueDocDetailCancelPicking(@Path("ID") String ID, @Path("TemporaryStorageID") String TemporaryStorageID, @Path("Inv") int Inv);

        @GET("listIvarRemovalListsQueue")
        Call<ArrayList<QueueDoc>> listIvarRemovalListsQueue();

        @GET("listIvarPackingQueue")
        Call<ArrayList<QueueDoc>> listIvarPackingQueue();

        @GET("listIvarMacrocardProductionQueue")
        Call<ArrayList<QueueDoc>> listIvarMacrocardProductionQueue();

        @POST("putIvarRemovalListsStart/{ID}")
        Call<DocDetail> putIvarRemovalListsStart(@Path("ID") String ID);

        @POST("putIvarRemovalListsSave/{ID}")
        Call<PlainResponse> putIvarRemovalListsSave(@Path("ID") String ID, @Body DocDetail docDetail);

        @POST("putIvarRemovalListsCancel/{ID}/{TemporaryStorageID}")
        Call<PlainResponse> putIvarRemovalListsCancel(@Path("ID") String ID, @Path("TemporaryStorageID") String TemporaryStorageID);

        @POST("putIvarPackingStart/{ID}/{ModuleName}")
        Call<DocDetail> putIvarPackingStart(@Path("ID") String ID, @Path("ModuleName") String ModuleName);

        @POST("putIvarPackingSave/{ID}")
        Call<PlainResponse> putIvarPackingSave(@Path("ID") String ID, @Body DocDetail docDetail);

        @POST("putIvarPackingCancel/{ID}/{TemporaryStorageID}")
        Call<PlainResponse> putIvarPackingCancel(@Path("ID") String ID, @Path("TemporaryStorageID") String TemporaryStorageID);

        @POST("putIvarMacrocardProductionStart/{ID}/{ModuleName}")
        Call<DocDetail> putIvarMacrocardProductionStart(@Path("ID") String ID, @Path("ModuleName") String ModuleName);

        @POST("putIvarMacrocardProductionSave/{ID}")
        Call<PlainResponse> putIvarMacrocardProductionSave(@Path("ID") String ID, @Body DocDetail docDetail);

        @POST("putIvarMacrocardProductionCancel/{ID}/{TemporaryStorageID}")
        Call<PlainResponse> putIvarMacrocardProductionCancel(@Path("ID") String ID, @Path("TemporaryStorageID") String TemporaryStorageID);

        /**
         * Ration and BeginningOfPath are ints rendered as decimal text in the URL.
         */
        @POST("dobrovskyDispatchPickupStart/{Ration}/{BeginningOfPath}/{UserStore_ID}")
        Call<DocDetail> dobrovskyDispatchPickupStart(@Path("Ration") int Ration, @Path("BeginningOfPath") int BeginningOfPath, @Path("UserStore_ID") String UserStore_ID);

        @POST("dobrovskyDispatchPickupStop/{ID}")
        Call<PlainResponse> dobrovskyDispatchPickupStop(@Path("ID") String ID, @Body DocDetail docDetail);

        @GET("dobrovskyReleaseKARDEX/{ID}/{IDType}")
        Call<PlainResponse> dobrovskyReleaseKARDEX(@Path("ID") String ID, @Path("IDType") int IDType);

        @POST("dobrovskyPackingShopStart/{Eshop_Number}")
        Call<DocDetail> dobrovskyPackingShopStart(@Path("Eshop_Number") String Eshop_Number);

        @POST("dobrovskyPackingShopStop")
        Call<PlainResponse> dobrovskyPackingShopStop(@Body DocDetail docDetail);

        @GET("defaultSearchString/{DocType}/{User_ID}")
        Call<PlainResponse> defaultSearchString(@Path("DocType") String DocType, @Path("User_ID") String User_ID);

        @GET("dobrovskyGetRecommendedPosition/{StoreCard_ID}/{Store_ID}/{Doc_ID}/{Quantity}")
        Call<PlainResponse> dobrovskyGetRecommendedPosition(@Path("StoreCard_ID") String StoreCard_ID, @Path("Store_ID") String Store_ID, @Path("Doc_ID") String Doc_ID, @Path("Quantity") int Quantity);

        @GET("getTransferWholePositionContentsAllowed/{StorePositionFrom_ID}")
        Call<PlainResponse> getTransferWholePositionContentsAllowed(@Path("StorePositionFrom_ID") String StorePositionFrom_ID);

        @GET("idlingResourceTest/{seconds}")
        Call<PlainResponse> idlingResourceTest(@Path("seconds") int seconds);

        /**
         * This overload puts a fixed literal segment where the other overload puts
         * StoreDocument_ID, so both hit the same server route shape.
         */
        @GET("getCartonPalletInfo/{CartonPalletCode}/0000000000/{CartonCode}")
        Call<IvarCartonPalletInfo> getCartonPalletInfo(@Path("CartonPalletCode") String CartonPalletCode, @Path("CartonCode") String CartonCode);

        @GET("getCartonPalletInfo/{CartonPalletCode}/{StoreDocument_ID}/{CartonCode}")
        Call<IvarCartonPalletInfo> getCartonPalletInfo(@Path("CartonPalletCode") String CartonPalletCode, @Path("StoreDocument_ID") String StoreDocument_ID, @Path("CartonCode") String CartonCode);

        @GET("listLocations/{Search}")
        Call<ArrayList<RollSelectionListViewRow>> listLocations(@Path("Search") String Search);

        /**
         * tempStorageDelete and tempStorageUpdate post to the same route and differ only in the
         * fixed final segment.
         */
        @POST("temporaryStorage/{id}/A")
        Call<TemporaryStorage> tempStorageDelete(@Body TemporaryStorage temporaryStorage, @Path("id") int id);

        @POST("temporaryStorage/{id}/N")
        Call<TemporaryStorage> tempStorageUpdate(@Body TemporaryStorage temporaryStorage, @Path("id") int id);

        /**
         * Load and save share one URL pattern; only the HTTP method differs, GET reading and PUT
         * writing the body.
         */
        @GET("temporaryStorage/{DataType}/{User_ID}")
        Call<TemporaryStorage> tempStorageLoad(@Path("DataType") String DataType, @Path("User_ID") String User_ID);

        @PUT("temporaryStorage/{DataType}/{User_ID}")
        Call<TemporaryStorage> tempStorageSave(@Body TemporaryStorage temporaryStorage, @Path("DataType") String DataType, @Path("User_ID") String User_ID);

        @POST("putReceiptCardStopPicking/{ID}")
        Call<PlainResponse> putReceiptCardStopPicking(@Path("ID") String ID, @Body DocDetail docDetail);

        @POST("putTransferStopPicking/{ID}")
        Call<PlainResponse> putTransferStopPicking(@Path("ID") String ID, @Body DocDetail docDetail);

        @POST("putTransferWithoutDocStopPicking")
        Call<PlainResponse> putTransferWithoutDocStopPicking(@Body DocDetail docDetail);

        @POST("removeWorkInProgress/{UserId}/{Scenario}")
        Call<PlainResponse> removeWorkInProgress(@Path("UserId") String UserId, @Path("Scenario") String Scenario);

        @POST("putDobrovskyTransferBetweenLocations")
        Call<PlainResponse> putDobrovskyTransferBetweenLocations(@Body DocDetail docDetail);

        @GET("storeCardInfoPositions/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}")
        Call<StoreCardInfoPositionsHeader> storeCardInfoPositions(@Path("StoreCardIdentification") String StoreCardIdentification, @Path("StoreCardIsId") String StoreCardIsId, @Path("Store_ID") String Store_ID);

        @GET("storeCardInfoLocations/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}")
        Call<StoreCardInfoPositionsHeader> storeCardInfoLocations(@Path("StoreCardIdentification") String StoreCardIdentification, @Path("StoreCardIsId") String StoreCardIsId, @Path("Store_ID") String Store_ID);

        @GET("storeCardInfoShops/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}")
        Call<DobrovskyStoreCardInfo> storeCardInfoShops(@Path("StoreCardIdentification") String StoreCardIdentification, @Path("StoreCardIsId") String StoreCardIsId, @Path("Store_ID") String Store_ID);

        /**
         * The path name docId, not the parameter name taskId, decides which segment is filled. The
         * result code is sent as a quoted JSON string body.
         */
        @POST("checkResult/{docId}")
        Call<PlainResponse> checkResult(@Path("docId") String taskId, @Body String resultCode);

        @GET("getAuxField")
        Call<PlainResponse> getAuxField();

        @POST("putReceivedOrdersWithoutDocStopPicking/{DocumentType}")
        Call<PlainResponse> putReceivedOrdersWithoutDocStopPicking(@Path("DocumentType") String DocumentType, @Body DocDetail doc);

        @POST("putBillOfDeliveryStopPicking/{ID}")
        Call<PlainResponse> putBillOfDeliveryStopPicking(@Path("ID") String ID, @Body DocDetail doc);

        @POST("putAsperaBillOfDeliveryWithoutDocStopPicking")
        Call<PlainResponse> putAsperaBillOfDeliveryWithoutDocStopPicking(@Body DocDetail doc);

        @POST("putRokaBillOfDeliveryWithoutDocStopPicking")
        Call<PlainResponse> putRokaBillOfDeliveryWithoutDocStopPicking(@Body DocDetail doc);

        @POST("putReceiptCardWithoutDocStopPicking/{DocumentType}")
        Call<PlainResponse> putReceiptCardWithoutDocStopPicking(@Path("DocumentType") String DocumentType, @Body DocDetail doc);

        @POST("putBillOfDeliveryWithoutDocStopPicking/{DocumentType}")
        Call<PlainResponse> putBillOfDeliveryWithoutDocStopPicking(@Path("DocumentType") String DocumentType, @Body DocDetail doc);

        @POST("putDobrovskyInputWithoutDocStopPicking/{PurchaseType}")
        Call<PlainResponse> putDobrovskyInputWithoutDocStopPicking(@Path("PurchaseType") int PurchaseType, @Body DocDetail docDetail);

        @POST("putDobrovskyInputQueueDocStopPicking/{ID}")
        Call<PlainResponse> putDobrovskyInputQueueDocStopPicking(@Path("ID") String ID, @Body DocDetail docDetail);

        /**
         * The Boolean is rendered as true or false in the URL.
         */
        @POST("putRokaCreateFAVOrPP/{ID}/{Firm_ID}/{isFav}")
        Call<PlainResponse> putRokaCreateFAVOrPP(@Path("ID") String ID, @Path("Firm_ID") String Firm_ID, @Path("isFav") Boolean isFav);

        @POST("saveTransferBetweenPositions")
        Call<PlainResponse> saveTransferBetweenPositions(@Body DocDetail docDetail);

        @POST("putPackageShipping")
        Call<PlainResponse> putPackageShipping(@Body DocDetail docDetail);

        @POST("putNewStoreBatch")
        Call<StoreBatchInfoHeader> putNewStoreBatch(@Body StoreBatchInfoHeader data);

        @POST("putOrdersRequestsWithoutDocStopPicking")
        Call<PlainResponse> putOrdersRequestsWithoutDocStopPicking(@Body DocDetail doc);

        /**
         * The URL order is StoreDocument2_ID, LogStorePosition_ID, Quantity, changeRequestID,
         * while the arguments put quantity second; binding is by path name.
         */
        @POST("putIvarChangePosition/{StoreDocument2_ID}/{LogStorePosition_ID}/{Quantity}/{changeRequestID}")
        Call<DocDetail> putIvarChangePosition(@Path("StoreDocument2_ID") String StoreDocument2_ID, @Path("Quantity") BigDecimal quantity, @Path("LogStorePosition_ID") String LogStorePosition_ID, @Path("changeRequestID") String changeRequestID);

        @GET("dobrovskyCallKARDEXMostEmpty/{KARDEXNumber}")
        Call<PlainResponse> dobrovskyCallKARDEXMostEmpty(@Path("KARDEXNumber") int KARDEXNumber);

        @POST("dobrovskyCallKARDEXBatch")
        Call<PlainResponse> dobrovskyCallKARDEXBatch(@Body KARDEXPositionList KARDEXPositionList);

        @POST("putTransferWholePositionContents")
        Call<PlainResponse> putTransferWholePositionContents(@Body DocDetail doc);

        @POST("putDobrovskyPositionInventoryStopPicking")
        Call<PlainResponse> putDobrovskyPositionInventoryStopPicking(@Body DocDetail doc);

        @POST("putDobrovskyRefundFromStoreStopPicking")
        Call<PlainResponse> putDobrovskyRefundFromStoreStopPicking(@Body DocDetail doc);

        /**
         * Posts a list of batches and returns the list in the response body as parsed by Gson.
         */
        @POST("putNewStoreBatches")
        Call<StoreBatchListInfoHeaders> putNewStoreBatches(@Body StoreBatchListInfoHeaders Batches);
    }
}
