package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.veldevik.lib.manager.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandIns;

/**
 * Starts the app as Android does, with the server stand-ins running: resolves the manifest's
 * launcher intent, starts that activity and each one it starts in turn, lets time pass frame by
 * frame until the game screen is up, and writes a PNG of each screen (target/screens).
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	private static final File SCREENS = new File("target/screens");
	private int shots = 0;

	@Test
	public void start() throws Exception {
		StandIns.start();
		// display frames come at the clock's pace, so animations take their time as on a device
		ShadowChoreographer.setPaused(true);
		SCREENS.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		// the device's Play Store, which the game screen's billing binds
		StandIns.installPlayStore(app);
		// and Google's push services, with which the launch registers for push
		PackageInfo pushServices = new PackageInfo();
		pushServices.packageName = GCMRegistrar.GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(pushServices);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(intent);
		long started = SystemClock.uptimeMillis();
		long shot = -1;
		long gameUp = -1;
		while (gameUp < 0 || SystemClock.uptimeMillis() - gameUp < 1000) {
			if (SystemClock.uptimeMillis() - started > 30000) {
				throw new AssertionError("the game screen did not open");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
			Bitmap frame = draw(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				System.out.println("finished: " + activity.isFinishing() + " " + activity.getClass().getName());
				activity = launch(next);
				if (activity.getClass().getSimpleName().equals("ActDragonVillage")) {
					gameUp = SystemClock.uptimeMillis();
				}
				shot = -1;
			} else if (frame != null && (shot < 0 || SystemClock.uptimeMillis() - shot >= 1000)) {
				save(activity, frame);
				shot = SystemClock.uptimeMillis();
			}
		}
		System.out.println("push registration id: " + GCMRegistrar.getRegistrationId(app));
	}

	private Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("started: " + type.getName() + " at " + SystemClock.uptimeMillis());
		return activity;
	}

	/** One display frame: the decor view drawn at the clock's time, as the frame loop does. */
	private Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0) {
			return null;
		}
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void save(Activity activity, Bitmap bitmap) throws Exception {
		File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getPath() + " at " + SystemClock.uptimeMillis());
	}
}
