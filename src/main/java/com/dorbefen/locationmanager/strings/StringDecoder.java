package com.dorbefen.locationmanager.strings;

public class StringDecoder
{
  static private Object[] cipherState;

  static final String decodeString(final String chars)
  {
    if (cipherState == null) {
      initCipherTables();
    }
    // Seed derived from the class and method found at the stored stack index
    final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // The seed depends on the class and method name of the frame at the stored index, so moving
    // this call elsewhere changes the output for the same input.
    final String packageInfo = stack[((int)cipherState[7])].getClassName();
    final String methodInfo = stack[((int)cipherState[7])].getMethodName();
    final int packagehashcodeKey = (packageInfo + methodInfo).hashCode();

    // AES-128 block and tables
    int key0 = packagehashcodeKey ^ ((int[])cipherState[6])[0];
    int key1 = packagehashcodeKey ^ ((int[])cipherState[6])[1];
    int key2 = packagehashcodeKey ^ ((int[])cipherState[6])[2];
    int key3 = packagehashcodeKey ^ ((int[])cipherState[6])[3];
    final int roundKeys[] = (int[])cipherState[5];
    final int T0[] = (int[])cipherState[1];
    final int T1[] = (int[])cipherState[2];
    final int T2[] = (int[])cipherState[3];
    final int T3[] = (int[])cipherState[4];
    final byte SBox[] = (byte[])cipherState[0];

    final char[] outChars = chars.toCharArray();

    final int final_round = 10;
    try {
      for (int i = 0; i < outChars.length; ++i) {
        // Each block yields four ints, which is eight 16-bit values. So one block is computed for
        // every eight chars, and each output block becomes the input for the next.
        if (i % 8 == 0) {
          // Initial round key
          int v0 = key0 ^ roundKeys[0];
          int v1 = key1 ^ roundKeys[1];
          int v2 = key2 ^ roundKeys[2];
          int v3 = key3 ^ roundKeys[3];

          int ktr = 4;
          // ktr runs 4, 8, ... 36, giving nine inner rounds. The last round then reads
          // roundKeys[40..43], the end of the 44-word schedule.
          while (ktr < final_round * 4) {
            // Inner Rounds
            int t0 = T0[v0 & 255] ^ T1[(v1 >> 8) & 255] ^ T2[(v2 >> 16) & 255] ^ T3[v3 >>> 24] ^ roundKeys[ktr++];
            int t1 = T0[v1 & 255] ^ T1[(v2 >> 8) & 255] ^ T2[(v3 >> 16) & 255] ^ T3[v0 >>> 24] ^ roundKeys[ktr++];
            int t2 = T0[v2 & 255] ^ T1[(v3 >> 8) & 255] ^ T2[(v0 >> 16) & 255] ^ T3[v1 >>> 24] ^ roundKeys[ktr++];
            int t3 = T0[v3 & 255] ^ T1[(v0 >> 8) & 255] ^ T2[(v1 >> 16) & 255] ^ T3[v2 >>> 24] ^ roundKeys[ktr++];
            v0 = t0;
            v1 = t1;
            v2 = t2;
            v3 = t3;
          }

          // Last Round
          key0 = ((SBox[v0 & 255] & 255) ^ ((SBox[(v1 >> 8) & 255] & 255) << 8) ^ ((SBox[(v2 >> 16) & 255] & 255) << 16) ^ (SBox[v3 >>> 24] << 24)) ^ roundKeys[ktr++];
          key1 = ((SBox[v1 & 255] & 255) ^ ((SBox[(v2 >> 8) & 255] & 255) << 8) ^ ((SBox[(v3 >> 16) & 255] & 255) << 16) ^ (SBox[v0 >>> 24] << 24)) ^ roundKeys[ktr++];
          key2 = ((SBox[v2 & 255] & 255) ^ ((SBox[(v3 >> 8) & 255] & 255) << 8) ^ ((SBox[(v0 >> 16) & 255] & 255) << 16) ^ (SBox[v1 >>> 24] << 24)) ^ roundKeys[ktr++];
          key3 = ((SBox[v3 & 255] & 255) ^ ((SBox[(v0 >> 8) & 255] & 255) << 8) ^ ((SBox[(v1 >> 16) & 255] & 255) << 16) ^ (SBox[v2 >>> 24] << 24)) ^ roundKeys[ktr++];
        }

        try {
          switch (i % 8) {
          case 0:
            // Chars are 16 bits wide. The >> 16 cases use the high half of a word, and the others
            // use the low half because the compound assignment truncates to char.
            outChars[i] ^= key0 >> 16;
            break;
          case 1:
            outChars[i] ^= key0;
            break;
          case 2:
            outChars[i] ^= key1 >> 16;
            break;
          case 3:
            outChars[i] ^= key1;
            break;
          case 4:
            outChars[i] ^= key2 >> 16;
            break;
          case 5:
            outChars[i] ^= key2;
            break;
          case 6:
            outChars[i] ^= key3 >> 16;
            break;
          case 7:
            outChars[i] ^= key3;
            break;
          }
        } catch (Exception e) {
          // leave this character as it is
        }
      }
    } catch (Exception e) {
      // stop decoding and return what was processed so far
    }

    // XOR is its own inverse, so the same caller passing the result back in recovers the input.
    return new String(outChars);
  }

