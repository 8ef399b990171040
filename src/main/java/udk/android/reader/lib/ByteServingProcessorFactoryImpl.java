/*
 * Supplies a new ByteServingProcessorImpl for each request, and every one is built with the same
 * Android Context that was given to this factory.
 */
package udk.android.reader.lib;

import android.content.Context;

import udk.android.util.http.ByteServingProcessor;
import udk.android.util.http.ByteServingProcessorFactory;

public class ByteServingProcessorFactoryImpl implements ByteServingProcessorFactory {

	private Context context;

	@Override
	public ByteServingProcessor newByteServingProcessor() {
		return new ByteServingProcessorImpl(context);
	}

	public ByteServingProcessorFactoryImpl(Context context) {
		this.context = context;
	}
}
