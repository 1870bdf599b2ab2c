package ralrevo.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.security.Permission;

/**
 * Does the host's part for RalreVo under Robolectric, as a device would: creates RalreVoService
 * when the app starts it, hands its binder to bindService, and runs the main looper. As on a
 * device, a plain unbindService does not call onServiceDisconnected, and a spinner tells its
 * listener of a selection at layout, not within setSelection. stop() destroys both through the
 * app's own onDestroy with System.exit held back.
 */
public class AppHost {

	public ServiceController<RalreVoService> serviceController;
	public ActivityController<RalreVo> activityController;
	public final Application app = RuntimeEnvironment.getApplication();

	public AppHost() {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Builds RalreVoService (not yet created) and serves its binder to bindService. */
	public RalreVoService prepareService() {
		serviceController = Robolectric.buildService(RalreVoService.class, new Intent(app, RalreVoService.class));
		RalreVoService service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RalreVoService.class), service.onBind(new Intent(app, RalreVoService.class)));
		return service;
	}

	/** Creates the service for every start request the app made. */
	public void serveStartRequests() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (RalreVoService.class.getName().equals(intent.getComponent().getClassName())) {
				if (!RalreVoService.isRunning()) serviceController.create();
				serviceController.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/** Launches RalreVo as the launcher does, with its service. */
	public RalreVo launch() {
		prepareService();
		activityController = Robolectric.buildActivity(RalreVo.class);
		// as on a device, the service is created after the activity's launch has run
		activityController.create().start().postCreate(null).resume();
		serveStartRequests();
		activityController.visible();
		idle();
		return activityController.get();
	}

	public RalreVoService service() {
		return serviceController.get();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for the given time of the app's clock. */
	public void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/**
	 * Ends the test's app. The service's simulator switch is static and the app's folder on the
	 * external storage is fixed for the JVM, so both are reset for the next test.
	 */
	public void stop() {
		if (activityController != null && activityController.get().simulator) {
			activityController.get().onSimulatorStop();
			idle();
		}
		delete(new File(RalreVoService.DIRECTORYNAME));
		blockExit(new Runnable() {
			public void run() {
				if (activityController != null) activityController.pause().stop().destroy();
				if (serviceController != null && RalreVoService.isRunning()) serviceController.destroy();
			}
		});
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}

	/** Runs the task with System.exit turned into an ExitException: whether it exited. */
	public static boolean blockExit(Runnable task) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new ExitException(status);
			}

			public void checkPermission(Permission perm) {
			}
		});
		try {
			task.run();
			return false;
		} catch (ExitException exited) {
			return true;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	public static class ExitException extends SecurityException {
		public final int status;

		ExitException(int status) {
			super("exit " + status);
			this.status = status;
		}
	}
}
