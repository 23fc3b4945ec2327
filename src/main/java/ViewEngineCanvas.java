/*
 * Hosts a native 3D view engine inside an AWT canvas. A static initializer loads the JNI library,
 * and Start or the first paint attaches the engine to the canvas graphics. Later paints pass
 * sizing, clipping and drawing to native calls. Models load from disk, or from a URL fetched into
 * a temporary file; environments are fetched into memory, cached by name and handed to the engine
 * as bytes. Mouse and wheel events become normalized coordinates plus mapped buttons and modifiers
 * before reaching the engine. Native calls are wrapped in a shared lock object, while the canvas's
 * own monitor guards painting and the wait for the drawable to become ready.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Canvas for use within an applet.
 */
public class ViewEngineCanvas extends Canvas implements MouseListener, MouseMotionListener, MouseWheelListener, ProgressUpdateListener {

   /** Current major version for this canvas */   
   private static final int mMajorVersion   = 1;
   /** Current minor version for this canvas */
   private static final int mMinorVersion   = 1;
   /** Current bugfix version for this canvas */
   private static final int mBugfixVersion  = 9;
   /** Version qualifier for this canvas (dev, beta etc) */
   private static final String mVersionQualifier = "";
    
	/**
	 * Set only by the static initializer; while false, DoActualAttach does nothing, so the canvas
	 * never gets an engine.
	 */
	private static boolean sLoaded = false;    
    
	// the native interface might be 32-bit or 64-bit
	public volatile int mNativeEngine=0, mNativeModelProgressReporter=0, mNativeEnvironmentProgressReporter=0;	
	/**
	 * The code treats the engine as attached when either the 32-bit or the 64-bit handle is
	 * nonzero; the input handlers and paint paths test both.
	 */
	public volatile long mNativeEngineX64=0, mNativeModelProgressReporterX64=0, mNativeEnvironmentProgressReporterX64=0;
	
	/**
	 * True from mouse press to release; while set, paints render live instead of showing
	 * mSnapshot, and the render target stays enabled.
	 */
	public volatile boolean mInteracting = false;	
	/**
	 * Frame captured after interaction in snapshot mode, then drawn in place of a live render.
	 */
	public Image mSnapshot;
	
	/**
	 * Last pointer position in pixels, stored by EventX and EventY; mouseMoved measures drag
	 * deltas from it.
	 */
	private volatile int mLastX=0, mLastY=0;    
	
	private int mAASamples;
	/**
	 * Set by doCleanup; afterwards paints only clear the canvas and input handlers stop calling
	 * the engine.
	 */
	private volatile boolean mKilled = false;
	/**
	 * Asks the next rendered paint to capture a snapshot; set on release, double click and wheel,
	 * and cleared once NativeTakeSnapshot has run.
	 */
	private boolean mNeedSnap = false;
	private boolean mSnapshotMode = false;
	/**
	 * Last size sent to NativeResizedGL; reset to zero before attaching so the first render always
	 * reports its size.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private BusyCursor mBusy;
	/**
	 * Set at the end of a rendered RealPaint, followed by notifyAll; Attach and LoadFile wait on
	 * the canvas monitor for it.
	 */
	private volatile boolean mDrawableReady = false;
	/**
	 * When true, EnvironmentLoadIsFinished answers true without asking the engine.
	 */
	private boolean mLoadedEnvironment = false;
	/**
	 * Lock taken around native engine calls so calls made under it never overlap; it is separate
	 * from the canvas monitor used for painting and waiting.
	 */
	private Object mViewEngineSync = new Object();
	/**
	 * Prefix placed before an environment name to build its download URL; SetEnvironmentRepository
	 * ignores null, so a value once set is kept.
	 */
	private String mEnvRepos;
	/**
	 * Fetched environment bytes keyed by trimmed name, so returning to an environment skips the
	 * download.
	 */
	private HashMap<String, EnvData> mEnvMap;	
	private String mCurrentEnvName;
	
	// ugly reflection trick
	private static boolean disableBackgroundEraseInitialized = false;
	/**
	 * Static, so all instances share it; it stays null if the toolkit has no such method or the
	 * lookup fails.
	 */
	private static Method disableBackgroundEraseMethod = null;	
	
