/*
 * Passes one request through a list of interceptors, one position at a time. Each chain object
 * holds a position and shares the request, callback and async flag with the others. d() gives the
 * interceptor at its position a new chain pointing one step further. Once the position passes the
 * end, the callback receives an error instead.
 */
package app.activity;

import com.oplus.epona.a_2;
import com.oplus.epona.e_2;
import com.oplus.epona.g_2;
import com.oplus.epona.h_2;

import java.util.ArrayList;
import java.util.List;

class InterceptorChain implements e_2.a_2 {

    private final List<e_2> interceptors = new ArrayList<>();
    private final int index;
    private final g_2 request;
    private final a_2 callback;
    private final boolean isAsync;

    InterceptorChain(List<e_2> interceptors, int index, g_2 request, a_2 callback, boolean isAsync) {
        // Copies the list, so later changes to the caller's list do not alter this chain.
        this.interceptors.addAll(interceptors);
        this.index = index;
        this.request = request;
        this.callback = callback;
        this.isAsync = isAsync;
    }

    @Override
    public g_2 a() {
        return request;
    }

    @Override
    public a_2 b() {
        return callback;
    }

    @Override
    public boolean c() {
        return isAsync;
    }

    @Override
    public void d() {
        // With two interceptors, index 0 calls the first with a chain at 1, index 1 calls the
        // second with a chain at 2, and index 2 reports the error.
        if (index < interceptors.size()) {
            InterceptorChain next = next(index + 1);
            interceptors.get(index).a(next);
        } else {
            String errorMsg = request.l() + "#" + request.j() + " cannot be proceeded";
            callback.onReceive(h_2.k(errorMsg));
        }
    }

    private InterceptorChain next(int index) {
        return new InterceptorChain(interceptors, index, request, callback, isAsync);
    }
}
