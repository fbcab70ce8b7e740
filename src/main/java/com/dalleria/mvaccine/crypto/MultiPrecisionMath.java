/*
 * Implements unsigned multi-word integer arithmetic and Montgomery-form modular exponentiation
 * over int arrays that store 32-bit words, least significant word first. The word primitives
 * multiplyWord and addWithCarry return their results through the sumLow, sumHigh, productLow and
 * carry fields, and callers read those fields back right after each call. Higher operations either
 * return fresh arrays, or leave their result in the shared result, tempBuffer, buffer or scratch
 * arrays and return only its length, so that output must be copied before the next call on the
 * same instance. montgomeryInverse must run before a Montgomery exponentiation reads buffer, and
 * both modPow methods call it themselves. A separate static helper XORs the characters of a
 * string.
 */
package com.dalleria.mvaccine.crypto;

import java.util.Arrays;

public final class MultiPrecisionMath {
    static final int WORDS = 64;
    static final int SIGN_BIT = 0x80000000;
    static final int ALL_BITS = 0xFFFFFFFF;
    static final int WORD_BITS = 32;
    static final int LOW_HALF_MASK = 0xFFFF;

    /**
     * MAX_WORDS is 65, so the shared arrays sized 2 * 65 + 1 = 131 words match the literal 131
     * used for local buffers in divideShifted, karatsubaMultiply and montgomeryInverse.
     */
    public static final int MAX_WORDS = WORDS + 1;

    public static final int SIZE_WORDS = MAX_WORDS;

    // low word of the last addWithCarry
    int sumLow;
    // high word of the last multiplyWord
    int sumHigh;
    // carry of the last addWithCarry
    int carry;
    // low word of the last multiplyWord
    int productLow;

    // result of subtractMagnitude
    int[] result;
    /**
     * Holds the wrapped 32-bit sum inside addWithCarry before it is copied to sumLow; reset clears
     * it with the other word registers.
     */
    int sumTemp;
    // result of addMagnitude
    int[] tempBuffer;
    /**
     * Receives the products of divideShifted and karatsubaMultiply and the quotient copied by
     * montgomeryInverse, and serves as the zero-padded input that modPowSimple hands to
     * montgomeryReduce.
     */
    int[] scratch;
    // remainder of divide
    int[] buffer;

    /**
     * The three large arrays each hold two operands' worth of words plus one carry word; buffer
     * holds a remainder of at most divisorLength words, so one operand plus one word is enough.
     */
    public MultiPrecisionMath() {
        result = new int[SIZE_WORDS * 2 + 1];
        tempBuffer = new int[SIZE_WORDS * 2 + 1];
        scratch = new int[SIZE_WORDS * 2 + 1];
        buffer = new int[SIZE_WORDS + 1];
    }

    /**
     * Schoolbook squaring that computes each cross product once and then doubles them, needing
     * about half the word multiplies of multiplyMagnitude; returns a fresh array of 2 * length
     * words that is not trimmed.
     */
    public int[] squareMagnitude(int[] x, int length) {
        int size = length * 2;
        int[] n = new int[size];
        reset();
        for (int k = 0; k < size; k++) {
            n[k] = 0;
        }
        // cross products x[i] * x[j] with j < i
        for (int i = 1; i < length; i++) {
            int v = 0;
            for (int j = 0; j < i; j++) {
                // Passing n[i + j] as the addend folds the earlier partial sum into the product; x
                // * y + z is at most 2^64 - 2^32, so adding the running carry v still fits in two
                // words and carry + high never wraps.
                multiplyWord(x[j], x[i], n[i + j]);
                int high = sumHigh;
                addWithCarry(productLow, v);
                n[i + j] = sumLow;
                v = carry + high;
            }
            // Row i last wrote word 2i - 1, so its final carry goes to word 2i, which no earlier
            // row has touched.
            n[i << 1] = v;
        }
        // double the cross products
        for (int k = (length << 1) - 2; k > 0; k--) {
            // Walking from the top down means word k + 1 is already shifted and has a clear low
            // bit, so the XOR sets it to the bit leaving word k; word 0 is skipped because cross
            // products start at word 1.
            if ((n[k] & SIGN_BIT) != 0) {
                n[k + 1] ^= 1;
            }
            n[k] <<= 1;
        }
        // add the squares x[i] * x[i]
        int v = 0;
        // Each square lands on words 2i and 2i + 1; the carry out of word 2i is added into word 2i
        // + 1, and the carry out of that moves on as v to the next square.
        for (int i = 0; i < length; i++) {
            int pos = i << 1;
            multiplyWord(x[i], x[i], n[pos]);
            int high = sumHigh;
            addWithCarry(productLow, v);
            n[pos] = sumLow;
            int c = carry + high;
            addWithCarry(n[pos + 1], c);
            n[pos + 1] = sumLow;
            v = carry;
        }
        return n;
    }

    /**
     * Adds two magnitudes into tempBuffer and returns the trimmed length of the sum, which is at
     * least 1.
     */
    public int addMagnitude(int[] x, int leftLength, int[] y, int rightLength) {
        reset();
        int xLen = leftLength;
        int yLen = rightLength;
        // x becomes the shorter operand
        if (xLen >= yLen) {
            int[] temp = x;
            x = y;
            y = temp;
            int tLen = xLen;
            xLen = yLen;
            yLen = tLen;
        }
        int length = yLen + 1;
        int index = 0;
        int v = 0;
        // Two addWithCarry calls add the x word, the y word and the incoming carry; at most one of
        // them can carry, so v stays 0 or 1.
        while (index < xLen) {
            addWithCarry(x[index], v);
            int partial = sumLow;
            int firstCarry = carry;
            addWithCarry(y[index], partial);
            tempBuffer[index] = sumLow;
            v = carry + firstCarry;
            index++;
        }
        // Only the longer operand remains, so the carry ripples through its upper words.
        while (index < length - 1) {
            addWithCarry(y[index], v);
            tempBuffer[index] = sumLow;
            v = carry;
            index++;
        }
        if (v != 0) {
            tempBuffer[index] = v;
        } else {
            tempBuffer[index] = 0;
        }
        // Strips zero top words but keeps one, so a zero sum reports length 1.
        while (tempBuffer[length - 1] == 0 && length > 1) {
            length--;
        }
        return length;
    }