	static {
		// Tries the plain library name first; the catch falls back to an absolute build path,
		// treating a "/" separator as the Mac build and anything else as the PC build. Any failure
		// leaves sLoaded false instead of failing class loading.
		try {
			if (!sLoaded) {
				loadLibraryInternal("VisualizerViewEngineJNI");	
				sLoaded = true;
			}
		 } 
		 catch (UnsatisfiedLinkError e1) {	
			 try {  
				 String lSeperator = System.getProperty("file.separator", "bad");
				 // Boolean.valueOf gives false for a missing property, so only the text "true"
				 // counts as running under the JNLP launcher.
				 Boolean isJnlp = Boolean.valueOf( System.getProperty("sun.jnlp.applet.launcher")); 
				 
				 if (isJnlp) {
					 loadLibraryInternal("VisualizerViewEngineJNI");
				 }
				 else {
					 if (lSeperator.indexOf("/") != -1) {
						 System.out.println("Loading Mac lib");
						 System.load("/Users/builder/Code/Visualizer_Main/Output/MacOSX-gcc4-debug-i386/libVisualizerViewEngineJNINSOpenGL.dylib");
					 }
					 else {
						 System.out.println("Loading PC lib");
						 System.load( System.mapLibraryName("E:\\Workspaces\\WebViewer_VSDK_1\\Output\\Win32-vc8-debug-i386-sd\\VisualizerViewEngineJNINSOpenGL"));
					 }
				 }
				 
				 sLoaded = true;
	         } 
			 catch (UnsatisfiedLinkError e2) {
		         System.out.println("FAILED TO LOAD NATIVE DLL");
		         System.out.println(e2.getMessage());
				 sLoaded = false;
			 }
	         //  it's possible to get security-related exceptions when loading the dll 
			 catch (SecurityException e) {
				 // A security manager can forbid loading; the canvas then simply never attaches an
				 // engine.
				 sLoaded = false;
			 }
		 }
	}

	/**	 
	 * This loads a dll like System.loadLibrary but uses the 
	 * JnlpAppletlauncher if running under webstart.
	 * 
	 * @param name The simple name (eg Visualizer) of the library to load, and not the actual filename (eg Visualizer.dll)
	 * @exception UnsatisfiedLinkError If the library does not exist.
	 */
	private static void loadLibraryInternal( String name ) {
		 
	 	// ask the JNLPAppletlauncher to load the library in case we are running under JNLP
	 	boolean loadViaSystem = true;	
	 	boolean workingUnderJNLP = java.lang.Boolean.valueOf( System.getProperty("sun.jnlp.applet.launcher") ).booleanValue();
	 	if ( workingUnderJNLP == true)  {
		 	try  {
				// Reflection keeps the launcher optional: if its class is absent,
				// ClassNotFoundException is logged and System.loadLibrary is used below.
				Class jnlpalClass = Class.forName( "org.jdesktop.applet.util.JNLPAppletLauncher" );
				Method method = jnlpalClass.getDeclaredMethod( "loadLibrary", new Class[] { String.class } );
				method.invoke( null, new Object[] { name } );
				System.out.println ("Loaded JNLP native lib");
				loadViaSystem = false;
		 	}  
		 	catch ( ClassNotFoundException cnfe ) {
				// JNLP classes not found, so running outside of JNLP
				System.err.println ("loadLibrary(" + name + ")");
				System.err.println(cnfe);
				System.err.println ("Attempting to use System.loadLibrary instead");
		 	}  
		 	catch (Exception e) {
			 	// Unwraps the launcher's own exception and rethrows errors and runtime exceptions
			 	// unchanged. Anything checked is wrapped in UnsatisfiedLinkError, which the static
			 	// initializer catches.
			 	Throwable t = e;
			 	if ( t instanceof InvocationTargetException ) t = ((InvocationTargetException)t).getTargetException();
			 	if ( t instanceof Error ) throw (Error)t;
			 	if ( t instanceof RuntimeException ) throw (RuntimeException)t;
			 	throw (UnsatisfiedLinkError)new UnsatisfiedLinkError().initCause( e );
		 	}
	 	}	
	 		 
	 	// load natively here if running as a full app or the JNLPAppletlauncher failed above.
	 	if ( loadViaSystem )
		 	System.loadLibrary( name );
	 }

	 // this class stores environment data
	 private class EnvData {
		 /**
		  * Raw environment bytes; size is the length given to the engine, equal to data.length for
		  * entries stored by LoadEnvironmentURL.
		  */
		 public byte[] data;
		 public int size = 0;
	 }	 
	 
	 /**
	  * Sets the environment repository for this canvas. This is the web location 
	  * from which environment resources can be loaded, should a particular environment
	  * resource not be included locally. 
	  * @param aEnvironmentLocation The URL of the environment repository
	  * 
	  */
	 public void SetEnvironmentRepository( String aEnvironmentLocation ) {
		 if (aEnvironmentLocation != null) {
			 mEnvRepos = aEnvironmentLocation;
		 }
	 }
	 
