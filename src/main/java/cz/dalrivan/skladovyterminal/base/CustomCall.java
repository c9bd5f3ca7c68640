package cz.dalrivan.skladovyterminal.base;

import c.a0;

import java.io.IOException;
import java.util.concurrent.Executor;

import retrofit2.b_2;
import retrofit2.d_2;
import retrofit2.l;

/**
 * Wraps another call and delegates every operation to it.
 */
public class CustomCall<T> implements b_2<T> {
    private Executor executor;
    private b_2<T> call;

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    public b_2<T> clone() {
        return null;
    }

    @Override
    public void enqueue(d_2<T> callback) {
        // Only enqueue increments RESTConnection.count; execute does not. The increment happens
        // before the request is handed on.
        RESTConnection.count++;

        call.enqueue(callback);
    }

    @Override
    public l<T> execute() throws IOException {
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
    public a0 request() {
        return call.request();
    }
}
