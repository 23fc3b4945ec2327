import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
  * The ViewEngine Application.   Runs the ViewEngine canvas and its GUI
  * in a Frame instead of an Applet.
  **/

public class ViewEngineApplication
{
	private ViewEngineCanvas mCanvas = null;
	private int mAASamples = ViewEngineApplet.DEFAULTAASAMPLES;
	private boolean mShowBasicUI = true;
	
	/** Runs the application with the parsed arguments **/
	
	public static void main(String[] inArgs)
	{
		ViewEngineApplication myself = new ViewEngineApplication();
		if(myself.ParseArgs(inArgs) == true)
		{
			// Create the frame and start renderer
			myself.init();		
		}
	}
	
	public void init()
	{
		// Create our interesting layout
		
		Frame theWindow = new Frame();
		theWindow.setLayout(new BorderLayout());
		
		// A panel for the canvas and the buttons
		Panel canvasPanel = new Panel();
		canvasPanel.setLayout(new BorderLayout());
		
		// The ViewEngine Canvas
		mCanvas = new ViewEngineCanvas(mAASamples);
		canvasPanel.add(mCanvas);

        // Add the canvas panel first so GUI will try and be beneath it
		theWindow.add(canvasPanel,"Center");

		// Start it reacting to user events - just events due to GUI input here
		mCanvas.Start();
	
		// Fill the window with buttons
		if(mShowBasicUI == true)
		{
			canvasPanel.add(new ViewEngineFullGUI(mCanvas, canvasPanel),"South");
			canvasPanel.add(new ViewEngineBasicGUI(mCanvas),"North");
		}

		// Add the required window handler
		theWindow.addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					System.err.println("windowClosing...\n");
					
					// Stop the renderer
					
					mCanvas.doCleanup();
					mCanvas = null;
					System.exit(0);
				}
			});
		
		theWindow.pack();
		theWindow.setVisible(true);
	}

	public boolean ParseArgs(String[] inArgs)
	{
		if(inArgs.length > 0)
		{
			System.out.println("Application arguments:\n");
		}
		
		// List the arguments found
		
		for(int i = 0; i < inArgs.length; i++)
		{
			System.out.println(inArgs[i]);
		}

		return true;
	}
}