	/**
	 * Constructs a new view engine canvas.
	 * @param aSamples Anti aliasing samples
	 * 
	 */
	public ViewEngineCanvas(final int aSamples) {
		super();
		
		mAASamples = aSamples;
		mBusy = new BusyCursor(this);
		mEnvMap = new HashMap<String, EnvData>();				
		addMouseListener( this );
		addMouseMotionListener( this );
		addMouseWheelListener( this );		
		synchronized (mViewEngineSync) {
			// Only the progress reporters attach at construction; the GL attach waits for Start or
			// the first paint.
			NativeAttachReporters();
		}
	}
	
	/**
	 * Life cycle callback. Attaches the native engine to the canvas.
	 */
	public void Start() {
		// Attach does nothing if an engine is already attached or if getGraphics returns null
		// because the canvas is not yet displayable.
		Attach( mAASamples );
	}
	
	/**
	 * @return a string representation of the libs' version, specific to this canvas.
	 */
	public String GetVersion() {
		// Yields "1.1.9"; the version qualifier is not appended.
		return mMajorVersion + "." + mMinorVersion + "." + mBugfixVersion;
	}
	
	/**
	 * Life cycle callback. Called when the canvas is being unloaded.
	 * Releases all resources and stops any drawing.
	 */
	public synchronized void doCleanup() {
		// Clearing readiness and setting mKilled first means later paints only clear the canvas;
		// detach runs only if a handle is set, and the handles are not reset.
		mDrawableReady = false;
		mKilled = true;
		if (mNativeEngine != 0 || mNativeEngineX64 != 0) {
			synchronized (mViewEngineSync) {
				NativeDetachGL();
			}
		}
	}
	
	/**
	 * Synchronized, so the wait below releases the canvas monitor and lets RealPaint, also
	 * synchronized, render and notify. Returns false if the drawable is not ready within five
	 * seconds or the engine rejects the file.
	 */
	public synchronized boolean LoadFile(String aFilename) {
		boolean loaded = false;
		try {
			mBusy.On();		
			synchronized (this) {
				if (mDrawableReady == false) wait (5000);
			}
			if (mDrawableReady) {			
				// The engine writes the model's resolved name into this 512-byte buffer. new
				// String keeps all 512 bytes, unused ones included, which does not affect the
				// ".env" search.
				byte[] filenameBuf = new byte[ 512 ];
				synchronized (mViewEngineSync) {
					loaded = NativeLoadModelFromDisk( aFilename, filenameBuf, 512 );
				}
				if (loaded) {
					String filename = new String( filenameBuf );
					// A ".env" anywhere in the name, in any case, triggers a non-default
					// environment load; clearing mLoadedEnvironment first makes progress read as
					// unfinished.
					if (filename.toLowerCase().indexOf(".env")!=-1 ) {						
						mLoadedEnvironment = false;			
						LoadEnvironment( filename, false );									
					}	
					
					String seperator = System.getProperty("file.separator", "bad");
					synchronized (mViewEngineSync) {
						// The label is the text after the last separator; with none, lastIndexOf
						// gives -1 and the whole name is used. For example "C:\models\car.obj"
						// gives "car.obj".
						NativeSetHUDFilenameLabel(aFilename.substring(aFilename.lastIndexOf(seperator.charAt(0)) + 1));		
					}
				}		
				repaint();
			}
		}
		catch (InterruptedException e) {
			System.err.println("INTERRUPTED waiting for drawable\n");
		}
		finally {
			mBusy.Off();			
		}
		return loaded;
	}
	
