/*
 * Mutable holder for a long offset and a long length.
 */
package udk.android.util;

public class Range {



	//	-----
	//	Field
	//	-----

	public long offset;
	public long length;



}
