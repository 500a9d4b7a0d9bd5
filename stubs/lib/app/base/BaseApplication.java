/*
 * Stand-in for the base Application class of an outside SDK (lib.app.base), which no registry
 * here serves. Plain: it adds nothing to Application.
 */
package lib.app.base;

import android.app.Application;

public class BaseApplication extends Application {
}