	public String[] SupportedExtensions() {
		String[] exts = new String[0];		
		// With no engine an empty array is returned. Otherwise the count and each indexed
		// extension are read in one lock hold, so they stay consistent.
		if (mNativeEngine == 0 && mNativeEngineX64 == 0) return exts;
		synchronized (mViewEngineSync) {
			 int n = NativeNumSupportedFormats();
			 exts = new String[n];
			 for (int i=0; i<n; i++) {
				 String ext = NativeGetSupportedFormat( i );
				 exts[i] = ext;
			 }
		}
		return exts;
	}

	
	/**
	 * Method to get a lower case file extension without the dot (e.g. "png") from a URL or other string	 
	 * @param resourceURL
	 * @return String file extension for url, or an empty string if there is none
	 */
	private static String GetFileExtension(String resourceURL) {
		
		String fileExtension = "";
		
		// For example "/m/Car.OBJ" gives "obj", while ".env" (dot at index 0) and "name." (dot
		// last) both give "".
		int idx = resourceURL.lastIndexOf('.');
		if (idx > 0) {
			if (idx < resourceURL.length() - 1) {
				fileExtension = resourceURL.substring(idx+1).toLowerCase();
			}
		}
		
		return fileExtension;
	}
	
	
	/**
	 * Load a model from the specified URL.
	 * @param aOriginalURL The URL to load from
	 * @throws MalformedURLException If the URL provided is malformed
	 * @throws IOException If some IO error occurred (e.g. HTTP 404)
	 * @throws SecurityException If the JVM security manager rejected the read request.
	 * 
	 */
	public boolean LoadURL( String aOriginalURL ) throws MalformedURLException, IOException, SecurityException {
		boolean loaded = false;		
		
		String alias = aOriginalURL;
		try {
			mBusy.On();
			synchronized (mViewEngineSync) {
				// Exclusive HUD mode shows the message while fetch progress reaches
				// DoProgressUpdate through the listener registered below.
				NativeHUDSetExclusive( true, "Loading from URL...");
			}
			
			FetchURL fetch = new FetchURL(aOriginalURL);
			fetch.AddProgressUpdateListener(this);
			
			try {
				// fetch into a real temp file and load the model from there
				// The extension comes from the URL's path, leaving out any query
				File tempFile = File.createTempFile("eavis_tempXXXX", "." + GetFileExtension(new URL(aOriginalURL).getPath()));
				try {
					fetch.FetchToFile(tempFile.getAbsolutePath());
					// LoadFile labels the HUD with the temporary file's name, so on success the
					// label is replaced with the last URL segment, e.g. "car.obj".
					loaded = LoadFile(tempFile.getAbsolutePath());
					if (loaded) {
						synchronized (mViewEngineSync) {
							NativeSetHUDFilenameLabel(alias.substring( alias.lastIndexOf('/') + 1 ));
						}
					}
				}
				finally {
					// Removed once LoadFile returns, whether loading worked or not.
					tempFile.delete();
				}
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException raised while fetching or loading becomes a false result
			// instead of propagating.
			loaded = false;
		}
		}
		finally {
			synchronized (mViewEngineSync) {
				// Runs even when FetchURL throws IOException to the caller, so exclusive HUD mode
				// and the busy cursor are always released.
				NativeHUDSetExclusive( false, "");
			}
			mBusy.Off();
		}
		repaint();
		return loaded;
	}
	
	/**
	 * Attaches and renders once with the same Graphics, then waits on the canvas monitor. A
	 * still-false mDrawableReady raises RuntimeException; an interrupt is only logged.
	 */
	private synchronized void Attach( int aSamples ) throws RuntimeException {
		
		mAASamples = aSamples;
		if (mNativeEngine == 0 && mNativeEngineX64 ==0)  {		
			Graphics g = getGraphics();
			if (g != null) {
				DoActualAttach( g, aSamples );
				try {
					RealPaint( g );
					validate();
					
					wait(10000);// 10 seconds timeout
					if(!mDrawableReady)
					throw new RuntimeException("Timeout waiting for canvas initialisation.");
				} catch (InterruptedException e) {
					System.err.println("INTERRUPTED waiting for drawable\n");
				}
			}
		}
	}
	
	private synchronized void DoActualAttach( Graphics aGraphics, int aSamples ) {
		if ( sLoaded ) {
			synchronized (mViewEngineSync) {
				// After attaching, the bundled default environment is requested as a default load,
				// then an enabled backdrop with equal red, green and blue is set.
				NativeAttachGL( aGraphics, aSamples );
			}
			LoadEnvironment("Photo Studio 2.env",true);
			SetColouredBackDrop(true, 0.251f, 0.251f, 0.251f);
		}
	}
	
