/*
 * Wraps server-side temporary storage of a document as a numeric id plus a JSON string. Save,
 * Update, Load and Delete each build one request through the shared REST service and enqueue it
 * with the caller's callback, so results arrive asynchronously. Deserialize turns the stored
 * string back into a typed object. Payloads are written and read with one lazily built Gson that
 * keeps only @Expose fields.
 */
package cz.dalrivan.skladovyterminal.base;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import retrofit2.Call;
import retrofit2.Callback;

public class TemporaryStorage {
    @Expose
    public int id;
    @Expose
    public String data;

    private static Gson gson;

    private TemporaryStorage(int _id, String _data)
    {
        id = _id;
        data = _data;
    }


    /**
     * Only the id matters for a delete, so the data is sent empty.
     */
    public static void Delete(int id, Callback<TemporaryStorage> callback) {
        TemporaryStorage tempStorage = new TemporaryStorage(id, "");
        Call<TemporaryStorage> responseCall = RESTConnection.getService().tempStorageDelete(tempStorage, id);
        responseCall.enqueue(callback);
    }

    /**
     * Returns null if parsing throws; the error and the raw data are logged to Crashlytics instead
     * of being rethrown.
     */
    public static <T> T Deserialize(TemporaryStorage tempStorage, Class<T> cls) {
        try {
            return getGson().fromJson(tempStorage.data, cls);
        } catch (Throwable e) {
            Crashlytics.log(String.format("Chyba p\u0159i deserializaci:\n%1$s\n%2$s", e.toString(), tempStorage.data));
            Crashlytics.logException(e);
        }
        return null;
    }

    public static void Load(String fromVersion, Callback<TemporaryStorage> callback)
    {
        Call<TemporaryStorage> responseCall = RESTConnection.getService().tempStorageLoad(fromVersion, Globals.LoggedUser_ID);
        responseCall.enqueue(callback);
    }

    /**
     * Id 0 marks a new record; the server's answer reaches the callback.
     */
    public static <T> void Save(T docHeader, String userName, Callback<TemporaryStorage> callback) {
        String data = getGson().toJson(docHeader, docHeader.getClass());

        TemporaryStorage tempStorage = new TemporaryStorage(0, data);
        Call<TemporaryStorage> responseCall = RESTConnection.getService().tempStorageSave(tempStorage, userName, Globals.LoggedUser_ID);
        responseCall.enqueue(callback);
    }

    public static <T> void Update(T docHeader, int id, Callback<TemporaryStorage> callback) {
        String data = getGson().toJson(docHeader, docHeader.getClass());

        TemporaryStorage tempStorage = new TemporaryStorage(id, data);
        Call<TemporaryStorage> responseCall = RESTConnection.getService().tempStorageUpdate(tempStorage, id);
        responseCall.enqueue(callback);
    }


    private static Gson getGson() {
        if(gson == null) {
            GsonBuilder b = new GsonBuilder();
            b.serializeNulls();
            b.excludeFieldsWithoutExposeAnnotation();

            gson = b.create();
        }
        return gson;
    }

}
