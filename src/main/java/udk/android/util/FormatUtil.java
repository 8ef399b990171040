/*
 * Text formatting helpers that turn byte counts into size labels, fix or group the digits of
 * numeric strings, pad text to a fixed width, print dates to the minute, and parse comma-separated
 * index lists into Range entries. Each method works only on its arguments, except the two date
 * methods, which share one formatter built once with the default locale.
 */
package udk.android.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormatUtil {

	public static final long	KB		= 1024L;
	public static final long	MB		= 1024L * KB;
	public static final long	GB		= 1024L * MB;
	public static final long	TB		= 1024L * GB;
	public static final long	PB		= 1024L * TB;
	public static final long	EB		= 1024L * PB;

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	/**
	 * Uses the largest unit from TB down that holds at least one whole unit and drops the
	 * remainder, so 1536 gives "1 KB" and 3 MB minus one byte gives "2 MB". PB and EB are never
	 * tried, so 1024 TB shows as "1024 TB". Negative lengths fail every > 0 test and come back as
	 * raw bytes.
	 */
	public static String toDisplayBiteSize ( long length ) {
		if ( length / TB > 0 ) return ( length / TB ) + " TB";
		if ( length / GB > 0 ) return ( length / GB ) + " GB";
		if ( length / MB > 0 ) return ( length / MB ) + " MB";
		if ( length / KB > 0 ) return ( length / KB ) + " KB";
		return length + " bytes";
	}
	
	public static String toDisplayBiteSize ( File file ) {
		return toDisplayBiteSize( file.length() );
	}
	
    /**
     * Cuts or zero-pads the fraction to exactly decimalPlaces digits and never rounds: "3.14159"
     * with 2 gives "3.14", "3.1" with 3 gives "3.100" and "42" with 2 gives "42.00". With zero or
     * fewer places the point and fraction are dropped, so "3.9" gives "3".
     */
    public static String numberDecimal ( String numberStr, int decimalPlaces ) {
        int pos = numberStr.indexOf( "." );

        if ( pos >= 0 ) {
            // have decimal point
            if ( decimalPlaces > 0 ) {
                int length = pos + 1 + decimalPlaces;
                if ( numberStr.length() >= length ) {
                    // truncate
                    return numberStr.substring( 0, length );
                } else {
                    // padding
                    while ( numberStr.length() < length ) {
                        numberStr += "0";
                    }
                }
            } else {
                // remove decimal point
                return numberStr.substring( 0, pos );
            }
        } else {
            // don't have decimal point
            if ( decimalPlaces > 0 ) {
                numberStr += ".";
                for ( int i = 0; i < decimalPlaces; i++ ) {
                    numberStr += "0";
                }
            }
        }

        return numberStr;
    }

	/**
	 * Groups only the integer digits, holding the sign and fraction aside: "-1234567.89" with ","
	 * gives "-1,234,567.89".
	 */
	public static String numberSeparate(String s, String separator) {
		boolean isNegative = s.startsWith("-");
		s = s.replaceAll("^-", "");

		// separate for decimal part
		String decimalPart = "";
		int pos = s.indexOf(".");
		if(pos >= 0) {
			decimalPart = s.substring(pos);
			s = s.substring(0, pos);
		}

		// separate for integer part
		StringBuffer sb = new StringBuffer();
		// Digits are prepended starting from the rightmost one, and a separator goes in front
		// after every third digit only while more digits remain, so "123" gets no separator.
		for(int i=0; i<s.length(); i++) {
			sb.insert(0, s.charAt(s.length()-1-i));
			if(i < s.length()-1) {
				if(((i+1) % 3) == 0) {
					sb.insert(0, separator);
				}
			}
		}

		return (isNegative? "-" : "") + sb.toString() + decimalPart;
	}

    /**
     * Left-pads to exactly length chars, and longer input keeps its leftmost chars: ("abc", 5,
     * '0') gives "00abc" and ("abcdef", 3, 'x') gives "abc". Null counts as empty.
     */
    public static String padl(String something, int length, char ch) {
        if (something == null) {
            something = "";
        }

        StringBuffer result = new StringBuffer();

        int substringLength = Math.min(something.length(), length);
        result.append(something.substring(0, substringLength));
        int padnum = length - substringLength;

        while (padnum > 0) {
            result.insert(0, ch);
            padnum--;
        }

        return result.toString();
    }

    /**
     * Works on bytes. The string is encoded with the platform default charset, copied over a
     * buffer filled with ch, then decoded again, so ("ab", 4, ' ') gives "ab  " and truncation
     * counts bytes, not characters.
     */
    public static String padr(String something, int length, byte ch) {
        byte[] data = new byte[length];
        Arrays.fill(data, ch);

        if (something == null) {
            return new String(data);
        }

        byte[] prefix = something.getBytes();
        System.arraycopy(prefix, 0, data, 0, Math.min(prefix.length, length));

        return new String(data);
    }

    public static String toDisplayDate ( Date date ) {
    	return dateFormat.format( date );
    }
    
    public static String toDisplayLastModifiedDate ( File file ) {
    	return toDisplayDate( new Date( file.lastModified() ) );
    }
    
    /**
     * "1,3-5" yields offset 1 length 1, then offset 3 length 3. Reversed items such as "7-6" and
     * items with two or more dashes are skipped. A non-numeric field throws NumberFormatException.
     */
    public static List<Range> toRange ( String rangeExpr ) {
    	
        List<Range> result = new ArrayList<Range>();

        String[] exprArr = rangeExpr.split( "," );

        if ( AssignChecker.isAssigned( exprArr ) ) {
            for ( String expr : exprArr ) {
                String[] fields = expr.split( "-" );
                
                if ( fields.length == 1 ) {
                    // single value
                	Range range = new Range();
                	range.offset = Integer.parseInt( fields[0] );
                	range.length = 1;
                	
                    result.add( range );
                } else if ( fields.length == 2 ) {
                	// range value
                    int start = Integer.parseInt( fields[0] );
                    int end = Integer.parseInt( fields[1] );

                    if ( end >= start ) {
                    	Range range = new Range();
                    	range.offset = start;
                    	range.length = end - start + 1;
                    	
                        result.add( range );
                    }
                }
            }
        }

        return result;
    }

}
