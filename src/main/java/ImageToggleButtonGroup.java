import java.util.Vector;

/**
 * Keeps a set of toggle buttons where selecting one clears all the others.
 */
public class ImageToggleButtonGroup {
	
	Vector<ImageToggleButton> mButtons = null;
	private boolean mRadioMode = true;
	
	//Overloaded constructor
	ImageToggleButtonGroup()
	{
		init();
	}
	ImageToggleButtonGroup(boolean radioMode)
	{
		SetRadioMode(radioMode);
		init();
	}
	private void init()
	{
		mButtons = new Vector<ImageToggleButton>();
	}
	
	public void Add(ImageToggleButton button)
	{
		// Null and duplicate buttons are ignored, which also ends the re-entrant call from
		// SetGroup.
		if(button != null && mButtons.indexOf(button) == -1)
		{
			mButtons.add(button);
			button.SetGroup(this);
		}
			
		//Make the first tab added selected
		if(mButtons.size() == 1)
		{
			ToggleButton(mButtons.get(0),true);
		}
	}
	
	public void SetRadioMode(boolean radioMode)
	{
		mRadioMode = radioMode;
	}
	
	//If in radio mode, the buttons function like radio buttons
	public void ToggleButton(ImageToggleButton tb, boolean isSelected)
	{
		//Update all of the buttons
		for(int i = 0; i < mButtons.size() ; i++)
		{
			ImageToggleButton itb = mButtons.get(i);
			//Only alter the state of the button passed in
			if(itb == tb)
			{
				if (itb.isEnabled()) {
					if (mRadioMode) {
						itb.SetSelected(true);
					} else {
						/* If not in radio mode, set it to pressed state
						 * and leave it there until pressed again. 
						 */
						itb.SetSelected(isSelected);
					}
				}
			}
			else
			{								
				itb.SetSelected(false);				
			}
		}	
	}
}
