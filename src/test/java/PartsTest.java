import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The smaller parts the jobs rest on: busy cursor, overlay layout, popup text and progress events.
 */
public class PartsTest
{
	@Test
	public void BusyCursorNestsAndRestoresTheCursorOnlyWhenAllAreOff()
	{
		Canvas canvas = new Canvas();
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		BusyCursor busy = new BusyCursor(canvas);
		busy.On();
		busy.On();
		busy.Off();
		assertEquals(Cursor.WAIT_CURSOR, canvas.getCursor().getType());
		busy.Off();
		assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
		busy.Off();
		busy.On();
		busy.Off();
		assertEquals("extra Off calls are not counted", Cursor.HAND_CURSOR, canvas.getCursor().getType());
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
		assertEquals(Arrays.asList(1, 1), popup.mPrintLines);
		int twoLines = popup.getPreferredSize().height;

		popup.SetBodyText("alpha beta gamma delta epsilon zeta eta theta iota kappa");
		assertTrue(popup.mPrintLines.size() > 2);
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
		source.AddProgressUpdateListener(first);
		source.FireProgressUpdate(new ProgressUpdateEvent(source, 1, 2));
		source.RemoveProgressUpdateListener(second);
		source.FireProgressUpdate(new ProgressUpdateEvent(source, 2, 2));
		assertEquals(Arrays.asList("first 1", "second 1", "first 1", "first 2", "first 2"), calls);
	}
}
