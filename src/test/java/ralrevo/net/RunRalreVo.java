package ralrevo.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs RalreVo under Robolectric, the host here, as the launcher would
 * (mvn test -Dtest=RunRalreVo [-Dseconds=N] [-Dsimulator=true]). The host creates and binds
 * RalreVoService, runs the main looper, prints the status and mark texts and the activities the
 * app opened, and saves the screen as target/ralrevo.png. -Dsimulator=true presses the app's own
 * simulator switch (Settings > simulator, RalreVo.onSimulatorStart) once it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunRalreVo {

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		RalreVo app = host.launch();
		Intent opened;
		while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("RalreVo opened " + (opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getAction()));
		}
		if (Boolean.getBoolean("simulator")) app.onSimulatorStart();
		long seconds = Long.getLong("seconds", 5);
		for (long s = 1; s <= seconds; s++) {
			// the looper keeps pace with the wall clock, which the simulator and countdown read
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				host.run(50);
			}
			items.ServiceData data = app.getServiceData();
			System.out.println(s + " s  status: " + text(app, R.id.text_status) + "  mark: " + text(app, R.id.text_mark)
					+ String.format(java.util.Locale.US, "  position %.5f %.5f  SOG %s  HDG %s  AWS %s  DPT %s", data.latitude, data.longitude,
					data.getGadgetNumber(Settings.ID_SOG), data.getGadgetNumber(Settings.ID_HDG), data.getGadgetNumber(Settings.ID_AWS),
					data.getGadgetNumber(Settings.ID_DPT)));
		}

		View root = app.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/ralrevo.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to " + png.getAbsolutePath());
		host.stop();
	}

	private static String text(RalreVo app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}
}
