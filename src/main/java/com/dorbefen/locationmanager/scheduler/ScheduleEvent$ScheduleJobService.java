package com.dorbefen.locationmanager.scheduler;

public class ScheduleEvent$ScheduleJobService {
    public  ScheduleEvent$ScheduleJobService() {
        super();
    }

    private static Object[] cipherState;

    static final String decryptString(String input) {
        if (cipherState == null) {
            initCipherTables();
        }

        // --- Key the stream to the calling class and method ---
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        // The stream depends on the class and method name of the frame at this depth, so moving a
        // call site to another method or class changes the output for the same input.
        int callerIndex = ((Integer) cipherState[7]).intValue();
        String contextKey = stack[callerIndex].getClassName()
                + stack[callerIndex].getMethodName();

        // One hash is XORed into all four seed words, so every block depends on the calling
        // context.
        int hashKey = contextKey.hashCode();

        // --- Perform decryption ---
        int[] keyInts = (int[])cipherState[6];

        // XOR key ints to mix hashKey into the running block
        int mixedK0 = (keyInts[0] ^ hashKey);
        int mixedK1 = (keyInts[1] ^ hashKey);
        int mixedK2 = (keyInts[2] ^ hashKey);
        int mixedK3 = (hashKey ^ keyInts[3]);

        int[] cryptoRKey = (int[])cipherState[5];
        int[] Te0 = (int[])cipherState[1];
        int[] Te1 = (int[])cipherState[2];
        int[] Te2 = (int[])cipherState[3];
        int[] Te3 = (int[])cipherState[4];
        byte[] sb = (byte[])cipherState[0];

        char[] cyphertext = input.toCharArray();
        try {
            for (int i = 0, cLen = cyphertext.length; i < cLen; ++i) {
                // Each block gives 128 bits, enough for 8 chars of 16 bits. A 20-char input draws
                // blocks at i = 0, 8 and 16, and the last block uses only 4 of its chars.
                if ((i % 8) == 0) {
                    // Encrypt the running block; the result keys the next 8 chars
                    int c0 = mixedK0 ^ cryptoRKey[0];
                    int c1 = mixedK1 ^ cryptoRKey[1];
                    int c2 = mixedK2 ^ cryptoRKey[2];
                    int c3 = mixedK3 ^ cryptoRKey[3];

                    int r;
                    int i0, i1, i2, i3;
                    // Two rounds per pass
                    for (r = 4; r < 32 + 4; r += 8) {
                        i0 = Te0[c0 & 0xff] ^ Te1[c1 >> 8 & 0xff] ^ Te2[c2 >> 16 & 0xff] ^ Te3[c3 >>> 24] ^ cryptoRKey[r];
                        i1 = Te0[c1 & 0xff] ^ Te1[c2 >> 8 & 0xff] ^ Te2[c3 >> 16 & 0xff] ^ Te3[c0 >>> 24] ^ cryptoRKey[r+1];
                        i2 = Te0[c2 & 0xff] ^ Te1[c3 >> 8 & 0xff] ^ Te2[c0 >> 16 & 0xff] ^ Te3[c1 >>> 24] ^ cryptoRKey[r+2];
                        i3 = Te0[c3 & 0xff] ^ Te1[c0 >> 8 & 0xff] ^ Te2[c1 >> 16 & 0xff] ^ Te3[c2 >>> 24] ^ cryptoRKey[r+3];
                        c0 = Te0[i0 & 0xff] ^ Te1[i1 >> 8 & 0xff] ^ Te2[i2 >> 16 & 0xff] ^ Te3[i3 >>> 24] ^ cryptoRKey[r+4];
                        c1 = Te0[i1 & 0xff] ^ Te1[i2 >> 8 & 0xff] ^ Te2[i3 >> 16 & 0xff] ^ Te3[i0 >>> 24] ^ cryptoRKey[r+5];
                        c2 = Te0[i2 & 0xff] ^ Te1[i3 >> 8 & 0xff] ^ Te2[i0 >> 16 & 0xff] ^ Te3[i1 >>> 24] ^ cryptoRKey[r+6];
                        c3 = Te0[i3 & 0xff] ^ Te1[i0 >> 8 & 0xff] ^ Te2[i1 >> 16 & 0xff] ^ Te3[i2 >>> 24] ^ cryptoRKey[r+7];
                    }

                    i0 = Te0[c0 & 0xff] ^ Te1[c1 >> 8 & 0xff] ^ Te2[c2 >> 16 & 0xff] ^ Te3[c3 >>> 24] ^ cryptoRKey[r];
                    i1 = Te0[c1 & 0xff] ^ Te1[c2 >> 8 & 0xff] ^ Te2[c3 >> 16 & 0xff] ^ Te3[c0 >>> 24] ^ cryptoRKey[r+1];
                    i2 = Te0[c2 & 0xff] ^ Te1[c3 >> 8 & 0xff] ^ Te2[c0 >> 16 & 0xff] ^ Te3[c1 >>> 24] ^ cryptoRKey[r+2];
                    i3 = Te0[c3 & 0xff] ^ Te1[c0 >> 8 & 0xff] ^ Te2[c1 >> 16 & 0xff] ^ Te3[c2 >>> 24] ^ cryptoRKey[r+3];
                    // This moves r to 40, the last round key.
                    r += 4;

                    // Final round through the sBox
                    mixedK0 = sb[i0 & 0xff] & 0xff ^ (sb[i1 >> 8 & 0xff] & 0xff) << 8 ^ (sb[i2 >> 16 & 0xff] & 0xff) << 16 ^ sb[i3 >>> 24] << 24 ^ cryptoRKey[r+0];
                    mixedK1 = sb[i1 & 0xff] & 0xff ^ (sb[i2 >> 8 & 0xff] & 0xff) << 8 ^ (sb[i3 >> 16 & 0xff] & 0xff) << 16 ^ sb[i0 >>> 24] << 24 ^ cryptoRKey[r+1];
                    mixedK2 = sb[i2 & 0xff] & 0xff ^ (sb[i3 >> 8 & 0xff] & 0xff) << 8 ^ (sb[i0 >> 16 & 0xff] & 0xff) << 16 ^ sb[i1 >>> 24] << 24 ^ cryptoRKey[r+2];
                    mixedK3 = (sb[i0 >> 8 & 0xff] & 0xff) << 8 ^ sb[i3 & 0xff] & 0xff ^ (sb[i1 >> 16 & 0xff] & 0xff) << 16 ^ sb[i2 >>> 24] << 24 ^ cryptoRKey[r+3];
                }
                // Each block word covers two chars: high half, then low half
                try {
                    // Even positions take the high 16 bits of a word and odd positions the low 16.
                    // The cast to char, explicit or inside ^=, drops the upper bits.
                    switch (i % 8) {
                        case 0:
                            cyphertext[i] = (char) (mixedK0 >> 16 ^ cyphertext[i]);
                            break;
                        case 1:
                            cyphertext[i] ^= mixedK0;
                            break;
                        case 2:
                            cyphertext[i] = (char) (mixedK1 >> 16 ^ cyphertext[i]);
                            break;
                        case 3:
                            cyphertext[i] ^= mixedK1;
                            break;
                        case 4:
                            cyphertext[i] = (char) (mixedK2 >> 16 ^ cyphertext[i]);
                            break;
                        case 5:
                            cyphertext[i] = (char) (mixedK2 ^ cyphertext[i]);
                            break;
                        case 6:
                            cyphertext[i] = (char) (mixedK3 >> 16 ^ cyphertext[i]);
                            break;
                        case 7:
                            cyphertext[i] = (char) (mixedK3 ^ cyphertext[i]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Only XOR touches the chars, so the same call with the same context both encrypts and
        // decrypts.
        return new String(cyphertext);
    }

    /**
     * Applies sBox substitution to each byte
     * Used for the key schedule
     */
    private static final int subWord(byte[] sbox, int word) {
        // On the normal path this starting value is overwritten before any return.
        int result = (sbox[14] << 16);
        int cOff  = 0;
        int c = 0;
        while (c == 0) {
            c = 3;
            try {
                // Each byte goes through the S-box in place. Bytes 0 to 2 are masked to stay
                // unsigned, and byte 3 is shifted into the top bits where its sign does not
                // matter.
                result =
                        (sbox[word & 0xff] & 0xff) |
                                (sbox[word >> 8 & 0xff] & 0xff) << 8 |
                                (sbox[word >> 16 & 0xff] & 0xff) << 16 |
                                (sbox[word >> 24 & 0xff] << 24);
                return result;
            } catch (Exception e) {
            }
        }
        while (cOff == 0) {
            cOff = 2;
            try {
                return (sbox[word & 0x7F] >> 8);
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static final void initCipherTables() {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        final int[] Te0 = new int[256],
                Te1 = new int[256],
                Te2 = new int[256],
                Te3 = new int[256];
        final int[] rcon = new int[30];

        // Powers of the generator 3 in GF(2^8)
        int x = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = x;
            // Multiplies by 3 (x ^ 2x). When bit 7 is set, XOR with 283 (0x11B) clears bit 8 and
            // reduces, so x stays below 256. The sequence has period 255.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Compute sBox from the multiplicative inverse and the affine transform
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // Since g^255 = 1, the inverse of g^i is g^(255-i). For i = 0, exp[255] is 1, which is
            // the inverse of 1.
            int inverse = exp[255 - i];
            int t = inverse | inverse << 8;
            // The value 0 has no inverse, so it is set directly to 0x63 above.
            sbox[exp[i]] = (byte) (t ^ (t >> 4 ^ t >> 5 ^ t >> 6 ^ t >> 7) ^ 0x63);
        }

        // generate tables
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // Doubles s in GF(2^8), reducing by 283 when the high bit was set.
            int s2 = (s >>> 7) * 283 ^ s << 1;
            int column = s2 ^ (s << 8 ^ ((s ^ s2) << 24 ^ s << 16));
            Te0[i] = column;
            // Java masks shift counts to 5 bits, so >>> -8 is >>> 24 and the line is a left rotate
            // by 8. The next two rows are rotated by 16 and 24.
            Te1[i] = column << 8 | column >>> -8;
            Te2[i] = column << 16 | column >>> -16;
            Te3[i] = column >>> -24 | column << 24;
        }

        // key schedule tables
        int c = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = c;
            c = (c >>> 7) * 283 ^ c << 1;
        }

        // 44 words make 11 round keys of four words each, which the 10-round loop above reads in
        // full.
        int[] nativeKey = new int[44];
        // Key material (placeholder)
        byte[] keyBytes =
                new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        // Convert key bytes to int array
        int i2 = 0;
        for (int j = 0; j < 16; j += 4) {
            // For i2 from 0 to 3 the index is just i2.
            nativeKey[(i2 >> 2) * 4 + (i2 & 3)] =
                    ((keyBytes[j] & 0xff) |
                            (keyBytes[j + 1] & 0xff) << 8 |
                            (keyBytes[j + 2] & 0xff) << 16 | keyBytes[j + 3] << 24);
            i2++;
        }

        // Extended key schedule
        int i  = 4;
        // Every fourth word is rotated, substituted and XORed with rcon, and every word is XORed
        // with the word four places back.
        while (i < 4 * (10 + 1)) {
            x = nativeKey[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                // Words are packed low byte first, so a right rotate by 8 moves each byte down one
                // place.
                x = subWord(sbox, rotateRight(x, 8)) ^ rcon[i / 4 - 1];
            }
            nativeKey[(i >> 2) * 4 + (i & 3)] =
                    nativeKey[((i - 4) >> 2) *
                            4 + ((i - 4) & 3)] ^ x;
            i++;
        }
        // Slot 0 holds the S-box, 1 to 4 hold Te0 to Te3, 5 holds the round keys, 6 holds the seed
        // words and 7 holds the caller depth. The decrypt method reads them by these indexes.
        cipherState = new Object[]{
                sbox,
                Te0,
                Te1,
                Te2,
                Te3,
                nativeKey,
                // Block seed (placeholder)
                new int[]{
                        0, 0, 0, 0},
                null,
        };
        // This must run after cipherState is assigned because it writes slot 7.
        findCallerIndex();
    }

    private static final int rotateRight(int x, int y) {
        // Java masks the shift count, so -y acts as 32 - y. With y = 8 this is x << 24 | x >>> 8.
        return x << -y | x >>> y;
    }

    // Finds the stack depth of the frame whose class and method key the decryption
    private static final void findCallerIndex() {
        int c  = 0;
        while (c == 0) {
            try {
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // The loop starts at 1 to skip the getStackTrace frame itself. The first frame
                // whose class and method name hash to the constant gives the depth.
                for (int i = 1, sLen = stack.length; i < sLen; ++i) {
                    StringBuilder stringBuilder = new StringBuilder();
                    int r = 0;
                    try {
                        while (true) {
                            if (r != 0) {
                                // If building a name throws, depth 4 is stored. The loop goes on
                                // and may still replace it with a match.
                                cipherState[7] = 4;
                                break;
                            }
                            try {
                                stringBuilder = stringBuilder.append(stack[i].getClassName());
                                stringBuilder = stringBuilder.append(stack[i].getMethodName());
                                break;
                            } catch (Exception e) {
                                r = 2;
                            }
                        }
                    } finally {
                        if (stringBuilder.toString().hashCode() == 984206171) {
                            cipherState[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                c = 2;
                continue;
            }
            return;
        }
        // If the stack walk itself throws, the depth falls back to 3.
        cipherState[7] = 3;
    }
}
