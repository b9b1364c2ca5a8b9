/*
 * Checks ByteStreamHelper2's hex text, which gives two hex digits per byte and a newline after
 * every fixed number of bytes, and checks that the buffer form leaves the buffer's position as it
 * was.
 */
package org.valtatec.commons.helpers;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteStreamHelper2Test
{
    @Test
    public void bytesBreakEvery50()
    {
        // 120 bytes at the default break of 50 give 50, 50 and 20 bytes, so lines of 100, 100 and
        // 40 characters; split with -1 keeps a trailing empty part, so getting exactly three parts
        // also proves no newline follows the last, partial line.
        String[] lines = ByteStreamHelper2.bytes2Hexstring(new byte[120]).split("\n", -1);
        assertEquals(3, lines.length);
        assertEquals(100, lines[0].length());
        assertEquals(100, lines[1].length());
        assertEquals(40, lines[2].length());
        // A full line of exactly 50 bytes is still followed by a newline, at index 100.
        assertEquals('\n', ByteStreamHelper2.bytes2Hexstring(new byte[50]).charAt(100));
    }
    
    @Test
    public void bufferBreaksEveryCountAndLeavesPosition()
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { 0x7F, 0x01, 0x02, (byte) 0xAB });
        buf.position(1);
        // From position 1 with a count of 2 only 01 02 AB are printed, broken after two bytes; a
        // count of 0 below means no breaks at all.
        assertEquals("0102\nAB", ByteStreamHelper2.bytes2Hexstring(buf, 2));
        assertEquals(1, buf.position());
        String oneLine = ByteStreamHelper2.bytes2Hexstring(ByteBuffer.wrap(new byte[60]), 0);
        assertEquals(120, oneLine.length());
        assertEquals(-1, oneLine.indexOf('\n'));
    }
    
    @Test
    public void oldFormBreaksEveryPerLine()
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { 0x01, 0x02, (byte) 0xAB });
        assertEquals("0102\nAB", ByteStreamHelper2.bytes2HexstringOld(buf, 2));
        assertEquals("0102AB", ByteStreamHelper2.bytes2HexstringOld(buf, 0));
        assertEquals(0, buf.position());
    }
}
