package com.dorbefen.locationmanager.data.crypto;

/**
 * Decodes embedded string literals. Each string is XOR-ed with an AES-128 key stream whose
 * initial state is derived from the class and method name of a stack frame.
 */
public class StringDecoder {
    private static Object[] keys;

    /**
     * Stores in keys[7] the index of the stack frame whose class and method name match the expected hash:
     * initTables, at the depth that the caller of clear has inside clear.
     */
    private static final void resolveCallerIndex() {
        boolean retried = false;
        while (!retried) {
            try {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                int stackSize = elements.length;
                // The search starts at 1 because frame 0 is getStackTrace itself.
                for (int frame = 1; frame < stackSize; ++frame) {
                    StringBuilder builder = new StringBuilder();
                    boolean appendFailed = false;
                    try {
                        while (true) {
                            if (appendFailed) {
                                // This store is not final. The hash check in finally still runs,
                                // and a later matching frame overwrites keys[7].
                                keys[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(elements[frame].getClassName());
                                builder = builder.append(elements[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailed = true;
                            }
                        }
                    } finally {
                        // This check sits in the finally block, so it also runs when appending
                        // threw. In that case a partly built name is hashed. A match stores the
                        // frame and ends the search.
                        if (builder.toString().hashCode() == 1463587853) {
                            keys[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                retried = true;
                continue;
            }
            return;
        }

        // Reached only after getStackTrace or the frame scan threw. If no frame matches, the
        // method returns with keys[7] left as it was.
        keys[7] = 3;
    }

    /**
     * Applies the S-box to each byte of the given word.
     */
    private static final int loadWord(byte[] array, int word) {
        // With the 256-entry S-box, every index is masked to 0..255. The first expression
        // therefore returns, and the fallback paths are not reached.
        int fallback = array[14] << 16;
        boolean secondTried = false;
        boolean firstTried = false;
        while (!firstTried) {
            firstTried = true;
            int low = word & 255;
            try {
                fallback = array[low] & 255 | (array[word >> 8 & 255] & 255) << 8 | (array[word >> 16 & 255] & 255) << 16
                        | array[word >> 24 & 255] << 24;
                return fallback;
            } catch (Exception e) {
            }
        }
        while (!secondTried) {
            secondTried = true;
            int low = word & 127;
            try {
                return array[low] >> 8;
            } catch (Exception e) {
            }
        }
        return fallback;
    }

    static final String clear(String encoded) {
        // The tables are built on the first call and reused afterwards.
        if (keys == null) {
            initTables();
        }

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // keys[7] is the stack depth fixed once by resolveCallerIndex. The hash of that frame's
        // class and method name is mixed into the starting state, so the result depends on where
        // clear is called from. Adding or removing a wrapper between the caller and this method
        // shifts the frame and changes the key stream.
        int callerHash = (elements[(Integer) keys[7]].getClassName() + elements[(Integer) keys[7]].getMethodName()).hashCode();
        Object[] tables = keys;
        int[] iv = (int[]) tables[6];
        int s0 = iv[0] ^ callerHash;
        int s1 = iv[1] ^ callerHash;
        int s2 = iv[2] ^ callerHash;
        int s3 = callerHash ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = encoded.toCharArray();
        int done = 0;
        outer:
        while (done == 0) {
            setup:
            {
                int pos;
                int length;
                try {
                    length = chars.length;
                    pos = 0;
                } catch (Exception e) {
                    break setup;
                }
                while (true) {
                    if (pos >= length) {
                        break outer;
                    }
                    applyKey:
                    {
                        int x0;
                        int x1;
                        int x2;
                        int x3;
                        int round;
                        try {
                            // a new key-stream block every 8 characters
                            if (pos % 8 != 0) {
                                break applyKey;
                            }
                            x0 = s0 ^ roundKeys[0];
                            x1 = s1 ^ roundKeys[1];
                            x2 = s2 ^ roundKeys[2];
                            x3 = s3 ^ roundKeys[3];
                            round = 4;
                        } catch (Exception e) {
                            break;
                        }
                        while (true) {
                            failed:
                            {
                                // Encryption starts at round key word 4, after the whitening at
                                // 131. Each pass uses 8 words, so four passes bring round to 36.
                                // The else branch then uses words 36..39 and the last S-box round
                                // uses 40..43. That makes 44 words and 10 rounds.
                                if (round < 36) {
                                    // two full rounds per iteration using the T-tables
                                    int low = x0 & 255;
                                    roundPair:
                                    {
                                        int y0;
                                        int y1Head;
                                        int y1Index;
                                        try {
                                            y0 = t0[low] ^ t1[x1 >> 8 & 255] ^ t2[x2 >> 16 & 255] ^ t3[x3 >>> 24]
                                                    ^ roundKeys[round];
                                            y1Head = t0[x1 & 255];
                                            y1Index = x2 >> 8 & 255;
                                        } catch (Exception e) {
                                            break roundPair;
                                        }
                                        int y1;
                                        int y2Head;
                                        int y2Index;
                                        try {
                                            y1 = y1Head ^ t1[y1Index] ^ t2[x3 >> 16 & 255] ^ t3[x0 >>> 24] ^ roundKeys[round + 1];
                                            y2Head = t0[x2 & 255];
                                            y2Index = x3 >> 8 & 255;
                                        } catch (Exception e) {
                                            break roundPair;
                                        }
                                        try {
                                            int y2 = y2Head ^ t1[y2Index] ^ t2[x0 >> 16 & 255] ^ t3[x1 >>> 24]
                                                    ^ roundKeys[round + 2];
                                            int y3Head = t0[x3 & 255];
                                            int y3 = t1[x0 >> 8 & 255] ^ y3Head ^ t2[x1 >> 16 & 255] ^ t3[x2 >>> 24]
                                                    ^ roundKeys[round + 3];
                                            round += 4;
                                            x0 = t0[y0 & 255] ^ t1[y1 >> 8 & 255] ^ t2[y2 >> 16 & 255]
                                                    ^ t3[y3 >>> 24] ^ roundKeys[round];
                                            x1 = t0[y1 & 255] ^ t1[y2 >> 8 & 255] ^ t2[y3 >> 16 & 255]
                                                    ^ t3[y0 >>> 24] ^ roundKeys[round + 1];
                                            x2 = t0[y2 & 255] ^ t1[y3 >> 8 & 255] ^ t2[y0 >> 16 & 255]
                                                    ^ t3[y1 >>> 24] ^ roundKeys[round + 2];
                                            int x3Head = t0[y3 & 255];
                                            int x3Body = t1[y0 >> 8 & 255] ^ x3Head ^ t2[y1 >> 16 & 255]
                                                    ^ t3[y2 >>> 24];
                                            int x3Key = roundKeys[round + 3];
                                            round += 4;
                                            x3 = x3Body ^ x3Key;
                                            continue;
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // last full round, then the final S-box round; the result is the new key-stream state
                                    int low = x0 & 255;
                                    int y0;
                                    int y1;
                                    int y2;
                                    int y3;
                                    int y2Low;
                                    try {
                                        y0 = t0[low] ^ t1[x1 >> 8 & 255] ^ t2[x2 >> 16 & 255] ^ t3[x3 >>> 24]
                                                ^ roundKeys[round];
                                        y1 = t0[x1 & 255] ^ t1[x2 >> 8 & 255] ^ t2[x3 >> 16 & 255]
                                                ^ t3[x0 >>> 24] ^ roundKeys[round + 1];
                                        y2 = t0[x2 & 255] ^ t1[x3 >> 8 & 255] ^ t2[x0 >> 16 & 255]
                                                ^ t3[x1 >>> 24] ^ roundKeys[round + 2];
                                        int y3Head = t0[x3 & 255];
                                        y3 = t1[x0 >> 8 & 255] ^ y3Head ^ t2[x1 >> 16 & 255] ^ t3[x2 >>> 24]
                                                ^ roundKeys[round + 3];
                                        round += 4;
                                        // The encrypted block replaces s0..s3, so each block's
                                        // input is the previous output. Applying clear to a
                                        // transformed string restores the input as long as the
                                        // caller hash is the same.
                                        s0 = sbox[y0 & 255] & 255 ^ (sbox[y1 >> 8 & 255] & 255) << 8
                                                ^ (sbox[y2 >> 16 & 255] & 255) << 16 ^ sbox[y3 >>> 24] << 24
                                                ^ roundKeys[round + 0];
                                        s1 = sbox[y1 & 255] & 255 ^ (sbox[y2 >> 8 & 255] & 255) << 8
                                                ^ (sbox[y3 >> 16 & 255] & 255) << 16 ^ sbox[y0 >>> 24] << 24
                                                ^ roundKeys[round + 1];
                                        y2Low = y2 & 255;
                                    } catch (Exception e) {
                                        break failed;
                                    }
                                    try {
                                        s2 = sbox[y2Low] & 255 ^ (sbox[y3 >> 8 & 255] & 255) << 8
                                                ^ (sbox[y0 >> 16 & 255] & 255) << 16 ^ sbox[y1 >>> 24] << 24
                                                ^ roundKeys[round + 2];
                                        int s3Low = sbox[y3 & 255] & 255;
                                        s3 = (sbox[y0 >> 8 & 255] & 255) << 8 ^ s3Low
                                                ^ (sbox[y1 >> 16 & 255] & 255) << 16 ^ sbox[y2 >>> 24] << 24
                                                ^ roundKeys[round + 3];
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Reached only after an exception in the round code. The loop stops
                            // and the chars transformed so far are returned as they are.
                            done = 1;
                            continue outer;
                        }
                    }
                    boolean switchFailed = false;
                    while (!switchFailed) {
                        try {
                            // Each 32-bit state word covers two chars, high half first. For
                            // example, pos 4 uses s2 >> 16 and pos 5 uses the low 16 bits of s2.
                            // The cast to char drops the remaining bits.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    chars[pos] ^= s0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (s1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= s1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] = (char) (s2 ^ chars[pos]);
                                    break;
                                case 6:
                                    chars[pos] = (char) (s3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] = (char) (s3 ^ chars[pos]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            switchFailed = true;
                            continue;
                        }
                        break;
                    }
                    pos++;
                }
            }
            done = 1;
        }

        return new String(chars);
    }

    private static final int rotateRight(int base, int rotation) {
        // Java uses only the low 5 bits of a shift count, so << -rotation is the same as << (32 -
        // rotation). For example, rotation 8 gives base << 24 | base >>> 8.
        return base << -rotation | base >>> rotation;
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = power;
            // This multiplies by 3 in GF(2^8) and reduces by 283 (0x11B). The table then holds the
            // powers of a generator: 1, 3, 5, 15, and so on.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        boolean tablesBuilt = false;
        while (true) {
            if (!tablesBuilt) {
                tablesBuilt = true;
                try {
                    // S-box from the inverses in GF(2^8)
                    for (int n = 0; n < 255; n++) {
                        // powers[n] * powers[255 - n] = powers[255] = 1, so this is the
                        // multiplicative inverse. Zero has no inverse, which is why sbox[0] is set
                        // to 99 before the loop.
                        int inverse = powers[255 - n];
                        int spread = inverse | inverse << 8;
                        // Duplicating the byte into spread makes the shifts behave like 8-bit
                        // rotations. The XOR of the rotated copies with 0x63 is the affine step.
                        // The (byte) cast keeps the low 8 bits.
                        sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    // round T-tables
                    for (int n = 0; n < 256; n++) {
                        int value = sbox[n] & 255;
                        // This doubles the value in GF(2^8). A set high bit adds the reduction 283
                        // after the shift.
                        int doubled = (value >>> 7) * 283 ^ value << 1;
                        // This packs one MixColumns column little-endian: 2v, v, v and 3v from low
                        // byte to high. For example, v = 1 gives 0x03010102.
                        int column = (doubled ^ (value << 8 ^ ((value ^ doubled) << 24 ^ value << 16)));
                        t0[n] = column;
                        // t1..t3 are t0 rotated left by 8, 16 and 24 bits, so one lookup per table
                        // covers all four byte positions.
                        t1[n] = column << 8 | column >>> -8;
                        t2[n] = column << 16 | column >>> -16;
                        t3[n] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    for (int n = 0; n < 30; n++) {
                        rcon[n] = roundConstant;
                        // Each round constant is the previous one doubled in GF(2^8). Only
                        // rcon[0..9] are used by the key schedule.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // AES-128 key bytes (placeholder values)
            byte[] keyBytes = new byte[16];
            boolean keyLoaded = false;
            while (true) {
                if (!keyLoaded) {
                    keyLoaded = true;
                    try {
                        keyBytes[0] = 0;
                        keyBytes[1] = 0;
                        keyBytes[2] = 0;
                        keyBytes[3] = 0;
                        keyBytes[4] = 0;
                        keyBytes[5] = 0;
                        keyBytes[6] = 0;
                        keyBytes[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } finally {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                    }
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }

                // AES-128 key schedule
                int[] roundKeys = new int[44];
                boolean expanded = false;
                expand:
                while (!expanded) {
                    expanded = true;
                    int byteOffset = 0;
                    int wordIndex = 0;
                    load:
                    while (true) {
                        boolean loadTried = false;
                        while (true) {
                            if (!loadTried) {
                                loadTried = true;
                                if (byteOffset < 16) {
                                    // Because + binds tighter than &, this is ((wordIndex >> 2) *
                                    // 4 + wordIndex) & 3. For wordIndex 0..3 the result equals
                                    // wordIndex, so the four key words land in slots 0..3.
                                    int target = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        int lowByte = keyBytes[byteOffset] & 255;
                                        // Words are little-endian: key byte 0 becomes the lowest
                                        // byte.
                                        roundKeys[target] = (keyBytes[byteOffset + 1] & 255) << 8 | lowByte
                                                | (keyBytes[byteOffset + 2] & 255) << 16 | keyBytes[byteOffset + 3] << 24;
                                        byteOffset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int wordPos = 4;
                            while (wordPos < 44) {
                                int previous = wordPos - 1;
                                int previousIndex = (previous >> 2) * 4 + (previous & 3);
                                try {
                                    int temp = roundKeys[previousIndex];
                                    if (wordPos % 4 == 0) {
                                        // For little-endian words, rotating right by 8 is the
                                        // RotWord step. loadWord then applies SubWord, and the
                                        // round constant changes only the lowest byte.
                                        temp = loadWord(sbox, rotateRight(temp, 8)) ^ rcon[wordPos / 4 - 1];
                                    }
                                    int back = wordPos - 4;
                                    // Each word is the word four slots back XOR temp. Slots 4..43
                                    // are filled in order, so every source slot is already set.
                                    roundKeys[(wordPos >> 2) * 4 + (wordPos & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    wordPos++;
                                } catch (Exception e) {
                                    // On an exception the whole schedule is recomputed from word
                                    // 4.
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }

                // Slot layout that clear relies on: 0 is the S-box, 1..4 are the T-tables, 5 is
                // the round keys, 6 is the initial state and 7 is the caller frame index.
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = t0;
                tables[2] = t1;
                tables[3] = t2;
                tables[4] = t3;
                tables[5] = roundKeys;
                // These four words are XOR-ed with the caller hash in clear to form the starting
                // state.
                tables[6] = new int[]{368903239, -63539335, -924520532, -466773506};
                // keys is assigned before the frame search runs. Slot 7 stays null until
                // resolveCallerIndex stores a value.
                keys = tables;
                resolveCallerIndex();
                return;
            }
        }
    }
}
