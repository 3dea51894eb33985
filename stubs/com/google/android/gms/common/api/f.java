/*
 * Stand-in for Google Play services' API client (a host program that no machine here has), under
 * the name MainActivity calls it by. It holds only the members MainActivity uses: a builder,
 * the connection callbacks, connect, disconnect and is-connected. Connecting succeeds when the
 * availability check (common.f) answers 0; the location work itself is in location.e.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class f {

    /** Connection callbacks: a(Bundle) when connected, a(int) when suspended. */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Called with the result when connecting fails. */
    public interface c {
        void a(com.google.android.gms.common.a_2 connectionResult);
    }

    /** Builder of the client. */
    public static class a_2 {
        private final Context context;
        private b callbacks;
        private c failedListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Adds an API; location.e.a is the only one there is. */
        public a_2 a(Object api) {
            // The API is ignored here; the real builder refuses to build a client without any API
            // added.
            return this;
        }

        public a_2 a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a_2 a(c failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        public f b() {
            return new f(context, callbacks, failedListener);
        }
    }

    public final Context context;
    private final b callbacks;
    private final c failedListener;
    private boolean connected;

    private f(Context context, b callbacks, c failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Connects, and reports the outcome on the main looper as the services do. */
    public void b() {
        final int code = com.google.android.gms.common.f.a(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    connected = true;
                    // Unset callbacks throw here; the real client needs none registered.
                    callbacks.a((Bundle) null);
                } else {
                    failedListener.a(new com.google.android.gms.common.a_2(code));
                }
            }
        });
    }

    /** Disconnects. */
    public void c() {
        connected = false;
    }

    /** Whether the client is connected. */
    public boolean d() {
        return connected;
    }
}