	/**
	 * Tries sources in order: the current environment, the in-memory cache, a copy bundled under
	 * "Environments/", then the repository URL. If all fail, it falls back to the bundled default
	 * and finally a plain coloured backdrop.
	 */
	private void LoadEnvironment(String aEnvName, boolean aDefault) {
		
		
		String cleaned = aEnvName.trim();
		
		mLoadedEnvironment = false;
		if(!aDefault) {
			// A non-default request for the current environment, compared ignoring case, just
			// marks it loaded; default requests always reload.
			if(mCurrentEnvName != null && mCurrentEnvName.equalsIgnoreCase(cleaned)) {
				mLoadedEnvironment = true;
				return;
			}
		}
		
		if(mEnvMap.containsKey(cleaned)) {				
			EnvData data = mEnvMap.get(cleaned);
			// A cached copy the engine refuses is not fatal; the bundled and remote sources are
			// tried next.
			if ( LoadEnvironmentData( data.data, data.size ) ) {
				mCurrentEnvName = cleaned;
				return;
			}			
		}
		
		URL localEnv = this.getClass().getResource("Environments/" + cleaned);
		if (localEnv != null) if (LoadEnvironmentURL( localEnv, cleaned )) return;						
		
		try {	
			String path;
			if (mEnvRepos != null) path = mEnvRepos + cleaned;
			else path = cleaned;
			// Only spaces are encoded, so "Photo Studio 2.env" becomes "Photo%20Studio%202.env".
			// Without a repository, the bare name must itself parse as a URL or
			// MalformedURLException is logged.
			String uri = path.replaceAll(" ", "%20");
			if ( LoadEnvironmentURL( new URL(uri), cleaned ) ) return;
		}
		catch (MalformedURLException e) {
			System.err.println( "Malformed environment URL: " + e );
		}
		System.err.println("Failed to load environment: "+cleaned);
		// The default fallback applies only if some environment loaded before; a failure before
		// any environment was current goes straight to the backdrop.
		if(mCurrentEnvName!=null) {
			URL localEnv2 = this.getClass().getResource("Environments/Photo Studio 2.env");
			if (localEnv2 != null) {
				System.out.println(mCurrentEnvName);
				if(mCurrentEnvName.equalsIgnoreCase("Photo Studio 2.env")) {
					mLoadedEnvironment = true;
				} else {
					LoadEnvironmentURL(localEnv2,"Photo Studio 2.env");
				}				
			}
		}
		if(!mLoadedEnvironment) {
			System.err.println("Failed to load any environment!");
			// Same backdrop as DoActualAttach, so the view still has a defined background without
			// an environment.
			SetColouredBackDrop(true, 0.251f, 0.251f, 0.251f);
		}
	}

	/**
	 * Needs a positive DataSize up front; a zero or unknown size returns false with nothing
	 * logged. Only a complete read that the engine accepts is cached and becomes current.
	 */
	private boolean LoadEnvironmentURL( URL aEnvUrl, String aEnvName ) {
		boolean ok = false;
		if ((aEnvUrl != null)) {
			try {	
				mBusy.On();
				synchronized (mViewEngineSync) {
					NativeHUDSetExclusive( true, "Loading environment from URL...");
				}
				FetchURL fetch = new FetchURL(aEnvUrl);
				fetch.AddProgressUpdateListener(this);
				
				int size = fetch.DataSize();
				if (size > 0) {
					byte[] data = new byte[size];
					int datasize = fetch.FetchToMemory(data, size);
					// A short read, fewer bytes than DataSize reported, is rejected instead of
					// handing partial data to the engine.
					if (datasize == size) {
						if ( LoadEnvironmentData( data, datasize ) ) {
							EnvData edata = new EnvData();
							edata.data = data;
							edata.size = datasize;
							mEnvMap.put( aEnvName, edata );
							mCurrentEnvName = aEnvName;
							ok = true;
							mLoadedEnvironment = true;
						}
						else {
							System.err.println("Environment not loaded: - native");
						}
					}
					else {
						System.err.println("Environment not loaded: - not enough data");
					}
				}
				
			}
			catch (IOException e) {
				System.err.println("Environment not loaded - io exception: " + e );
			}
			finally {
				synchronized (mViewEngineSync) {
					NativeHUDSetExclusive( false, "");
				}
				mBusy.Off();
			}
		}	
		return ok;
	}
	
	private boolean LoadEnvironmentData( byte[] aData, int aSize ) {
		synchronized (mViewEngineSync) {
			// Returns the engine's acceptance of the bytes; callers cache and record the name only
			// on true.
			return NativeSetEnvironment( aData, aSize );		
		}
	}

	public Dimension getPreferredSize() {
		// A fixed 600x400 preference, with 100x50 as the minimum below.
		return new Dimension( 600, 400 );
	}	
	
	public Dimension getMinimumSize() {
		return new Dimension( 100, 50 );
	}
	
	public void update( java.awt.Graphics g ) {
		// Overriding update skips AWT's default background fill, so native output is not cleared
		// first. paint only schedules a repaint, so system paints also reach RealPaint through
		// update.
		RealPaint( g );
	};

	public void paint( java.awt.Graphics g ) {
		repaint();
	};
	
