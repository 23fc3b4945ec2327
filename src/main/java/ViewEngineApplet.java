import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
  * The ViewEngine Applet.   Contains the 3D canvas the applet's display
  * provides, the GUI elements that control the renderer and the applet itself.
  **/

public class ViewEngineApplet extends Applet {

	final static int DEFAULTAASAMPLES = 4;
	
	private ViewEngineCanvas mCanvas = null;	// The Canvas drawn in the middle
	private ViewEngineFullGUI mGUI = null;		// The buttons to control it
	private Panel mCanvasPanel = null;			// A panel to hold them for layout purposes
	private ImageCanvas mImageDisplay = null;	// For image preview display
	private MouseListener mWakeupListener;		// Detect clicks on the seperate image canvas
	
	private Thread mCanvasSetupThread = new CanvasSetupThread();
	
	// For the FileChooser dialog
	
	private FileDialog mChooser;
	private String mLastDirectory;

	// For deciding on default GUI contents
	
	private boolean mShowGUI = true;			// Default true

	private HashMap<String, String> mParamMap;

	// Parameters

	private int mAASamples = DEFAULTAASAMPLES;
	private String mInitialModel = null;
	private String mEnvRepos = null;
	private String mPreviewImage = null;
	private boolean mChangeBackdrop = false;
	private boolean mBackdropOn = false;
	private boolean mDaeSupport = false;
	private Color mBackdropColour;
	private boolean mShowHUD = false;
	private boolean mCanvasDisplay = false;
	private boolean mPopupsEnabled = true;	
	
	private String mBrowser = null;	
	// Misc stuff
	
	private boolean mPassedDiagnostics = false;
	
	// General look
	
	final static Color mBackgroundColour = new Color(238,238,238);
	final static String mDefaultImage = "/Resources/Java/preview_default.png";

	// Resizing detection

	private int mWidth, mHeight;

	// Image file filter
	
	class FileFilter implements FilenameFilter
	{
		String mExtension;
		
		public FileFilter(String inExtension)
		{
			mExtension = "." + inExtension;
		}
		
		public boolean accept(File inDir, String inName)
    	{
    		return inName.endsWith(mExtension);
    	}
	}
	
	/** 
	  * CanvasSetupThread creates the canvas and finishes setting up the GUI
	  * as appropriate, in a seperate thread.
	  **/
	private class CanvasSetupThread extends Thread
	{
		public void run()
		{
			// Add the canvas panel first so GUI will try and be beneath it
			add("Center",mCanvasPanel);
	
			// Add the ViewEngine Canvas - the big window where 3D lives
			mCanvas = new ViewEngineCanvas(mAASamples);
			mCanvasPanel.add(mCanvas);
	
			// And the mouse wheel listener for the 3D canvas
			mCanvasPanel.addMouseWheelListener(mCanvas);
			mCanvas.update(mCanvas.getGraphics());

			// Stitch the GUI into the canvas
			if(mGUI != null)
				mGUI.SetCanvas(mCanvas);
				
			// Start the renderer
			mCanvas.Start();
			
			SetShowHUD(mShowHUD);
			
			// Use a given environment map - must be called before model loading
			if(mEnvRepos != null)
				mCanvas.SetEnvironmentRepository(mEnvRepos);
				
			// Finish setting up the initial model provided as a parameter - postponed here so parameters will
			// have a chance to modify how this model is drawn.
			if(mInitialModel != null)
			{
				LoadModel(mInitialModel, null);
				mInitialModel = null;	// Only allow this once 			
			}
			if(mChangeBackdrop == true)
			{
				float[] rgb = new float[3];
				rgb[0] = 1.0f;
				rgb[1] = 0.0f;
				rgb[2] = 1.0f;	
				if(mBackdropColour != null)
					rgb = mBackdropColour.getRGBColorComponents(null);	
				mCanvas.SetColouredBackDrop(mBackdropOn,rgb[0],rgb[1],rgb[2]);				
			}				
				
			// Make the changes go through
			paintAll(getGraphics());
			validate();

			// Finally, make the controls more appropriate now that there's a canvas.
			if(mGUI != null)
			{
				remove(mGUI);
				paintAll(getGraphics());
				validate();
				add("South",mGUI);
				paintAll(getGraphics());				
				validate();
			}
		}
	}

