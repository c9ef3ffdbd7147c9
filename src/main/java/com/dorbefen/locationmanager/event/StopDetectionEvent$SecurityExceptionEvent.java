/*
 * Turns an encoded string back into text by XORing its chars with an AES-128 keystream in output
 * feedback mode. The starting block comes from the hash of a class name and method name read from
 * the current stack. When cipherTables is still null, decrypt has initCipherTables build the
 * S-box, four lookup tables, round constants and expanded key into that shared array, then has
 * findCallerIndex record which stack depth to read. Later calls reuse the tables, and because XOR
 * is its own inverse the same routine both encodes and decodes.
 */
package com.dorbefen.locationmanager.event;

public class StopDetectionEvent$SecurityExceptionEvent {
    /**
     * Shared state, null until decrypt first runs: slot 0 is the S-box, slots 1 to 4 the lookup
     * tables, slot 5 the 44 round key words, slot 6 four words XORed into the starting block, and
     * slot 7 a boxed stack frame index.
     */
    private static Object[] cipherTables;

    // Finds the stack frame whose class and method name hash to the expected value and stores its index.
    private static final void findCallerIndex() {
        int loopState = 0;

        while (loopState == 0) {
            try {
                StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
                int elementCount = stackElements.length;

                // Starts at 1 to skip the getStackTrace frame itself; the first frame whose class
                // name followed by method name hashes to the constant wins, because the return
                // inside finally ends the method.
                for (int i = 1; i < elementCount; i++) {
                    StringBuilder sb = new StringBuilder();
                    int buildState = 0;

                    try {
                        while (true) {
                            if (buildState != 0) {
                                // Reached only after reading a frame name threw; a later frame
                                // whose partial name matches in the finally still overwrites this
                                // value.
                                cipherTables[7] = 4;
                                break;
                            }

                            try {
                                sb = sb.append(stackElements[i].getClassName());
                                sb = sb.append(stackElements[i].getMethodName());
                                break;
                            } catch (Exception e) {
                                buildState = 2;
                            }
                        }
                    } finally {
                        if (sb.toString().hashCode() == -1598064776) {
                            cipherTables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // If the stack walk itself throws, the loop exits and slot 7 falls back to 3.
                loopState = 2;
                continue;
            }
            return;
        }

        cipherTables[7] = 3;
    }

    private static final void initCipherTables() {
        int[] expTable = new int[256];
        int tempValue = 1;

        for (int i = 0; i < 256; i++) {
            expTable[i] = tempValue;
            // Each step multiplies by 3 in GF(2^8): the left shift doubles, the 283 (0x11B) term
            // clears bit 8, and XOR with the old value adds it back, giving 1, 3, 5, 15 and so on.
            tempValue ^= tempValue << 1 ^ (tempValue >>> 7) * 283;
        }

        byte[] sBox = new byte[256];
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 0x63.
        sBox[0] = 99;

        for (int i = 0; i < 255; i++) {
            // expTable[255 - i] is the inverse of expTable[i], since 3 to the power 255 is 1.
            int expValue = expTable[255 - i];
            // Copying the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as 8-bit
            // rotations; XOR with the byte and 0x63 is the affine step, and the byte cast keeps
            // the low 8 bits.
            int doubled = expValue | expValue << 8;
            sBox[expTable[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }

        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        for (int i = 0; i < 256; i++) {
            int sValue = sBox[i] & 0xFF;
            // s2 is the entry doubled in GF(2^8) and s3 is the entry times 3.
            int s2 = (sValue >>> 7) * 283 ^ sValue << 1;
            int s3 = s2 ^ sValue;

            // Packs one MixColumns column as little-endian bytes 2s, s, s, 3s; t1 to t3 rotate it
            // left by 8, 16 and 24 bits, since Java treats a shift by -8 as a shift by 24.
            int baseValue = (s2 ^ (sValue << 8 ^ (s3 << 24 ^ sValue << 16)));
            t0[i] = baseValue;
            t1[i] = baseValue << 8 | baseValue >>> -8;
            t2[i] = baseValue << 16 | baseValue >>> -16;
            t3[i] = baseValue << 24 | baseValue >>> -24;
        }

        int[] rcon = new int[30];
        int rconValue = 1;

        // Powers of 2 in GF(2^8); only the first 10 are read, by key words 4 to 40.
        for (int i = 0; i < 30; i++) {
            rcon[i] = rconValue;
            rconValue = rconValue << 1 ^ (rconValue >>> 7) * 283;
        }

        // AES-128 key
        byte[] cipherKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Key schedule: 4 words from the key, expanded to 44 round key words
        int[] roundKeys = new int[44];

        for (int i = 0, position = 0; i < 4; i++, position += 4) {
            // Key bytes are packed little-endian, first byte lowest; the top byte needs no mask
            // because its sign bits shift out past bit 31.
            roundKeys[i] = cipherKey[position] & 0xFF | (cipherKey[position + 1] & 0xFF) << 8
                    | (cipherKey[position + 2] & 0xFF) << 16 | cipherKey[position + 3] << 24;
        }

        for (int i = 4; i < 44; i++) {
            int word = roundKeys[i - 1];
            if (i % 4 == 0) {
                // For little-endian words a right rotation by 8 moves the lowest byte to the top,
                // the AES RotWord step, before S-box substitution and the round constant.
                word = subWord(sBox, rotateRight(word, 8)) ^ rcon[i / 4 - 1];
            }
            roundKeys[i] = roundKeys[i - 4] ^ word;
        }

        Object[] object = new Object[8];
        object[0] = sBox;
        object[1] = t0;
        object[2] = t1;
        object[3] = t2;
        object[4] = t3;
        object[5] = roundKeys;
        object[6] = new int[]{0, 0, 0, 0};
        cipherTables = object;
        // Must run after cipherTables is assigned, since it writes slot 7 of that array.
        findCallerIndex();
    }

    private static final int subWord(byte[] sBoxtable, int word) {
        int result = sBoxtable[14] << 16;
        int fallbackState = 0;
        int loopState = 0;

        while (loopState == 0) {
            loopState = 3;
            try {
                // Each byte index is masked to 0 to 255, so the four lookups stay inside a
                // 256-entry table.
                result = sBoxtable[word & 255] & 255
                        | (sBoxtable[word >> 8 & 255] & 255) << 8
                        | (sBoxtable[word >> 16 & 255] & 255) << 16
                        | sBoxtable[word >> 24 & 255] << 24;
                return result;
            } catch (Exception e) {
            }
        }

        while (fallbackState == 0) {
            fallbackState = 2;
            try {
                return sBoxtable[word & 0x7f] >> 8;
            } catch (Exception e) {
            }
        }

        return result;
    }

    private static final int rotateRight(int word, int shift) {
        // Java masks int shift counts to 5 bits, so a left shift by -shift is a shift by 32 -
        // shift; rotateRight(0x11223344, 8) gives 0x44112233.
        return word << -shift | word >>> shift;
    }

    // Decodes a string with an AES keystream seeded from the calling class and method name.
    static final String decrypt(String input) {
        // The tables are built lazily; without them every cast below would fail on a null array.
        if (cipherTables == null) {
            initCipherTables();
        }

        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        // Uses the index stored by findCallerIndex against this method's own stack, so the
        // starting block depends on where decrypt was called from.
        int saltBase = (stackElements[(int) cipherTables[7]].getClassName() + stackElements[(int) cipherTables[7]]
                .getMethodName()).hashCode();
        int[] salt = (int[]) cipherTables[6];
        // All four starting words share the same hash, each XORed with its own word from slot 6.
        int salt0 = saltBase ^ salt[0];
        int salt1 = saltBase ^ salt[1];
        int salt2 = saltBase ^ salt[2];
        int salt3 = saltBase ^ salt[3];

        int[] roundKeys = (int[]) cipherTables[5];
        int[] t0 = (int[]) cipherTables[1];
        int[] t1 = (int[]) cipherTables[2];
        int[] t2 = (int[]) cipherTables[3];
        int[] t3 = (int[]) cipherTables[4];
        byte[] sBox = (byte[]) cipherTables[0];

        // A null input throws here, outside the try, instead of returning partial text.
        char[] chars = input.toCharArray();

        try {
            int length = chars.length;

            for (int index = 0; index < length; index++) {
                // Every 8 chars the salt block is encrypted again to give the next keystream block
                if (index % 8 == 0) {
                    int c0 = salt0 ^ roundKeys[0];
                    int c1 = salt1 ^ roundKeys[1];
                    int c2 = salt2 ^ roundKeys[2];
                    int c3 = salt3 ^ roundKeys[3];
                    int round = 4;

                    // Each pass does two table rounds with key words round to round + 7; the loop
                    // runs for round 4, 12, 20 and 28, leaving round at 36 after 8 rounds.
                    while (round < 36) {
                        int r0 = t0[c0 & 255] ^ t1[c1 >> 8 & 255] ^ t2[c2 >> 16 & 255] ^ t3[c3 >>> 24] ^ roundKeys[round];
                        int r1 = t0[c1 & 255] ^ t1[c2 >> 8 & 255] ^ t2[c3 >> 16 & 255] ^ t3[c0 >>> 24] ^ roundKeys[round + 1];
                        int r2 = t0[c2 & 255] ^ t1[c3 >> 8 & 255] ^ t2[c0 >> 16 & 255] ^ t3[c1 >>> 24] ^ roundKeys[round + 2];
                        int r3 = t0[c3 & 255] ^ t1[c0 >> 8 & 255] ^ t2[c1 >> 16 & 255] ^ t3[c2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        c0 = t0[r0 & 255] ^ t1[r1 >> 8 & 255] ^ t2[r2 >> 16 & 255] ^ t3[r3 >>> 24] ^ roundKeys[round];
                        c1 = t0[r1 & 255] ^ t1[r2 >> 8 & 255] ^ t2[r3 >> 16 & 255] ^ t3[r0 >>> 24] ^ roundKeys[round + 1];
                        c2 = t0[r2 & 255] ^ t1[r3 >> 8 & 255] ^ t2[r0 >> 16 & 255] ^ t3[r1 >>> 24] ^ roundKeys[round + 2];
                        c3 = t0[r3 & 255] ^ t1[r0 >> 8 & 255] ^ t2[r1 >> 16 & 255] ^ t3[r2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                    }

                    // The ninth full round uses key words 36 to 39.
                    int r0 = t0[c0 & 255] ^ t1[c1 >> 8 & 255] ^ t2[c2 >> 16 & 255] ^ t3[c3 >>> 24] ^ roundKeys[round];
                    int r1 = t0[c1 & 255] ^ t1[c2 >> 8 & 255] ^ t2[c3 >> 16 & 255] ^ t3[c0 >>> 24] ^ roundKeys[round + 1];
                    int r2 = t0[c2 & 255] ^ t1[c3 >> 8 & 255] ^ t2[c0 >> 16 & 255] ^ t3[c1 >>> 24] ^ roundKeys[round + 2];
                    int r3 = t0[c3 & 255] ^ t1[c0 >> 8 & 255] ^ t2[c1 >> 16 & 255] ^ t3[c2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;

                    // The last round has no MixColumns, so plain S-box bytes meet key words 40 to
                    // 43; the result replaces the salt words and is the input for the next block.
                    salt0 = (sBox[r0 & 255] & 255) ^ (sBox[r1 >> 8 & 255] & 255) << 8 ^ (sBox[r2 >> 16 & 255] & 255) << 16 ^ sBox[r3 >>> 24] << 24 ^ roundKeys[round];
                    salt1 = (sBox[r1 & 255] & 255) ^ (sBox[r2 >> 8 & 255] & 255) << 8 ^ (sBox[r3 >> 16 & 255] & 255) << 16 ^ sBox[r0 >>> 24] << 24 ^ roundKeys[round + 1];
                    salt2 = (sBox[r2 & 255] & 255) ^ (sBox[r3 >> 8 & 255] & 255) << 8 ^ (sBox[r0 >> 16 & 255] & 255) << 16 ^ sBox[r1 >>> 24] << 24 ^ roundKeys[round + 2];
                    salt3 = (sBox[r3 & 255] & 255) ^ (sBox[r0 >> 8 & 255] & 255) << 8 ^ (sBox[r1 >> 16 & 255] & 255) << 16 ^ sBox[r2 >>> 24] << 24 ^ roundKeys[round + 3];
                }

                // Each 128-bit block covers 8 chars: even positions take a word's high 16 bits and
                // odd ones its low 16 bits through the char cast; for index 10 the second block is
                // in use and 10 % 8 = 2 picks the high half of salt1.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (salt0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] ^= salt0;
                        break;
                    case 2:
                        chars[index] = (char) (salt1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= salt1;
                        break;
                    case 4:
                        chars[index] = (char) (salt2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (salt2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (salt3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (salt3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the text decoded so far is returned
        }

        return new String(chars);
    }
}
