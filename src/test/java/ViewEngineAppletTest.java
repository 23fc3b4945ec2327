/*
 * Runs the applet as a browser would: StartApplet passes parameters through an AppletStub, shows
 * the applet in a frame and calls init then start. The tests then wait for the engine canvas and
 * check what it paints, which dialogs appear, how the preview image and GUI behave and which files
 * the local server is asked for. ShownCanvas waits until the canvas is attached and its set-up
 * thread is done, so paints and loads that follow see a finished canvas.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet's jobs, with the test as its host: parameters through an AppletStub, then init()
 * and start() as a host calls them.
 */
public class ViewEngineAppletTest
{
	/**
	 * A fresh folder per test holds the model files that Model writes.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Each test gets its own host window, disposed after the test.
	 */
	private Frame mHost = new Frame();

	@After
	public void CloseHost()
	{
		mHost.dispose();
	}

	/**
	 * Takes parameters as name, value pairs, so an odd count would run past the array. Also used
	 * by FailedDiagnosticsTest. The frame is shown before init and start so the applet already has
	 * a size when it builds its parts.
	 */
	static ViewEngineApplet StartApplet(Frame host, String query, String... params) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		// Both the document base and the code base are this page URL, so the query string is what
		// the applet reads as page parameters.
		URL page = new URL("http://127.0.0.1/viewer.html" + query);
		ViewEngineApplet applet = new ViewEngineApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return page;
			}

			public URL getCodeBase()
			{
				return page;
			}

			public String getParameter(String name)
			{
				return map.get(name);
			}

			public AppletContext getAppletContext()
			{
				// No applet context is given, so the applet runs without one.
				return null;
			}

			public void appletResize(int width, int height)
			{
			}
		});
		host.add(applet);
		host.setSize(640, 480);
		host.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	private String Model(String name) throws Exception
	{
		// The file holds only the word "model"; the extension of the name is what the tests vary.
		File model = mFolder.newFile(name);
		Files.write(model.toPath(), "model".getBytes());
		return model.toURI().toString();
	}

	/** Waits for the canvas, then for the thread that sets it up to finish. */
	private static ViewEngineCanvas ShownCanvas(ViewEngineApplet applet) throws Exception
	{
		assertTrue("canvas shown", Harness.WaitFor(() -> {
			ViewEngineCanvas c = Harness.Find(applet, ViewEngineCanvas.class);
			// The canvas counts as shown only once it exists, its engine handle is non-zero and it
			// has been laid out with a width.
			return c != null && c.mNativeEngineX64 != 0 && c.getWidth() > 0;
		}, 15000));
		// The set-up thread is private, so it is reached through reflection and joined to be sure
		// set-up is finished.
		Field setup = ViewEngineApplet.class.getDeclaredField("mCanvasSetupThread");
		setup.setAccessible(true);
		((Thread) setup.get(applet)).join(15000);
		return Harness.Find(applet, ViewEngineCanvas.class);
	}

	@Test
	public void StartLoadsTheModelURLAndPaintsTheBackdropFromTheQueryString() throws Exception
	{
		// allowURLParameters lets the query backdrop 0,128,0 override the 255,0,0 parameter; pixel
		// (2,2) must come out green, 0x008000, while the model is painted too.
		ViewEngineApplet applet = StartApplet(mHost, "?backdrop=0,128,0", "allowURLParameters", "true",
				"backdrop", "255,0,0", "showHUD", "false", "modelURL", Model("car.zae"));
		ViewEngineCanvas canvas = ShownCanvas(applet);
		assertTrue(Harness.WaitFor(() -> {
			java.awt.image.BufferedImage image = Harness.Paint(canvas);
			return Harness.ModelBox(image) != null && (image.getRGB(2, 2) & 0xFFFFFF) == 0x008000;
		}, 15000));
	}

	@Test
	public void DaeModelsAreRefusedAndFailedLoadsReported() throws Exception
	{
		// Without daeSupport a .dae model is refused with a dialog, yet the canvas still appears,
		// with no model painted.
		ViewEngineApplet applet = StartApplet(mHost, "", "modelURL", Model("car.dae"));
		assertTrue(Harness.CloseDialog("File format not supported"));
		ViewEngineCanvas canvas = ShownCanvas(applet);
		assertNull(Harness.ModelBox(Harness.Paint(canvas)));

		Harness.Server server = new Harness.Server();
		try
		{
			// The load runs on its own thread because the error dialog is modal; a 404 from the
			// server shows a dialog and the load returns false.
			FutureTask<Boolean> load = new FutureTask<Boolean>(() -> applet.LoadModelPrivileged(server.Url("/missing.zae"), null));
			new Thread(load).start();
			assertTrue(Harness.CloseDialog("Unable to load file"));
			assertFalse(load.get());
		}
		finally
		{
			server.Stop();
		}
	}

	@Test
	public void PreviewImageLocksTheControlsUntilItIsClickedAndTheGUICanBeHidden() throws Exception
	{
		// The named preview image does not exist, so a default image is shown; no engine canvas
		// exists yet and the GUI is disabled.
		ViewEngineApplet applet = StartApplet(mHost, "", "previewImage", "no-such-image.png");
		ImageCanvas preview = (ImageCanvas) ((BorderLayout) applet.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		assertTrue("default image", preview.HasImage());
		assertNull(Harness.Find(applet, ViewEngineCanvas.class));
		ViewEngineFullGUI gui = Harness.Find(applet, ViewEngineFullGUI.class);
		assertFalse(gui.isEnabled());

		// The click is posted to the system event queue so it is delivered on the event thread
		// like a real one; the canvas then replaces the preview.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new MouseEvent(preview, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		ShownCanvas(applet);
		assertNull(preview.getParent());

		// Hiding the GUI removes it from the applet and showing it adds it back, each call
		// returning true.
		assertTrue(applet.SetShowGUI(false));
		assertNull(gui.getParent());
		assertTrue(applet.SetShowGUI(true));
		assertSame(applet, gui.getParent());
	}

	@Test
	public void APageCallLoadsAModelFromTheAppletsHostWhileThePreviewIsShown() throws Exception
	{
		Harness.Server server = new Harness.Server();
		try
		{
			server.mFiles.put("/models/car.dae", "model".getBytes());
			// daeSupport lets .dae models load, and a preview keeps the canvas from being made at
			// start.
			ViewEngineApplet applet = StartApplet(mHost, "", "previewImage", "no-such-image.png", "showGUI", "false", "daeSupport", "true");
			// A file URL is refused with false and does not make the canvas appear.
			assertFalse("a local file", applet.LoadModelPrivileged(Model("car.dae"), "car.dae"));
			assertNull(Harness.Find(applet, ViewEngineCanvas.class));

			// The delayed display and a click, both before the set-up thread has made the canvas
			Method display = ViewEngineApplet.class.getDeclaredMethod("DisplayCanvas");
			display.setAccessible(true);
			// Holding the tree lock keeps the set-up thread from adding the canvas while
			// DisplayCanvas is called twice, so both calls come before the canvas exists.
			synchronized (applet.getTreeLock())
			{
				display.invoke(applet);
				display.invoke(applet);
			}
			assertTrue(applet.LoadModelPrivileged(server.Url("/models/car.dae"), "car.dae"));
			assertNotNull(Harness.ModelBox(Harness.Paint(ShownCanvas(applet))));
		}
		finally
		{
			server.Stop();
		}
	}

	@Test
	public void TheEnvironmentAModelNamesIsFetchedFromTheRepositoryOnceElseTheDefaultStays() throws Exception
	{
		Harness.Server server = new Harness.Server();
		try
		{
			server.mFiles.put("/envs/Night Sky.env", "night".getBytes());
			// The model's second line names its environment with spaces around it; the request
			// below shows the name trimmed and its space encoded as %20.
			server.mFiles.put("/models/car.zae", "model\n  Night Sky.env \n".getBytes());
			server.mFiles.put("/models/boat.zae", "model\nLost.env\n".getBytes());
			ViewEngineApplet applet = StartApplet(mHost, "", "showGUI", "false",
					"environmentRepository", server.Url("/envs/"), "modelURL", server.Url("/models/car.zae"));
			ViewEngineCanvas canvas = ShownCanvas(applet);
			assertTrue(server.mRequests.contains("/envs/Night%20Sky.env"));

			// Loading the same model again must not add another request for its environment.
			int fetches = Collections.frequency(server.mRequests, "/envs/Night%20Sky.env");
			assertTrue(applet.LoadModelPrivileged(server.Url("/models/car.zae"), "car.zae"));
			assertEquals("fetched once", fetches, Collections.frequency(server.mRequests, "/envs/Night%20Sky.env"));

			// boat.zae names an environment the server does not have; it is requested, but the
			// canvas keeps "Photo Studio 2.env".
			assertTrue(applet.LoadModelPrivileged(server.Url("/models/boat.zae"), "boat.zae"));
			assertTrue(server.mRequests.contains("/envs/Lost.env"));
			Field current = ViewEngineCanvas.class.getDeclaredField("mCurrentEnvName");
			current.setAccessible(true);
			assertEquals("Photo Studio 2.env", current.get(canvas));
		}
		finally
		{
			server.Stop();
		}
	}
}
