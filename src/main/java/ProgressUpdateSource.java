/*
 * Holds listeners in registration order and hands each fired event to every one, synchronously on
 * the calling thread; a listener added twice is called twice, and removal drops one occurrence.
 */
import java.util.LinkedList;

public class ProgressUpdateSource {
	protected LinkedList<ProgressUpdateListener> mListeners = new LinkedList<ProgressUpdateListener>();
	
	public void AddProgressUpdateListener(ProgressUpdateListener l) {
		mListeners.add(l);
	}
	
	public void RemoveProgressUpdateListener(ProgressUpdateListener l) {
		mListeners.remove(l);
	}
	
	public void FireProgressUpdate(ProgressUpdateEvent e) {
		int i;
		ProgressUpdateListener l;
		for (i = 0; i<mListeners.size(); i++) {
			l = mListeners.get(i);
			l.DoProgressUpdate(e);
		}
	}
}
