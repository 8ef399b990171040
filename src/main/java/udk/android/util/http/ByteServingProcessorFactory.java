/*
 * Creates a fresh ByteServingProcessor for each connection object that asks.
 */
package udk.android.util.http;

public interface ByteServingProcessorFactory {
    ByteServingProcessor newByteServingProcessor();
}
