/*
 * Bridges to a native diagnostics library that probes the operating system, graphics driver,
 * OpenGL version and memory. The static initializer loads the library first. The constructor then
 * asks native code to attach, and native code records the attachment in mNativeDiagnostics or
 * mNativeDiagnosticsX64. Once attached, the constructor runs the seven tests exposed as
 * EDiagResult methods, each of which converts a native integer code into an EDiagResult. DoCleanup
 * detaches.
 */
import java.lang.reflect.InvocationTargetException;

public class DiagnosticTestJNI
{
	//JNI Methods
	public native String GetOSName();
	public native String GetOSVersion();
	public native String GetVendorName();
	public native String GetRenderer();
	public native String GetOGLVersion();	
	public native int GetMemory();
	public native int GetVideoMemory();
	public native int GetNumTexUnits();
	public native boolean MultitexturingSupported();
	public native boolean ShadersSupported();
	public native boolean CubemappingSupported();
	public native boolean AntialiasingSupported();
	private native int NativeOSTest(byte[] os, byte[] version);
	private native int NativeOSTest();
	private native int NativeDriverTest(byte[] vendor, byte[] renderer);
	private native int NativeDriverTest();
	private native int NativeOGLVersionTest(byte[] version);
	private native int NativeOGLVersionTest();
	private native int NativeMemoryTest(int[] memory);
	private native int NativeMemoryTest();
	private native int NativeVideoMemoryTest(int[] videoMemory);
	private native int NativeVideoMemoryTest();
	private native int NativeTextureUnitsTest(int[] numTextureUnits);
	private native int NativeTextureUnitsTest();
	private native int NativeMultitexturingSupportTest();
	private native int NativeShaderSupportTest();
	private native int NativeCubeMappingSupportTest();
	private native int NativeAntialiasingSupportTest();	
	private native int NativeSupportTest();
	private native int NativeFeatureTest();
	@SuppressWarnings("unused")
	private native int GetMemoryRequirement();
	@SuppressWarnings("unused")
	private native int GetVideoMemoryRequirement();
	@SuppressWarnings("unused")
	private native int GetTextureUnitRequirement();
	private native int GetNumSupportedChipsets();
	private native String GetSupportedChipset(int index);
	private native void NativeAttachDiagnostics();
	
	private native void NativeDetachDiagnostics();
	
	/**
	 * Java code here never assigns these after initialization, so only native code sets them;
	 * volatile makes a value set on one thread visible to the checks in the constructor and
	 * DoCleanup.
	 */
	private volatile int mNativeDiagnostics = 0;//Valid values other than 0 guarantee that the diagnostics have run
	private volatile long mNativeDiagnosticsX64 = 0;//Valid values other than 0 guarantee that the diagnostics have run
	
	private static boolean sLoaded = false;
	
	/**
	 * A per-instance lock held around the attach call; it is not the monitor that DoCleanup
	 * synchronizes on.
	 */
	private Object mDiagnosticSync = new Object();
	
	/**
	 * Loads through the applet launcher's own loader when the sun.jnlp.applet.launcher property is
	 * true, and through System.loadLibrary otherwise. A missing launcher class is logged and falls
	 * back to System.loadLibrary.
	 */
	private static void loadLibraryInternal(String name)
	{		
		boolean needsNonJNLPLoad = true;
		
		 /**
	     * If running under the JNLP applet launcher, use
	     * reflection to call its loader class to load the JNI library.
	     */
	    try 
	    {
	        // Boolean.valueOf yields false when the property is absent, so the launcher path needs
	        // an explicit true.
	        if (Boolean.valueOf(System.getProperty("sun.jnlp.applet.launcher")).booleanValue())
	        {
	            /*
	             * Look up the JNLPAppletLauncher class
	             * that contains the loadLibrary method.
	             */
	            Class<?> loaderClass = Class.forName("org.jdesktop.applet.util.JNLPAppletLauncher");
	            java.lang.reflect.Method loadLibrary = loaderClass.getDeclaredMethod("loadLibrary",new Class<?>[] { String.class});
	            loadLibrary.invoke(null,new Object[] { name });
	            needsNonJNLPLoad = false;
	            System.out.println("Loaded JNLP native lib");
	        }
	    } 
	    catch (java.lang.ClassNotFoundException e)
	    {
	        System.err.println("loadLibrary(" + name + ")");
	        System.err.println(e);
	        System.err.println("Attempting to use System.loadLibrary instead");
	    } 
	    catch (Exception e)
	    {
	        /*
	         * Unwrap InvocationTargetException and throw the
	         * nested cause, as callers can deal specifically with
	         * the cause but have no access to the InvocationTargetException.
	         */
	        Throwable cause = e;
	        if (e instanceof InvocationTargetException)
	        {
	            cause = ((InvocationTargetException) e).getTargetException();
	        }
	        if (cause instanceof Error)
	        {
	            throw (Error) cause;
	        } 
	        else if (cause instanceof RuntimeException) 
	        {
	            throw (RuntimeException) cause;
	        } 
	        else 
	        {
	            // Checked exceptions, such as reflection failures, are wrapped as the
	            // UnsatisfiedLinkError that the static initializer catches.
	            UnsatisfiedLinkError exp = new UnsatisfiedLinkError();
	            exp.initCause(e);
	            throw exp;
	        }
	    }
	    
		if(needsNonJNLPLoad)
			System.loadLibrary(name);
	}
	