	public synchronized void RealPaint( java.awt.Graphics g ) {
		
		// The canvas's area in its own coordinates, which start at 0,0 wherever the parent places it.
		Rectangle bounds = new Rectangle(getSize());
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;

		// Lazy attach: with no engine and not killed, the canvas is filled black and shows
		// "Initializing..." while attaching. Zeroing the stored size forces a resize call on the
		// first render.
		if (mNativeEngine == 0 && mNativeEngineX64 == 0) {
			if (!mKilled) {
				mDrawableReady = false;
				try {
					mWidth = 0;
					mHeight = 0;
					mBusy.On();
					g.setColor(new Color(0,0,0));
					g.fillRect(x, y, w, h);			
					synchronized (mViewEngineSync) {
						NativeHUDSetExclusive(true, "Initializing...");
					}
					DoActualAttach( g, mAASamples );					
				} finally {
					synchronized (mViewEngineSync) {
						NativeHUDSetExclusive(false, "");
					}
					mBusy.Off();
				}				
			}
		}
		
		if (mKilled) {
			g.clearRect(x, y, w, h);			
		}
		else if (mSnapshotMode && (mNeedSnap == false) && (mInteracting == false)) {
			g.drawImage( mSnapshot, 0, 0, null );		
			g.drawString("Snapshot here", 300,300);
		}
		else {

			if (mNativeEngine != 0 || mNativeEngineX64 != 0) {	
			
				if (mSnapshotMode) {
					synchronized(mViewEngineSync) {
						// Snapshot mode enables the engine's render target before drawing so the
						// frame can be captured below.
						NativeSetTargetEnabled( true );
					}
				}				
				
				// Only a size change reaches the engine: going from 600x400 to 800x400 sends one
				// call, and repeated paints at one size send none.
				if ((w != mWidth) || (h != mHeight)) {
					mWidth = w;
					mHeight = h;
					synchronized (mViewEngineSync) {
						NativeResizedGL( bounds.getWidth(), bounds.getHeight() );
					}
				}						
				
				// get the clip bounds of what we've been told to redraw and set it in the view engine
				Rectangle cliprect = bounds;
				// Fills the given rectangle, which is the same object as bounds, with the clip;
				// with no clip set, it keeps the full canvas size.
				g.getClipBounds( cliprect );
				synchronized(mViewEngineSync) {
					NativeSetClipGL( cliprect.x, cliprect.y, cliprect.width, cliprect.height );		
				}
				
				synchronized( mViewEngineSync ) {
					NativePaintGL( g );
				}
				
				if (mSnapshotMode) {			
					
					// Kept because mNeedSnap is cleared below while the repaint decision still
					// needs it.
					boolean snapped = mNeedSnap;
					if (mNeedSnap) {
						ImageData snap = new ImageData();
						synchronized (mViewEngineSync) {
							NativeTakeSnapshot( snap );
						}
						mSnapshot = snap.GetImage();
						mNeedSnap = false;				
					}
					
					if (mInteracting == false) {
						synchronized(mViewEngineSync) {
							NativeSetTargetEnabled( false );	
						}
						// After a fresh capture, one more repaint lets the snapshot branch show
						// the stored image.
						if (snapped)
							repaint();
					}
				}				
				
				// Reached only after a native paint; wakes Attach and LoadFile waiting on this
				// monitor.
				mDrawableReady = true;
				notifyAll();
			}
			
		}
	}
	
	
	/**
	 * Turns legacy modifier masks into engine flags Shift 1, Ctrl 2, Alt 4 and Meta 8, so
	 * Shift+Ctrl gives 3.
	 */
	private int MapModifier( int aModifier ) {
		int modifier = 0;
		if ((aModifier & MouseEvent.SHIFT_MASK) != 0) modifier |= 1;
		if ((aModifier & MouseEvent.CTRL_MASK) != 0) modifier |= 2;
		if ((aModifier & MouseEvent.ALT_MASK) != 0) modifier |= 4;
		if ((aModifier & MouseEvent.META_MASK) != 0) modifier |= 8;
		return modifier;
	}
	
	/**
	 * AWT buttons 1, 2 and 3 (left, middle, right) become 1, 4 and 2; 0 and any other value become
	 * 0.
	 */
	private int MapButton( int aButton ) {
		int button = 0;
		if (aButton == 0) button = 0;
		else if (aButton == 1) button = 1;
		else if (aButton == 2) button = 4;
		else if (aButton == 3) button = 2;
		return button;
	}
	
	/**
	 * Normalizes to the canvas width, so x=300 on a 600-pixel canvas gives 0.5, and stores the
	 * pixel position for delta tracking; zero width yields infinity or NaN.
	 */
	private float EventX( MouseEvent e ) {
		mLastX = e.getX();
		return ((float)mLastX / (float)getWidth() );
	}
	
