/**
 * Diagnostic outcome codes; FromInt scans the values for a matching integer and returns INVALID,
 * coded -1, when none matches.
 */
public enum EDiagResult
{
	//Enum Definitions
	PASS(0),
	MARGINAL(1),
	BELOW_SPEC(2),
	UNKNOWN(3),
	FAIL(4),
	INVALID(-1);
	
	private int mCorrespondingInt;
	
	EDiagResult(int value)
	{
		mCorrespondingInt = value;
	}
	
	public int ToInt()
	{
		return mCorrespondingInt;
	}
	
	public static EDiagResult FromInt(int value)
	{
		for(EDiagResult r : EDiagResult.values())
		{
			if(r.ToInt() == value)
				return r;
		}
		return INVALID;//Shouldn't happen
	}
}