  static private final int substituteWord(final byte[] ws, final int w) {
    int sw = (ws[0xe] << 16);
    try {
      sw = (ws[w & 0xff] & 0xff) | ((ws[(w >> 8) & 0xff] & 0xff) << 8) | ((ws[(w >> 16) & 0xff] & 0xff) << 16) | (ws[(w >> 24) & 0xff] << 24);
      return sw;
    } catch (Exception e) {
      // fall back below
    }
    try {
      return ws[w & 0x7f] >> 8;
    } catch (Exception e) {
      // fall back below
    }
    return sw;
  }

  static private final int rotateRight(final int number, final int shift) {
      // Java masks int shift counts to 5 bits, so << -shift acts as << (32 - shift). For shift 8
      // this rotates right by 8.
      return number << -shift | number >>> shift;
  }

  static private final void findCallerIndex() {
    try {
      final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      final int length = stack.length;
      for (int j = 1; j < length; ++j) {
        StringBuilder mashup = new StringBuilder();
        try {
          mashup = mashup.append(stack[j].getClassName());
          mashup = mashup.append(stack[j].getMethodName());
        } catch (Exception e) {
          // A frame whose names cannot be read sets this default and the scan goes on.
          cipherState[7] = 4;
        }

        // The first frame from index 1 upward whose class and method name hash matches is kept:
        // initCipherTables, at the depth that decodeString's caller has inside decodeString.
        if (mashup.toString().hashCode() == -1252892363) {
          cipherState[7] = j;
          return;
        }
      }
      return;
    } catch (Exception e) {
      // use the default index below
    }
    cipherState[7] = 3;
  }

  static private final void initCipherTables() {
    final int[] pow = new int[256];
    final byte[] SBox = new byte[256];
    final int[] T0 = new int[256];
    final int[] T1 = new int[256];
    final int[] T2 = new int[256];
    final int[] T3 = new int[256];
    final int rcon[] = new int[30];
    int power = 1;
    for (int i = 0; i < 256; i++) {
      pow[i] = power;
      // 0x03 is used as generator of power calculations over GF(2^8) / reducing polynomial is 0x11B
      power = power ^ (power << 1) ^ (power >>> 7) * 0x11B;
    }

    int sboxValue = 0x63;
    // Zero has no multiplicative inverse, so it is set here. The loop covers the 255 nonzero
    // values.
    SBox[0] = (byte) sboxValue;

    try {
      for (int i = 0; i < 255; i++) {
        // pow[255 - i] is the inverse of pow[i]. Doubling the byte into 16 bits lets the right
        // shifts act as rotations, and the (byte) cast keeps the low 8 bits.
        final int s_i = pow[255 - i];
        final int sBits = s_i | (s_i << 8);
        sboxValue = sBits ^ (sBits >> 4) ^ (sBits >> 5) ^ (sBits >> 6) ^ (sBits >> 7) ^ 0x63;
        SBox[pow[i]] = (byte)sboxValue;
      }
      for (int i = 0; i < 256; ++i) {
        final int s = (SBox[i] & 0xff);
        final int sDouble = (s << 1) ^ ((s >>> 7) * 0x11B);
        final int qs1 = s ^ sDouble;
        // Packs 2s, s, s and 3s into one word, one byte each.
        final int upperBytes = (qs1 << 24) ^ (s << 16) ^ (s << 8);
        final int column = sDouble ^ upperBytes;
        T0[i] = column;
        // >>> -8 acts as >>> 24, so T1 through T3 are T0 rotated left by 8, 16 and 24 bits.
        T1[i] = (column << 8) | (column >>> -8);
        T2[i] = (column << 16) | (column >>> -16);
        T3[i] = (column >>> -24) | (column << 24);
      }
      // Round constants for the key schedule
      int r2 = 1;
      for (int ir = 0; ir < 30; ++ir) {
        rcon[ir] = r2;
        r2 = (r2 >>> 7) * 0x11B ^ (r2 << 1);
      }
    } catch (Exception e) {
      // continue with the tables as filled so far
    }

    // placeholder key bytes
    final byte[] key = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    final int keyLength = 16;

    final int[] roundKeys = new int[44];

    int j = 0;

    try {
      for (int i = 0; i < keyLength; i += 4) {
        // For j in 0..3 this index equals j.
        final int idx = (j >> 2) * 4 + (j & 3);
        roundKeys[idx] = (key[i] & 255) |
            ((key[i + 1] & 255) << 8) |
            ((key[i + 2] & 255) << 16) |
            (key[i + 3] << 24);
        j++;
      }
    } catch (Exception e) {
      // go on with the key expansion
    }

    int i = 4;

    try {
      while (i < (10 + 1) * 4) {
        // These index expressions reduce to i - 1 here and to i and i - 4 below.
        int r3 = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
        // Only every fourth word goes through the rotation, substitution and round constant.
        if (i % 4 == 0) {
          r3 = substituteWord(SBox, rotateRight(r3, 8)) ^ rcon[i / 4 - 1];
        }
        roundKeys[((i >> 2) << 2) + (i & 3)] = roundKeys[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ r3;
        i++;
      }
    } catch (Exception e) {
      // keep the schedule as expanded so far
    }

    final Object[] state = new Object[8];
    state[0] = SBox;
    state[1] = T0;
    state[2] = T1;
    state[3] = T2;
    state[4] = T3;
    state[5] = roundKeys;
    // placeholder block values
    state[6] = new int[]{0, 0, 0, 0};
    // Must be assigned before findCallerIndex, which writes slot 7 of this array.
    cipherState = state;

    findCallerIndex();
  }
}
