/*
 * Turns each character of a string into another by XOR with an AES-128-style keystream, so
 * applying it twice gives back the input. The first call to decrypt runs initTables, which builds
 * the S-box, four round tables and a 44-word expanded key, and stores them with a fixed initial
 * block in the shared tables array. initTables then calls locateCallerIndex, which stores a
 * stack-frame index in that array. decrypt hashes the class and method name at that frame into the
 * initial block, so the output depends on where it is called from.
 */
package com.dorbefen.locationmanager.settings;

public class StringDecrypter
{
    /**
     * Slots: 0 S-box, 1 to 4 round tables, 5 expanded key, 6 initial block, 7 boxed frame index.
     * The field stays null until the first decrypt call fills it.
     */
    private static Object[] tables;

    // Applies the S-box to each byte of a word (AES SubWord).
    private static final int substituteWord(final byte[] sbox, final int word) {
        final int fallback = sbox[14] << 16;
        try {
            // Each index is masked to 0..255, so the 256-entry S-box covers every input byte. The
            // top byte is not masked because shifting it left by 24 pushes its sign-extension bits
            // out of the int.
            return sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16
                    | sbox[word >> 24 & 0xFF] << 24;
        } catch (Exception e) { }
        try {
            return sbox[word & 0x7F] >> 8;
        } catch (Exception e) { }
        return fallback;
    }

    private static final int rotateRight(final int value, final int distance) {
        // Java masks int shift counts to 5 bits, so shifting left by -distance is the same as
        // shifting by 32 - distance. With distance 8 the low byte of a little-endian word moves to
        // the top, which is the key schedule's byte rotation.
        return value << -distance | value >>> distance;
    }

