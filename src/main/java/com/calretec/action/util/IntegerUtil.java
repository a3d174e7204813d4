/*
 * Converts between numbers and little-endian byte arrays: six bytes for a long and four for an
 * int.
 */
package com.calretec.action.util;

/**
 * 描述:用于int/long与byte[]之间的转换（小端）
 */
public class IntegerUtil {
	
	/*
	 * 将长整数数字转换成长度为6的byte[]，低位在数组前面(即小端)
	 */	
	public static byte[] longToBytes(long data)
    {  
        // Only the low 48 bits are kept; 0x0102030405L gives {05, 04, 03, 02, 01, 00}.
        byte[] b = new byte[6]; 
        b[5] = (byte)(0xff & (data >>> 40) );
        b[4] = (byte)(0xff & (data >>> 32) );
        b[3] = (byte)(0xff & (data >>> 24) );
        b[2] = (byte)(0xff & (data >>> 16) );
        b[1] = (byte)(0xff & (data >>>  8) );
        b[0] = (byte)(0xff & (data >>>  0) );
        return b;  
    }
	
	/*
	 * 小端
	 */
	public static long bytesToLong(byte[] b)
	{
		long l = 0;
		// Any length other than 6 returns 0. Masking with 0xffL keeps a byte like 0xFF at 255
		// instead of sign-extending it to -1.
		if(6 == b.length)
		{
			l  = (b[5] & 0xffL)<<40 |
					(b[4] & 0xffL)<<32 |
					(b[3] & 0xffL)<<24 |
					(b[2] & 0xffL)<<16 |
					(b[1] & 0xffL)<< 8 |
					(b[0] & 0xffL)<< 0 ;
			return l;
		}
		
		return 0;
	}
	public static byte[] intToBytes(int data)
    {  
        byte[] b = new byte[4]; 
        b[3] = (byte)(0xff & (data >>> 24) );
        b[2] = (byte)(0xff & (data >>> 16) );
        b[1] = (byte)(0xff & (data >>>  8) );
        b[0] = (byte)(0xff & (data >>>  0) );
        return b;  
    }
	
}
