/*
 * Starts the desktop application once for the whole class and drives its window as a user would.
 * Clicks, holds and drags are dispatched on the event thread, and each result is judged by the
 * model bounds found in what the canvas paints. The tests share one window, canvas and model file,
 * so a loaded model or changed view carries over unless a test resets it. The last test starts a
 * second window and traps System.exit to check what closing it does.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The application's jobs, run through ViewEngineApplication as a user starts it.
 */
public class ViewEngineApplicationTest
{
	/**
	 * One folder for the class, since the model file is made once in StartApplication and used by
	 * several tests.
	 */
	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	private static Frame sFrame;
	private static ViewEngineCanvas sCanvas;
	private static File sModel;

	@BeforeClass
	public static void StartApplication() throws Exception
	{
		sFrame = Start();
		sCanvas = Harness.Find(sFrame, ViewEngineCanvas.class);
		sModel = sFolder.newFile("car.zae");
		Files.write(sModel.toPath(), "model".getBytes());
	}

	@AfterClass
	public static void Close()
	{
		sFrame.dispose();
	}

	/** Starts the application and returns its new window. */
	private static Frame Start() throws Exception
	{
		// Frames open before init are recorded so the new window can be told apart afterwards.
		java.util.List<Frame> before = java.util.Arrays.asList(Frame.getFrames());
		// init runs on the event thread and the call waits for it, so the window exists once this
		// returns.
		SwingUtilities.invokeAndWait(() -> new ViewEngineApplication().init());
		Frame frame = null;
		// Takes a frame that is new and holds a canvas; if several match, the last one found is
		// kept.
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && Harness.Find(f, ViewEngineCanvas.class) != null)
				frame = f;
		ViewEngineCanvas canvas = Harness.Find(frame, ViewEngineCanvas.class);
		// The engine handle becomes non-zero only once the canvas is attached; the test allows up
		// to 10 seconds.
		assertTrue("engine attached on paint", Harness.WaitFor(() -> canvas.mNativeEngineX64 != 0, 10000));
		return frame;
	}

	@Test
	public void StartShowsTheCanvasAndBothButtonRowsOnTheDefaultEnvironment() throws Exception
	{
		assertNotNull(Harness.Find(sFrame, ViewEngineBasicGUI.class));
		assertNotNull(Harness.Find(sFrame, ViewEngineFullGUI.class));
		assertTrue(sCanvas.EnvironmentLoadIsFinished());
		// A pixel 2 pixels in from the bottom-right corner, away from where the model appears,
		// must be the grey 0x404040 backdrop.
		assertEquals("grey backdrop", 0x404040, Harness.Paint(sCanvas).getRGB(sCanvas.getWidth() - 2, sCanvas.getHeight() - 2) & 0xFFFFFF);
	}

	@Test
	public void OpenFileLoadsOnlyExistingNonEmptySupportedFiles() throws Exception
	{
		// A missing file, an empty file and a .txt file are each refused with false rather than an
		// exception.
		assertFalse(sCanvas.LoadFile(new File(sFolder.getRoot(), "missing.zae").getPath()));
		assertFalse(sCanvas.LoadFile(sFolder.newFile("empty.zae").getPath()));
		File text = sFolder.newFile("notes.txt");
		Files.write(text.toPath(), "text".getBytes());
		assertFalse(sCanvas.LoadFile(text.getPath()));

		assertTrue(sCanvas.LoadFile(sModel.getPath()));
		assertNotNull("model painted", Harness.ModelBox(Harness.Paint(sCanvas)));
	}

	@Test
	public void OpenURLDownloadsAndLoadsTheModel() throws Exception
	{
		Harness.Server server = new Harness.Server();
		try
		{
			server.mFiles.put("/models/big truck.zae", "model".getBytes());
			// The path holds a space; the server's record of the raw path shows it was sent as
			// %20.
			assertTrue(sCanvas.LoadURL(server.Url("/models/big truck.zae")));
			assertTrue(server.mRequests.contains("/models/big%20truck.zae"));

			try
			{
				// A 404 is thrown as FileNotFoundException rather than returned as false.
				sCanvas.LoadURL(server.Url("/missing.zae"));
				fail("404 not reported");
			}
			catch (FileNotFoundException expected)
			{
			}
			try
			{
				// Text that is not a URL is thrown as MalformedURLException.
				sCanvas.LoadURL("no url");
				fail("malformed URL accepted");
			}
			catch (MalformedURLException expected)
			{
			}
		}
		finally
		{
			server.Stop();
		}
	}

	private static void Mouse(Component c, int id, int modifiers, int button, int x, int y) throws Exception
	{
		// Each event is dispatched on the event thread and the call waits, so the canvas has
		// handled it before the test paints.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
	}

	/**
	 * Sends a press, release and click at (5, 5) with the left button, the sequence a real click
	 * produces.
	 */
	private static void Click(Component c) throws Exception
	{
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			Mouse(c, id, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, 5, 5);
	}

	private static Rectangle Hold(Component button) throws Exception
	{
		Mouse(button, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, 5, 5);
		// The button is held 150 ms so the zoom has time to act before the release.
		Thread.sleep(150);
		Mouse(button, MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, 5, 5);
		Rectangle released = Harness.ModelBox(Harness.Paint(sCanvas));
		Thread.sleep(100);
		// The model must not change in the 100 ms after release, which shows zooming stops when
		// the button is let go.
		assertEquals("zoom stops on release", released, Harness.ModelBox(Harness.Paint(sCanvas)));
		return released;
	}

	@Test
	public void ButtonsZoomWhileHeldResetTheViewAndToggleTheDiagnosisPopup() throws Exception
	{
		ViewEngineFullGUI gui = Harness.Find(sFrame, ViewEngineFullGUI.class);
		ImageHoldButton zoomIn = Harness.Find(gui, ImageHoldButton.class);
		Container row = zoomIn.getParent();
		// Home is the first and zoom out the fifth component in the row that holds the zoom-in
		// button.
		Component home = row.getComponent(0);
		Component zoomOut = row.getComponent(4);
		assertTrue(sCanvas.LoadFile(sModel.getPath()));
		// Resets the view before measuring, so earlier tests' changes do not affect the starting
		// box.
		Click(home);
		Rectangle start = Harness.ModelBox(Harness.Paint(sCanvas));

		assertTrue("zoomed in", Hold(zoomIn).width > start.width);
		Click(home);
		assertEquals(start, Harness.ModelBox(Harness.Paint(sCanvas)));
		assertTrue("zoomed out", Hold(zoomOut).width < start.width);

		ImageToggleButton diagnosis = Harness.Find(gui, ImageToggleButton.class);
		Click(diagnosis);
		assertNotNull("popup shown", Harness.Find(gui, Popup.class));
		Click(diagnosis);
		assertNull("popup hidden", Harness.Find(gui, Popup.class));
	}

	private static Rectangle Drag(int button, int mask, int dx, int dy) throws Exception
	{
		// Each drag starts from the reset view and the point (100, 100), so results are compared
		// against the same start.
		sCanvas.ResetView();
		Mouse(sCanvas, MouseEvent.MOUSE_PRESSED, mask, button, 100, 100);
		Mouse(sCanvas, MouseEvent.MOUSE_DRAGGED, mask, MouseEvent.NOBUTTON, 100 + dx, 100 + dy);
		Mouse(sCanvas, MouseEvent.MOUSE_RELEASED, mask, button, 100 + dx, 100 + dy);
		return Harness.ModelBox(Harness.Paint(sCanvas));
	}

	@Test
	public void CanvasDragsRotatePanOrZoomByButtonAndTheWheelZooms() throws Exception
	{
		assertTrue(sCanvas.LoadFile(sModel.getPath()));
		// A drag of zero gives the starting box after a reset.
		Rectangle start = Drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 0, 0);

		// A left drag across a sixth of the width turns the model: narrower but the same height.
		Rectangle rotated = Drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, sCanvas.getWidth() / 6, 0);
		assertTrue("left drag rotates", rotated.width < start.width && rotated.height == start.height);

		// A right drag of 40 pixels moves the model right without changing its size.
		Rectangle panned = Drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 40, 0);
		assertEquals("right drag pans", start.getSize(), panned.getSize());
		assertTrue(panned.x > start.x);

		// A middle drag of 40 pixels down makes the model smaller in both directions.
		Rectangle zoomed = Drag(MouseEvent.BUTTON2, InputEvent.BUTTON2_DOWN_MASK, 0, 40);
		assertTrue("middle drag zooms", zoomed.width < start.width && zoomed.height < start.height);

		sCanvas.ResetView();
		// A wheel rotation of -3 at (100, 100) makes the model wider than at the start.
		SwingUtilities.invokeAndWait(() -> sCanvas.dispatchEvent(new MouseWheelEvent(sCanvas, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 100, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3)));
		assertTrue("wheel zooms", Harness.ModelBox(Harness.Paint(sCanvas)).width > start.width);
	}

	@Test
	public void ClosingTheWindowDetachesTheEngineAndExits() throws Exception
	{
		Frame frame = Start();
		ViewEngineCanvas canvas = Harness.Find(frame, ViewEngineCanvas.class);
		int[] status = { -1 };
		// Every permission is granted except exit, which records the status and throws so the JVM
		// stays up; granting setSecurityManager lets the finally block clear it.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p)
			{
			}

			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try
		{
			// Dispatching the closing event here runs the window's handler on this thread, so the
			// exception thrown by checkExit ends up in the catch below.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
		catch (SecurityException expected)
		{
		}
		finally
		{
			// The security manager is removed before the window is disposed and before the checks.
			System.setSecurityManager(null);
			frame.dispose();
		}
		// The exit status must be 0 and the canvas's engine handle must be back to 0 after the
		// close.
		assertEquals(0, status[0]);
		assertEquals(0, canvas.mNativeEngineX64);
	}
}
