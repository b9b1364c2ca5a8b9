/*
 * Checks ByteStreamHelper's dump, its ByteBuffer form and its wrap methods against literal
 * expected rows. Each row shows 32 bytes as hex with " - " after the 16th, then the same bytes as
 * text, where unprintable bytes show as dots and a short input is padded with zero bytes.
 */
package org.valtatec.commons.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteStreamHelperTest
{
    private static final byte[] BYTES = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            0x01, (byte) 0xFF, '~', ' ' };
    
    @Test
    public void dumpShowsRowsOf32BytesWithTheirText()
    {
        assertEquals("41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 - "
                + "01 FF 7E 20 00 00 00 00 00 00 00 00 00 00 00 00 ABCDEFGHIJKLMNOP..~ ............\n",
                ByteStreamHelper.bytes2Hexstring(BYTES));
        // An offset of 16 and a length of 4 dump only 01 FF 7E 20 and pad the rest of the row with
        // zeros.
        assertEquals("01 FF 7E 20 00 00 00 00 00 00 00 00 00 00 00 00 - "
                + "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ..~ ............................\n",
                ByteStreamHelper.bytes2Hexstring(BYTES, 16, 4));
        // 33 zero bytes fill one row and spill one byte into a second row, which padding makes
        // identical to the first.
        String[] rows = ByteStreamHelper.bytes2Hexstring(new byte[33]).split("\n");
        assertEquals(2, rows.length);
        assertEquals(rows[0], rows[1]);
    }
    
    @Test
    public void dumpOfBufferRewindsItAndGivesNullWhenEmpty()
    {
        ByteBuffer buf = ByteBuffer.wrap(BYTES);
        buf.position(16);
        // The buffer form dumps from the position to the limit, here bytes 16 to 19, and
        // afterwards the position is 0; an empty buffer gives null.
        assertEquals(ByteStreamHelper.bytes2Hexstring(BYTES, 16, 4), ByteStreamHelper.bytes2Hexstring(buf));
        assertEquals(0, buf.position());
        assertNull(ByteStreamHelper.bytes2Hexstring(ByteBuffer.allocate(0)));
    }
    
    @Test
    public void wrapReadsHexStringAndBytes()
    {
        ByteBuffer buf = ByteStreamHelper.wrap("0A1FFF");
        byte[] read = new byte[buf.remaining()];
        buf.get(read);
        assertArrayEquals(new byte[] { 0x0A, 0x1F, (byte) 0xFF }, read);
        
        buf = ByteStreamHelper.wrap(BYTES);
        // wrap(byte[]) leaves the position after the copied bytes, so the buffer must be flipped
        // before reading, while wrap(String) above was readable at once.
        assertEquals(BYTES.length, buf.position());
        buf.flip();
        assertEquals('A', buf.get());
    }
}