	/** 
	  * Clicking on the preview image switches over to the 3D canvas.
	  **/
	private class AppletWakeupHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent inEvent)
		{
			if(mCanvasDisplay == false)
				DisplayCanvas();
		}
	}
	
	/** 
	  * When the applet first begins, this method gets called (after load).
	  **/

	public void init()
	{
		mLastDirectory = System.getProperty("user.home");
		
		mPassedDiagnostics = RunDiagnostics();
		if(mPassedDiagnostics)
		{
			ParseParameters();
			Layout(mPopupsEnabled, mPreviewImage != null);
			// Create a canvas once and drop it again; the real canvas is made by CanvasSetupThread.
			mCanvas = new ViewEngineCanvas(mAASamples);
			mCanvas = null;
		}
		else
		{
			// Something went wrong, fall back cleanly

			stop();
			
			return;		
		}
	}

	class DelayDisplay extends Thread
	{
		public void run()
		{
			try
			{
				Thread.sleep(1000);
				
				DisplayCanvas();
			}
	   		catch(InterruptedException ex)
			{
				System.out.println("Child interrupted.");
			}
		}
	}
	
	public void start()
	{				
		if(!mPassedDiagnostics) return;
		setBackground(mBackgroundColour);
				
		if((mPreviewImage == null) || (mInitialModel != null))
			new DelayDisplay().start();
		else
			DisplayImage(mPreviewImage);		
	}
	
	public void stop()
	{
	}

	/** 
	  * On destroy, release references to the GUI and canvas panel.
	  **/	
	
	public void destroy()
	{
		mGUI = null;
		mCanvasPanel = null;
	}

	/** 
	  * This overridden routine provides basic resizing handling.  If size
	  * changes we tell the GUI.
	  **/
	
	public void paint(Graphics g)
	{
		// Paints the child components
		super.paint(g);

		// Repaint the canvas as per normal.
		if(mCanvas != null)
			mCanvas.repaint();

		// Now do resizing detection.

		Rectangle bounds = getBounds();
		int width = bounds.width;
		int height = bounds.height;

		if( (width != mWidth) || (height != mHeight))
		{
			// Tell the GUI it may have resized
			
			if(mGUI != null)
				mGUI.resize();
			
			// Record the old value for next time
			
			mWidth = width;
			mHeight = height;
		}
	}

	/** 
	  * Lay out the GUI.
	  **/

	private void Layout(boolean inPopups, boolean inSplashscreen)
	{
		// Create our interesting layout
		
		setLayout(new BorderLayout(0, 0));
	
		// First, the panel used for the canvas - Note, this is
		// entirely a layout element, we don't do anything with it besides
		// add a canvas to this panel later.
		mCanvasPanel = new Panel();
		mCanvasPanel.setLayout(new ComponentOverlayLayout(mCanvasPanel));
		
		// Similarly for the preview image canvas
		mImageDisplay = new ImageCanvas();

		// And the mouse listener that runs the 3D canvas
		mWakeupListener = new AppletWakeupHandler();
		mImageDisplay.addMouseListener(mWakeupListener);

		if(mShowGUI == true)
		{
			// Create the GUI, with appropriate options depending on whether we have
			// file access via popups
			if(inPopups == true)
			{
				// If popups are allowed, let the GUI create popup frames when needed				
				
				mGUI = new ViewEngineFullGUI(null, mCanvasPanel);
			}
			else
			{
				// Otherwise, just let the GUI handle dialogues by itself
				
				mGUI = new ViewEngineFullGUI(null, this);
			}
			add("South",mGUI);
		}

		// If we want a splash screen, display it now
		if(inSplashscreen == true)
		{
			DisplayImage(mPreviewImage);
			// Start with the 3D canvas disabled
			mCanvasDisplay = !inSplashscreen;			
		}
		else
			add("Center",mCanvasPanel);

		// Lock the controls while the splash screen is shown
			
		LockControls(inSplashscreen);

		// Now we've done all this adding components, update the display to be ready for the canvas
		paintAll(getGraphics());
		validate();
		if(mGUI != null)
			mGUI.validate();
		paintAll(getGraphics());		
		validate();								
	}

	private void ParseQueryString()
	{
		mParamMap = new HashMap<String, String>();
		
		String queryString = getDocumentBase().getQuery();
		if (queryString == null)
			return;
		
		System.err.println("Query string = " + queryString);
			
		String[] pairs = queryString.split("&");
			
		// Populate a hash of values passed via URL query string
		for(int i = 0; i < pairs.length; i++)
		{
			int indexOfEquals = pairs[i].indexOf('=');
			if (indexOfEquals == -1)
				continue;
			String[] nameValuePair = pairs[i].split("=", 2);
			if (nameValuePair.length != 2)
				continue;
			String name = nameValuePair[0];
			String value;
			try
			{
				value = URLDecoder.decode(nameValuePair[1], StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			System.err.println("Pair: name = " + name + ", value = " + value);
			mParamMap.put(name.toLowerCase(), value);
		}
	}
	
	private String GetLocalParameter(String inParam)
	{
		if(mParamMap != null && mParamMap.containsKey(inParam.toLowerCase()))
		{
			return mParamMap.get(inParam.toLowerCase());
		}
		return getParameter(inParam);
	}

	private boolean ParseParameters()
	{
		// Check for parameters that may deserve to be overridden by URL query string,
		// only if allowed
		String value = getParameter("allowURLParameters");
		boolean allowURLParameters = false;
		if (value != null)
		{
			allowURLParameters = value.equalsIgnoreCase("true");
			System.out.println("Parsing parameters: URL parameters allowed = " + allowURLParameters);
		}
		if (allowURLParameters)
			ParseQueryString();
		else
			mParamMap = null;		// Don't cause anything to be overridden

		ParseRepositories();
		ParseContentSettings();
		ParseRenderSettings();
		
		ParseGUISettings();
		ParseInitialStateSettings();
		
		return true;
	}

	/** 
	  * Parse the repositories the applet may need.
	  **/

	private void ParseRepositories()
	{
		// Use a second environment map
		String value = GetLocalParameter("environmentRepository");
		if(value != null)
		{
			mEnvRepos = value;
			System.out.println("Parsing parameters: environmentRepository = " + value);
		}
	}

	private void ParseContentSettings()
	{
		// First establish what we're loading
		String value = GetLocalParameter("modelURL");	
		if(value != null)
		{
			mInitialModel = value;
			System.out.println("Parsing parameters: modelURL = " + value);
		} 
	
		// Then establish the kind of GUI the content lives in
		value = GetLocalParameter("showGUI");
		if(value != null)
		{
			mShowGUI = value.equalsIgnoreCase("true");
			System.out.println("Parsing parameters: showGUI = " + mShowGUI);
		}
		
		// .dae support or not
		value = GetLocalParameter("daeSupport");
		if(value != null)
		{
			mDaeSupport = value.equalsIgnoreCase("true");
			System.out.println("Parsing parameters: daeSupport = " + value);
		}	
	}
	
	private void ParseRenderSettings()
	{
		// Number of anti-aliasing samples to use
		String value = GetLocalParameter("antiAliasingSamples");
		if(value != null)
		{
			try
			{
		   		int samples = Integer.parseInt(value);
		   		if(samples > 0 && samples < 10)
		   			mAASamples = samples;
		   		else
		   			mAASamples = DEFAULTAASAMPLES;
				System.out.println("Parsing parameters: antiAliasingSamples = " + samples);
		   	} catch (NumberFormatException e) {
		   		System.out.println("Error parsing parameter: antiAliasingSamples");
		   	}
		}
		
		// Handle the background type: "none" - no backdrop, "page" - match the page,
		// r,g,b - a solid colour with each component in decimal between 0 and 255.
		value = GetLocalParameter("backdrop");
		if(value != null)
		{
			// Indicate that we want this option - do this now so it won't matter what order the applet initializes
			// things.
			mChangeBackdrop = true;
			// Now set the options: turn the backdrop on or off plus a colour
			if(value.equalsIgnoreCase("none"))
			{
				mBackdropOn = false;
				System.out.println("Parsing parameters: backdrop - none");
			} else if(value.equalsIgnoreCase("page"))
			{
				mBackdropOn = true;
				mBackdropColour = getBackground();
				if(mBackdropColour == null)
				{
					mBackdropColour = Color.white;
					System.out.println("Parsing parameters: backdrop - no background using white");
				}
				System.out.println("Parsing parameters: backdrop - match page: " + mBackdropColour);
			}
			else if(value.matches("\\d+,\\d+,\\d+"))	// r,g,b
			{
				try
				{
					String components[] = value.split(",");
					if(components.length == 3)
					{
						int r = Integer.decode(components[0]).intValue();
						int g = Integer.decode(components[1]).intValue();
						int b = Integer.decode(components[2]).intValue();
						mBackdropColour = new Color(r, g, b);
						mBackdropOn = true;
						System.out.println("Parsing parameters: backdrop - coloured: " + r + ", " + g + ", " + b);
					}
				} catch (IllegalArgumentException nfe)
				{
					System.err.println("ERROR Parsing parameters: backdrop - exception: " + nfe);
				}
			}
		}
	}
	
	private void ParseGUISettings()
	{
		String value = GetLocalParameter("showGUI");
		if(value != null)
		{
			mShowGUI = value.equalsIgnoreCase("true");
			System.out.println("Parsing parameters: showGUI = " + mShowGUI);
		}		
		value = GetLocalParameter("showHUD");
		if(value != null)
		{
			mShowHUD = value.equalsIgnoreCase("true");
			System.out.println("Parsing parameters: showHUD = " + mShowHUD);
		}
	}

	private void ParseInitialStateSettings()
	{
		// URL to the preview image used during page load
		String value = GetLocalParameter("previewImage");
		if(value != null)
		{
			mPreviewImage = value;
			System.out.println("Parsing parameters: previewImage = " + mPreviewImage);
		}
	}

	private boolean LoadModel(String inURL, String inName)
	{
		// Load the model via the applet's canvas.
		
		boolean loaded = false;

		// if .dae can be supported, skip checking.
		if(mDaeSupport == false)
		{
			// Don't try to load .dae files
			String tString = inURL.toLowerCase();
			if(tString.endsWith(".dae"))
			{
				JOptionPane.showMessageDialog(null, "Studio Viewer does not support files with extension .dae. This file cannot be loaded.", 
												"File format not supported", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		// Set the window title to the filename
		if(mGUI != null)
		{
			if(inName == null)
				mGUI.SetTitle(inURL);
			else
				mGUI.SetTitle(inName);
			mGUI.MonitorLoading();
		}
			
		try
		{
			if(mCanvas != null)
			{
				loaded = mCanvas.LoadURL(inURL);
				
				if(loaded == false && mGUI != null)
					mGUI.StopMonitoringLoading();
			}
		}
		catch(MalformedURLException ex)
		{
			System.out.println("Malformed URL: " + ex);
			if(mGUI != null) mGUI.StopMonitoringLoading();
		}
		catch(IOException ex)
		{
			System.out.println("IO Error: " + ex);
			if(mGUI != null) mGUI.StopMonitoringLoading();
		}
		catch(SecurityException ex)
		{
			System.out.println("Security Error: " + ex);
			if(mGUI != null) mGUI.StopMonitoringLoading();
		}
		
		if(loaded == false)
		{
			JOptionPane.showMessageDialog(null, "Studio Viewer could not load the provided file, it may be corrupt or non-existent. Please check that the provided filepath or URL is correct.", 
												"Unable to load file", JOptionPane.WARNING_MESSAGE);
		}
		
		// And update the screen to reflect this change
		paintAll(getGraphics());
		validate();			
		
		return loaded;
	}

	private void Fullscreen()
	{
	}

	private boolean RunDiagnostics()
	{
		DiagnosticTestJNI testJNI = new DiagnosticTestJNI();
		DiagnosticResults results = new DiagnosticResults(testJNI);

		// Are we in OS X
		if(testJNI.GetOSName().toLowerCase().contains("mac"))
		{
			mPopupsEnabled = false;
		}
		// No more tests, clean up
		testJNI.DoCleanup();
		testJNI = null;
			
		// Were there any critical failures
		Vector<DiagnosticResults.StatusLog> warnings = results.GetWarnings(DiagnosticResults.Severity.CRITICAL);
 		if(warnings.size() > 0)
		{				
			for(int i = 0; i < warnings.size(); i++)
			{
				DiagnosticResults.StatusLog errorMessage = warnings.get(i);			
		        JOptionPane.showMessageDialog(null, errorMessage.GetMessage(), errorMessage.GetTitle(),
		        		JOptionPane.ERROR_MESSAGE);
			}			
			// Do the safe thing and shutdown the applet.
			return false;
		}

		// Done, clean up 
		results.DoCleanup();
		results = null;
		
		return true;	
	}
	
	private void DisplayCanvas()
	{						
		// Add the canvas panel first so GUI will try and be beneath it
		remove(mImageDisplay);		
		add("Center",mCanvasPanel);

		// And set the canvas up in a vaguely usable state, starting the set-up thread only once
		if(mCanvas == null && mCanvasSetupThread.getState() == Thread.State.NEW)
		{
			mCanvasSetupThread.start();
		}
		
		LockControls(false);
		mCanvasDisplay = true;
		
		// Make the changes go through
		paintAll(getGraphics());
		validate();		
	}

	private void DisplayImage(String inURL)
	{
		remove(mCanvasPanel);
		
		// Add the image in its place
		add("Center",mImageDisplay);

		// Fall back to the default image if none is given or it can't be set
		if((inURL == null) || (mImageDisplay.SetImage(inURL) == false))
			mImageDisplay.SetImage(mDefaultImage);

		// Finally, make the controls more appropriate now that there's no canvas.
		LockControls(true);
		mCanvasDisplay = false;		
	}

	/** 
	  * Enable or disable the GUI and the canvas.
	  **/

	private void LockControls(boolean inLock)
	{
		if(mGUI != null)
			mGUI.setEnabled(!inLock);
		if(mCanvas != null)
			mCanvas.setEnabled(!inLock);
	}

	/** Call this to release the resources held by the applet, including
	  * cleaning up the GUI and the canvas.
	  **/

	public void DeleteResources()
	{
		System.out.println("Deleting resources");
		
		// Null references to everything so they can be Garbage Collected
		
		mParamMap = null;
		mChooser = null;
		mCanvasPanel = null;
		mImageDisplay = null;
		mWakeupListener = null;
		if(mGUI != null) mGUI.Cleanup();
		mGUI = null;
		mCanvasSetupThread = null;
		if(mCanvas != null) mCanvas.doCleanup();
		mCanvas = null;

		System.gc();
	}

	/** 
	  * Load a URL with (possibly) full priviledges - this is used to make something happen
	  * when a viewer is embedded.
	  **/
	
    public boolean LoadModelPrivileged( final String inURL, final String inName )
    {
    	// A page may only load models from the host the applet came from
    	try
    	{
    		if(!new URL(inURL).getHost().equalsIgnoreCase(getCodeBase().getHost()))
    		{
    			System.out.println("Security Error: " + inURL + " is not on the applet's host");
    			return false;
    		}
    	}
    	catch(MalformedURLException ex)
    	{
    		// LoadModel reports it
    	}
		return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
    		public Boolean run() {
    			if(mCanvas == null)
    			{
    				DisplayCanvas();

    				// ...but make sure we run that canvas instantiation thread to
    				// completion before carrying on
        			try
        			{
        				mCanvasSetupThread.join();
        				if(mEnvRepos != null)
        					mCanvas.SetEnvironmentRepository(mEnvRepos);
        				mCanvas.RealPaint(getGraphics());
      					Thread.sleep(100);
    				}
    				catch(InterruptedException ex)
    				{
    					System.out.println("Applet Interrupted: " + ex);
    				}
    			}
			    return LoadModel( inURL, inName );
	    		}
		} );
    }	
	
    /** 
      * This causes a plain, basic colouring to the backdrop.  Turn on
      * a colouring and it will apply this that color and ignore the background
      * image, turn it off, and it will use the background image instead.
      **/
    
    public void SetColouredBackDrop( boolean inOnOff, float inR, float inG, float inB )
    {
    	// Only applies while the canvas is displayed
    	if((mCanvas != null) && (mCanvasDisplay == true))
    		mCanvas.SetColouredBackDrop(inOnOff, inR, inG, inB );
    }

    public void SetImageBackDrop(final boolean inOnOff, final ImageData inData)
    {
    	if((mCanvas != null) && (mCanvasDisplay == true))
    		mCanvas.SetImageBackDrop(inOnOff, inData);
    }    
    
    /**
     * Turns on or off the HUD in the canvas.
     *
     * @param inVisible
     * @return
     */
    public boolean SetShowHUD( final boolean inVisible)
    {            
        boolean success = false;
        if((mCanvas != null) && (mCanvasDisplay == true)) 
    	{
        	success = mCanvas.SetShowHUD(inVisible);
    		validate();    		
            mCanvas.repaint();
    	}
        return success;
    }

    /**
     * Adds or removes the GUI from the applet's layout.
     *
     * @param inVisible
     * @return
     */
    public boolean SetShowGUI(final boolean inVisible)
    {
    	if(mGUI != null)
    	{    		
	        if( inVisible )
	        {
	    		add("South",mGUI);
	        }
	        else
	        {	            
	    		remove(mGUI);
	        }
			validate();    		
	        if(mCanvas != null)
	        	mCanvas.repaint();
	        
	        return true;
    	}
        return false;
    }    
        
	public void FileOpenDialogue()
	{		
		AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
    			
    			// Create the file open dialog.
    			Frame[] frames = Frame.getFrames();
    			mChooser = new FileDialog(frames[0], "Open Collada File", FileDialog.LOAD);
    			mChooser.setFilenameFilter(new FileFilter("zae"));
    			
    			// Always reset the current directory
    			mChooser.setDirectory(mLastDirectory);

    			if(mCanvas == null)
        		{
        			DisplayCanvas();

        			// ...but make sure we run that canvas instantiation thread to
        			// completion before carrying on
        			try
        			{
        				mCanvasSetupThread.join();
        				if(mEnvRepos != null)
        					mCanvas.SetEnvironmentRepository(mEnvRepos);
        				mCanvas.RealPaint(getGraphics());
        				Thread.sleep(100);
        			}
        			catch(InterruptedException ex)
        			{
        				System.out.println("Applet Interrupted: " + ex);
        			}
        		}

    			// Only run if the popup actually isn't already visible - i.e. not duplicating the dialogue
    			try
    			{
    				if( mChooser.isVisible() == false)
    				{
    					mChooser.setVisible(true);

    					// Detect a user cancel as FileDialog doesn't tell us, other than simply returning.
    					String tSomeFile = mChooser.getFile();
    					if( (tSomeFile != null) && (tSomeFile != "") ) 
    					{
    						// Remember the directory used for next time
    						mLastDirectory = mChooser.getDirectory();

    						// Build a File from the directory and the user's selection
    			    		File tChosenFile = new File(mLastDirectory, tSomeFile);

    			    		// Build a file URL; paths without '/' separators need an extra slash
    			    		if(System.getProperty("file.separator", "bad").indexOf("/") != -1)
    			    			LoadModel("file:" + tChosenFile.getCanonicalPath(), tChosenFile.getName());
    			    		else	
    			    			LoadModel("file:/" + tChosenFile.getCanonicalPath(), tChosenFile.getName());
    					}
    					// Otherwise, the user probably hit cancel, so just hide the popup
    					mChooser.setVisible(false);
    				}
    			} catch(java.io.IOException tIOE)
    			{
    				System.out.println("IOException in open file");
    			}    			
			    return true;
	    	}
		} );		  
	}
}
