import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Implement the basic ViewEngine GUI.
 **/

public class ViewEngineBasicGUI extends Panel implements ActionListener
{
	private Button mOpenButton, mOpenURLButton;
	
	// The canvas we control
	
	private ViewEngineCanvas mCanvas;

	// For the FileChooser dialog
	
	private FileDialog mChooser;

	// For the user remembering stuff
	
	private String mLastURL;
	private String mLastDirectory;
	
	public ViewEngineBasicGUI(ViewEngineCanvas inCanvas)
	{
		mCanvas = inCanvas;

		// By default, start the URL text box with a scheme prefix.  Makes filling in
		// the text box a faster process if the user is just having a quick look.
		
		mLastURL = "http://";

		// Ditto to the file dialog
		
		mLastDirectory = System.getProperty("user.dir");

		// Build the display
		
		Layout();
	}
	
	public void Layout()
	{	
		// Create the buttons
		
		mOpenButton = new Button("Open file...");
		mOpenURLButton = new Button("Open URL...");

		this.add(mOpenButton);
		this.add(mOpenURLButton);
		
		// Add the appropriate listeners
		
		mOpenButton.addActionListener(this);
		mOpenURLButton.addActionListener(this);

		// Create the file open dialog.

		Frame[] frames = Frame.getFrames();
		mChooser = new FileDialog(frames[0], "Open File", FileDialog.LOAD);
	}
	
	public void actionPerformed(ActionEvent inEvent)
	{
		// If nothing to action, nothing to do
		
		if(mCanvas == null) return;

		// Otherwise, deal with the button that was pressed
		
		if(inEvent.getSource() == mOpenButton)
		{
			try
			{
				// Always reset the current directory
				
				mChooser.setDirectory(mLastDirectory);
								
				// Show the dialog
			
				mChooser.setVisible(true);
				
				// Detect a user cancel as FileDialog doesn't tell us, other than simply returning.
				
				String tSomeFile = mChooser.getFile();
				if( (tSomeFile != null) && (tSomeFile != "") ) 
				{
					// Remember the directory used for next time
					
					mLastDirectory = mChooser.getDirectory();

					// Build a File from the directory and the user's selection and load its path
					
		    		File tChosenFile = new File(mLastDirectory, tSomeFile);
		    		mCanvas.LoadFile(tChosenFile.getCanonicalPath());
				}
			} catch(java.io.IOException tIOE)
			{
				System.out.println("IOException in open file");
			}			
		}
		else
		{	
			if(inEvent.getSource() == mOpenURLButton)
			{			
				// Get the URL text.

				try
				{
					String textURL = SimpleInputDialog.getInput(Frame.getFrames()[0], "Enter URL", "URL", mLastURL);
					System.out.println("SimpleInputDialog.getInput returned: " + textURL);
					if( (textURL != null) && !textURL.equals(""))
					{
						mCanvas.LoadURL(textURL);
						mLastURL = textURL;
					}
				}
				catch(MalformedURLException ex)
				{
					System.out.println("Malformed URL: " + ex);
				}
				catch(IOException ex)
				{
					System.out.println("IO Error: " + ex);
				}
				catch(SecurityException ex)
				{
					System.out.println("Security Error: " + ex);
				}
			}
		}
	}
}
