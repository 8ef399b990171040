package app.download;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 직렬화가 가능한 객체들을 다루기 위한 Utility Class.
 */
public abstract class SerializableUtil
{
	private static String logTag = "InnSerializableUtil";

	/**
	 * Deserialize a byte string to a Serializable object.
	 *
	 * @param str The string to create the object from.
	 * @return The deserialized object.
	 */
	public static Serializable deserialize(String str)
	{
		ObjectInputStream objInput = null;
		try
		{
			byte[] serial = ByteCodec.decode(str);
			objInput = new ObjectInputStream(new ByteArrayInputStream(serial));
			Object obj = objInput.readObject();
			objInput.close();
			return (Serializable) obj;
		}
		catch (Exception ex)
		{
			Log.e("inno", logTag + " Exception, " + ex.getMessage());
		}
		finally
		{
			if (objInput != null)
			{
				try
				{
					objInput.close();
				}
				catch (IOException e)
				{
					//no work
				}
			}
		}
		return null;
	}

	/**
	 * Serialize a Serializable object to a string.
	 *
	 * @param obj The object to serialize.
	 * @return The serialized object as a string.
	 */
	public static String serialize(Serializable obj)
	{
		ByteArrayOutputStream byteOutput = null;
		ObjectOutputStream objOutput = null;
		try
		{
			byteOutput = new ByteArrayOutputStream();
			objOutput = new ObjectOutputStream(byteOutput);

			objOutput.writeObject(obj);
			objOutput.close();
			return new String(ByteCodec.encode(byteOutput.toByteArray()));
		}
		catch (Exception ex)
		{
			Log.e("inno", logTag + " Exception, " + ex.getMessage());
			return null;
		}
		finally
		{
			if (objOutput != null)
			{
				try
				{
					objOutput.close();
				}
				catch (IOException e)
				{
					//no work
				}
			}
			if (byteOutput != null)
			{
				try
				{
					byteOutput.close();
				}
				catch (IOException e)
				{
					//no work
				}
			}
		}
	}
}
