/*
 * Computes a SHA-1 digest through the JCA MessageDigest engine methods. Input is buffered one byte
 * at a time into a 64-byte block. Each full block goes to transform, which expands it into the
 * 80-word schedule W and folds it into the five-word state. engineDigest pads the message, appends
 * its bit count, writes the state out big-endian and resets, so the same instance can hash again.
 */
package com.quateren.crypto.SHA;

import java.security.MessageDigest;

/**
 * SHA-1 message digest (FIPS 180-1). Subclasses change the message schedule by overriding
 * expand, as SHA0 does.
 */
public class SHA extends MessageDigest implements Cloneable
{
    private static final int BLOCK_SIZE = 64;

    private int[] state = new int[5];
    private byte[] buffer = new byte[BLOCK_SIZE];
    /**
     * Bytes waiting in buffer, between 0 and 63 after each call; reaching 64 runs transform.
     */
    private int bufferLength;
    /**
     * Total bytes fed in, padding included; only engineReset clears it.
     */
    private long count;
    /**
     * Scratch schedule that every transform rewrites in full, so the copy constructor can leave it
     * fresh.
     */
    private int[] W = new int[80];

    public SHA()
    {
        super("SHA-1");
        engineReset();
    }

    protected SHA(SHA src)
    {
        super(src.getAlgorithm());
        state = (int[]) src.state.clone();
        buffer = (byte[]) src.buffer.clone();
        bufferLength = src.bufferLength;
        count = src.count;
    }

    public Object clone()
    {
        return new SHA(this);
    }

    protected int engineGetDigestLength()
    {
        return 20;
    }

    protected void engineReset()
    {
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
        state[4] = 0xC3D2E1F0;
        bufferLength = 0;
        count = 0;
    }

    protected void engineUpdate(byte input)
    {
        buffer[bufferLength++] = input;
        count++;
        if (bufferLength == BLOCK_SIZE)
        {
            transform(buffer, 0);
            bufferLength = 0;
        }
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        for (int i = 0; i < len; i++)
            engineUpdate(input[offset + i]);
    }

    protected byte[] engineDigest()
    {
        // Taken before padding because the padding bytes below also raise count; a 3-byte message
        // gives 24.
        long bits = count << 3;
        engineUpdate((byte) 0x80);
        // With 60 bytes buffered, 0x80 fills index 60 and zeros run to 64, which triggers
        // transform; zeros then continue to 56 in a new block, leaving eight bytes for the length.
        while (bufferLength != BLOCK_SIZE - 8)
            engineUpdate((byte) 0);
        // Writes the length most significant byte first; the last byte brings bufferLength to 64,
        // so it runs the final transform.
        for (int i = 7; i >= 0; i--)
            engineUpdate((byte) (bits >>> (8 * i)));
        byte[] digest = new byte[20];
        for (int i = 0; i < 5; i++)
        {
            digest[4 * i] = (byte) (state[i] >>> 24);
            digest[4 * i + 1] = (byte) (state[i] >>> 16);
            digest[4 * i + 2] = (byte) (state[i] >>> 8);
            digest[4 * i + 3] = (byte) state[i];
        }
        engineReset();
        return digest;
    }

    /**
     * Fills W[16..79] from W[0..15]: the SHA-1 message schedule.
     */
    public void expand(int[] W)
    {
        for (int i = 16; i < 80; i++)
            W[i] = Integer.rotateLeft(W[i - 3] ^ W[i - 8] ^ W[i - 14] ^ W[i - 16], 1);
    }

    private void transform(byte[] block, int offset)
    {
        // Builds big-endian words; the first byte needs no 0xFF mask because shifting it left 24
        // pushes its sign bits out.
        for (int i = 0; i < 16; i++, offset += 4)
            W[i] = (block[offset] << 24) | ((block[offset + 1] & 0xFF) << 16)
                    | ((block[offset + 2] & 0xFF) << 8) | (block[offset + 3] & 0xFF);
        expand(W);
        int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
        for (int i = 0; i < 80; i++)
        {
            int f, k;
            if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            int t = Integer.rotateLeft(a, 5) + f + e + k + W[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = t;
        }
        // The additions wrap modulo 2^32 through plain int overflow.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
    }
}