	/**
	 * A first failure triggers a second attempt: through the launcher again when its property is
	 * set, or else from an absolute path picked by whether the file separator contains a slash. If
	 * that also fails, sLoaded stays false and class loading still completes, so the failure
	 * surfaces as an UnsatisfiedLinkError on the first native call.
	 */
	static
	{
		try
		{
			if(!sLoaded)
			{						
				loadLibraryInternal("VisualizerViewEngineJNI");			
				sLoaded = true;
			}		
		}
		catch(UnsatisfiedLinkError e)
		{
			try
			{
				// If the property is unavailable, the default value contains no slash, so the
				// second branch is chosen.
				String separator = System.getProperty("file.separator", "bad");
				
				if (Boolean.valueOf(System.getProperty("sun.jnlp.applet.launcher"))) 
				{											
					loadLibraryInternal("VisualizerViewEngineJNI");
				}
				else if (separator.indexOf("/") != -1)
				{
					System.out.println("Loading Mac lib");
					System.load("/Users/devuser/Code/Visualizer_Main/Output/MacOSX-gcc4-debug-i386/libVisualizerViewEngineJNINSOpenGL.dylib");
				}
				else
				{
					System.out.println("Loading PC lib");
					System.load(System.mapLibraryName("D:\\Code\\Visualizer_Main\\Output\\Win32-vc8-debug\\VisualizerViewEngineJNINSOpenGL"));
				}
				
				sLoaded = true;
			}
			catch(UnsatisfiedLinkError f)
			{				
				System.out.println("FAILED TO LOAD NATIVE DLL");
				System.out.println(f.getMessage());
				
				sLoaded = false;
			}
			catch(SecurityException g)
			{
				sLoaded = false;
			}
		}
	}
	
	/**
	 * Attaches first; the tests run only if native code reported an attachment. Their results are
	 * discarded here, and each getter runs its test again.
	 */
	public DiagnosticTestJNI()
	{
		synchronized(mDiagnosticSync)
		{
			NativeAttachDiagnostics();
		}		
		
		if((mNativeDiagnostics != 0) || (mNativeDiagnosticsX64 != 0))
		{
			OSTest();
			DriverTest();
			OGLVersionTest();
			MemoryTest();
			VideoMemoryTest();
			SupportTest();
			FeatureTest();
		}
	}

	/**
	 * Skips detaching when nothing is attached; it does not reset the fields itself.
	 */
	public synchronized void DoCleanup()
	{
		if((mNativeDiagnostics != 0) || (mNativeDiagnosticsX64 != 0))
			NativeDetachDiagnostics();
	}
	
	
	//JNI Defines
	public EDiagResult OSTest()
	{
		// A native code with no matching constant comes back as INVALID, which DiagnosticResults
		// counts as a non-PASS result.
		return EDiagResult.FromInt(NativeOSTest());
	}
	
	public EDiagResult DriverTest()
	{
		return EDiagResult.FromInt(NativeDriverTest());
	}
	
	public EDiagResult OGLVersionTest()
	{
		return EDiagResult.FromInt(NativeOGLVersionTest());
	}
	
	public EDiagResult MemoryTest()
	{
		return EDiagResult.FromInt(NativeMemoryTest());
	}
	
	public EDiagResult VideoMemoryTest()
	{
		return EDiagResult.FromInt(NativeVideoMemoryTest());
	}
	
	public EDiagResult SupportTest()
	{
		return EDiagResult.FromInt(NativeSupportTest());
	}
	
	public EDiagResult FeatureTest()
	{
		return EDiagResult.FromInt(NativeFeatureTest());
	}
}
