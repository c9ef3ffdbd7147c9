/*
 * Transforms a string by XORing each character with a keystream made by repeatedly encrypting a
 * 128-bit block with AES-128, where the starting block mixes four fixed words with the hash of one
 * stack frame's class and method name. The first call to decrypt fills the shared tables array
 * through initCipherTables, which builds the cipher tables and round keys and then calls
 * locateCallerFrame to store a frame index in the last slot. Because only XOR touches the text,
 * applying decrypt twice from the same frame gives back the input.
 */
package com.dorbefen.locationmanager.util;

public class LogFileProvider$LogFileProvider {
    /**
     * Null until the first decrypt call; slots 0-4 hold the S-box and four T-tables, slot 5 the
     * round keys, slot 6 the four starting words and slot 7 a boxed frame index.
     */
    private static Object[] tables = null;

    // Builds the AES S-box, T-tables and expanded round keys, then locates the caller frame index.
    private static final void initCipherTables() {
        int next;
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        // powers of 3 in GF(2^8)
        for (int n = 0, value = 1; n < 256; value = next) {
            powers[n] = value;
            // Multiplies by 3 as value ^ xtime(value), where xtime shifts left and XORs 283 when
            // bit 7 was set, keeping results under 256; 1 gives 3, then 5, then 15, and 128 gives
            // 128 ^ (256 ^ 283) = 155.
            next = value ^ ((value << 1) ^ ((value >>> 7) * 283));
            n++;
        }
        // Zero never appears among the powers, so its entry is set directly to 99, which is what
        // the affine step yields for an input of 0.
        sBox[0] = 99;
        for (int n = 0; n < 255; n++) {
            // Since 3^255 = 1, the inverse of 3^n is 3^(255-n); for n = 0 this reads powers[255],
            // which is 1.
            int inverse = powers[255 - n];
            int spread = inverse | (inverse << 8);
            // Duplicating the byte into bits 8-15 lets the right shifts by 4 to 7 act as byte
            // rotations; the cast drops everything above the low byte.
            sBox[powers[n]] = (byte) ((spread ^ ((spread >> 4) ^ (spread >> 5) ^ (spread >> 6) ^ (spread >> 7))) ^ 99);
        }
        for (int n = 0; n < 256; n++) {
            int s = sBox[n] & 255;
            int doubled = (s << 1) ^ ((s >>> 7) * 283);
            // Packs a little-endian column of 2s, s, s, 3s; for s = 1 the entry is 2 | 1<<8 |
            // 1<<16 | 3<<24.
            t0[n] = (doubled ^ ((s << 8) ^ (((s ^ doubled) << 24) ^ (s << 16)))) & (-1);
            // The other three tables are t0 rotated left by 8, 16 and 24 bits, so each round step
            // can look up a byte from any row position without rotating it afterwards.
            t1[n] = t0[n] << 8;
            t1[n] = (t0[n] >>> 24) | t1[n];
            t2[n] = t0[n] << 16;
            t2[n] = t2[n] | (t0[n] >>> 16);
            t3[n] = t0[n] << 24;
            t3[n] = t3[n] | (t0[n] >>> 8);
        }
        int roundConstant = 1;
        // Thirty constants are computed, but the key expansion reads only indexes 0 to 9.
        for (int n = 0; n < 30; n++) {
            rcon[n] = roundConstant;
            roundConstant = (roundConstant << 1) ^ ((roundConstant >>> 7) * 283);
        }
        byte[] key = new byte[16];
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;
        key[4] = 0;
        key[5] = 0;
        key[6] = 0;
        key[7] = 0;
        key[8] = 0;
        key[9] = 0;
        key[10] = 0;
        key[11] = 0;
        key[12] = 0;
        key[13] = 0;
        key[14] = 0;
        key[15] = 0;
        // Forty-four words are eleven 4-word round keys, one for the initial XOR and one for each
        // of ten rounds.
        int[] roundKeys = new int[44];
        for (int word = 0, offset = 0; offset < 16; word++) {
            // For word 0 to 3 the index reduces to word itself; key bytes are packed
            // little-endian.
            roundKeys[(((word >> 2) * 4) + word) & 3] = (key[offset] & 255) | (key[offset + 1] << 8 & 65280) | (key[offset + 2] << 16 & 16711680) | ((key[offset + 3] << 24) & (-1));
            offset += 4;
        }
        for (int n = 4; n < 44; n++) {
            int temp = roundKeys[(((n - 1) >> 2) * 4) + ((n - 1) & 3)];
            if (n % 4 == 0) {
                // With little-endian words a right rotation by 8 moves the lowest byte to the top,
                // giving the byte rotation of the key schedule.
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[(n / 4) - 1];
            }
            roundKeys[((n >> 2) * 4) + (n & 3)] = roundKeys[(((n - 4) >> 2) * 4) + ((n - 4) & 3)] ^ temp;
        }
        // slot 7 holds the caller frame index set by locateCallerFrame
        tables = new Object[]{sBox, t0, t1, t2, t3, roundKeys, new int[]{297176452, 983636618, -92197548, -1080473685}, null};
        // Must follow the assignment above because it writes slot 7 of the new array.
        locateCallerFrame();
    }

    private static final int rotateRight(int value, int distance) {
        // Java masks shift counts to five bits, so a distance of 8 shifts left by 24 here.
        return (value >>> distance) | (value << (-distance));
    }

    private static final int substituteWord(byte[] sBox, int word) {
        // The top byte is not masked, but shifting it by 24 pushes any sign bits out of the int.
        return (sBox[word & 255] & 255) | ((sBox[(word >> 8) & 255] & 255) << 8) | ((sBox[(word >> 16) & 255] & 255) << 16) | (sBox[(word >> 24) & 255] << 24);
    }

