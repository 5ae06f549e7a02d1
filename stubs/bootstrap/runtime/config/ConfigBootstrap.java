// Stand-in for the outside start-up configuration library (bootstrap.runtime.config), which is not
// served: init does nothing, so the launch screen goes on with the app's own settings.
package bootstrap.runtime.config;

import android.app.Activity;
import android.content.Context;

public class ConfigBootstrap {
    public static void init(Context context, Activity activity) {
    }
}