    /**
     * Schoolbook product in which row s adds x[s] times every word of y at offset s; the result
     * has lenX + lenY words and is not trimmed.
     */
    public int[] multiplyMagnitude(int[] x, int lenX, int[] y, int lenY) {
        int[] n = new int[lenX + lenY];
        reset();
        for (int s = 0; s < lenX; s++) {
            int i = 0;
            int v = 0;
            while (i < lenY) {
                // The addend n[s + i] brings in the previous rows' sum at that position; the same
                // two-word bound as in squareMagnitude keeps carry + high from wrapping.
                multiplyWord(x[s], y[i], n[s + i]);
                int high = sumHigh;
                addWithCarry(productLow, v);
                n[s + i] = sumLow;
                v = carry + high;
                i++;
            }
            n[s + lenY] = v;
        }
        return n;
    }

    // Divides the two-word value (current, shifter) by divisor, shifting the quotient bits into upper.
    public int shiftSubtract(int upper, int current, int shifter, int divisor) {
        // The top bit of the running remainder, captured before each shift pushes it out; when
        // set, the remainder is at least 2^32 and so at least the divisor.
        int overflow = current & SIGN_BIT;
        for (int n = 1; n <= 32; n++) {
            // Shifts the remainder left one bit and brings in the next bit of shifter, starting
            // from its most significant end; after 32 rounds every bit of shifter is consumed and
            // the original bits of upper have been shifted out.
            current = current << 1 ^ shifter >>> (32 - n) & 1;
            upper <<= 1;
            if (overflow != 0) {
                upper ^= 1;
                current = current - divisor;
                overflow = 0;
            }
            // Only remainders with the top bit set are tested, which catches every remainder not
            // below the divisor when the divisor's own top bit is set, as divide ensures; a set
            // top bit that is still below the divisor is flagged, so the next round subtracts
            // after its shift.
            if ((current & SIGN_BIT) != 0) {
                if ((current & 0xFFFFFFFFL) >= (divisor & 0xFFFFFFFFL)) {
                    upper ^= 1;
                    current = current - divisor;
                } else {
                    overflow = 1;
                }
            }
        }
        return upper;
    }

