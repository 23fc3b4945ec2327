/**
 * View modes paired with integer codes; FromInt scans for the matching code and returns INVALID,
 * coded -1, when none matches.
 */
public enum EViewMode
{
	ROLLING_BALL(0),
	AZIM_ELEV(1),
	PAN(2),
	ENVIRONMENT(3),
	ZOOM(4),
	FIELD_OF_VIEW(5),
	INVALID(-1);
		
	private int mCorrespondingInt;
	
	EViewMode(int val)
	{
		mCorrespondingInt = val;
	}
	
	public int ToInt()
	{
		return mCorrespondingInt;
	}
	
	public static EViewMode FromInt(int val)
	{
		for (EViewMode m : EViewMode.values())
		{
			if(m.ToInt() == val)
				return m;
		}
		return INVALID;//Shouldn't happen
	}
}
