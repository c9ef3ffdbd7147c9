/*
 * Recovers strings by XORing their characters with an AES-128 key stream. decrypt calls initTables
 * on first use; initTables builds the S-box, the four round tables, the round constants and the
 * expanded key, stores them in the shared tables array, and then has findCallerIndex record a
 * stack frame index in slot 7. Each decrypt call hashes the class and method name of that frame in
 * its own stack trace and mixes the hash into a four-word starting block. It re-encrypts that
 * block every eight characters, in output feedback fashion. Because the transform is a plain XOR,
 * applying it twice with the same calling frame gives back the input.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponseHttpServiceClosure {
    /**
     * Shared state, filled once by initTables and read by fixed position: slot 0 is the S-box, 1
     * to 4 the round tables, 5 the 44 round key words, 6 the four starting words and 7 the boxed
     * stack frame index. findCallerIndex writes slot 7 after the others are set.
     */
    private static Object[] tables;

    /**
     * Returns a new string of the same length as s, built from a char copy that is XORed in place.
     * An exception while making the key stream ends the outer loop, so characters not yet reached
     * are returned unchanged.
     */
    static final String decrypt(String s) {
        // The tables are built on the first call only; later calls reuse them, so the key stream
        // depends only on the character position and the calling frame's hash.
        if (HttpResponseHttpServiceClosure.tables == null) {
            initTables();
        }
        // the calling frame's class and method name are mixed into the key stream
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) HttpResponseHttpServiceClosure.tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) HttpResponseHttpServiceClosure.tables[7]).intValue()].getMethodName()).hashCode();
        Object[] loaded = HttpResponseHttpServiceClosure.tables;
        int[] seed = (int[]) loaded[6];
        // block0 to block3 hold the current 128-bit cipher block. After each encryption they are
        // overwritten with its output, which is both the next input and the key stream for the
        // following eight characters.
        int block0 = seed[0] ^ hashCode;
        int block1 = seed[1] ^ hashCode;
        int block2 = seed[2] ^ hashCode;
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) loaded[5];
        int[] te0 = (int[]) loaded[1];
        int[] te1 = (int[]) loaded[2];
        int[] te2 = (int[]) loaded[3];
        int[] te3 = (int[]) loaded[4];
        byte[] sbox = (byte[]) loaded[0];
        char[] chars = s.toCharArray();
        int done = 0;
        // Every path that finishes the body sets done to 1, so the body runs once; the labels only
        // give the exception handlers a place to jump to.
        outer: while (done == 0) {
            scan: {
                int position;
                int length;
                Exception error;
                try {
                    length = chars.length;
                    position = 0;
                } catch (Exception e) {
                    error = e;
                    break scan;
                }
                while (true) {
                    // An empty string leaves here at once and yields an empty string.
                    if (position >= length) {
                        break outer;
                    }
                    keystream: {
                        int t0;
                        int t1;
                        int t2;
                        int t3;
                        int keyIndex;
                        try {
                            // every 8 characters the block is encrypted again to refill the key stream
                            if (position % 8 != 0) {
                                break keystream;
                            }
                            // Initial AddRoundKey uses key words 0 to 3, so the rounds that follow
                            // start at keyIndex 4.
                            t0 = block0 ^ roundKeys[0];
                            t1 = block1 ^ roundKeys[1];
                            t2 = block2 ^ roundKeys[2];
                            t3 = block3 ^ roundKeys[3];
                            keyIndex = 4;
                        } catch (Exception e) {
                            error = e;
                            break;
                        }
                        while (true) {
                            roundFailed: {
                                Exception roundError;
                                // Each pass through this branch does two full rounds and advances
                                // keyIndex by 8. Passes start at 4, 12, 20 and 28, giving eight
                                // rounds and leaving keyIndex at 36 for the ninth round and the
                                // final round in the else branch: ten rounds, as AES-128 requires.
                                if (keyIndex < 36) {
                                    int lowByte = t0 & 0xff;
                                    evenRound: {
                                        int u0;
                                        int partial1;
                                        int index1;
                                        try {
                                            // One full round merges SubBytes, ShiftRows and
                                            // MixColumns into one lookup per byte. Output word j
                                            // takes byte 0 of word j, byte 1 of word j+1, byte 2
                                            // of word j+2 and byte 3 of word j+3 (indices mod 4),
                                            // each through its own table, and then XORs in the
                                            // round key.
                                            u0 = te0[lowByte] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                                    ^ roundKeys[keyIndex];
                                            partial1 = te0[t1 & 0xff];
                                            index1 = t2 >> 8 & 0xff;
                                        } catch (Exception e) {
                                            // An exception here leaves evenRound and falls to the
                                            // end of roundFailed, which sets done and gives up on
                                            // the rest of the string.
                                            break evenRound;
                                        }
                                        int u1;
                                        int partial2;
                                        int index2;
                                        try {
                                            u1 = partial1 ^ te1[index1] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ roundKeys[keyIndex + 1];
                                            partial2 = te0[t2 & 0xff];
                                            index2 = t3 >> 8 & 0xff;
                                        } catch (Exception e) {
                                            break evenRound;
                                        }
                                        try {
                                            int u2 = partial2 ^ te1[index2] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                                    ^ roundKeys[keyIndex + 2];
                                            int partial3 = te0[t3 & 0xff];
                                            int u3 = te1[t0 >> 8 & 0xff] ^ partial3 ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                                    ^ roundKeys[keyIndex + 3];
                                            keyIndex += 4;
                                            // The second round of the pair reads the u words just
                                            // computed and writes back into t, so the next pass
                                            // starts from the updated state.
                                            t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff]
                                                    ^ te3[u3 >>> 24] ^ roundKeys[keyIndex];
                                            t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff]
                                                    ^ te3[u0 >>> 24] ^ roundKeys[keyIndex + 1];
                                            t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff]
                                                    ^ te3[u1 >>> 24] ^ roundKeys[keyIndex + 2];
                                            int partial4 = te0[u3 & 0xff];
                                            int mixed3 = te1[u0 >> 8 & 0xff] ^ partial4 ^ te2[u1 >> 16 & 0xff]
                                                    ^ te3[u2 >>> 24];
                                            int roundKey3 = roundKeys[keyIndex + 3];
                                            keyIndex += 4;
                                            t3 = mixed3 ^ roundKey3;
                                            continue;
                                        } catch (Exception e) {
                                            roundError = e;
                                        }
                                    }
                                } else {
                                    // last full round followed by the S-box only final round
                                    int lowByte = t0 & 0xff;
                                    int u0;
                                    int u1;
                                    int u2;
                                    int u3;
                                    int lowByte2;
                                    try {
                                        u0 = te0[lowByte] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                                ^ roundKeys[keyIndex];
                                        u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff]
                                                ^ te3[t0 >>> 24] ^ roundKeys[keyIndex + 1];
                                        u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff]
                                                ^ te3[t1 >>> 24] ^ roundKeys[keyIndex + 2];
                                        int partial3 = te0[t3 & 0xff];
                                        u3 = te1[t0 >> 8 & 0xff] ^ partial3 ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                                ^ roundKeys[keyIndex + 3];
                                        keyIndex += 4;
                                        // The final round has no MixColumns: each output byte is
                                        // the plain S-box entry at its ShiftRows position, and key
                                        // words 40 to 43 are XORed in. The top byte needs no mask,
                                        // because shifting a sign-extended byte left by 24 drops
                                        // every extended bit.
                                        block0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24
                                                ^ roundKeys[keyIndex + 0];
                                        block1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24
                                                ^ roundKeys[keyIndex + 1];
                                        lowByte2 = u2 & 0xff;
                                    } catch (Exception e) {
                                        roundError = e;
                                        break roundFailed;
                                    }
                                    try {
                                        block2 = sbox[lowByte2] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24
                                                ^ roundKeys[keyIndex + 2];
                                        int low3 = sbox[u3 & 0xff] & 0xff;
                                        block3 = (sbox[u0 >> 8 & 0xff] & 0xff) << 8 ^ low3
                                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24
                                                ^ roundKeys[keyIndex + 3];
                                        // Leaves the round loop with a fresh block and goes on to
                                        // XOR the current character.
                                        break;
                                    } catch (Exception e) {}
                                }
                            }
                            done = 1;
                            continue outer;
                        }
                    }
                    int retry = 0;
                    while (retry == 0) {
                        try {
                            // Each 32-bit block word covers two characters, high half first.
                            // Position 8k+2 uses bits 16 to 31 of block1 and 8k+3 its low 16 bits,
                            // so eight characters use up the whole 128-bit block. The char cast
                            // and the compound XOR both keep only the low 16 bits.
                            switch (position % 8) {
                                case 0:
                                    chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                    break;
                                case 1:
                                    chars[position] ^= block0;
                                    break;
                                case 2:
                                    chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                    break;
                                case 3:
                                    chars[position] ^= block1;
                                    break;
                                case 4:
                                    chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                    break;
                                case 5:
                                    chars[position] = (char) (block2 ^ chars[position]);
                                    break;
                                case 6:
                                    chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                    break;
                                case 7:
                                    chars[position] = (char) (block3 ^ chars[position]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            retry = 3;
                            continue;
                        }
                        break;
                    }
                    position++;
                }
            }
            done = 1;
        }
        return new String(chars);
    }

    /**
     * Stores in slot 7 the index of the first stack frame, counting from 1 upward, whose class
     * name followed by method name has a fixed String.hashCode. If the whole scan throws, slot 7
     * becomes 3; if no frame matches, the slot keeps whatever the scan left there.
     */
    private static final void findCallerIndex() {
        int retry = 0;
        while (retry == 0) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int failed = 0;
                    try {
                        while (true) {
                            if (failed != 0) {
                                // When reading a frame's names threw, slot 7 is set to 4 as a
                                // fallback, but the scan goes on and a later match still
                                // overwrites it.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(stackTrace[frame].getClassName());
                                builder = builder.append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                failed = 2;
                            }
                        }
                    } finally {
                        // The comparison sits in finally, so it still runs when building the name
                        // failed, and a partly built name is compared as well.
                        if (builder.toString().hashCode() == -1740986591) {
                            tables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                retry = 2;
                continue;
            }
            return;
        }
        tables[7] = 3;
    }

    /**
     * Java masks shift counts to five bits, so shifting left by -i2 equals shifting left by 32 -
     * i2. With i2 = 8, 0xDDCCBBAA becomes 0xAADDCCBB; on the little-endian words used here, that
     * is the AES RotWord step.
     */
    private static final int rotateRight(int i, int i2) {
        return i << -i2 | i >>> i2;
    }

    /**
     * Computes every table from GF(2^8) arithmetic instead of storing it, expands the cipher key,
     * and publishes everything in tables before findCallerIndex runs.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies value by 3 in GF(2^8): shifting left doubles it, XORing 283 (0x11B) when
            // the top bit falls out reduces it, and XORing value adds the original back. Starting
            // from 1 this gives 1, 3, 5, 15, 17, ..., so indices 0 to 254 list every nonzero field
            // element once.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly to 0x63, the
        // affine constant applied to zero.
        sbox[0] = 99;
        int stage = 0;
        while (true) {
            if (stage == 0) {
                stage = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // Because 3 to the power 255 is 1, the inverse of 3^i is 3^(255-i). For i
                        // = 0 both are 1.
                        int inverse = powers[255 - i];
                        int spread = inverse | inverse << 8;
                        // Copying the byte into the upper half lets plain right shifts act as
                        // rotations of the low 8 bits. The result is the AES affine transform: b
                        // XOR b rotated left by 1, 2, 3 and 4, XOR 0x63, cut to a byte.
                        sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int entry = sbox[i] & 0xff;
                        // doubled is 2·s in GF(2^8); its bit 8 cancels against 283, so it stays
                        // within 8 bits, and entry ^ doubled below is 3·s.
                        int doubled = (entry >>> 7) * 283 ^ entry << 1;
                        // Packs the MixColumns column 2s, s, s, 3s little-endian. te1 to te3 are
                        // this word rotated left by 8, 16 and 24 bits, one table for each byte
                        // position of the input.
                        int column = (doubled ^ (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16)));
                        te0[i] = column;
                        te1[i] = column << 8 | column >>> -8;
                        te2[i] = column << 16 | column >>> -16;
                        te3[i] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // Round constants are successive doublings in GF(2^8): 1, 2, 4, ..., 0x80,
                    // then 0x1B, 0x36. Key expansion uses only the first 10 of the 30.
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    // On failure stage is already 2, so the next pass skips table building and
                    // goes on to the key with whatever was filled.
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyStage = 0;
            while (true) {
                // Every path through this block, including the one that rethrows, assigns all 16
                // key bytes before expansion reads them.
                if (keyStage == 0) {
                    keyStage++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // AES-128 key expansion into 44 round key words
                int[] roundKeys = new int[44];
                int expandStage = 0;
                expand: while (expandStage == 0) {
                    expandStage += 3;
                    int offset = 0;
                    int word = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    // For words 0 to 3 this slot equals word, so the four key
                                    // words land in slots 0 to 3.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        int lowByte = key[offset] & 0xff;
                                        // Bytes are packed little-endian, with key[offset] in the
                                        // low 8 bits; the top byte needs no mask, because the
                                        // shift by 24 discards its sign extension.
                                        roundKeys[slot] = (key[offset + 1] & 0xff) << 8 | lowByte | (key[offset + 2] & 0xff) << 16
                                                | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // Reached on the first pass where offset is 16, that is, once all four
                            // key words are loaded.
                            int index = 4;
                            while (index < 44) {
                                int previous = index - 1;
                                int previousSlot = (previous >> 2) * 4 + (previous & 3);
                                try {
                                    int temp = roundKeys[previousSlot];
                                    // Every fourth word applies RotWord, SubWord and a round
                                    // constant to the previous word: word 4 uses rcon[0] = 1 and
                                    // word 40 uses rcon[9] = 0x36. Every other word is the
                                    // previous word XOR the word four back.
                                    if (index % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / 4 - 1];
                                    }
                                    int back = index - 4;
                                    roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    index++;
                                } catch (Exception e) {
                                    // On failure expandStage is already 3, so expansion stops and
                                    // roundKeys stays only partly filled.
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                Object[] tableSet = new Object[8];
                tableSet[0] = sbox;
                tableSet[1] = te0;
                tableSet[2] = te1;
                tableSet[3] = te2;
                tableSet[4] = te3;
                tableSet[5] = roundKeys;
                tableSet[6] = new int[]{0, 0, 0, 0};
                // The array must be published before findCallerIndex runs, because that method
                // writes its result into slot 7 of tables.
                tables = tableSet;
                findCallerIndex();
                return;
            }
        }
    }

    /**
     * Applies the S-box to each of the four bytes of word and keeps their positions, so for
     * 0xDDCCBBAA the top byte becomes sbox[0xDD] and the low byte sbox[0xAA]. The second loop runs
     * only if the first lookup throws.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        int fallbackDone = 0;
        int primaryDone = 0;
        while (primaryDone == 0) {
            primaryDone = 3;
            int index = word & 0xff;
            try {
                result = sbox[index] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }
}
