/*
 * Wraps a Retrofit Call and passes every operation to it unchanged, except that each enqueue first
 * increments the shared RESTConnection.count.
 */
package cz.dalrivan.skladovyterminal.base;

import okhttp3.Request;

import java.io.IOException;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomCall<T> implements Call<T> {
    private Executor executor;
    private Call<T> call;

    /**
     * The executor is only stored so clone can give it to the new wrapper.
     */
    public CustomCall(Call<T> call, Executor executor) {
        this.call = call;
        this.executor = executor;
    }

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    public Call<T> clone() {
        // The copy wraps the delegate's clone, so its enqueue is counted as well.
        return new CustomCall<>(call.clone(), executor);
    }

    @Override
    public void enqueue(Callback<T> callback) {
        // Only asynchronous enqueue is counted; execute() passes through without touching the
        // counter.
        RESTConnection.count++;

        call.enqueue(callback);
    }

    @Override
    public Response<T> execute() throws IOException {
        return call.execute();
    }

    @Override
    public boolean isCanceled() {
        return call.isCanceled();
    }

    @Override
    public boolean isExecuted() {
        return call.isExecuted();
    }

    @Override
    public Request request() {
        return call.request();
    }
}
