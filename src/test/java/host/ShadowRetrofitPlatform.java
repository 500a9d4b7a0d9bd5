package host;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on Android, Retrofit delivers callbacks on the main thread. Robolectric runs
 * on a plain JVM, where Retrofit would call back on its own threads, so this gives it Android's
 * main-thread executor.
 */
@Implements(className = "retrofit2.Platform")
public class ShadowRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
