package com.norvanix.bitcodec;

/**
 * Общие методы для перевода битовых последовательностей в шестнадцатиричный вид и обратно.
 * 
 */
public class HexUtils {

	final static String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Перевод битовой последовательности в шестнацатиричную запись. 
	 * если полученный код длиннее 100 символов, будет возвращена сокращённая версия 
	 * @param code битовая последовательность
	 * @return String шестнадцатиричное представление битовой последовательности
	 */
	public static String toHex(byte[] code) {
		// Null input gives null rather than an exception.
		if (code == null) return null;
	    StringBuilder r = new StringBuilder(code.length*2);
	    for (byte b : code) {
	    	// Writes the high nibble first. The masks keep a negative byte's index in 0..15, so
	    	// byte -1 (0xFF) gives "FF".
	    	r.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(HEX_DIGITS.charAt(b & 0x0F));
	    }
	    String result = r.toString();
	    // Output over 100 characters (more than 50 bytes) is cut to 100 characters plus "...".
	    // Such output does not parse back to the original bytes.
	    if (result.length()>100) result = result.substring(0, 100)+"...";
	    return result;
	}

	/**
	 * Получение битовой последовательности из шестнадцатиричного представления
	 * @param hex шестнацатиричное представление битовой последовательности в виде массива символов (char[])
	 * @return byte[] битовая последовательность
	 */
	public static byte[] fromHex(char[] hex) {
        // A trailing odd character is dropped: 5 characters give 2 bytes.
        byte[] result = new byte[hex.length/2];
        
        for (int i=0; i<result.length; i++) {
        	int h = Character.digit(hex[i*2], 16)<<4 | Character.digit(hex[i*2+1], 16);
        	// Maps 128..255 onto -128..-1, e.g. "FF" = 255 becomes -1.
        	if (h>127) h=h-256;
        	result[i]=(byte)h;
        }
        return result;
    }

	/**
	 * Получение битовой последовательности из шестнадцатиричного представления
	 * @param hex шестнацатиричное представление битовой последовательности в виде строки (String)
	 * @return byte[] битовая последовательность
	 */
    public static byte[] parseHex(String hex) {
        return fromHex(hex.toCharArray());
    }

}