    // Returns the quotient; the remainder is left in buffer.
    public int[] divide(int[] dividend, int dividendLength, int[] divisor, int divisorLength) {
        // tempDivisor keeps a spare word so the normalizing shift can carry out of the top word;
        // tempDividend holds each quotient digit times the divisor.
        int[] tempDivisor = new int[MAX_WORDS + 1];
        int[] tempDividend = new int[MAX_WORDS * 2 + 1];
        int[] quotient = new int[dividendLength << 2];
        int[] remainder = new int[3];
        reset();
        // The copy leaves the caller's array unchanged and adds the word that receives bits
        // shifted out of the top during normalization.
        dividend = Arrays.copyOf(dividend, dividendLength + 1);
        System.arraycopy(divisor, 0, tempDivisor, 0, divisorLength);
        while (tempDivisor[divisorLength - 1] == 0) {
            divisorLength--;
        }
        // normalize so that the top bit of the divisor is set
        int shift = 0;
        // Shifts the divisor left one bit at a time until its top word has the sign bit set,
        // counting the shifts; for example, a top word of 0x00010000 needs 15 shifts.
        while ((tempDivisor[divisorLength - 1] & SIGN_BIT) == 0) {
            for (int i = divisorLength - 1; i >= 0; i--) {
                if ((tempDivisor[i] & SIGN_BIT) != 0) {
                    tempDivisor[i + 1] ^= 1;
                }
                tempDivisor[i] <<= 1;
            }
            shift++;
        }
        while (dividend[dividendLength - 1] == 0) {
            dividendLength--;
        }
        dividend[dividendLength] = 0;
        // Java masks shift distances to five bits, so with shift 0 the expression dividend[i] >>>
        // 32 would equal dividend[i] rather than 0; the guard avoids that.
        if (shift > 0) {
            for (int i = dividendLength - 1; i >= 0; i--) {
                dividend[i + 1] ^= dividend[i] >>> (WORD_BITS - shift);
                dividend[i] <<= shift;
            }
        }
        // The length now includes the extra top word, so the first quotient digit comes from the
        // top word pair.
        dividendLength++;
        int i = dividendLength - 1;
        if (dividendLength >= divisorLength) {
            for (int j = 0; j < divisorLength; j++) {
                tempDividend[j + dividendLength - divisorLength] = tempDivisor[j];
            }
        }
        int[] rs = new int[3];
        for (; i >= divisorLength; i--) {
            int q = i - divisorLength;
            // Estimates the quotient digit from the top two dividend words and the top divisor
            // word; when the top words are equal the estimate would not fit in 32 bits, so it is
            // capped at 2^32 - 1.
            if (dividend[i] == tempDivisor[divisorLength - 1]) {
                quotient[q] = ALL_BITS;
            } else {
                quotient[q] = shiftSubtract(quotient[q], dividend[i], dividend[i - 1],
                        tempDivisor[divisorLength - 1]);
            }
            // Compares the estimate times the top two divisor words with the top three dividend
            // words and lowers it while it is too large; with divisorLength > 1, i is at least 2,
            // so dividend[i - 2] exists.
            if (divisorLength > 1) {
                multiplyWord(quotient[q], tempDivisor[divisorLength - 2], 0);
                remainder[0] = productLow;
                int high = sumHigh;
                multiplyWord(quotient[q], tempDivisor[divisorLength - 1], high);
                remainder[1] = productLow;
                remainder[2] = sumHigh;
                System.arraycopy(dividend, i - 2, rs, 0, 3);
                while (compareMagnitude(remainder, 3, rs, 3) > 0) {
                    quotient[q]--;
                    multiplyWord(quotient[q], tempDivisor[divisorLength - 2], 0);
                    remainder[0] = productLow;
                    high = sumHigh;
                    multiplyWord(quotient[q], tempDivisor[divisorLength - 1], high);
                    remainder[1] = productLow;
                    remainder[2] = sumHigh;
                }
            }
            // Builds digit times divisor in tempDividend starting at word q, each multiplyWord
            // taking the previous high word as its addend so the carries chain upward.
            tempDividend[q] = 0;
            for (int j = 0; j < divisorLength; j++) {
                int pos = j + i - divisorLength;
                multiplyWord(quotient[q], tempDivisor[j], tempDividend[pos]);
                tempDividend[pos] = productLow;
                tempDividend[pos + 1] = sumHigh;
            }
            // dividend -= quotient digit * divisor
            int n = 1;
            // Subtracts by adding the one's complement plus an initial carry of 1; a final carry
            // of 1 means no borrow, and 0 means the product exceeded the current dividend.
            for (int j = 0; j <= i; j++) {
                addWithCarry(~tempDividend[j], n);
                int partial = sumLow;
                int firstCarry = carry;
                addWithCarry(dividend[j], partial);
                dividend[j] = sumLow;
                n = carry + firstCarry;
            }
            // result went negative: add the divisor back
            if (n == 0) {
                // The add-back uses the same two-step carry chain across words 0 to i, and the
                // digit is then lowered by one to match.
                for (int j = 0; j < divisorLength; j++) {
                    tempDividend[j + i - divisorLength] = tempDivisor[j];
                }
                for (int j = 0; j <= i; j++) {
                    addWithCarry(tempDividend[j], n);
                    int partial = sumLow;
                    int firstCarry = carry;
                    addWithCarry(dividend[j], partial);
                    dividend[j] = sumLow;
                    n = carry + firstCarry;
                }
                quotient[q]--;
            }
        }
        // The remainder sits in the low divisorLength words, still scaled by the normalizing
        // shift, so it is copied to buffer and shifted back right, each word taking the low bits
        // of the word above it.
        System.arraycopy(dividend, 0, buffer, 0, divisorLength);
        if (shift != 0) {
            buffer[0] >>>= shift;
            for (int j = 1; j < divisorLength; j++) {
                buffer[j - 1] ^= buffer[j] << (WORD_BITS - shift);
                buffer[j] >>>= shift;
            }
        }
        return quotient;
    }

