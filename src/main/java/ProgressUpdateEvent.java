/*
 * Carries a progress fraction from a source to its listeners; both values are stored exactly as
 * given, so the denominator may be zero.
 */
import java.util.EventObject;

public class ProgressUpdateEvent extends EventObject {
	private int mNum;
	private int mDenom;
	
	public ProgressUpdateEvent(Object source, int numerator, int denominator) {
		super(source);
		mNum = numerator;
		mDenom = denominator;
	}
	
	public int Numerator() {
		return mNum;
	}
	
	public int Denominator() {
		return mDenom;
	}
}
