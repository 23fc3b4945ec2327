import java.util.EventObject;

/**
 * Progress as a numerator and denominator; a zero denominator is not rejected.
 */
public class ProgressUpdateEvent extends EventObject {
	private int mNum;
	private int mDenom;
	
	public ProgressUpdateEvent(Object source, int ratio_n, int ratio_d) {
		super(source);
		mNum = ratio_n;
		mDenom = ratio_d;
	}
	
	public int Numerator() {
		return mNum;
	}
	
	public int Denominator() {
		return mDenom;
	}
}
