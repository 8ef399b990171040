/*
 * Java wrapper over a native ordered map with String keys and byte[] values, reached through the
 * int handle that newCreate returns. Each public method first checks the handle and returns
 * nothing, null or 0 when it is 0. dispose frees the native object and zeroes the handle, and
 * finalize calls dispose as a fallback, so a second dispose does nothing.
 */
package udk.android.util;

public class NativeHistoricalBinaryMap {

	/**
	 * 0 means no native object: either creation returned 0 or dispose has already run.
	 */
	private int	nativeHandle	= 0;

	public NativeHistoricalBinaryMap() {
		nativeHandle = newCreate();
	}
	
	public void clear() {
		if ( nativeHandle == 0 ) return;

		clear ( nativeHandle );
	}
	
	/**
	 * Dispose the allocated native objects and must be called before releasing
	 * this instance
	 */
	public void dispose() {
		if ( nativeHandle == 0 ) return;

		dispose( nativeHandle );
		nativeHandle = 0;
	}

	/**
	 * Releases the native objects when this instance is collected
	 */
	@Override
	protected void finalize() {
		dispose();
	}

	/**
	 * Returns null after dispose, as every getter does.
	 */
	public byte[] getFirst() {
		if ( nativeHandle == 0 ) return null;
		return getDataFromFirst ( nativeHandle );
	}
	
	public byte[] getFromKey( String k) {
		if ( nativeHandle == 0 ) return null;
		return getDataFromKey ( nativeHandle, k );
	}
	
	public byte[] getFromLocation( int idx ) {
		if ( nativeHandle == 0 ) return null;
		return getDataFromLocation ( nativeHandle, idx );
	}

	public byte[] getLast() {
		if ( nativeHandle == 0 ) return null;
		return getDataFromLast ( nativeHandle );
	}
	
	public void put ( String k, byte[] v ) {
		if ( nativeHandle == 0 ) return;
		put ( nativeHandle, k, v ); 
	}
	
	public void removeFirst ( ) {
		if ( nativeHandle == 0 ) return;
		removeFirst ( nativeHandle ); 
	}
	
	public void removeFromKey ( String k ) {
		if ( nativeHandle == 0 ) return;
		removeFromKey ( nativeHandle, k ); 
	}
	
	public void removeFromLocation ( int idx ) {
		if ( nativeHandle == 0 ) return;
		removeFromLocation ( nativeHandle, idx ); 
	}
	
	public void removeLast ( ) {
		if ( nativeHandle == 0 ) return;
		removeLast ( nativeHandle ); 
	}
	
	/**
	 * Returns 0 once disposed.
	 */
	public int size ( ) {
		if ( nativeHandle == 0 ) return 0;
		return size ( nativeHandle );
	}
	
	private native void clear ( int nativeHandle );
	
	private native void dispose ( int nativeHandle );

	private native byte[] getDataFromFirst ( int nativeHandle );

	private native byte[] getDataFromKey ( int nativeHandle, String k );

	private native byte[] getDataFromLast ( int nativeHandle );

	private native byte[] getDataFromLocation ( int nativeHandle, int idx );

	private native int newCreate ( );

	private native void put ( int nativeHandle, String k, byte[] v );
	
	private native void removeFirst ( int nativeHandle );
	
	private native void removeFromKey ( int nativeHandle, String k );
	
	private native void removeFromLocation ( int nativeHandle, int idx );

	private native void removeLast ( int nativeHandle );

	private native int size ( int nativeHandle );

}
