/*
 * Callback that ProgressUpdateSource calls with each fired ProgressUpdateEvent.
 */
import java.util.EventListener;

public interface ProgressUpdateListener extends EventListener {
	public void DoProgressUpdate(ProgressUpdateEvent e);
}
