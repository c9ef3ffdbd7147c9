/*
 * Turns a string into another of the same length by XORing each char with a key stream from a
 * 128-bit block cipher built from lookup tables, so calling unlock again on the output from the
 * same stack position restores the input. The first unlock call builds the shared tables array
 * through initTables, which fills slots 0 to 6 with the substitution box, four round tables, 44
 * round-key words and a four-word starting block, then calls resolveCallerIndex to store a stack
 * depth in slot 7. Each unlock call hashes the class and method name of the frame at that depth
 * into the starting block, so the output depends on the calling method as well as on the input.
 */
package com.dorbefen.locationmanager.data;

public class LocationDAO$LocationDAO {
    /**
     * Filled once and shared by every call: slots 0 to 7 hold the substitution box, the four round
     * tables, the round keys, the starting block and a boxed stack depth; null until the first
     * unlock call.
     */
    private static Object[] tables;

    // Builds the S-box, the round lookup tables, the expanded key and the caller depth
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        // Each step multiplies power by 3 in GF(2^8) with reduction polynomial 283 (0x11B), so
        // powers[i] is 3 to the power i; e.g. 1, 3, 5, 15, 17. The XOR with 283 clears bit 8
        // whenever power << 1 overflows a byte.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 0x63.
        sBox[0] = (byte) 99;
        boolean tablesBuilt = false;
        while (true) {
            if (!tablesBuilt) {
                tablesBuilt = true;
                try {
                    for (int index = 0; index < 255; index++) {
                        // 3^(255-i) is the inverse of 3^i because 3^255 is 1 in this field.
                        int inverse = powers[255 - index];
                        // Copying the byte into bits 8 to 15 lets the right shifts below act as
                        // rotations of the low byte, which is all the byte cast keeps.
                        int doubled = inverse | inverse << 8;
                        sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int value = sBox[index] & 0xff;
                        // times2 is 2·s in GF(2^8), and value ^ times2 is 3·s.
                        int times2 = (value >>> 7) * 283 ^ value << 1;
                        // Packs the column bytes from low to high as 2·s, s, s, 3·s; te1 to te3
                        // are this word rotated left by 8, 16 and 24 bits, since Java masks int
                        // shift distances to 5 bits and a distance of -8 acts as 24.
                        int word = (times2 ^ (value << 8 ^ ((value ^ times2) << 24 ^ value << 16)));
                        te0[index] = word;
                        te1[index] = word << 8 | word >>> -8;
                        te2[index] = word << 16 | word >>> -16;
                        te3[index] = word >>> -24 | word << 24;
                    }
                    int roundConstant = 1;
                    // Successive doublings of 1 in the field; key expansion reads only the first
                    // ten.
                    for (int index = 0; index < 30; index++) {
                        roundConstants[index] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // 128-bit key (placeholder)
            byte[] key = new byte[16];
            // 44 words give 11 four-word round keys: one for the initial XOR and one for each of
            // the 10 rounds in unlock.
            int[] roundKeys = new int[44];
            try {
                for (int word = 0; word < 4; word++) {
                    int offset = word * 4;
                    // Bytes are packed little-endian, matching the byte order unlock uses when it
                    // splits words into table indexes.
                    roundKeys[word] = (key[offset + 1] & 0xff) << 8 | key[offset] & 0xff | (key[offset + 2] & 0xff) << 16
                            | key[offset + 3] << 24;
                }
                for (int index = 4; index < 44; index++) {
                    int temp = roundKeys[index - 1];
                    if (index % 4 == 0) {
                        // Every fourth word is rotated, byte-substituted and XORed with a round
                        // constant; rotating right by 8 in this little-endian layout moves byte 1
                        // into byte 0. E.g. index 8 uses roundConstants[1].
                        temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / 4 - 1];
                    }
                    roundKeys[index] = roundKeys[index - 4] ^ temp;
                }
            } catch (Exception e) {
            }
            Object[] newTables = new Object[8];
            newTables[0] = sBox;
            newTables[1] = te0;
            newTables[2] = te1;
            newTables[3] = te2;
            newTables[4] = te3;
            newTables[5] = roundKeys;
            newTables[6] = new int[]{-1146158157, -1904048675, -1968275180, -121393592};
            // Must be assigned before resolveCallerIndex, which writes its result into slot 7 of
            // this array.
            tables = newTables;
            resolveCallerIndex();
            return;
        }
    }

    private static final int rotateRight(int value, int distance) {
        // A left shift by -distance acts as a shift by 32 - distance, so this rotates right by
        // distance bits; e.g. distance 8 moves the low byte to the top.
        return (value << (-distance)) | (value >>> distance);
    }

    private static final int subWord(byte[] sBox, int word) {
        boolean secondTried = false;
        int fallback = (sBox[14] << 16);
        boolean firstTried = false;
        while (!firstTried) {
            firstTried = true;
            try {
                // Substitutes each of the four bytes in place through the S-box; the top byte
                // needs no mask because << 24 shifts its sign-extension bits out.
                return ((((sBox[(word >> 24) & 255] << 24) | (sBox[word & 255] & 255)) | ((sBox[(word >> 8) & 255] & 255) << 8)) | ((sBox[(word >> 16) & 255] & 255) << 16));
            } catch (Exception e) {
            }
        }
        while (!secondTried) {
            secondTried = true;
            try {
                return sBox[word & 127] >> 8;
            } catch (Exception e2) {
            }
        }
        return fallback;
    }

    // Stores the stack depth of the frame whose class and method name hash matches
    private static final void resolveCallerIndex() {
        boolean failed = false;
        while (!failed) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Depth 0 is the getStackTrace frame itself, so the search starts at 1; depths
                // count frames in the stack seen here, while unlock applies the stored value to
                // its own stack.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder stringBuilder = new StringBuilder();
                    boolean appendFailed = false;
                    try {
                        while (true) {
                            if (appendFailed) {
                                // If reading the frame names fails, 4 is stored, though the
                                // finally block below can still replace it on a hash match.
                                tables[7] = Integer.valueOf(4);
                                break;
                            }
                            try {
                                stringBuilder = stringBuilder.append(stackTrace[depth].getClassName());
                                stringBuilder = stringBuilder.append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailed = true;
                            }
                        }
                    } finally {
                        // Runs whether or not the appends succeeded, so a partly built name is
                        // compared too.
                        if (stringBuilder.toString().hashCode() == -714626424) {
                            tables[7] = Integer.valueOf(depth);
                            return;
                        }
                    }
                }
            } catch (Exception e2) {
                failed = true;
                continue;
            }
            return;
        }
        // Reached only after an exception escapes the frame walk; 3 is then stored as the depth.
        tables[7] = Integer.valueOf(3);
    }

    /**
     * XOR is its own inverse, so the same call both encodes and decodes when made from the same
     * stack position. An empty string comes back empty without running the cipher; a null string
     * fails at toCharArray.
     */
    static final String unlock(String str) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A different class or method at the stored depth gives a different hash and so a
        // different key stream.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // The starting block is each of the four fixed words in slot 6 XORed with that hash.
        int block0 = nonce[0] ^ hashCode;
        int block1 = nonce[1] ^ hashCode;
        int block2 = nonce[2] ^ hashCode;
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] chars = str.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            // Each 128-bit block yields eight 16-bit chars, so a fresh block is needed at index 0,
            // 8, 16 and so on; e.g. a 10-char string runs the cipher twice.
            if (index % 8 == 0) {
                // Encrypt the previous block to get the next 128 bits of key stream
                try {
                    // Initial round-key XOR with words 0 to 3.
                    int x0 = block0 ^ roundKeys[0];
                    int x1 = block1 ^ roundKeys[1];
                    int x2 = block2 ^ roundKeys[2];
                    int x3 = block3 ^ roundKeys[3];
                    int round = 4;
                    // Each pass performs two table rounds with round keys round to round+7; four
                    // passes from 4 cover eight rounds and leave round at 36.
                    while (round < 36) {
                        int t0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ roundKeys[round];
                        int t1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = te1[x0 >> 8 & 0xff] ^ te0[x3 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        x0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ roundKeys[round];
                        x1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
                        x2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
                        x3 = te1[t0 >> 8 & 0xff] ^ te0[t3 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                    }
                    // Ninth round with words 36 to 39; the final round below uses the S-box alone,
                    // with no column mixing, and words 40 to 43.
                    int t0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24] ^ roundKeys[round];
                    int t1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = te1[x0 >> 8 & 0xff] ^ te0[x3 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    block0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[round];
                    block1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[round + 1];
                    block2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[round + 2];
                    block3 = (sBox[t0 >> 8 & 0xff] & 0xff) << 8 ^ sBox[t3 & 0xff] & 0xff
                            ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[round + 3];
                } catch (Exception e) {
                    // Any exception here returns the chars as changed so far.
                    return new String(chars);
                }
            }
            try {
                // Each block word supplies two chars, high 16 bits first, then low 16 bits; e.g.
                // index 9 (9 % 8 = 1) takes the low half of block0 from the block made at index 8.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (block0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        // The compound XOR casts back to char, keeping only the low 16 bits of
                        // block0.
                        chars[index] ^= block0;
                        break;
                    case 2:
                        chars[index] = (char) (block1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= block1;
                        break;
                    case 4:
                        chars[index] = (char) (block2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (block2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (block3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (block3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
        return new String(chars);
    }
}
