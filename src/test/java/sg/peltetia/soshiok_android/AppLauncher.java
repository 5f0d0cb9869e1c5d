/*
 * Launches the app through AppRobot and lets the main looper run for three seconds so back-end
 * answers arrive. It then walks the window's view tree to print every non-empty text, and draws
 * the tree into a PNG file.
 */
package sg.peltetia.soshiok_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.peltetia.soshiok_android.activity.ContentActivity;

/**
 * The README's start command: starts the app from its launcher activity under Robolectric, against the
 * back-end replacement, and prints what the first screen shows (saved as target/screen.png too).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		ContentActivity content = AppRobot.launch();
		AppRobot.runFor(3000);
		View root = content.getWindow().getDecorView();
		System.out.println("=== " + content.getClass().getSimpleName() + " shows ===");
		print(root, "");
		save(root, new File("target/screen.png"));
	}

	private static void print(View v, String indent) {
		// A view that is not VISIBLE is skipped with its whole subtree; each level nests two
		// spaces deeper.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	private static void save(View root, File file) {
		try {
			// The tree is laid out again at a fixed 480×800 pixel size so that it fits the bitmap.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		} catch (Throwable e) {
			// Any failure, including one from native graphics, only prints a line, so the test
			// still passes without the picture.
			System.out.println("no PNG: " + e);
		}
	}
}
