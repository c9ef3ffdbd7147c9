/*
 * Decrypts strings with a keystream tied to the method that asks for them. On the first call to
 * decrypt, initTables builds AES-style substitution and round tables, expands a 128-bit key into
 * 44 round-key words and stores everything in the shared tables array. findCallerIndex then
 * records which stack depth holds decrypt's caller. Each decrypt call hashes that caller's class
 * and method name into the key, encrypts the key block once for every 8 characters, and XORs the
 * output into the characters.
 */
package com.dorbefen.locationmanager.strings;

/**
 * String decryptor
 */
public class StringDecryptor {

    /**
     * Slots 0 to 4 hold the S-box and four round tables, 5 the round keys, 6 the four key words
     * and 7 the stack depth of the caller, an Integer set by findCallerIndex.
     */
    private static Object[] tables;

    public static final String decrypt(String encryptedStr) {
        if (tables == null) {
            initTables();
        }

        // Get caller stack-element's classname + methodName.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Because the caller's class plus method name is folded into every key word, the same
        // input string decodes differently when decrypt is called from another method.
        int callerHash = (stack[(int) tables[7]].getClassName() +
                stack[(int) tables[7]].getMethodName()).hashCode();

        int[] ikey = (int[]) tables[6];
        int key0 = ikey[0] ^ callerHash;
        int key1 = ikey[1] ^ callerHash;
        int key2 = ikey[2] ^ callerHash;
        int key3 = callerHash ^ ikey[3];

        int[] roundKeys = ((int[]) tables[5]);
        int[] T0 = (int[]) tables[1];
        int[] T1 = (int[]) tables[2];
        int[] T2 = (int[]) tables[3];
        int[] T3 = (int[]) tables[4];

        byte[] sbox = (byte[]) tables[0];

        char[] strChars = encryptedStr.toCharArray();
        int len = strChars.length;

        // The cipher runs for each block of 8 characters and gives four 32-bit words; each word
        // covers two characters, the high 16 bits for the even position and the low 16 bits for
        // the odd one. For example i = 9 uses the low half of key0 from the second block.
        for (int i = 0; i < len; i++) {
            // Every 8 characters the key block is run through the block cipher again
            if (i % 8 == 0) {
                try {
                    int ctr = 0;

                    // The first four round-key words whiten the input; ctr then runs on through
                    // all 44 words, ending at 43 on the final round.
                    int a = key0 ^ roundKeys[ctr++];
                    int b = key1 ^ roundKeys[ctr++];
                    int c = key2 ^ roundKeys[ctr++];
                    int d = key3 ^ roundKeys[ctr++];
                    int t0;
                    int t1;
                    int t2;
                    int t3;

                    // r takes 4, 8, ..., 32, which gives eight full rounds using words 4 to 35,
                    // and the round below uses words 36 to 39.
                    for (int r = 4; r < 36; r += 4) {
                        t0 = T0[a & 0xff] ^
                                T1[b >> 8 & 0xff] ^
                                T2[c >> 16 & 0xff] ^
                                T3[d >>> 24] ^
                                roundKeys[ctr++];
                        t1 = T0[b & 0xff] ^
                                T1[c >> 8 & 0xff] ^
                                T2[d >> 16 & 0xff] ^
                                T3[a >>> 24] ^
                                roundKeys[ctr++];
                        t2 = T0[c & 0xff] ^
                                T1[d >> 8 & 0xff] ^
                                T2[a >> 16 & 0xff] ^
                                T3[b >>> 24] ^
                                roundKeys[ctr++];
                        t3 = T0[d & 0xff] ^
                                T1[a >> 8 & 0xff] ^
                                T2[b >> 16 & 0xff] ^
                                T3[c >>> 24] ^
                                roundKeys[ctr++];
                        a = t0;
                        b = t1;
                        c = t2;
                        d = t3;
                    }

                    t0 = T0[a & 0xff] ^
                            T1[b >> 8 & 0xff] ^
                            T2[c >> 16 & 0xff] ^
                            T3[d >>> 24] ^
                            roundKeys[ctr++];
                    t1 = T0[b & 0xff] ^
                            T1[c >> 8 & 0xff] ^
                            T2[d >> 16 & 0xff] ^
                            T3[a >>> 24] ^
                            roundKeys[ctr++];
                    t2 = T0[c & 0xff] ^
                            T1[d >> 8 & 0xff] ^
                            T2[a >> 16 & 0xff] ^
                            T3[b >>> 24] ^
                            roundKeys[ctr++];
                    t3 = T0[d & 0xff] ^
                            T1[a >> 8 & 0xff] ^
                            T2[b >> 16 & 0xff] ^
                            T3[c >>> 24] ^
                            roundKeys[ctr++];

                    // The final round uses the S-box alone, with no table mixing. The output
                    // replaces the key words, so each 8-character block encrypts the previous
                    // block's output. The top byte is left unmasked because shifting by 24 drops
                    // its sign-extended bits.
                    key0 = sbox[t0 & 0xFF] & 0xFF ^
                            (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t3 >>> 24] << 24 ^
                            roundKeys[ctr++];
                    key1 = sbox[t1 & 0xFF] & 0xFF ^
                            (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t0 >>> 24] << 24 ^
                            roundKeys[ctr++];
                    key2 = sbox[t2 & 0xFF] & 0xFF ^
                            (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t1 >>> 24] << 24 ^
                            roundKeys[ctr++];
                    key3 = sbox[t3 & 0xFF] & 0xFF ^
                            (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t2 >>> 24] << 24 ^
                            roundKeys[ctr];
                } catch (Exception e) {
                    // Give back what has been decoded so far
                    return new String(strChars);
                }
            }

            try {
                switch (i % 8) {
                    case 0:
                        strChars[i] = (char) (key0 >> 16 ^ strChars[i]);
                        break;
                    case 1:
                        // The compound XOR casts back to char, so only the low 16 bits of key0
                        // take effect.
                        strChars[i] ^= key0;
                        break;
                    case 2:
                        strChars[i] = (char) (key1 >> 16 ^ strChars[i]);
                        break;
                    case 3:
                        strChars[i] ^= key1;
                        break;
                    case 4:
                        strChars[i] = (char) (key2 >> 16 ^ strChars[i]);
                        break;
                    case 5:
                        strChars[i] = (char) (key2 ^ strChars[i]);
                        break;
                    case 6:
                        strChars[i] = (char) (key3 >> 16 ^ strChars[i]);
                        break;
                    case 7:
                        strChars[i] = (char) (key3 ^ strChars[i]);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }

        return new String(strChars);
    }

    private static final int subWord(byte[] sbox, int word0) {
        int result = sbox[14] << 16;

        boolean tried = false;
        while (!tried) {
            tried = true;
            try {
                // Each of the four bytes of word0 is replaced through the S-box in its own byte
                // position.
                result = sbox[word0 & 255] & 255 | (sbox[word0 >> 8 & 255] & 255) << 8
                        | (sbox[word0 >> 16 & 255] & 255) << 16
                        | sbox[word0 >> 24 & 255] << 24;
                return result;
            } catch (Exception e) {
            }
        }

        boolean fallbackTried = false;
        while (!fallbackTried) {
            fallbackTried = true;
            try {
                return sbox[word0 & 0x7f] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int len = stack.length;
            // Index 0 is skipped. Each later frame's class name plus method name is hashed until
            // the expected value is found, and that depth is stored for decrypt to use. The value is
            // the hash of this class's initTables frame, which stands at the depth that decrypt's
            // caller has inside decrypt.
            for (int i = 1; i < len; ++i) {
                StringBuilder callerStr = new StringBuilder();
                try {
                    try {
                        callerStr.append(stack[i].getClassName());
                        callerStr.append(stack[i].getMethodName());
                    } catch (Exception e) {
                        // This depth is stored only if reading the frame's names fails.
                        tables[7] = 4;
                    }
                } finally {
                    // The check sits in finally, so it runs even when appending a name throws.
                    if (callerStr.toString().hashCode() == -1232625738) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // This depth is stored only if reading the stack fails as a whole.
            tables[7] = 3;
        }
    }

    private static final void initTables() {
        int[] EXP = new int[256];
        byte[] SBOX = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] RCON = new int[30];

        // Each step multiplies x by 3 in GF(2^8) modulo 283, so EXP[i] holds 3 to the power i. For
        // example 1, then 3, then 5.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            EXP[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Zero has no inverse and never appears in EXP, so the loop below never sets its entry.
        SBOX[0] = 99;

        try {
            for (int i = 0; i < 255; i++) {
                // Since 3 to the power 255 is 1, EXP[255 - i] is the inverse of EXP[i].
                int inverse = EXP[255 - i];
                // The byte is copied into bits 8 to 15, so each right shift below acts as an 8-bit
                // rotation. The cast to byte keeps only the low 8 bits.
                int doubled = inverse | inverse << 8;
                SBOX[EXP[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 99);
            }

            for (int i = 0; i < 256; ++i) {
                int s = SBOX[i] & 255;
                // s2 is s times 2 in GF(2^8); when bit 7 is set, the XOR with 283 clears it again.
                int s2 = (s >>> 7) * 283 ^ s << 1;
                // Bytes 0 to 3 of column hold 2s, s, s and 3s, since s ^ s2 is s times 3.
                int column = s2 ^ (s << 8 ^ ((s ^ s2) << 24 ^ s << 16));
                T0[i] = column;
                // Java uses only the low 5 bits of a shift count, so >>> -8 is >>> 24, which makes
                // these three entries rotations of column by 8, 16 and 24 bits.
                T1[i] = column << 8 | column >>> -8;
                T2[i] = column << 16 | column >>> -16;
                T3[i] = column >>> -24 | column << 24;
            }

            int rcon = 1;
            for (int i = 0; i < 30; ++i) {
                RCON[i] = rcon;
                // Of the 30 constants, the key expansion reads only indices 0 to 9.
                rcon = (rcon >>> 7) * 283 ^ rcon << 1;
            }
        } catch (Exception e) {
        }

        byte[] keyChars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        int[] roundKeys = new int[44];

        try {
            for (int i = 0, word = 0; i < 16; i += 4, word++) {
                // The 16 key bytes are packed little-endian into words 0 to 3. The index
                // expression always comes out equal to word.
                roundKeys[(word >> 2) * 4 + (word & 3)] = (keyChars[i] & 255)
                        | (keyChars[i + 1] & 255) << 8
                        | (keyChars[i + 2] & 255) << 16
                        | keyChars[i + 3] << 24;
            }
        } catch (Exception e) {
        }

        try {
            for (int i = 4; i < 44; ++i) {
                int prev = i - 1;
                int temp = roundKeys[(prev >> 2) * 4 + (prev & 3)];
                if (i % 4 == 0) {
                    // At each 4-word boundary the previous word is rotated right by 8 and
                    // substituted, then XORed with the round constant.
                    temp = subWord(SBOX, rotateRight(temp, 8)) ^ RCON[i / 4 - 1];
                }
                int back = i - 4;
                roundKeys[(i >> 2) * 4 + (i & 3)] =
                        roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
            }
        } catch (Exception e) {
        }

        Object[] newTables = new Object[8];
        newTables[0] = SBOX;
        newTables[1] = T0;
        newTables[2] = T1;
        newTables[3] = T2;
        newTables[4] = T3;
        newTables[5] = roundKeys;
        newTables[6] = new int[]{0, 0, 0, 0};
        // tables must be assigned before findCallerIndex, which writes slot 7 of this array.
        tables = newTables;
        findCallerIndex();
    }

    private static final int rotateRight(int value, int distance) {
        // A shift by -distance uses its low 5 bits, so for distance 8 this is value << 24 | value
        // >>> 8.
        return value << -distance | value >>> distance;
    }
}