    static final String decrypt(String str) {
        if (tables == null) {
            initCipherTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // the calling frame's class and method name seed the keystream
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int block0 = hashCode ^ ((int[]) tables[6])[0];
        int block1 = hashCode ^ ((int[]) tables[6])[1];
        int block2 = hashCode ^ ((int[]) tables[6])[2];
        int block3 = hashCode ^ ((int[]) tables[6])[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        // An empty input skips the loop and returns an empty string.
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            // Runs before characters 0, 8, 16 and so on; each new block is the encryption of the
            // previous one, the first coming from the starting words.
            if (i % 8 == 0) {
                // encrypt the previous block to get keystream for the next 8 characters
                int s0 = block0 ^ roundKeys[0];
                int s1 = block1 ^ roundKeys[1];
                int s2 = block2 ^ roundKeys[2];
                int s3 = block3 ^ roundKeys[3];
                int round = 4;
                // The loop runs with round at 4, 12, 20 and 28, doing two rounds each; the step
                // below and the final S-box step bring the total to ten, ending with round key
                // words 40 to 43.
                while (round < 36) {
                    int u0 = t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ roundKeys[round];
                    int u1 = t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ roundKeys[round + 1];
                    int u2 = t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ roundKeys[round + 2];
                    int u3 = t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    s0 = t0[u0 & 255] ^ t1[u1 >> 8 & 255] ^ t2[u2 >> 16 & 255] ^ t3[u3 >>> 24] ^ roundKeys[round];
                    s1 = t0[u1 & 255] ^ t1[u2 >> 8 & 255] ^ t2[u3 >> 16 & 255] ^ t3[u0 >>> 24] ^ roundKeys[round + 1];
                    s2 = t0[u2 & 255] ^ t1[u3 >> 8 & 255] ^ t2[u0 >> 16 & 255] ^ t3[u1 >>> 24] ^ roundKeys[round + 2];
                    s3 = t0[u3 & 255] ^ t1[u0 >> 8 & 255] ^ t2[u1 >> 16 & 255] ^ t3[u2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                }
                int u0 = t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ roundKeys[round];
                int u1 = t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ roundKeys[round + 1];
                int u2 = t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ roundKeys[round + 2];
                int u3 = t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ roundKeys[round + 3];
                round += 4;
                // final round: S-box only
                block0 = (sBox[u0 & 255] & 255) ^ ((sBox[u1 >> 8 & 255] & 255) << 8) ^ ((sBox[u2 >> 16 & 255] & 255) << 16) ^ (sBox[u3 >>> 24] << 24) ^ roundKeys[round];
                block1 = (sBox[u1 & 255] & 255) ^ ((sBox[u2 >> 8 & 255] & 255) << 8) ^ ((sBox[u3 >> 16 & 255] & 255) << 16) ^ (sBox[u0 >>> 24] << 24) ^ roundKeys[round + 1];
                block2 = (sBox[u2 & 255] & 255) ^ ((sBox[u3 >> 8 & 255] & 255) << 8) ^ ((sBox[u0 >> 16 & 255] & 255) << 16) ^ (sBox[u1 >>> 24] << 24) ^ roundKeys[round + 2];
                block3 = (sBox[u3 & 255] & 255) ^ ((sBox[u0 >> 8 & 255] & 255) << 8) ^ ((sBox[u1 >> 16 & 255] & 255) << 16) ^ (sBox[u2 >>> 24] << 24) ^ roundKeys[round + 3];
            }
            // Each 32-bit word covers two characters, high half first, and the char cast keeps 16
            // bits; i = 10 lands in case 2 and uses the high half of block1 from the second block.
            switch (i % 8) {
                case 0:
                    charArray[i] = (char) (charArray[i] ^ (block0 >> 16));
                    break;
                case 1:
                    charArray[i] = (char) (charArray[i] ^ block0);
                    break;
                case 2:
                    charArray[i] = (char) (charArray[i] ^ (block1 >> 16));
                    break;
                case 3:
                    charArray[i] = (char) (charArray[i] ^ block1);
                    break;
                case 4:
                    charArray[i] = (char) (charArray[i] ^ (block2 >> 16));
                    break;
                case 5:
                    charArray[i] = (char) (charArray[i] ^ block2);
                    break;
                case 6:
                    charArray[i] = (char) (charArray[i] ^ (block3 >> 16));
                    break;
                case 7:
                    charArray[i] = (char) (charArray[i] ^ block3);
                    break;
            }
        }
        return new String(charArray);
    }

    // Records the index of the first stack frame whose class and method name match the expected hash.
    private static final void locateCallerFrame() {
        // Set only when the outer scan throws, which leads to the fallback index below.
        boolean failed = false;
        while (!failed) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Starts at 1, so frame 0 is never tested.
                for (int i = 1; i < length; i++) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append(stackTrace[i].getClassName());
                        sb.append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        // On a name read failure the slot is set to 4, yet the finally block still
                        // tests whatever text was appended.
                        tables[7] = 4;
                    } finally {
                        // The first matching frame wins and ends the search.
                        if (sb.toString().hashCode() == 1468200251) {
                            tables[7] = Integer.valueOf(i);
                            return;
                        }
                    }
                }
                // Reached only when no frame matched, leaving slot 7 as it was.
                return;
            } catch (Exception unused) {
                failed = true;
            }
        }
        // Stored only after getStackTrace or the scan threw.
        tables[7] = 3;
    }
}
