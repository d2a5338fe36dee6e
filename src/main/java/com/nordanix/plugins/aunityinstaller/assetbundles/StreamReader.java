/*
 * Reads big-endian integers and zero-terminated byte strings from a stream, and skips bytes, while
 * keeping a byte position that starts at a caller-given offset. That position is used only to say
 * where the data ran out. Running out of input during a read or a skip becomes a BadDataException
 * that carries the position. Other IOExceptions pass through unchanged. The position counts only
 * bytes consumed through this reader.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader
{
    private final DataInputStream input;
    /**
     * Reused by every readString call and emptied at the start of each one, so a returned string
     * never holds text from an earlier call.
     */
    private final StringBuilder buffer;
    /**
     * Initial offset plus every byte consumed so far, including string terminators.
     */
    private int position;

    public StreamReader(InputStream input)
    {
        this(input, 0);
    }

    public StreamReader(InputStream input, int offset)
    {
        this.input = new DataInputStream(input);
        this.buffer = new StringBuilder();
        this.position = offset;
    }

    public int getPosition()
    {
        return this.position;
    }

    public int readInt()
        throws IOException, BadDataException
    {
        try
        {
            // Four bytes, high byte first: 00 00 01 02 gives 258. The position only moves after a
            // full read, so on EOF the message reports where the integer started.
            int value = this.input.readInt();
            this.position += 4;

            return value;
        }
        catch (EOFException e)
        {
            String message = String.format("Incomplete integer at %d",
                                           this.getPosition());

            throw new BadDataException(message);
        }
    }

    public String readString()
        throws IOException, BadDataException
    {
        this.buffer.delete(0, this.buffer.length());

        final int start = this.position;

        // Reads a zero-terminated string
        int c;
        // read returns 0 for the terminator and -1 at end of stream, and both stop the loop. Each
        // byte becomes one char unchanged, so bytes are taken as Latin-1 and multi-byte text is
        // not decoded.
        while ((c = this.input.read()) > 0)
        {
            ++this.position;

            this.buffer.append((char)c);
        }

        // The stream ended before a terminator; the message shows the partial text and the offset
        // where the string began.
        if (c < 0)
        {
            String message = String.format("Incomplete string: [%s] at %d",
                                           this.buffer.toString(), start);

            throw new BadDataException(message);

        }

        // Counts the terminator too, so reading "ab" followed by a zero byte moves the position by
        // 3.
        ++this.position;

        return this.buffer.toString();
    }

    public void skip(int amount)
        throws IOException, BadDataException
    {
        try
        {
            skipFully(this.input, amount);
        }
        catch (EOFException e)
        {
            String message = String.format("Failed to skip %d bytes at %d",
                                           amount, this.getPosition());

            throw new BadDataException(message);
        }

        // Advanced only after every byte was passed, so a failed skip leaves the position where
        // the skip began.
        this.position += amount;
    }

    /**
     * InputStream.skip may move fewer bytes than asked, so this skips until amount bytes are
     * passed and throws EOFException when the stream ends first.
     */
    static void skipFully(InputStream input, long amount)
        throws IOException
    {
        while (amount > 0)
        {
            long skipped = input.skip(amount);

            // A zero from skip does not prove end of stream. Reading one byte tells a stall (the
            // byte is consumed and counted) apart from a real end (-1).
            if (skipped <= 0)
            {
                if (input.read() < 0)
                {
                    throw new EOFException();
                }

                skipped = 1;
            }

            amount -= skipped;
        }
    }
}
