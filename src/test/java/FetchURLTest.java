/*
 * Checks how FetchURL escapes a URL it is given and how it reads a served file into a caller's
 * buffer, reporting progress as it goes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * FetchURL's URL repair and its reads into memory.
 */
public class FetchURLTest
{
	/**
	 * Reads the private mUrl field through reflection to see the URL the constructor built from
	 * the text.
	 */
	private static String Repaired(String url) throws Exception
	{
		Field field = FetchURL.class.getDeclaredField("mUrl");
		field.setAccessible(true);
		return field.get(new FetchURL(url)).toString();
	}

	@Test
	public void RepairEncodesSpacesAndKeepsThePortAndFragment() throws Exception
	{
		assertEquals("http://127.0.0.1:8080/my%20models/big%20truck.zae#side%20view",
				Repaired("http://127.0.0.1:8080/my models/big truck.zae#side view"));
		// Spaces are encoded in file URLs as well as in http ones.
		assertEquals("file:/tmp/big%20truck.zae", Repaired("file:/tmp/big truck.zae"));
		// Text that is already encoded comes back unchanged: %20 and %25 are not encoded a second
		// time and the plus sign stays.
		assertEquals("http://127.0.0.1/big%20truck.zae?name=a+b&size=2%25",
				Repaired("http://127.0.0.1/big%20truck.zae?name=a+b&size=2%25"));
	}

	@Test
	public void FetchToMemoryReadsInCappedChunksWithProgressAndRefusesLongerData() throws Exception
	{
		// A fixed seed makes the body the same on every run, so a failure can be repeated.
		byte[] body = new byte[250000];
		new Random(1).nextBytes(body);
		Harness.Server server = new Harness.Server();
		try
		{
			server.mFiles.put("/studio.env", body);
			FetchURL fetch = new FetchURL(server.Url("/studio.env"));
			List<ProgressUpdateEvent> events = new CopyOnWriteArrayList<ProgressUpdateEvent>();
			fetch.AddProgressUpdateListener(events::add);

			assertEquals(body.length, fetch.DataSize());
			byte[] data = new byte[body.length];
			assertEquals(body.length, fetch.FetchToMemory(data, data.length));
			assertArrayEquals(body, data);
			// Each progress event must report the full size as its denominator and a numerator
			// that rises by at least 1 and at most CHUNKSIZE; the last one must equal the whole
			// length.
			int previous = 0;
			for (ProgressUpdateEvent e : events)
			{
				assertEquals(body.length, e.Denominator());
				assertTrue(e.Numerator() > previous && e.Numerator() - previous <= FetchURL.CHUNKSIZE);
				previous = e.Numerator();
			}
			assertEquals(body.length, previous);

			// A capacity of 1000 is smaller than the 250000 bytes served, so the fetch is refused
			// and returns -1 instead of filling the buffer.
			assertEquals(-1, fetch.FetchToMemory(new byte[1000], 1000));
		}
		finally
		{
			server.Stop();
		}
	}
}
