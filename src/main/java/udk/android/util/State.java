package udk.android.util;

public class State {

	public boolean booleanState;
	public int intState;
	public long longState;
	public String stringState;

}
