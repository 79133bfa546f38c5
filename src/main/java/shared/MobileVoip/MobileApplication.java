package shared.MobileVoip;

import android.app.Application;

/**
 * The application class named in the manifest; Android creates it before anything else runs.
 */
public class MobileApplication extends Application {

	public static MobileApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// This stays null until onCreate, so code that runs earlier finds no instance.
		instance = this;
	}
}
