/*
 * Converts between bytes and hexadecimal text. The array dumper lays each row out as two groups of
 * sixteen hex pairs joined by "- ", followed by the same 32 positions as text, and the other dump
 * overloads funnel into it. The wrap methods go the other way and build buffers from an array or
 * from hex digit pairs.
 */
package org.valtatec.commons.helpers;

import java.nio.ByteBuffer;

public class ByteStreamHelper
{
    public static String bytes2Hexstring(byte[] bytes, final int offset, final int length)
    {
        int idx = offset;
        final StringBuffer hexstring = new StringBuffer();
        // Each pass writes a whole row of 32 positions, so a length that is not a multiple of 32
        // still ends on a full row. An empty range returns an empty string.
        while (idx - offset < length && idx < bytes.length)
        {
            final StringBuffer line = new StringBuffer();
            final StringBuffer text = new StringBuffer();
            for (int k = 0; k < 2; k++)
            {
                for (int i = 0; i < 16; i++)
                {
                    // Positions past the array end print as "00 " and '.'. A negative byte formats
                    // unsigned, so -1 prints "FF ".
                    line.append(String.format("%02X ", idx < bytes.length ? bytes[idx] : 0));
                    if (idx < bytes.length && bytes[idx] >= 32 && bytes[idx] <= 126)
                    {
                        text.append((char) bytes[idx]);
                    }
                    else
                    {
                        text.append('.');
                    }
                    idx++;
                }
                if (k == 0)
                {
                    line.append("- ");
                }
            }
            
            hexstring.append(line).append(text).append("\n");
        }
        
        return hexstring.toString();
    }
    
    public static String bytes2Hexstring(byte[] bytes)
    {
        return bytes2Hexstring(bytes, 0, bytes.length);
    }
    
    public static String bytes2Hexstring(ByteBuffer buf)
    {
        String hexstring = null;
        // Only the remaining bytes are dumped, and with none left the result is null. Afterwards
        // rewind leaves the position at zero, not where reading began.
        final int len = buf.limit() - buf.position();
        if (len > 0)
        {
            final byte[] bytes = new byte[len];
            buf.get(bytes);
            buf.rewind();
            hexstring = bytes2Hexstring(bytes);
        }
        return hexstring;
    }
    
    public static ByteBuffer wrap(byte[] stream)
    {
        final ByteBuffer buf = ByteBuffer.wrap(stream);
        // The position is put at the end, as if the bytes had just been written, so a caller must
        // flip before reading.
        buf.position(stream.length);
        return buf;
    }
    
    public static ByteBuffer wrap(String stream)
    {
        final String s = stream.trim();
        final int len = s.length();
        final ByteBuffer buf = ByteBuffer.allocate(len >> 1);
        byte b, value = 0;
        for (int i = 0; i < len; i++)
        {
            final char ch = s.charAt(i);
            // Digits map to 0-9 and uppercase letters count up from 10, so "0A1F" yields 0x0A and
            // 0x1F. A trailing unpaired digit is never stored.
            b = (ch < 'A' ? (byte) (ch - '0') : (byte) (ch - 'A' + 10));
            if (i % 2 == 0)
            {
                value = (byte) (b << 4);
            }
            else
            {
                value |= b;
                buf.put(value);
            }
        }
        // Flip sets the limit to the bytes written and the position to zero, ready for reading.
        buf.flip();
        return buf;
    }
}
