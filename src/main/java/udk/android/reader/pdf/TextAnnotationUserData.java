package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import udk.android.util.AssignChecker;

/**
 * Extra user data of a text annotation, with key names and conversions between typed values and
 * strings.
 */
public class TextAnnotationUserData {
	
	public interface ExNoteIconFactory {
		Bitmap getNoteIcon( String noteIcon );
	}
	
	public static Bitmap convertBase64StringToBitmap( String base64String ){
		// Malformed Base64 makes decode throw. Bytes that are not an image make decodeByteArray
		// return null.
		byte[] decoded = Base64.decode( base64String , Base64.DEFAULT );
		return BitmapFactory.decodeByteArray( decoded , 0 , decoded.length );
	}
	
	//  .......................................................... static methods
	
	public static String convertBitmapToBase64String( Bitmap bitmap ){
		
		// Covnert image to string
		if( bitmap == null ) return null;
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// JPEG keeps no alpha channel, so transparent areas do not survive the round trip.
		bitmap.compress( Bitmap.CompressFormat.JPEG, 100, bao );
		return Base64.encodeToString( bao.toByteArray() , Base64.DEFAULT );
	}
	
	/**
	 * Convert string value into concrete value.
	 * @param type
	 * @param value
	 * @return concrete value. Integer for integer type, otherwise the given string.
	 */
	public static Object convertToObjectWithType( String type , String value ){
		// The string comes back unchanged for a null or empty type or value, and for the string,
		// image or any unknown type. The "int" type is parsed and throws NumberFormatException on
		// non-numeric text.
		Object cValue = value;
		if( ! AssignChecker.isEmpty( type ) && ! AssignChecker.isEmpty( value ) ){
			if( type.equals( KEY_DATA_TYPE_STRING ) ){
				// Do nothing
			} else if( type.equals( KEY_DATA_TYPE_INTEGER ) ){
				cValue = Integer.parseInt( value );
			} else if( type.equals( KEY_DATA_TYPE_IMAGE ) ){
				// For image type values
				// Do nothing
			}
		}
		return cValue;
	}
	
	/**
	 * Convert concrete value into string value.
	 * @param value
	 * @return String type value. If type unsupported type then returns null;
	 */
	public static String convertToStringWithType( Object value ){
		// Only String and Integer are converted. Anything else, null included, gives null, so a
		// Bitmap must go through convertBitmapToBase64String.
		String s = null;
		if( value instanceof String ){
			s = (String) value;
		} else if( value instanceof Integer ){
			s = Integer.toString( (Integer) value );
		}
		return s;
	}
	
	//  ............................................................... fields
	
	public String exIcon;
	public Bitmap exImage;
	public String exURL;
	public int exIconWidth;
	public int exIconHeight;
	
	// ..................................................................... keys
	
	public static final String KEY_USER_DATA_IMAGE = "EX_IMAGE";
	public static final String KEY_USER_DATA_URL = "EX_URL";
	public static final String KEY_USER_DATA_ICON = "EX_ICON";
	public static final String KEY_USER_DATA_ICON_WIDTH = "EX_ICON_WIDTH";
	public static final String KEY_USER_DATA_ICON_HEIGHT = "EX_ICON_HEIGHT";
	
	public static final String KEY_ELEMENT_DATA_TYPE = "type";
	public static final String KEY_ELEMENT_USER_PROPERTIES = "user-properties";
	
	public static final String KEY_DATA_TYPE_INTEGER = "int";
	public static final String KEY_DATA_TYPE_IMAGE = "image";
	public static final String KEY_DATA_TYPE_STRING = "string";
	
	
}
