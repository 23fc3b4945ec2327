/*
 * Checks how DiagnosticResults turns the result of each diagnostic into a warning with a severity,
 * orders those warnings and picks a summary from them. The nested Reported diagnostics return
 * whatever the static fields hold, so each test sets those fields before it builds a
 * DiagnosticResults. Graded builds results with exactly one result changed and returns the
 * severity that change produces, or null when it produces no warning. The other tests combine
 * several failures to check ordering, filtering by severity and the summary titles.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * How DiagnosticResults grades, sorts and summarises what the diagnostics report.
 */
public class DiagnosticResultsTest
{
	/**
	 * Static because the static nested Reported class reads them; every DiagnosticResults built
	 * afterwards sees their current values.
	 */
	static EDiagResult sOS, sDriver, sOGL, sSupport, sFeature, sMemory, sVideoMemory;

	/** Diagnostics whose test results the test sets. */
	static class Reported extends DiagnosticTestJNI
	{
		/**
		 * Each override returns the matching static field, so a test controls every diagnostic
		 * without running the real checks.
		 */
		public EDiagResult OSTest()
		{
			return sOS;
		}

		public EDiagResult DriverTest()
		{
			return sDriver;
		}

		public EDiagResult OGLVersionTest()
		{
			return sOGL;
		}

		public EDiagResult SupportTest()
		{
			return sSupport;
		}

		public EDiagResult FeatureTest()
		{
			return sFeature;
		}

		public EDiagResult MemoryTest()
		{
			return sMemory;
		}

		public EDiagResult VideoMemoryTest()
		{
			return sVideoMemory;
		}
	}

	/**
	 * Runs before each test, so every test starts from a state with no failures.
	 */
	@Before
	public void AllPass()
	{
		sOS = sDriver = sOGL = sSupport = sFeature = sMemory = sVideoMemory = EDiagResult.PASS;
	}

	/**
	 * Resets every result to PASS, runs the given change, builds fresh results and returns the
	 * severity of the single warning, or null when there is none. Calling AllPass here is needed
	 * because one test calls Graded many times and each change must be seen on its own.
	 */
	private DiagnosticResults.Severity Graded(Runnable set)
	{
		AllPass();
		set.run();
		Vector<DiagnosticResults.StatusLog> warnings = new DiagnosticResults(new Reported()).GetWarnings();
		// A single changed result must yield at most one warning; more would make the returned
		// severity ambiguous.
		assertTrue(warnings.size() <= 1);
		return warnings.isEmpty() ? null : warnings.get(0).GetSeverity();
	}

	@Test
	public void EachResultIsGradedBySeverity()
	{
		// The value 7 has no named result and maps to INVALID, which the next line grades LOW for
		// the OS test.
		assertEquals(EDiagResult.INVALID, EDiagResult.FromInt(7));
		assertEquals(DiagnosticResults.Severity.HIGH, Graded(() -> sOS = EDiagResult.FAIL));
		assertEquals(DiagnosticResults.Severity.LOW, Graded(() -> sOS = EDiagResult.FromInt(7)));
		assertEquals(DiagnosticResults.Severity.HIGH, Graded(() -> sDriver = EDiagResult.FAIL));
		assertEquals(DiagnosticResults.Severity.LOW, Graded(() -> sDriver = EDiagResult.UNKNOWN));
		assertEquals(DiagnosticResults.Severity.CRITICAL, Graded(() -> sOGL = EDiagResult.FAIL));
		// A BELOW_SPEC OpenGL version yields no warning at all, unlike a FAIL of the same test.
		assertNull(Graded(() -> sOGL = EDiagResult.BELOW_SPEC));
		assertEquals(DiagnosticResults.Severity.CRITICAL, Graded(() -> sSupport = EDiagResult.FAIL));
		assertNull(Graded(() -> sFeature = EDiagResult.MARGINAL));
		assertEquals(DiagnosticResults.Severity.LOW, Graded(() -> sFeature = EDiagResult.FAIL));
		assertEquals(DiagnosticResults.Severity.MODERATE, Graded(() -> sMemory = EDiagResult.BELOW_SPEC));
		assertEquals(DiagnosticResults.Severity.MODERATE, Graded(() -> sVideoMemory = EDiagResult.FAIL));
		// With every result PASS the warning list is empty, so Graded returns null.
		assertNull(Graded(() -> {}));
	}

	@Test
	public void WarningsAreSortedMostSevereFirstAndSummarisedByTheFirst()
	{
		// Four failing tests, set in an order different from their severities, giving one LOW, one
		// MODERATE, one HIGH and one CRITICAL warning.
		sFeature = EDiagResult.FAIL;
		sMemory = EDiagResult.BELOW_SPEC;
		sOS = EDiagResult.FAIL;
		sOGL = EDiagResult.FAIL;
		DiagnosticResults results = new DiagnosticResults(new Reported());
		Vector<DiagnosticResults.StatusLog> warnings = results.GetWarnings();
		assertEquals(DiagnosticResults.Severity.CRITICAL, warnings.get(0).GetSeverity());
		assertEquals(DiagnosticResults.Severity.HIGH, warnings.get(1).GetSeverity());
		assertEquals(DiagnosticResults.Severity.MODERATE, warnings.get(2).GetSeverity());
		assertEquals(DiagnosticResults.Severity.LOW, warnings.get(3).GetSeverity());
		// Only one of the four warnings is HIGH, so a count of 1 shows the filter keeps exactly
		// that severity and drops those above and below it.
		assertEquals(1, results.GetWarnings(DiagnosticResults.Severity.HIGH).size());
		// The summary takes its title from the first warning, which after sorting is the CRITICAL
		// OpenGL failure.
		assertEquals("Insufficient Software Support", results.GetSummary().GetTitle());

		// Each step clears the most severe remaining failure, so the summary follows the next one
		// down: HIGH gives "Unknown Support", MODERATE "Insufficient Hardware Support", LOW
		// "Incomplete Support".
		sOGL = EDiagResult.PASS;
		assertEquals("Unknown Support", new DiagnosticResults(new Reported()).GetSummary().GetTitle());
		sOS = EDiagResult.PASS;
		assertEquals("Insufficient Hardware Support", new DiagnosticResults(new Reported()).GetSummary().GetTitle());
		sMemory = EDiagResult.PASS;
		assertEquals("Incomplete Support", new DiagnosticResults(new Reported()).GetSummary().GetTitle());
		sFeature = EDiagResult.PASS;
		// With no warnings left, the summary has severity ZERO and a message that starts with
		// "Renderer:".
		DiagnosticResults.StatusLog none = new DiagnosticResults(new Reported()).GetSummary();
		assertEquals(DiagnosticResults.Severity.ZERO, none.GetSeverity());
		assertTrue(none.GetMessage().startsWith("Renderer:"));
	}

	@Test
	public void AnUnknownSeverityIsSummarisedAsHigh()
	{
		DiagnosticResults results = new DiagnosticResults(new Reported());
		// Adds to the vector that GetWarnings returns, and GetSummary sees the added entry, so
		// that vector is the results' own list; the inner StatusLog needs an enclosing instance,
		// hence results.new.
		results.GetWarnings().add(results.new StatusLog("odd", "odd", DiagnosticResults.Severity.INVALID));
		DiagnosticResults.StatusLog summary = results.GetSummary();
		// An INVALID severity is summarised as "Unknown Error" and raised to HIGH.
		assertEquals("Unknown Error", summary.GetTitle());
		assertEquals(DiagnosticResults.Severity.HIGH, summary.GetSeverity());
	}
}
