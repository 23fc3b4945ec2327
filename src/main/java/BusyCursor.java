import java.awt.Component;
import java.awt.Cursor;

/**
 * Counts nested On calls. The cursor captured at construction comes back only when Off
 * returns the count to zero, and extra Off calls leave the count at zero.
 */
public class BusyCursor
{	
	private Component mComp;
	private Cursor mCursorInitialState;
	private int mCount = 0;
	
	public BusyCursor(Component comp)
	{
		mComp = comp;
		mCursorInitialState = mComp.getCursor();
	}
	
	public void On()
	{
		mCount++;
		mComp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
	}
	
	public void Off()
	{
		mCount--;
		if(mCount == 0)
			mComp.setCursor(mCursorInitialState);
		else if (mCount < 0)
			mCount = 0;		
	}
}