	private float EventY( MouseEvent e ) {
		mLastY = e.getY();
		return ((float)mLastY / (float)getHeight() );
	}
	

	public void mouseClicked( MouseEvent e ) {
		// Only the second and later clicks reach the engine; a double click also requests a new
		// snapshot.
		if (e.getClickCount() >= 2) {
			if ((mNativeEngine != 0 || mNativeEngineX64 != 0) && (mKilled == false)) {
				synchronized (mViewEngineSync) {
					NativeMouseDoubleClick( EventX(e), EventY(e), MapButton(e.getButton()), MapModifier(e.getModifiers()) );
				}
				mNeedSnap = true;
				repaint();
			}
		}
	}
	
	public void mousePressed( MouseEvent e ) {
		// Set before the engine check, so interaction state follows the button even without an
		// engine.
		mInteracting = true;
		if ((mNativeEngine != 0 || mNativeEngineX64 != 0) && (mKilled == false)) {		
			synchronized (mViewEngineSync) {
				NativeMouseButtonDown( EventX(e), EventY(e), MapButton(e.getButton()), MapModifier(e.getModifiers()) );
			}
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		mInteracting = false;	
		// Release ends interaction and requests a capture; the repaint below then captures and, no
		// longer interacting, disables the target.
		mNeedSnap = true;
		if ((mNativeEngine != 0 || mNativeEngineX64 != 0) && (mKilled == false)) {
			synchronized (mViewEngineSync) {
				NativeMouseButtonUp( EventX(e), EventY(e), MapButton(e.getButton()), MapModifier(e.getModifiers()) );
			}
		}
		repaint();
	}

	public void mouseEntered(MouseEvent e) 	{
	
	}
	
	public void mouseExited(MouseEvent e) {
		
	}
	
	public void mouseDragged(MouseEvent e) {
		// Drags share this path, and mouseMoved acts only while a button is held, because
		// mInteracting is set by mousePressed.
		mouseMoved(e);
	}
	
	public void mouseMoved(MouseEvent e) {
		if (mInteracting) {
			if ((mNativeEngine != 0 || mNativeEngineX64 != 0) && (mKilled == false)) {
				// Moving from x=100 to x=130 on a 600-pixel canvas gives fx 0.05, sent together
				// with the absolute position 130/600, about 0.217.
				int deltax = e.getX() - mLastX;
				int deltay = e.getY() - mLastY;			
				float fx = (float)deltax / (float)getWidth();
				float fy = (float)deltay / (float)getHeight();
				float fx2=(float)e.getX()/(float)getWidth();
				float fy2=(float)e.getY()/(float)getHeight();


				synchronized (mViewEngineSync) {
					NativeMouseDelta(fx, fy,fx2,fy2);
				}
			
				// Called for their side effect: the new position becomes the base for the next
				// delta.
				EventX(e);
				EventY(e);
				repaint();
			}
		}
	}
	
	
	public void mouseWheelMoved(MouseWheelEvent aEvent) {
		if ((mNativeEngine != 0 || mNativeEngineX64 != 0) && (mKilled == false)) {
			synchronized (mViewEngineSync) {
				// The whole-notch rotation count is passed as a float amount, and a snapshot is
				// requested after the change.
				NativeMouseWheelDelta( aEvent.getWheelRotation() );
			}
			mNeedSnap = true;
			repaint();
		}
	}
		
// ---------------- JNI native interface routines ---------------------
		
	public void Resize( int aWidth, int aHeight ) {
		NativeResizedGL( aWidth, aHeight );
	}
	
	public void DoProgressUpdate( ProgressUpdateEvent aEvent ) {
			float progress;
			
			synchronized (mViewEngineSync) {
			// Percentage in float arithmetic: 25 of 200 gives 12.5, and a zero denominator yields
			// infinity or NaN rather than an exception.
			progress = aEvent.Numerator();
				progress *= 100.0f;
				progress /= aEvent.Denominator();
				NativeHUDSetProgress( progress );
		}
	}

public double GetEnvironmentLoadProgress() {
	return NativeGetEnvironmentLoadProgress();
	}

public double GetModelLoadProgress() {
	return NativeGetModelLoadProgress();
	}

public boolean EnvironmentLoadIsFinished() {
	// The Java-side flag short-circuits; only otherwise is the engine asked.
	if(!mLoadedEnvironment) return NativeEnvironmentLoadIsFinished();
	return true;
	}

public boolean ModelLoadIsFinished() {
	return NativeModelLoadIsFinished();
	}

public void ResetProgress() {
	NativeResetProgress();
	}

public boolean SetShowHUD(boolean showHUD) {
		synchronized (mViewEngineSync) {
			NativeSetShowHUD(showHUD);
		}
		repaint();
		// Returns the requested state, not a value read back from the engine.
		return showHUD;
	}
	
	public void SetColouredBackDrop( boolean aEnabled, float aRed, float aGreen, float aBlue ) {
		synchronized (mViewEngineSync) {
			NativeSetColouredBackdrop( aEnabled, aRed, aGreen, aBlue );
		}
		repaint();
	}
	
	public void SetImageBackDrop( boolean aEnabled, ImageData aData ) {
		synchronized (mViewEngineSync) {
			NativeSetImageBackdrop( aEnabled, aData );
		}
		repaint();
	}	
	
	public void Zoom( float aDelta ) {
		synchronized (mViewEngineSync) {		
			NativeSceneZoom( aDelta );
		}
		repaint();
	}

	public void ResetView() {
		synchronized (mViewEngineSync) {
			NativeResetView();
		}
		repaint();
	}

	/**
	 * Bound to the JNI library from the static initializer; calling any of these when no library
	 * loaded throws UnsatisfiedLinkError.
	 */
	private native void NativeAttachGL( Graphics aGraphics, int aSamples );
	private native void NativeDetachGL();
	private native void NativePaintGL( Graphics aGraphics );
	private native void NativeSetClipGL( int aX, int aY, int aW, int aH );
	private native void NativeResetClipGL();
	private native void NativeResizedGL( double aWidth, double aHeight );
	private native void NativeSetTargetEnabled( boolean aEnabled );
	private native void NativeMouseButtonDown( float aX, float aY, int aButton, int aModifier );
	private native void NativeMouseButtonUp( float aX, float aY, int aButton, int aModifier );
	private native void NativeMouseDoubleClick( float aX, float aY, int aButton, int aModifier );
	private native void NativeMouseDelta( float aDx, float aDy, float aDx2,float aDy2 );
	private native void NativeMouseWheelDelta( float aAmount );
	private native boolean NativeSetEnvironment( String aEnvironmentFilename );
	private native boolean NativeSetEnvironment( byte[] aBytes, int aLength );
	private native void NativeSetColouredBackdrop( boolean aEnabled, float aRed, float aGreen, float aBlue );
	private native void NativeSetImageBackdrop( boolean aEnabled, ImageData aData );
	private native boolean NativeLoadModelFromDisk( final String aResourceName, byte[] aBufferOfModelName, int aLengthOfBuffer );
	private native int NativeNumSupportedFormats();
	private native String NativeGetSupportedFormat( int aIndex );
	private native void NativeTakeSnapshot( ImageData aData );	
	private native void NativeHUDSetExclusive( boolean aExclusive, String aMessage );
	private native void NativeHUDSetProgress( float aProgress );
	private native void NativeSetHUDFilenameLabel( String aText );
	private native void NativeSetShowHUD( boolean enable );
	private native void NativeSceneZoom( float aDelta);
	private native void NativeResetView();
	private native void NativeAttachReporters();
	private native double NativeGetEnvironmentLoadProgress();
	private native boolean NativeEnvironmentLoadIsFinished();
	private native double NativeGetModelLoadProgress();
	private native boolean NativeModelLoadIsFinished();
	private native void NativeResetProgress();

	/**
	 * Looks up a toolkit-specific method by reflection inside a privileged block and makes it
	 * accessible. Every failure is swallowed, so the method then does nothing.
	 */
	private void disableBackgroundErase() {
		
		if (disableBackgroundEraseInitialized == false) {
			try {
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
		  				try {
		  					Toolkit tk = getToolkit();
		  					Class xTookitClass = tk.getClass();
		  					disableBackgroundEraseMethod = xTookitClass.getDeclaredMethod("disableBackgroundErase", new Class[] { Canvas.class });
		  					disableBackgroundEraseMethod.setAccessible(true); 
		  				}	
		  				catch (Exception e) {	
		  				}
					   return null;
					};
				});				
			}
			catch (Exception e) {
			}
			// Set even when the lookup failed, so the lookup is attempted only once for all
			// instances.
			disableBackgroundEraseInitialized = true;
		}
		
		if (disableBackgroundEraseMethod != null ) {
			try {
				disableBackgroundEraseMethod.invoke( getToolkit(), this );
			} 
			catch (Exception e) {
			}
		}
	}

}
