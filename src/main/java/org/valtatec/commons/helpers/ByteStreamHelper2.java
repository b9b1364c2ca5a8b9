/*
 * Renders bytes as unbroken uppercase hex, two digits per byte, split into lines of a fixed byte
 * count. The array overloads and the older buffer method build each line with String.format. The
 * main buffer method instead writes nibbles into a reused char array. The buffer methods read from
 * a duplicate, so the caller's position and limit are left as they were.
 */
package org.valtatec.commons.helpers;

import java.nio.ByteBuffer;

public class ByteStreamHelper2
{
    private static final int BYTES_PER_LINE = 50;
    
    public static String bytes2Hexstring(byte[] bytes, final int offset, final int length)
    {
        int count = 0;
        StringBuffer line = null;
        final StringBuffer hexstring = new StringBuffer();
        for (int idx = offset; idx - offset < length && idx < bytes.length; idx++)
        {
            if (count == 0)
                line = new StringBuffer();
            line.append(String.format("%02X", idx < bytes.length ? bytes[idx] : 0));
            // A newline follows every 50 bytes. So 100 bytes give two lines, each ending in '\n',
            // while 120 bytes end with a 40-digit line that has none.
            if (++count == BYTES_PER_LINE)
            {
                hexstring.append(line).append('\n');
                count = 0;
            }
        }
        if (count > 0)
            hexstring.append(line);
        return hexstring.toString();
    }
    
    public static String bytes2Hexstring(byte[] bytes)
    {
        return bytes2Hexstring(bytes, 0, bytes.length);
    }
    
    public static String bytes2Hexstring(ByteBuffer buf)
    {
        return bytes2Hexstring(buf, BYTES_PER_LINE);
    }
    
    public static String bytes2HexstringOld(ByteBuffer buf, final int perLine)
    {
        final ByteBuffer tmpBuf = buf.duplicate();
        int count = 0;
        StringBuffer line = null;
        final StringBuffer hexstring = new StringBuffer();
        while (tmpBuf.hasRemaining())
        {
            if (line == null)
                line = new StringBuffer();
            line.append(String.format("%02X", tmpBuf.get()));
            // A perLine of zero or less puts everything on one line.
            if (perLine > 0 && (++count % perLine) == 0)
            {
                hexstring.append(line).append('\n');
                line = null;
            }
        }
        if (line != null)
            hexstring.append(line);
        return hexstring.toString();
    }
    
    public static String bytes2Hexstring(ByteBuffer buf, final int count)
    {
        final ByteBuffer dbuf = buf.duplicate();
        // A count of zero means 50 bytes per chunk with no newline written, so the whole dump is
        // one run. Count must not be negative, because it sizes the array.
        final int hexpart = (count == 0 ? BYTES_PER_LINE : count);
        final char[] line = new char[2 * hexpart];
        final StringBuffer text = new StringBuffer();
        byte b;
        int val, lineBytes = 0, lineChars = 0;
        while (dbuf.hasRemaining())
        {
            // A full line is flushed only when another byte arrives, so the output never ends with
            // '\n'. With count 2 and bytes 01 02 03 the result is "0102\n03".
            if (++lineBytes > hexpart)
            {
                lineBytes = 1;
                lineChars = 0;
                text.append(line);
                if (count > 0)
                {
                    text.append("\n");
                }
            }
            b = dbuf.get();
            // Masking before the shift keeps negative bytes in 0-15, so 0xAB gives 'A' and then
            // 'B'.
            val = (b & 0xF0) >> 4;
            line[lineChars++] = (char) (val > 9 ? 'A' + (val - 10) : '0' + val);
            val = b & 0x0F;
            line[lineChars++] = (char) (val > 9 ? 'A' + (val - 10) : '0' + val);
        }
        // line is reused, so only its first lineChars characters belong to the last, possibly
        // partial, line.
        if (lineBytes > 0)
            text.append(new String(line, 0, lineChars));
        return text.toString();
    }
}
