/*
 * Runs the app's launch under Robolectric: SplashActivity is built, the main looper's clock is
 * moved two seconds ahead so the splash's delayed work runs and starts its next activity, and
 * MainActivity is then built from that same intent. Host.start comes first, and Host.settle
 * follows each activity setup. The texts visible in MainActivity's window are printed depth first,
 * and the window is drawn into a PNG.
 */
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.giantlm.Host;
import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.SplashActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its launcher does, under Robolectric: the stand-in server, the splash,
 * the 2 s, then the main screen, whose texts are printed and whose picture goes to
 * target/start.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.settle();
		// idleFor runs only the posts that fall due within those two seconds;
		// getNextStartedActivity then gives the intent the splash started.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash opened " + next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Host.settle();
		// The sleep gives other threads half a second, and idleMainLooper then runs whatever they
		// posted to the main looper.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		View root = main.getWindow().getDecorView();
		System.out.println("On screen: " + main.getClass().getSimpleName());
		print(root);

		// Sized to the decor view's laid-out width and height; the NATIVE graphics mode is what
		// lets draw put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	/**
	 * Walks the tree depth first; buttons are TextViews too, and isShown skips views that sit
	 * under a hidden ancestor.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