    // Builds the AES tables and the expanded key, then stores them in the shared state.
    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] tTE0 = new int[256];
        final int[] tTE1 = new int[256];
        final int[] tTE2 = new int[256];
        final int[] tTE3 = new int[256];
        final int[] tRCON = new int[30];
        int x = 1;
        // x ^ (x << 1) is 3x in GF(2^8). When bit 7 was set, the 283 (0x11B) term clears bit 8,
        // which keeps x within a byte. So powers[i] = 3^i, for example 1, 3, 5, 15.
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 0x63.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Since 3^255 = 1, powers[255 - i] is the multiplicative inverse of powers[i].
            final int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 lets right shifts by 4 to 7 act as left rotations
            // by 4 to 1 within the low byte. XOR with 0x63 finishes the affine step, and the byte
            // cast drops the upper bits.
            final int n = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (n ^ (n >> 4 ^ n >> 5 ^ n >> 6 ^ n >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            final int s = sbox[i] & 0xFF;
            // doubled is 2s in GF(2^8). The packed word holds, from low byte to high, 2s, s, s,
            // 3s. tTE1 to tTE3 are that word rotated left by 8, 16 and 24 bits (negative counts
            // wrap again), so one lookup per byte does SubBytes, ShiftRows and MixColumns.
            final int doubled = (s >>> 7) * 283 ^ s << 1;
            final int word = (doubled ^ (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16)));
            tTE0[i] = word;
            tTE1[i] = word << 8 | word >>> -8;
            tTE2[i] = word << 16 | word >>> -16;
            tTE3[i] = word >>> -24 | word << 24;
        }
        int r = 1;
        // Repeated doubling gives 1, 2, 4 up to 128, then 27 and 54. Only the first ten entries
        // are read, through i / 4 - 1 for i = 4..40.
        for (int i = 0; i < 30; i++) {
            tRCON[i] = r;
            r = (r >>> 7) * 283 ^ r << 1;
        }

        // 16-byte key (placeholder)
        final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        final int[] roundKeys = new int[44];
        int offset = 0;
        int column = 0;
        // Packs the 16 key bytes into four little-endian words. For columns 0 to 3 the index
        // expression evaluates to 0, 1, 2, 3.
        while (offset < 16) {
            final int index = (column >> 2) * 4 + column & 3;
            final int low = key[offset] & 0xFF;
            roundKeys[index] = (key[offset + 1] & 0xFF) << 8 | low | (key[offset + 2] & 0xFF) << 16
                    | key[offset + 3] << 24;
            offset += 4;
            column++;
        }
        // Expands the key into 44 words, which is 11 round keys. (i >> 2) * 4 + (i & 3) equals i.
        // Every fourth word is rotated, substituted and XORed with a round constant first. For
        // example, i = 4 takes roundKeys[3], rotates and substitutes it, XORs it with tRCON[0] =
        // 1, then XORs the result with roundKeys[0].
        for (int i = 4; i < 44; i++) {
            final int previous = i - 1;
            int temp = roundKeys[(previous >> 2) * 4 + (previous & 3)];
            if (i % 4 == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ tRCON[i / 4 - 1];
            }
            final int back = i - 4;
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
        }

        final Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = tTE0;
        state[2] = tTE1;
        state[3] = tTE2;
        state[4] = tTE3;
        state[5] = roundKeys;
        state[6] = new int[]{-1182863418, -301100407, -1578736508, 1307736875};
        StringDecrypter.tables = state;
        // This must come after the assignment above, because it writes slot 7 of the array just
        // stored.
        locateCallerIndex();
    }

    // Finds the stack frame index whose class and method name match the expected hash.
    private static final void locateCallerIndex() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            // Starts at frame 1 and stops at the first frame whose class name plus method name
            // hashes to the fixed constant, storing that index in slot 7.
            for (int n = 1; n < length; n++) {
                StringBuilder sb = new StringBuilder();
                try {
                    try {
                        sb = sb.append(stackTrace[n].getClassName());
                        sb = sb.append(stackTrace[n].getMethodName());
                    } catch (Exception e) {
                        // The finally block still checks the hash and the loop carries on, so a
                        // later match overwrites this 4.
                        StringDecrypter.tables[7] = 4;
                    }
                } finally {
                    if (sb.toString().hashCode() == -1763030694) {
                        StringDecrypter.tables[7] = n;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            StringDecrypter.tables[7] = 3;
        }
    }

    static final String decrypt(final String str) {
        if (StringDecrypter.tables == null) {
            initTables();
        }
        // The hash of the class and method name at the slot-7 frame goes into all four initial
        // words, so the same input string gives different output at different call sites.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int callerHash = (stackTrace[(Integer) StringDecrypter.tables[7]].getClassName()
                + stackTrace[(Integer) StringDecrypter.tables[7]].getMethodName()).hashCode();
        final Object[] state = StringDecrypter.tables;
        final int[] seed = (int[]) state[6];
        // The caller's class and method name are mixed into the initial block.
        int block0 = seed[0] ^ callerHash;
        int block1 = seed[1] ^ callerHash;
        int block2 = seed[2] ^ callerHash;
        int block3 = callerHash ^ seed[3];
        final int[] roundKeys = (int[]) state[5];
        final int[] tTE0 = (int[]) state[1];
        final int[] tTE1 = (int[]) state[2];
        final int[] tTE2 = (int[]) state[3];
        final int[] tTE3 = (int[]) state[4];
        final byte[] sbox = (byte[]) state[0];
        final char[] charArray = str.toCharArray();

        // Output feedback: at i = 0 the block is the encryption of seed ^ hash, and at i = 8 it is
        // the encryption of that result, and so on. Each block gives eight 16-bit values, the high
        // then the low half of block0 to block3. For example, i = 10 gives 10 % 8 = 2 and uses the
        // high half of block1 of the second block. The char cast, and the implicit narrowing in
        // ^=, keep only the low 16 bits.
        for (int i = 0; i < charArray.length; ++i) {
            // Every 8 chars the previous block is encrypted again (AES-128) to give the next keystream block.
            if (i % 8 == 0) {
                int s0 = block0 ^ roundKeys[0];
                int s1 = block1 ^ roundKeys[1];
                int s2 = block2 ^ roundKeys[2];
                int s3 = block3 ^ roundKeys[3];
                int round = 4;
                // Each pass does two rounds, using keys 4 to 11 up to keys 28 to 35, so the four
                // passes are rounds 1 to 8. u0 to u3 form round 9 with keys 36 to 39. The last
                // round uses the bare S-box with no MixColumns and keys 40 to 43.
                while (round < 36) {
                    final int t0 = tTE0[s0 & 0xFF] ^ tTE1[s1 >> 8 & 0xFF] ^ tTE2[s2 >> 16 & 0xFF] ^ tTE3[s3 >>> 24] ^ roundKeys[round];
                    final int t1 = tTE0[s1 & 0xFF] ^ tTE1[s2 >> 8 & 0xFF] ^ tTE2[s3 >> 16 & 0xFF] ^ tTE3[s0 >>> 24] ^ roundKeys[round + 1];
                    final int t2 = tTE0[s2 & 0xFF] ^ tTE1[s3 >> 8 & 0xFF] ^ tTE2[s0 >> 16 & 0xFF] ^ tTE3[s1 >>> 24] ^ roundKeys[round + 2];
                    final int t3 = tTE0[s3 & 0xFF] ^ tTE1[s0 >> 8 & 0xFF] ^ tTE2[s1 >> 16 & 0xFF] ^ tTE3[s2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    s0 = tTE0[t0 & 0xFF] ^ tTE1[t1 >> 8 & 0xFF] ^ tTE2[t2 >> 16 & 0xFF] ^ tTE3[t3 >>> 24] ^ roundKeys[round];
                    s1 = tTE0[t1 & 0xFF] ^ tTE1[t2 >> 8 & 0xFF] ^ tTE2[t3 >> 16 & 0xFF] ^ tTE3[t0 >>> 24] ^ roundKeys[round + 1];
                    s2 = tTE0[t2 & 0xFF] ^ tTE1[t3 >> 8 & 0xFF] ^ tTE2[t0 >> 16 & 0xFF] ^ tTE3[t1 >>> 24] ^ roundKeys[round + 2];
                    s3 = tTE0[t3 & 0xFF] ^ tTE1[t0 >> 8 & 0xFF] ^ tTE2[t1 >> 16 & 0xFF] ^ tTE3[t2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                }
                final int u0 = tTE0[s0 & 0xFF] ^ tTE1[s1 >> 8 & 0xFF] ^ tTE2[s2 >> 16 & 0xFF] ^ tTE3[s3 >>> 24] ^ roundKeys[round];
                final int u1 = tTE0[s1 & 0xFF] ^ tTE1[s2 >> 8 & 0xFF] ^ tTE2[s3 >> 16 & 0xFF] ^ tTE3[s0 >>> 24] ^ roundKeys[round + 1];
                final int u2 = tTE0[s2 & 0xFF] ^ tTE1[s3 >> 8 & 0xFF] ^ tTE2[s0 >> 16 & 0xFF] ^ tTE3[s1 >>> 24] ^ roundKeys[round + 2];
                final int u3 = tTE0[s3 & 0xFF] ^ tTE1[s0 >> 8 & 0xFF] ^ tTE2[s1 >> 16 & 0xFF] ^ tTE3[s2 >>> 24] ^ roundKeys[round + 3];
                round += 4;
                block0 = (sbox[u0 & 0xFF] & 0xFF) ^ (sbox[u1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[u2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[round];
                block1 = (sbox[u1 & 0xFF] & 0xFF) ^ (sbox[u2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[u3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[round + 1];
                block2 = (sbox[u2 & 0xFF] & 0xFF) ^ (sbox[u3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[u0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[round + 2];
                block3 = (sbox[u3 & 0xFF] & 0xFF) ^ (sbox[u0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[u1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[round + 3];
            }
            switch (i % 8) {
                case 0:
                    charArray[i] = (char) (block0 >> 16 ^ charArray[i]);
                    break;
                case 1:
                    charArray[i] ^= block0;
                    break;
                case 2:
                    charArray[i] = (char) (block1 >> 16 ^ charArray[i]);
                    break;
                case 3:
                    charArray[i] ^= block1;
                    break;
                case 4:
                    charArray[i] = (char) (block2 >> 16 ^ charArray[i]);
                    break;
                case 5:
                    charArray[i] = (char) (block2 ^ charArray[i]);
                    break;
                case 6:
                    charArray[i] = (char) (block3 >> 16 ^ charArray[i]);
                    break;
                case 7:
                    charArray[i] = (char) (block3 ^ charArray[i]);
                    break;
                default:
                    break;
            }
        }
        // For an empty string no block is computed, but the tables are still built on the first
        // call.
        return new String(charArray);
    }
}
