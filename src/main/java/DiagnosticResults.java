/*
 * Turns the outcomes of a DiagnosticTestJNI run into user-facing warnings, sorted from most to
 * least severe. Both constructors run ParseTests at once. It queries each test, adds a titled
 * StatusLog for each non-passing result and sorts the list. The getters then filter the list or
 * reduce it to one summary entry. DoCleanup releases the native diagnostics and drops the
 * reference, so calls that still read the diagnostics belong before it.
 */
import java.util.Collections;
import java.util.Vector;

public class DiagnosticResults
{
	/**
	 * Sorting and GetSummary rely on a higher priority number meaning a more severe warning;
	 * ParseTests assigns only LOW, MODERATE, HIGH and CRITICAL.
	 */
	enum Severity
	{
		ZERO(0),
		LOW(1),
		MODERATE(2),
		HIGH(3),
		CRITICAL(4),
		INVALID(5);
		
		private int mPriority;
		
		Severity(int p)
		{
			mPriority = p;
		}
		
		public int GetPriority()
		{
			return mPriority;
		}
	}
	
	class StatusLog implements Comparable
	{
		private String mTitle;
		private String mDetail;
		private Severity mSeverity;

		public StatusLog(String title, String message, Severity severity)
		{
			mTitle = title;
			mDetail = message;
			mSeverity = severity;
		}

		public Severity GetSeverity()
		{
			return mSeverity;
		}

		public String GetMessage()
		{
			return mDetail;
		}

		public String GetTitle()
		{
			return mTitle;
		}

		/**
		 * Subtracts this priority from the other's, so sorting puts higher severities first: this
		 * HIGH (3) against another LOW (1) gives 1 - 3 = -2, which places this entry ahead.
		 */
		public int compareTo(Object o)
		{
			StatusLog other = (StatusLog)o;
			return (other.GetSeverity().GetPriority() - mSeverity.GetPriority());
		}

	}
	
	/**
	 * Once sorted, entries of equal severity keep the order in which the tests ran, because
	 * Collections.sort is stable.
	 */
	private Vector<StatusLog> mWarnings;
	
	private DiagnosticTestJNI mDiagnostics = null;

	/**
	 * The warning list is built here from diagnostics that already exist and is not refreshed
	 * later.
	 */
	public DiagnosticResults(DiagnosticTestJNI diagnostics)
	{
		mDiagnostics = diagnostics;
		ParseTests();
	}

	public DiagnosticResults()
	{
		mDiagnostics = new DiagnosticTestJNI();
		ParseTests();
	}

	/**
	 * Clears the reference after releasing it, so a second call does nothing.
	 */
	public synchronized void DoCleanup()
	{
		if(mDiagnostics != null)
		{
			mDiagnostics.DoCleanup();
			mDiagnostics = null;
		}
	}
	