    /**
     * Returns the trimmed length of x - y written to result; returns 1 with result[0] = 0 when the
     * two are equal, and -1 with result untouched when x < y.
     */
    public int subtractMagnitude(int[] x, int xSize, int[] y, int ySize) {
        reset();
        // compareMagnitude ranks by length before words, so the order is correct only when neither
        // length counts zero top words.
        int m = compareMagnitude(x, xSize, y, ySize);
        if (m == 1) {
            int s = 1;
            int index = 0;
            while (index < ySize) {
                addWithCarry(~y[index], s);
                int partial = sumLow;
                int firstCarry = carry;
                addWithCarry(x[index], partial);
                result[index] = sumLow;
                s = carry + firstCarry;
                index++;
            }
            // After y ends, a pending borrow (s == 0) takes 1 from the next word of x; the borrow
            // keeps propagating only past words that were 0 and wrapped to 0xFFFFFFFF.
            while (index < xSize) {
                result[index] = (s != 0 ? x[index] : x[index] - 1);
                if (s == 0 && x[index] == 0) {
                    s = 0;
                } else {
                    s = 1;
                }
                index++;
            }
            // Strips zero top words, keeping at least one.
            while (result[xSize - 1] == 0 && xSize > 1) {
                xSize--;
            }
            return xSize;
        } else if (m == 0) {
            result[0] = 0;
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Left-to-right binary exponentiation in Montgomery form: it converts accumulator into
     * Montgomery form, squares once for each exponent bit below the highest set one, multiplies by
     * the base when that bit is 1, and converts back at the end.
     */
    public int[] modPowSimple(int[] accumulator, int b, int[] exp, int expSize, int[] modulus, int modSize) {
        // Besides returning the word inverse, this call leaves R^2 mod modulus in buffer, where R
        // = 2^(32 * modSize); the next line depends on that.
        int m = montgomeryInverse(modulus, modSize);
        // Montgomery-multiplying R^2 by the accumulator gives accumulator times R mod modulus,
        // which is its Montgomery form.
        int[] base = montgomeryMultiply(Arrays.copyOf(buffer, modSize), accumulator, modulus, m, modSize);
        int[] k = base;
        // Finds the highest nonzero exponent word and then its highest set bit s; k already equals
        // the base, which accounts for that bit.
        int i = expSize - 1;
        while (exp[i] == 0) {
            i--;
        }
        int s = 31;
        while ((exp[i] & 1L << s) == 0L) {
            s--;
        }
        for (; i >= 0; i--) {
            // The pre-decrement skips bit s of the top word, which is already covered; for
            // exponent 5 (binary 101), it starts at s = 2 with k = a, bit 1 squares to a^2, and
            // bit 0 squares to a^4 and multiplies to a^5.
            for (s--; s >= 0; s--) {
                k = montgomeryProduct(k, modulus, m, modSize);
                if ((exp[i] & 1L << s) != 0L) {
                    k = montgomeryMultiply(k, base, modulus, m, modSize);
                }
            }
            // Set to 32 so the pre-decrement starts the next lower word at bit 31.
            s = 32;
        }
        i = 0;
        // Pads k with zeros to the full scratch length so montgomeryReduce reads a clean
        // double-width value; reducing once divides by R and leaves the ordinary result.
        while (i < scratch.length) {
            scratch[i] = 0;
            i++;
        }
        System.arraycopy(k, 0, scratch, 0, k.length);
        return montgomeryReduce(scratch, modulus, m, modSize);
    }

    /**
     * Returns x mod y as a new array: a copy of x when x is already smaller, otherwise the first
     * lenY words of the remainder that divide leaves in buffer.
     */
    public int[] reduceModulo(int[] x, int lenX, int[] y, int lenY) {
        if (compareMagnitude(x, lenX, y, lenY) < 0) {
            int k[] = new int[lenX];
            System.arraycopy(x, 0, k, 0, lenX);
            return k;
        } else {
            // divideInto passes the full array lengths of x and y to divide; only its side effect
            // on buffer is used here.
            divideInto(x, y);
            int k[] = new int[lenY];
            System.arraycopy(buffer, 0, k, 0, lenY);
            return k;
        }
    }

    // Computes x * y + z; the low word goes to productLow, the high word to sumHigh.
    public void multiplyWord(int x, int y, int z) {
        int xHigh = x >>> 16;
        int xLow = x & 0xFFFF;
        int yHigh = y >>> 16;
        int yLow = y & 0xFFFF;
        // Splits each factor into 16-bit halves so every partial product fits in an int; the
        // low-low product is read unsigned and the low half of z is added to it, giving at most
        // 0xFFFE0001 + 0xFFFF = 0xFFFF0000.
        int lowLow = (int) ((xLow * yLow & 0xFFFFFFFFL) + (z & 0xFFFF));
        int lowHigh = yLow * xHigh;
        int highLow = xLow * yHigh;
        // Collects everything that lands on bits 16 to 31: the top of the low-low sum, the low
        // halves of both cross products and the high half of z, which totals at most about 2^18.
        int middle = (lowLow >>> 16) + (lowHigh & 0xFFFF) + (highLow & 0xFFFF) + (z >>> 16);
        // XOR acts as OR here because the shifted middle has zero low 16 bits.
        productLow = middle << 16 ^ 0xFFFF & lowLow;
        // For example, x = y = z = 0xFFFFFFFF gives middle 0x20000, productLow 0 and sumHigh
        // 0xFFFFFFFF, which is 2^64 - 2^32, so even the largest inputs fit in two words.
        sumHigh = (int) ((xHigh * yHigh & 0xFFFFFFFFL) + (middle >>> 16) + (lowHigh >>> 16) + (highLow >>> 16));
    }

    /**
     * Compares whole arrays by their length fields, so zero top words count toward the length.
     */
    public int compareLength(int[] x, int[] y) {
        return compareMagnitude(x, x.length, y, y.length);
    }

    /**
     * Unsigned comparison of word arrays that returns 1, 0 or -1; a longer length always ranks
     * higher, and otherwise words are compared from the top down as unsigned values.
     */
    public int compareMagnitude(int[] x, int lenX, int[] y, int lenY) {
        if (lenX > lenY) {
            return 1;
        }
        if (lenX < lenY) {
            return -1;
        }
        int i = lenX - 1;
        while (i >= 0) {
            if ((0xFFFFFFFFL & x[i]) > (0xFFFFFFFFL & y[i])) {
                return 1;
            }
            if ((0xFFFFFFFFL & x[i]) < (0xFFFFFFFFL & y[i])) {
                return -1;
            }
            i--;
        }
        return 0;
    }

    /**
     * Counts the bytes in the value held in the first k words: it drops zero top words, then finds
     * the highest nonzero byte of the top word; for example, k = 2 with v[1] = 0x00001234 gives 8
     * - 2 = 6.
     */
    public static int byteLength(int[] v, int k) {
        while (v[k - 1] == 0 && k >= 0) {
            k--;
        }
        if ((v[k - 1] & 0xFF000000) != 0) {
            return k << 2;
        }
        if ((v[k - 1] & 0xFF0000) != 0) {
            return (k << 2) - 1;
        }
        if ((v[k - 1] & 0xFF00) != 0) {
            return (k << 2) - 2;
        }
        return (k << 2) - 3;
    }

    /**
     * Wrapper on reduceModulo using full array lengths.
     */
    public int[] remainder(int[] x, int[] y) {
        return reduceModulo(x, x.length, y, y.length);
    }

    /**
     * Clears the word registers and leaves the arrays as they are.
     */
    void reset() {
        carry = sumLow = sumTemp = productLow = sumHigh = 0;
    }

    public int[] multiply(int[] y, int[] x) {
        return multiplyMagnitude(y, y.length, x, x.length);
    }

    public int[] square(int[] x) {
        return squareMagnitude(x, x.length);
    }

    /**
     * Wrapper that adds full arrays; the sum itself is left in tempBuffer.
     */
    public int sumLength(int[] y, int[] x) {
        return addMagnitude(y, y.length, x, x.length);
    }

    public void addWithCarry(int u, int v) {
        sumTemp = (int) (u & 0xFFFFFFFFL) + (int) (0xFFFFFFFFL & v);
        // The carry out of bit 31 is set when both top bits are 1, or when one of them is 1 and
        // the sum's top bit is 0; for example, 0xFFFFFFFF + 1 gives sum 0 and carry 1.
        carry = (u & v | (u ^ v) & ~sumTemp) >>> 31;
        sumLow = sumTemp;
    }

    /**
     * Wrapper on subtractMagnitude using full array lengths; the difference is left in result.
     */
    public int subtractLength(int[] x, int[] y) {
        return subtractMagnitude(x, x.length, y, y.length);
    }

    public int[] divideInto(int[] x, int[] y) {
        return divide(x, x.length, y, y.length);
    }

    /**
     * Wrapper for divideShifted that returns 2 * x.length, with the square left in scratch.
     */
    public int shiftLength(int[] x) {
        return divideShifted(x, x.length);
    }

    // Montgomery squaring of w modulo v.
    public int[] montgomeryProduct(int[] w, int[] v, int b, int size) {
        // Squares w into z1 with 64-bit long accumulators, using the same cross product, doubling
        // and diagonal steps as squareMagnitude, plus one spare word for the reduction carry.
        int[] z1 = new int[(w.length << 1) + 1];
        long ca = 0;
        for (int q = 1; q < w.length; q++) {
            ca = 0;
            for (int r = 0; r < q; r++) {
                ca += ((w[q] & 0xffffffffL) * (w[r] & 0xffffffffL) + (z1[q + r] & 0xffffffffL));
                z1[q + r] = (int) (ca & 0xffffffffL);
                ca >>>= 32;
            }
            z1[q << 1] = (int) (ca & 0xffffffffL);
        }
        ca = 0;
        for (int s = (w.length - 1) << 1; s > 0; s--) {
            if ((z1[s] & 0x80000000) != 0) {
                z1[s + 1] ^= 1;
            }
            z1[s] <<= 1;
        }
        for (int u = 0; u < w.length; u++) {
            ca += ((w[u] & 0xffffffffL) * (w[u] & 0xffffffffL) + (z1[u << 1] & 0xffffffffL));
            z1[u << 1] = (int) (ca & 0xffffffffL);
            ca = (ca >>> 32) + (z1[(u << 1) + 1] & 0xffffffffL);
            z1[(u << 1) + 1] = (int) (ca & 0xffffffffL);
            ca >>>= 32;
        }
        // Runs size reduction rounds; e = z1[0] * b mod 2^32 makes z1[0] + e * v[0] divisible by
        // 2^32 when b is the value montgomeryInverse returns, so that word is dropped and the rest
        // shifts down one word, and after size rounds the square has been divided by R.
        for (int q = 0; q < size; q++) {
            long e = (((z1[0] & 0xffffffffL) * (b & 0xffffffffL)) & 0xffffffffL);
            ca = (((z1[0] & 0xffffffffL) + e * (v[0] & 0xffffffffL)) >>> 32);
            int p;
            for (p = 1; p < size; p++) {
                ca += ((z1[p] & 0xffffffffL) + e * (v[p] & 0xffffffffL));
                z1[p - 1] = (int) (ca & 0xffffffffL);
                ca >>>= 32;
            }
            // Passes the carry through the remaining words above the modulus length, shrinking the
            // span by one word each round as the value shifts down.
            while (p <= ((w.length << 1) - q)) {
                ca += (z1[p] & 0xffffffffL);
                z1[p - 1] = (int) (ca & 0xffffffffL);
                ca >>>= 32;
                p++;
            }
            z1[p - 1] = (int) (ca & 0xffffffffL);
        }
        // Trims from size + 1 words, then subtracts v once when the result is not below it.
        int n = size + 1;
        while (z1[n - 1] == 0 && n > 1) {
            n--;
        }
        if (compareMagnitude(z1, n, v, size) >= 0) {
            int size2 = subtractMagnitude(z1, n, v, size);
            int[] r1 = new int[size2];
            System.arraycopy(result, 0, r1, 0, size2);
            return r1;
        } else {
            int[] r1 = new int[n];
            System.arraycopy(z1, 0, r1, 0, n);
            return r1;
        }
    }

    // Sliding-window modular exponentiation in Montgomery form.
    public int[] modPow(int[] v, int vLength, int[] exp, int expLength, int[] modulus, int modLength) {
        // b[window - 2] is the table size: 8 entries for a 4-bit window and 16 for a 5-bit window,
        // holding the odd powers v^1, v^3, and so on up to v^15 or v^31.
        int[] b = {2, 4, 8, 16, 32};
        int[][] g = new int[64][];
        // Stores one byte per exponent bit, indexed by absolute bit position, so the window scan
        // can read bits without shifting words.
        byte e[] = new byte[expLength * WORD_BITS];
        int nonZeroBitCount = 0;
        for (int i = expLength - 1; i >= 0; i--) {
            for (int s = 31; s >= 0; s--) {
                if ((exp[i] & (1 << s)) != 0) {
                    nonZeroBitCount++;
                    e[i * WORD_BITS + s] = 1;
                }
            }
        }
        // Starts from the top bit of exp.length words and moves down to the highest set bit,
        // stopping at 0.
        int i = exp.length * WORD_BITS - 1;
        while (e[i] == 0 && i > 0) {
            i--;
        }
        // Wider windows cost more table entries but fewer multiplies, so the 5-bit window is
        // chosen only when more than 100 exponent bits are set.
        int window = 4;
        if (nonZeroBitCount > 100) {
            window = 5;
        }
        // Leaves R^2 mod modulus in buffer; once trimmed into temp, it converts values into
        // Montgomery form.
        int totient = montgomeryInverse(modulus, modLength);
        int size = buffer.length;
        while (buffer[size - 1] == 0 && size > 1) {
            size--;
        }
        int[] temp = new int[size];
        System.arraycopy(buffer, 0, temp, 0, size);
        // When v's array is longer than the modulus, v is first reduced (times R^-1) and then
        // multiplied by R^2 twice, giving v * R^-1 * R * R = v * R; otherwise a single multiply by
        // R^2 gives v * R directly.
        if (compareLength(v, modulus) > 0) {
            g[0] = montgomeryMultiply(
                    montgomeryMultiply(montgomeryReduce(v, modulus, totient, modLength), temp, modulus, totient,
                            modLength),
                    temp, modulus, totient, modLength);
        } else {
            g[0] = montgomeryMultiply(v, temp, modulus, totient, modLength);
        }
        // k is v^2 in Montgomery form; each table entry is the previous one times k, so g[j] holds
        // v^(2j + 1).
        int k[] = montgomeryProduct(g[0], modulus, totient, modLength);
        // Reducing R^2 mod modulus once gives R mod modulus, which is the Montgomery form of 1 and
        // serves as the starting accumulator.
        int accumulated[] = montgomeryReduce(buffer, modulus, totient, modLength);
        int a2 = 1;
        while (a2 < b[window - 2]) {
            g[a2] = montgomeryMultiply(g[a2 - 1], k, modulus, totient, modLength);
            a2++;
        }
        while (i >= 0) {
            // A zero bit only squares the accumulator.
            if (e[i] == 0) {
                accumulated = montgomeryProduct(accumulated, modulus, totient, modLength);
                i--;
            } else {
                // Collects up to window bits, starting at the set bit i, into b2, then drops
                // trailing zeros so that b2 is odd and k2 counts its bits; for example, bits 1010
                // with window 4 become b2 = 5 and k2 = 3, and the dropped 0 is handled as a lone
                // square on the next pass.
                int k2 = 1;
                byte b2 = 1;
                while (k2 < window && i - k2 >= 0) {
                    b2 = (byte) ((b2 << 1) ^ e[i - k2]);
                    k2++;
                }
                while ((b2 & 1) == 0) {
                    b2 >>>= 1;
                    k2--;
                }
                int s2 = 0;
                while (s2 < k2) {
                    accumulated = montgomeryProduct(accumulated, modulus, totient, modLength);
                    s2++;
                }
                // Squaring k2 times shifts the exponent bits processed so far left by k2, and
                // multiplying by g[b2 >>> 1] = v^b2 adds the window; b2 = 5 uses g[2].
                accumulated = montgomeryMultiply(accumulated, g[b2 >>> 1], modulus, totient, modLength);
                i -= k2;
            }
        }
        // One reduction divides by R and takes the result out of Montgomery form.
        return montgomeryReduce(accumulated, modulus, totient, modLength);
    }

    // Montgomery multiplication of x and y modulo m.
    public int[] montgomeryMultiply(int x[], int y[], int m[], int minvbar, int size) {
        // Interleaves multiplication and reduction: each round adds x[i] * y plus a multiple q of
        // m chosen so the low word becomes zero, then shifts t down one word; t has size + 1 words
        // so the top carry fits.
        int length = size + 1;
        int[] t = new int[length];
        int i;
        for (i = 0; i < x.length; i++) {
            long ac = (x[i] & 0xffffffffL) * (y[0] & 0xffffffffL) + (t[0] & 0xffffffffL);
            // q is the low word times minvbar mod 2^32; with minvbar = -m[0]^-1 mod 2^32, this
            // makes ac + q * m[0] a multiple of 2^32, so only its carry is kept.
            long q = minvbar * ac & 0xffffffffL;
            long carryOut = ((m[0] & 0xffffffffL) * q + (ac & 0xffffffffL) >>> 32) + (ac >>> 32);
            int p = 1;
            // Words of y are used while p < y.length, and the remaining modulus words up to size
            // take only the reduction term, so y may have fewer words than the modulus.
            while (p < y.length) {
                long xy = (x[i] & 0xffffffffL) * (y[p] & 0xffffffffL) + (t[p] & 0xffffffffL);
                long sum = carryOut + ((m[p] & 0xffffffffL) * q + (xy & 0xffffffffL));
                t[p - 1] = (int) (sum & 0xffffffffL);
                p++;
                carryOut = (sum >>> 32) + (xy >>> 32);
            }
            while (p < size) {
                long sum = carryOut + ((m[p] & 0xffffffffL) * q + (t[p] & 0xffffffffL));
                t[p - 1] = (int) (sum & 0xffffffffL);
                p++;
                carryOut = sum >>> 32;
            }
            long sum = carryOut + (t[p] & 0xffffffffL);
            t[p - 1] = (int) (sum & 0xffffffffL);
            t[p] = (int) (sum >>> 32 & 0xffffffffL);
        }
        // When x has fewer than size words, the remaining rounds only reduce, so the number of
        // divisions by 2^32 is the larger of x.length and size; the result is x * y * R^-1 mod m
        // when x.length <= size.
        while (i < size) {
            long q = t[0] * minvbar & 0xffffffffL;
            long carryOut = (m[0] & 0xffffffffL) * q + (t[0] & 0xffffffffL) >>> 32;
            int p = 1;
            while (p < size) {
                long sum = carryOut + ((m[p] & 0xffffffffL) * q + (t[p] & 0xffffffffL));
                t[p - 1] = (int) sum;
                p++;
                carryOut = sum >>> 32;
            }
            long sum = carryOut + (t[p] & 0xffffffffL);
            t[p - 1] = (int) sum;
            i++;
            t[p] = (int) (sum >>> 32);
        }
        while (t[length - 1] == 0 && length > 1) {
            length--;
        }
        // Subtracts m once when t is not below it; subtractMagnitude writes to result, which is
        // then copied out.
        if (compareMagnitude(t, length, m, size) >= 0) {
            int k = subtractMagnitude(t, length, m, size);
            int c[] = new int[k];
            System.arraycopy(result, 0, c, 0, k);
            return c;
        } else {
            int c[] = new int[length];
            System.arraycopy(t, 0, c, 0, length);
            return c;
        }
    }

    // Karatsuba squaring of x; the square is written to scratch.
    public int divideShifted(int[] x, int length) {
        // The fixed buffers limit the difference to 33 words and the middle sum to 131 words.
        int[] difference = new int[33];
        int[] sum = new int[131];
        // Splits x into a low part and a high part of half words each; with an even length, (low +
        // high * B)^2 = low^2 + 2 * low * high * B + high^2 * B^2, where B = 2^(32 * half).
        int half = length >>> 1;
        for (int k = 0; k < 131; k++) {
            sum[k] = 0;
        }
        int size = length * 2;
        for (int k = 0; k < size; k++) {
            scratch[k] = 0;
        }
        int halfSize = half * 2;
        // low^2 fills scratch from word 0 and high^2 fills it from word length, which together
        // give the first and last terms.
        System.arraycopy(squareMagnitude(x, half), 0, scratch, 0, halfSize);
        int[] high = new int[half];
        System.arraycopy(x, half, high, 0, half);
        System.arraycopy(squareMagnitude(high, half), 0, scratch, length, halfSize);
        // The difference is taken as |low - high| so subtractMagnitude never returns -1; its
        // square is the same either way.
        if (compareMagnitude(x, half, high, half) >= 0) {
            int diffLength = subtractMagnitude(x, half, high, half);
            System.arraycopy(result, 0, difference, 0, diffLength);
        } else {
            int diffLength = subtractMagnitude(high, half, x, half);
            System.arraycopy(result, 0, difference, 0, diffLength);
        }
        int upperLength = length + half;
        int[] work = new int[upperLength];
        System.arraycopy(scratch, length, work, 0, length);
        // low^2 + high^2 goes into sum, and adding it to the words of scratch from half upward
        // places it at offset B.
        int outerLength = addMagnitude(scratch, length, work, length);
        System.arraycopy(tempBuffer, 0, sum, 0, outerLength);
        System.arraycopy(scratch, half, work, 0, upperLength);
        int total = addMagnitude(work, upperLength, sum, outerLength);
        System.arraycopy(tempBuffer, 0, scratch, half, total);
        // Subtracting (low - high)^2 from the words above half leaves low^2 + high^2 - (low -
        // high)^2 = 2 * low * high at that offset.
        System.arraycopy(squareMagnitude(difference, half), 0, sum, 0, halfSize);
        System.arraycopy(scratch, half, work, 0, upperLength);
        int middleLength = subtractMagnitude(work, upperLength, sum, halfSize);
        System.arraycopy(result, 0, scratch, half, middleLength);
        return size;
    }

    /**
     * Wrapper using the whole modulus array.
     */
    public int montgomeryInverse(int[] modulus) {
        return montgomeryInverse(modulus, modulus.length);
    }

    // Karatsuba multiplication of x and y; the product is written to scratch.
    public int karatsubaMultiply(int[] x, int[] y, int length) {
        // The two high-half arrays are later reused for the half differences, so the high product
        // must be taken before they are overwritten.
        int[] xHigh = new int[33];
        int[] yHigh = new int[33];
        int[] middle = new int[131];
        int half = length >>> 1;
        for (int k = 0; k < scratch.length; k++) {
            scratch[k] = 0;
        }
        System.arraycopy(x, half, xHigh, 0, half);
        System.arraycopy(y, half, yHigh, 0, half);
        // Uses three half-size multiplies: the high product at word length, the low product at
        // word 0, and a cross term from (xLow - xHigh) * (yLow - yHigh).
        int[] highProduct = multiplyMagnitude(xHigh, half, yHigh, half);
        int halfSize = half * 2;
        System.arraycopy(highProduct, 0, scratch, length, halfSize);
        System.arraycopy(multiplyMagnitude(x, half, y, half), 0, scratch, 0, halfSize);
        int xDiffLength;
        // negative records whether the two differences have opposite signs; in that case their
        // product is negative, and subtracting it from low*low + high*high becomes an addition.
        int negative;
        if (compareMagnitude(x, half, xHigh, half) >= 0) {
            xDiffLength = subtractMagnitude(x, half, xHigh, half);
            System.arraycopy(result, 0, xHigh, 0, xDiffLength);
            negative = 0;
        } else {
            xDiffLength = subtractMagnitude(xHigh, half, x, half);
            System.arraycopy(result, 0, xHigh, 0, xDiffLength);
            negative = 1;
        }
        int yDiffLength;
        if (compareMagnitude(y, half, yHigh, half) >= 0) {
            yDiffLength = subtractMagnitude(y, half, yHigh, half);
            System.arraycopy(result, 0, yHigh, 0, yDiffLength);
        } else {
            yDiffLength = subtractMagnitude(yHigh, half, y, half);
            System.arraycopy(result, 0, yHigh, 0, yDiffLength);
            negative ^= 1;
        }
        int[] high = new int[length];
        int size = length * 2;
        int[] work = new int[size];
        System.arraycopy(scratch, 0, work, 0, length);
        System.arraycopy(scratch, length, high, 0, length);
        // The sum of the low and high products is added to the words from half upward, and the
        // cross product is then subtracted or added there, leaving xLow * yHigh + xHigh * yLow at
        // offset half words.
        int outerLength = addMagnitude(high, length, work, length);
        System.arraycopy(tempBuffer, 0, middle, 0, outerLength);
        int upperLength = length + half;
        System.arraycopy(scratch, half, work, 0, upperLength);
        int total = addMagnitude(work, upperLength, middle, outerLength);
        System.arraycopy(tempBuffer, 0, scratch, half, total);
        int[] cross = multiplyMagnitude(xHigh, xDiffLength, yHigh, yDiffLength);
        System.arraycopy(scratch, half, work, 0, upperLength);
        if (negative != 0) {
            int sumLen = addMagnitude(work, upperLength, cross, xDiffLength + yDiffLength);
            System.arraycopy(tempBuffer, 0, scratch, half, sumLen);
        } else {
            int diffLen = subtractMagnitude(work, upperLength, cross, xDiffLength + yDiffLength);
            System.arraycopy(result, 0, scratch, half, diffLen);
        }
        return size;
    }

    // Returns -modulus[0]^-1 mod 2^32 and stores the quotient of 2^(64 * modSize) by the modulus in scratch.
    public int montgomeryInverse(int[] modulus, int modSize) {
        int[] power = new int[131];
        int bits = 2;
        int inverse = 1;
        int bit = 2;
        int next = 0;
        while (bits <= 32) {
            // Lifts the inverse one bit per round: inverse is correct mod 2^(bits - 1), and if bit
            // bits - 1 of modulus[0] * inverse is set, adding 2^(bits - 1) clears it; for example,
            // modulus[0] = 3 ends with 0xAAAAAAAB, since 3 * 0xAAAAAAAB is 1 mod 2^32; this
            // requires an odd modulus[0].
            if ((-1 >>> 32 - bits & (modulus[0] * inverse & 0xffffffffL)) < (bit & 0xffffffffL)) {
                next = inverse;
            } else {
                next = inverse + bit;
            }
            bit <<= 1;
            bits++;
            inverse = next;
        }
        for (int k = 0; k < modSize * 2; k++) {
            power[k] = 0;
        }
        // A 1 at word 2 * modSize stands for R^2; dividing it by the modulus also leaves R^2 mod
        // modulus in buffer, the conversion factor that both exponentiations read.
        int top = modSize << 1;
        power[top] = 1;
        int[] quotient = divide(power, top + 1, modulus, modSize);
        System.arraycopy(quotient, 0, scratch, 0, quotient.length < scratch.length ? quotient.length : scratch.length);
        // Negates the inverse; for modulus[0] = 3 this returns 0x55555555, and 3 * 0x55555555 =
        // 0xFFFFFFFF, which is -1.
        return ~next + 1;
    }

    // Montgomery reduction of x modulo modulus.
    public int[] montgomeryReduce(int[] x, int[] modulus, int inverse, int size) {
        int doubleSize = size * 2;
        int[] t = new int[doubleSize + 1];
        reset();
        // Copies at most 2 * size words of x into t, which has one more word for the top carry.
        System.arraycopy(x, 0, t, 0, x.length < doubleSize ? x.length : doubleSize);
        int i = 0;
        int c = 0;
        int borrow;
        while (true) {
            // borrow is set back to 1 on every pass, so after the loop it is the carry-in that
            // turns the later complement-add into a subtraction.
            borrow = 1;
            if (i >= size) {
                break;
            }
            // q = t[i] * inverse mod 2^32 makes t[i] + q * modulus[0] a multiple of 2^32, so
            // adding q * modulus at word i zeroes t[i]; the mask with ~0 keeps all bits.
            int q = t[i] * inverse & ~0;
            int j = 0;
            while (j < size) {
                multiplyWord(modulus[j], q, t[i + j]);
                int high = sumHigh;
                addWithCarry(productLow, c);
                t[i + j] = sumLow;
                c = carry + high;
                j++;
            }
            // Ripples the leftover carry into higher words until it dies out, so c is already 0
            // when the next row starts.
            for (; c != 0; c = carry) {
                addWithCarry(t[i + j], c);
                t[i + j] = sumLow;
                j++;
            }
            i++;
        }
        // After size rounds the low size words are zero, so words size to 2 * size hold the value
        // divided by R; they are moved down to word 0.
        int upperLength = size + 1;
        int[] upper = new int[upperLength];
        System.arraycopy(t, size, upper, 0, upperLength);
        System.arraycopy(upper, 0, t, 0, upperLength);
        // Subtracts the modulus once, by complement-add with carry-in 1, when the moved value has
        // a nonzero top word or its low words are not below the modulus.
        if (t[size] != 0 || compareMagnitude(t, size, modulus, size) >= 0) {
            for (int j = 0; j < size; j++) {
                addWithCarry(~modulus[j], borrow);
                int partial = sumLow;
                int firstCarry = carry;
                addWithCarry(t[j], partial);
                t[j] = sumLow;
                borrow = firstCarry + carry;
            }
        }
        int[] reduced = new int[size];
        System.arraycopy(t, 0, reduced, 0, size);
        return reduced;
    }

    /**
     * Wrapper using full array lengths.
     */
    public int[] modPowSimple(int[] x, int[] exp, int[] modulus) {
        return modPowSimple(x, x.length, exp, exp.length, modulus, modulus.length);
    }

    // Decodes a string by XOR with alternating keys, starting from the last character.
    public static String xorText(String s) {
        // XOR keys alternate between 0x55 and 0x5e walking back from the last character, so each
        // position's key depends on its distance from the end; for three characters the keys are
        // 0x55, 0x5e, 0x55 from first to last, and applying the method twice gives back the input.
        int xor = 0x55;
        int i = s.length() - 1;
        char[] tmp = new char[s.length()];
        while (i >= 0) {
            tmp[i] = (char) (s.charAt(i) ^ xor);
            // Stops after the first character when the length is odd, so no index below 0 is read.
            if (--i < 0) {
                break;
            }
            xor = 0x5e;
            tmp[i] = (char) (s.charAt(i) ^ xor);
            --i;
            xor = 0x55;
        }
        return new String(tmp);
    }

}
