/*
 * Starts the applet with diagnostics that report CRITICAL problems and checks that each one shows
 * its own modal dialog, that closing them lets start-up finish, and that the applet then holds no
 * components and no thread has thrown an uncaught exception.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Runs in its own JVM with the stand-in's OpenGL version below 2.0 (see pom.xml), so that the
 * applet's diagnostics find CRITICAL warnings.
 */
public class FailedDiagnosticsTest
{
	@Test
	public void CriticalWarningsShowOneDialogEachAndTheAppletShowsNothing() throws Exception
	{
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		// Collects exceptions thrown on any thread, including the event thread, so a failure away
		// from the test thread still fails the check at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		Frame host = new Frame();
		try
		{
			// Start-up runs on its own thread because the modal dialogs would block it; the test
			// thread closes the two dialogs in turn while it waits.
			FutureTask<ViewEngineApplet> start = new FutureTask<ViewEngineApplet>(() -> ViewEngineAppletTest.StartApplet(host, ""));
			new Thread(start).start();
			assertTrue(Harness.CloseDialog("OpenGL Unprovided"));
			assertTrue(Harness.CloseDialog("OpenGL Support Error"));
			ViewEngineApplet applet = start.get();
			// Leaves time for work the applet queues after start so that any late components or
			// exceptions appear before the checks.
			Thread.sleep(1500);
			assertEquals(0, applet.getComponentCount());
			assertEquals(Collections.emptyList(), uncaught);
		}
		finally
		{
			host.dispose();
		}
	}
}
