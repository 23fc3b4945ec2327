/*
 * Makes the image button toggle its selection on click, either alone or through a group. The
 * constructors add a second mouse handler next to the inherited one. A click on an enabled button
 * either passes the choice to its group or flips its own depressed flag and shows it as selected.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ImageToggleButton extends ImageButton {
	
	private ImageToggleButtonGroup mGroup = null;
	
	private boolean mDepressed = false; 
	
	public ImageToggleButton(String bundlePath,int width,int height)
	{
		super(bundlePath,width,height);
		mListener = new ImageToggleButtonHandler(this);
		addMouseListener(mListener);
	}
	
	public ImageToggleButton(String bundlePath)
	{
		super(bundlePath);
		mListener = new ImageToggleButtonHandler(this);
		addMouseListener(mListener);
	}
	
	public void SetGroup(ImageToggleButtonGroup toggle)
	{
		if(toggle != null)
		{
			// Add calls SetGroup back, but adds only a button not yet listed, so the mutual calls
			// end after one round.
			toggle.Add(this);		
			mGroup = toggle;
		}
	}
	
	private class ImageToggleButtonHandler extends MouseAdapter
	{
		ImageToggleButton mParent;
		
		ImageToggleButtonHandler(ImageToggleButton parent)
		{
			mParent = parent;
		}
		
		public void mouseClicked(MouseEvent e)
		{
			
			if (isEnabled()) {
				if(mGroup != null)
					mGroup.ToggleButton(mParent, IsSelected());
				else
				{
					mDepressed = !mDepressed;				
					SetSelected(mDepressed);
					repaint();
				}
			}				
		}
	}

}
