// In FirebaseMessaging's package (and in Java): its constructor's parameter types are package-private.
package com.google.firebase.messaging;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import dev.alvevik.alpha.FirebaseStandIn;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for Google's token service behind FirebaseMessaging (named in robolectric.properties
 * {@code shadows=}): getInstance needs the default FirebaseApp as the real one does, and getToken
 * answers with the token FirebaseStandIn issued to this device. Firebase's own start-up is not run.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
            Subscriber events, Metadata metadata, GmsRpc rpc, Executor task, Executor init, Executor file) {}

    @Implementation
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance(), null, null, null, null, null, null, null, null);
    }

    @Implementation
    public Task<String> getToken() {
        return Tasks.forResult(FirebaseStandIn.INSTANCE.token(RuntimeEnvironment.getApplication()));
    }
}
