/*
 * Tests the small helpers the viewer relies on, each built on its own without an engine running:
 * the nested busy cursor, pixel copying and icon loading, label measuring and painting, polling a
 * load, the overlay layout, popup word wrapping and progress listeners.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The smaller parts the jobs rest on: busy cursor, image parts, load polling, overlay layout,
 * popup text and progress events.
 */
public class PartsTest
{
	@Test
	public void BusyCursorNestsAndRestoresTheCursorOnlyWhenAllAreOff()
	{
		Canvas canvas = new Canvas();
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		BusyCursor busy = new BusyCursor(canvas);
		// Two On calls followed by one Off leave the wait cursor, so On and Off are counted and
		// only the last Off restores.
		busy.On();
		busy.On();
		busy.Off();
		assertEquals(Cursor.WAIT_CURSOR, canvas.getCursor().getType());
		busy.Off();
		assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
		// An Off with nothing on does nothing, so the following On and Off pair still restores the
		// hand cursor.
		busy.Off();
		busy.On();
		busy.Off();
		assertEquals("extra Off calls are not counted", Cursor.HAND_CURSOR, canvas.getCursor().getType());

		// A custom cursor has no predefined type to compare, so assertSame checks that the very
		// object set earlier is put back.
		Cursor custom = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "custom");
		canvas.setCursor(custom);
		busy = new BusyCursor(canvas);
		busy.On();
		busy.Off();
		assertSame(custom, canvas.getCursor());
	}

	@Test
	public void ImageDataGivesBackThePixelsItWasSetWithAsRGB()
	{
		ImageData data = new ImageData();
		data.SetPixels(new int[] { 0xFF0000, 0x00FF00, 0x0000FF }, 3, 1, 3, 3);
		byte[] pixels = new byte[9];
		data.GetPixels(pixels);
		// Each int is read as 0xRRGGBB and written as three bytes red, green, blue; -1 is 0xFF as
		// a signed byte.
		assertArrayEquals(new byte[] { -1, 0, 0, 0, -1, 0, 0, 0, -1 }, pixels);
	}

	@Test
	public void ImageLoaderScalesIconsAndGivesNoneForAMissingImage()
	{
		assertEquals(16, new ImageLoader().LoadIcon("/Resources/Java/home.png", 16, 16).getIconWidth());
		// A missing resource gives null rather than an exception.
		assertNull(new ImageLoader().LoadIcon("/Resources/Java/missing.png", 16, 16));
	}

	@Test
	public void ImageLabelIsMeasuredBeforePaintingCentresItsTextAndDoesWithoutItsImages()
	{
		String image = "/Resources/Java/home.png";
		ImageLabel label = new ImageLabel("car.zae", image, image, image);
		// The test takes the preferred width minus 64 as the width of the text alone and requires
		// it to be positive.
		int text = label.getPreferredSize().width - 64;
		assertTrue("text measured", text > 0);

		label.setSize(300, 32);
		BufferedImage shot = new BufferedImage(300, 32, BufferedImage.TYPE_INT_RGB);
		label.paintComponent(shot.createGraphics());
		// Finds the leftmost and rightmost white pixels; their midpoint must lie within 4 pixels
		// of 150, half the 300 width.
		int left = 300, right = 0;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 300; x++)
				if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		assertEquals("centred", 150, (left + right) / 2, 4);

		// With none of the images found, the preferred width equals the text width alone.
		assertEquals(text, new ImageLabel("car.zae", "/missing.png", "/missing.png", "/missing.png").getPreferredSize().width);
	}

	@Test
	public void TheGUIPollsALoadOffTheEventThreadUntilItIsStopped() throws Exception
	{
		ViewEngineFullGUI gui = new ViewEngineFullGUI(null, new Panel());
		gui.SetCanvas(new ViewEngineCanvas(4));
		// Setting a canvas starts the load polling straight away.
		assertTrue(gui.IsLoading());
		// Posts a no-op to the event queue; it runs within 3 seconds only if the polling does not
		// hold the event thread.
		FutureTask<Boolean> ran = new FutureTask<Boolean>(() -> true);
		SwingUtilities.invokeLater(ran);
		boolean free;
		try
		{
			free = ran.get(3, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			free = false;
		}
		// Stopping comes before the assertion so the polling ends even when the check fails.
		gui.StopMonitoringLoading();
		assertTrue("event thread free while loading", free);
	}

	@Test
	public void OverlayLayoutFillsWithTheFirstAndPutsTheSecondOnTopBottomRight()
	{
		Panel panel = new Panel();
		panel.setLayout(new ComponentOverlayLayout(panel));
		Canvas main = new Canvas();
		Canvas overlay = new Canvas();
		overlay.setPreferredSize(new Dimension(100, 40));
		panel.add(main);
		panel.add(overlay);
		panel.setSize(800, 600);
		panel.doLayout();
		assertEquals(new Rectangle(0, 0, 800, 600), main.getBounds());
		// The overlay keeps its preferred 100 by 40 size in the bottom-right corner: 800 - 100 =
		// 700 and 600 - 40 = 560. Z-order 0 puts it above the main canvas.
		assertEquals(new Rectangle(700, 560, 100, 40), overlay.getBounds());
		assertEquals(0, panel.getComponentZOrder(overlay));
	}

	@Test
	public void PopupWrapsWordsToItsWidthAndBreaksAtNewlines()
	{
		Panel parent = new Panel();
		parent.setSize(120, 100);
		Popup popup = new Popup(parent);
		popup.SetBodyText("one\ntwo");
		// mPrintLines holds the number of words on each printed line; the newline forces "one" and
		// "two" onto lines of one word each.
		assertEquals(Arrays.asList(1, 1), popup.mPrintLines);
		int twoLines = popup.getPreferredSize().height;

		popup.SetBodyText("alpha beta gamma delta epsilon zeta eta theta iota kappa");
		assertTrue(popup.mPrintLines.size() > 2);
		// The ten words wrap at the 120 pixel width onto more than two lines, and none is lost,
		// since the counts add up to 10.
		assertEquals(10, popup.mPrintLines.stream().mapToInt(Integer::intValue).sum());
		assertTrue(popup.getPreferredSize().height > twoLines);
	}

	@Test
	public void ProgressListenersAreCalledInTheOrderAdded()
	{
		List<String> calls = new ArrayList<String>();
		ProgressUpdateSource source = new ProgressUpdateSource();
		ProgressUpdateListener first = e -> calls.add("first " + e.Numerator());
		ProgressUpdateListener second = e -> calls.add("second " + e.Numerator());
		source.AddProgressUpdateListener(first);
		source.AddProgressUpdateListener(second);
		// Adding the same listener twice keeps both entries, so it is called twice per event in
		// the order added.
		source.AddProgressUpdateListener(first);
		source.FireProgressUpdate(new ProgressUpdateEvent(source, 1, 2));
		// Removing the second listener leaves both entries of the first in place.
		source.RemoveProgressUpdateListener(second);
		source.FireProgressUpdate(new ProgressUpdateEvent(source, 2, 2));
		assertEquals(Arrays.asList("first 1", "second 1", "first 1", "first 2", "first 2"), calls);
	}
}
