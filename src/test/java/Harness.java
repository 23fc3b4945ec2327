import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared helpers of the tests: waiting, finding components, reading what the canvas paints,
 * closing modal dialogs and a small HTTP server on 127.0.0.1.
 */
public class Harness
{
	/** The colour the native stand-in paints the loaded model with. */
	static final int MODEL_RGB = 0xDCA03C;

	static boolean WaitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	static <T> T Find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = Find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static BufferedImage Paint(ViewEngineCanvas canvas)
	{
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.RealPaint(image.createGraphics());
		return image;
	}

	/** The bounds of the painted model, or null when none is painted. */
	static Rectangle ModelBox(BufferedImage image)
	{
		Rectangle box = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == MODEL_RGB)
				{
					if (box == null)
						box = new Rectangle(x, y, 1, 1);
					else
						box.add(new Rectangle(x, y, 1, 1));
				}
		return box;
	}

	/** Waits for a showing dialog with this title and presses its first button. */
	static boolean CloseDialog(String title) throws InterruptedException
	{
		Dialog[] found = new Dialog[1];
		boolean shown = WaitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					found[0] = (Dialog) w;
			return found[0] != null;
		}, 15000);
		if (shown)
			Find(found[0], AbstractButton.class).doClick();
		return shown;
	}

	/** Serves the given paths on 127.0.0.1; anything else is a 404. Requested paths are kept as sent. */
	static class Server
	{
		final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
		final List<String> mRequests = new CopyOnWriteArrayList<String>();
		final HttpServer mServer;

		Server() throws Exception
		{
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			mServer.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				mRequests.add(exchange.getRequestURI().getRawPath());
				byte[] body = mFiles.get(path);
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			});
			mServer.start();
		}

		String Url(String path)
		{
			return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
		}

		void Stop()
		{
			mServer.stop(0);
		}
	}
}
