import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs a task repeatedly on a Swing timer, started and stopped by the caller. The interval is in
 * milliseconds and defaults to 1.
 */
public class ImageHoldButton extends ImageButton { 
	
	private int mInterval;
	private Timer mTimer;
 
    public ImageHoldButton(String path)
    {
        super(path);
        mInterval = 1;
    }
    
    public ImageHoldButton(String path,int width,int height)
    {
        super(path,width,height);
        mInterval = 1;
    }
    
    public void SetInterval(int interval)
    {
    	this.mInterval = interval;		
    }
    public float GetInterval()
    {
    	return this.mInterval;
    }
    
    public void Start(ActionListener task)
    {
    	// Each Start creates a new timer, stopping one still running. Stop dereferences it, so it
    	// requires a prior Start.
    	if(mTimer != null)
    		mTimer.stop();
    	mTimer = new Timer(mInterval,task);
    	mTimer.start();
    	
    }
    
    public void Stop()
    {
    	mTimer.stop();
    	mTimer = null;
    }
}