	private void ParseTests()
	{		
		mWarnings = new Vector<StatusLog>();

		// FAIL gives a HIGH entry, and any other non-PASS result, including MARGINAL, BELOW_SPEC,
		// UNKNOWN and INVALID, gives a LOW entry.
		EDiagResult os = mDiagnostics.OSTest();

		if(os == EDiagResult.FAIL)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("The operating system that you are running is ");
			entryMessage = entryMessage.concat(mDiagnostics.GetOSName());
			entryMessage = entryMessage.concat(" ");
			entryMessage = entryMessage.concat(mDiagnostics.GetOSVersion());
			entryMessage = entryMessage.concat(". This is not supported by Studio Viewer and we cannot guarantee that it will operate as expected.");
			StatusLog entry = new StatusLog("Unsupported Operating System", entryMessage, Severity.HIGH);
			mWarnings.add(entry);			
		}
		else if(os != EDiagResult.PASS)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("The operating system that you are running is ");
			entryMessage = entryMessage.concat(mDiagnostics.GetOSName());
			entryMessage = entryMessage.concat(" ");
			entryMessage = entryMessage.concat(mDiagnostics.GetOSVersion());
			entryMessage = entryMessage.concat(". This is either unknown to Studio Viewer, or it is not yet officially supported. We cannot guarantee that Studio Viewer will operate as expected but we would be very glad to have feedback.");
			StatusLog entry = new StatusLog("Unsupported Operating System", entryMessage, Severity.LOW);
			mWarnings.add(entry);
		}

		// Uses the same two-level mapping as the operating-system test.
		EDiagResult driver = mDiagnostics.DriverTest();

		if(driver == EDiagResult.FAIL)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Your graphics device is a ");
			entryMessage = entryMessage.concat(mDiagnostics.GetRenderer());
			entryMessage = entryMessage.concat(", driven by ");
			entryMessage = entryMessage.concat(mDiagnostics.GetVendorName());
			entryMessage = entryMessage.concat(". This hardware or driver does not provide the support required by Studio Viewer, and it is unlikely to work as expected.");
			StatusLog entry = new StatusLog("Accelerated Graphics Not Provided", entryMessage, Severity.HIGH);
			
			mWarnings.add(entry);
		}
		else if(driver != EDiagResult.PASS)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Your graphics device is a ");
			entryMessage = entryMessage.concat(mDiagnostics.GetRenderer());
			entryMessage = entryMessage.concat(", driven by ");
			entryMessage = entryMessage.concat(mDiagnostics.GetVendorName());
			entryMessage = entryMessage.concat(".\nThis hardware or driver is either unrecognised or unsupported by Studio Viewer.\nStudio Viewer may not work on this hardware, and is unsupported.");			
			StatusLog entry = new StatusLog("Unsupported Driver/Hardware", entryMessage, Severity.LOW);
			
			mWarnings.add(entry);
		}

		// The OpenGL version and support tests record only FAIL, as CRITICAL; their other non-PASS
		// outcomes add nothing.
		EDiagResult ogl = mDiagnostics.OGLVersionTest();

		if(ogl == EDiagResult.FAIL)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Your version of OpenGL is ");
			entryMessage = entryMessage.concat(mDiagnostics.GetOGLVersion());
			entryMessage = entryMessage.concat(". This is not sufficient to run Studio Viewer.");
			StatusLog entry = new StatusLog("OpenGL Unprovided", entryMessage, Severity.CRITICAL);

			mWarnings.add(entry);
		}

		EDiagResult support = mDiagnostics.SupportTest();

		if(support == EDiagResult.FAIL)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Your version of Open GL does not provide a sufficient level of support to run Studio Viewer.");
			StatusLog entry = new StatusLog("OpenGL Support Error", entryMessage, Severity.CRITICAL);

			mWarnings.add(entry);
		}

		// Even a FAIL here is recorded only as LOW.
		EDiagResult feature = mDiagnostics.FeatureTest();

		if(feature == EDiagResult.FAIL)
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Your version of Open GL does not provide the support needed to run Studio Viewer at optimal levels.\n");
			entryMessage = entryMessage.concat("You may notice some graphical inaccuracies and imperfections in rendering.");

			StatusLog entry = new StatusLog("OpenGL Advanced Features Unsupported", entryMessage, Severity.LOW);

			mWarnings.add(entry);
		}

		// The || short-circuits, so VideoMemoryTest is queried only when MemoryTest passes; either
		// non-PASS result yields one combined MODERATE entry that reports both amounts.
		if((mDiagnostics.MemoryTest() != EDiagResult.PASS) || (mDiagnostics.VideoMemoryTest() != EDiagResult.PASS))
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("You have ");
			entryMessage = entryMessage + mDiagnostics.GetMemory();
			entryMessage = entryMessage.concat(" MB of RAM.\n");
			entryMessage = entryMessage.concat("You have ");
			entryMessage = entryMessage + mDiagnostics.GetVideoMemory();
			entryMessage = entryMessage.concat(" MB of Video Memory.\n");
			entryMessage = entryMessage.concat("Studio Viewer requires more memory to operate normally, so it may run quite slowly on this system.");

			StatusLog entry = new StatusLog("Low Memory", entryMessage, Severity.MODERATE);

			mWarnings.add(entry);
		}

		// Puts the most severe warning first, which GetSummary depends on.
		Collections.sort(mWarnings);		
	}
	
	/**
	 * Returns a new vector holding only entries of exactly the given severity, in sorted order; it
	 * is empty if none match.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Vector<StatusLog> GetWarnings(Severity severity)
	{
		Vector<StatusLog> entries = new Vector<StatusLog>();
		
		for (StatusLog log : mWarnings)
		{
			if(log.GetSeverity() == severity)
				entries.add(log);
		}
		
		return entries;
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes to it alter what GetSummary and
	 * the filtered getter see.
	 */
	Vector<StatusLog> GetWarnings()
	{
		return mWarnings;
	}
	
	/**
	 * Condenses the warnings to one entry chosen by the first, and so most severe, warning; for
	 * example, a list headed by the MODERATE memory warning yields the hardware-support summary.
	 * With no warnings, it reports the renderer and vendor at ZERO severity.
	 */
	@SuppressWarnings("unused")
	StatusLog GetSummary()
	{
		StatusLog entry = null;
		if(mWarnings.size() > 0)
		{
			Severity severity = mWarnings.firstElement().GetSeverity();
			
			if(severity == Severity.CRITICAL)
				entry = new StatusLog("Insufficient Software Support", "Your system does not support Studio Viewer.", severity);			
			else if (severity == Severity.HIGH)
				entry = new StatusLog("Unknown Support", "Your system is of an unknown configuration.\nYou may notice some graphical inaccuracies and imperfections in rendering or bad performance.", severity);
			else if (severity == Severity.MODERATE)
				entry = new StatusLog("Insufficient Hardware Support", "Your system is not powerful enough to run Studio Viewer optimally.\n" +
						"You may notice bad performance or poor responsiveness from Studio Viewer. You may also potentially notice some graphical " +
						"inaccuracies and imperfections in rendering.", severity);				
			else if(severity == Severity.LOW)
				entry = new StatusLog("Incomplete Support", "Your system may not provide the full support required by Studio Viewer to display at its " +
						"full capability.\nYou may notice some graphical inaccuracies and imperfections in rendering.", severity);
			else
			{
				// Reached only for ZERO or INVALID, which ParseTests never stores; the summary is
				// then reported as HIGH.
				System.out.println("Unknown or invalid warning found in diagnostic results.");
				entry = new StatusLog("Unknown Error", "There has been an unknown error whilst detcting the support level provided by your system", Severity.HIGH);
			}
		}
		else
		{
			String entryMessage = new String();
			entryMessage = entryMessage.concat("Renderer: \t");
			entryMessage = entryMessage + mDiagnostics.GetRenderer();
			entryMessage = entryMessage.concat(".\nVendor: \t");
			entryMessage = entryMessage + mDiagnostics.GetVendorName();
			
			entry = new StatusLog("No Errors Detected", entryMessage, Severity.ZERO);
		}
		return entry;
	}
}
