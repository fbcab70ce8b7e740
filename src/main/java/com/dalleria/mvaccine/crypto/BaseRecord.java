/*
 * Parses a DER-encoded certificate-style structure and keeps selected parts in public byte arrays
 * and counters. parse steps into the outer sequence, and parseTbs reads the inner fields in a
 * fixed order. Each reader returns the number of bytes it consumed so its caller can advance its
 * offset, and finally the bit string after one more skipped element is stored in issuerBytes. The
 * two validity times are shifted by nine hours on the way in by formatTime, and checkValidity
 * later compares their date digits with today's date. All readers share the one codec and write
 * into this object's fields, so one BaseRecord holds one parse result.
 */
package com.dalleria.mvaccine.crypto;

public class BaseRecord {

    public byte[]                     valueBytes = null;
    public byte[]                     rawBytes     = null;
    public String                     label          = "";
    /**
     * Integer value reported by the decoder for the element read in readRaw; its content bytes go
     * to valueBytes.
     */
    public int                        count;
    TlvRecord               firstRecord     = null;
    TlvRecord                  secondRecord    = null;
    byte[]                     firstPayload    = null;
    byte[]                     secondPayload   = null;
    public Asn1Codec                   codec          = new Asn1Codec();
    public byte[]                     validFrom      = null;
    public byte[]                     validTo        = null;
    /**
     * One more than the integer found inside the leading context-tagged element, set by readIndex.
     */
    public int                        nextIndex;
    public byte[]                     extra          = null;
    /**
     * Set only when skipSubject meets an optional field with flag 3; stays null otherwise.
     */
    RecordParser                extension      = null;
    byte[]                     issuerBytes    = null;
    public byte[]                     subjectBytes   = null;
    public byte[]                     publicKeyBits  = null;

    public static final String NAME_A = "";

    public static final String NAME_B = "";

    public static final String NAME_C = "";


    // --- Parsing ---

    public int readIssuer(byte[] der, int offset) throws CryptoException {
        // Copies the first dec.length bytes of the decoded bit string into issuerBytes and returns
        // every byte the decoder consumed for the element.
        int start = offset;
        DecodedBlock dec = codec.decodeBitString(der, offset);
        offset += dec.consumed;
        byte[] rdnSeq = dec.data;
        issuerBytes = new byte[dec.length];
        System.arraycopy(rdnSeq, 0, issuerBytes, 0, dec.length);
        return offset - start;
    }

    public int readSubject(byte[] der, int offset) throws CryptoException {
        // Same decoding as readIssuer but stores into subjectBytes; skipSubject reaches it for a
        // field with flag 2.
        int start = offset;
        DecodedBlock dec = codec.decodeBitString(der, offset);
        offset += dec.consumed;
        byte[] rdnSeq = dec.data;
        subjectBytes = new byte[dec.length];
        System.arraycopy(rdnSeq, 0, subjectBytes, 0, dec.length);
        return offset - start;
    }

    public int readRawBlock(byte[] der, int offset) throws CryptoException {
        // Same bit-string decoding as readSubject, storing into extra; skipSubject reaches it for
        // a field with flag 1.
        int start = offset;
        DecodedBlock dec = codec.decodeBitString(der, offset);
        offset += dec.consumed;
        extra = new byte[dec.length];
        System.arraycopy(dec.data, 0, extra, 0, dec.length);
        return offset - start;
    }

    public int readRaw(byte[] der, int offset) throws CryptoException {
        // Keeps the decoded integer's content bytes and count, and also copies every byte the
        // decoder consumed, starting at offset, into rawBytes; if the decoder consumed 11 bytes,
        // rawBytes holds those 11 bytes and 11 is returned.
        int start = offset;
        DecodedBlock dec = codec.decodeInteger(der, offset);
        offset += dec.consumed;
        valueBytes = dec.data;
        count = dec.count;
        int totalConsumed = offset - start;
        rawBytes = new byte[totalConsumed];
        System.arraycopy(der, start, rawBytes, 0, totalConsumed);
        return totalConsumed;
    }

    // Reads a UTCTime value (tag 23) with a one-byte length
    public byte[] readOctets(byte[] data, int i) throws CryptoException {
        byte[] arrayOfByte = data;
        // i is a local copy, so the caller must step past the tag and length byte itself, as
        // readValidity does with its added 2.
        byte b1 = data[i++];
        if (b1 != 23) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }
        // The length byte is signed, so only lengths 0 to 127 yield an array; the result holds
        // just the time text without tag or length.
        byte b2 = arrayOfByte[i++];
        byte[] arrayOfByte2 = new byte[b2];
        System.arraycopy(arrayOfByte, i, arrayOfByte2, 0, (int)b2);
        return arrayOfByte2;
    }

    // Shifts a YYMMDDHHMMSS time by nine hours, carrying into day, month and year
    private byte[] formatTime(byte[] data) {
        // Expects at least twelve ASCII digits in YYMMDDHHMMSS order; a shorter array makes
        // substring throw and non-digits make parseInt throw.
        String str1 = new String(data);
        // The year is parsed from the decoded prefix followed by the two YY digits, so i keeps YY
        // as its last two digits.
        int i = Integer.parseInt(
              CertStrings.decodeString(
              "") + str1.substring(0, 2));
        int j = Integer.parseInt(str1.substring(2, 4));
        int k = Integer.parseInt(str1.substring(4, 6));
        int m = Integer.parseInt(str1.substring(6, 8));
        int n = Integer.parseInt(str1.substring(8, 10));
        int i1 = Integer.parseInt(str1.substring(10, 12));
        int carry = 0;
        // Only the hour is shifted; minutes and seconds pass through unchanged. A result of 24 or
        // more wraps and carries one day, e.g. hour 20 becomes 5 with carry 1.
        int i2 = m + 9;
        if (i2 >= 24) {
          i2 -= 24;
          carry = 1;
        }
        int i3;
        // i3 is the number of days in month j, used to decide whether the carried day spills into
        // the next month.
        switch (j) {
          case 1:
          case 3:
          case 5:
          case 7:
          case 8:
          case 10:
          case 12:
            i3 = 31;
            break;
          case 2:
            i3 = 29;
            // February keeps 29 days only for years divisible by 400, or divisible by 4 but not by
            // 100; e.g. 2100 gets 28, 2000 and 2024 keep 29.
            if (i % 4 != 0 || i % 100 != 0 || i % 400 != 0) {
              if (i % 4 == 0 && i % 100 == 0) {
                i3 = 28;
              } else if (i % 4 != 0) {
                i3 = 28;
              }
            }
            break;
          default:
            i3 = 30;
            break;
        }
        int i4 = k + carry;

        // A day past the month's length wraps into the next month; e.g. 31 December with a carry
        // gives day 32, which becomes day 1 of month 13.
        if (i4 - i3 > 0)
        {
          i4 -= i3;
          j++;
        }

        // Month 13 rolls over to January of the next year, so 231231200000 ends as year 24, month
        // 1, day 1, hour 5.
        if (j - 12 > 0)
        {
          j = 1;
          i++;
        }

        // Only the last two year digits are written back, matching the two-digit input form.
        String str2 = Integer.toString(i % 100);
        if (str2.length() == 1)
          str2 = "" + str2;

        String str3 = Integer.toString(j);
        if (str3.length() == 1)
          str3 = "" + str3;

        String str4 = Integer.toString(i4);
        if (str4.length() == 1)
          str4 = "" + str4;

        String str5 = Integer.toString(i2);
        if (str5.length() == 1)
          str5 = "" + str5;

        String str6 = Integer.toString(n);
        if (str6.length() == 1)
          str6 = "" + str6;

        String str7 = Integer.toString(i1);
        if (str7.length() == 1)
          str7 = "" + str7;

        // Fields are joined in input order, year, month, day, hour, minute, second, and ended with
        // 'Z'.
        StringBuffer stringBuffer = new StringBuffer(str2);
        stringBuffer.append(str3);
        stringBuffer.append(str4);
        stringBuffer.append(str5);
        stringBuffer.append(str6);
        stringBuffer.append(str7);

        stringBuffer.append('Z');
        byte[] arrayOfByte2 = stringBuffer.toString().getBytes();

        return arrayOfByte2;
    }

    public int skipMarker(byte[] data, int pos) throws CryptoException {
        // Tries the three fixed patterns in order and returns the length of the first that matches
        // at pos, setting label to NAME_B or NAME_C for the second and third; when none matches,
        // label is cleared and the whole element is skipped as header plus content length.
        if(codec.compareRegion(DerPatterns.firstMarker, 0, data,
           pos, DerPatterns.firstMarker.length) == 0) {

            label = "";
            return DerPatterns.firstMarker.length;
        } else if(codec.compareRegion(DerPatterns.secondMarker, 0, data,
           pos, DerPatterns.secondMarker.length) == 0) {

            label = (NAME_B);
            return DerPatterns.secondMarker.length;
        } else if(codec.compareRegion(DerPatterns.thirdMarker, 0, data,
           pos, DerPatterns.thirdMarker.length) == 0) {

            label = (NAME_C);
            return DerPatterns.thirdMarker.length;
        } else {
            label = "";
            DecodedBlock dec = codec.readHeader(data, pos);
            int totalConsumed = dec.consumed + dec.length;
            return totalConsumed;
        }
    }

    public int readIndex(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // The leading element must be a context-tagged field with flag 0, otherwise
        // CryptoException is thrown; the integer inside sets nextIndex, e.g. a decoded count of 2
        // gives 3.
        DecodedBlock ctx = codec.decodeContext(der, offset);
        if(ctx.flags != 0)
            throw new CryptoException(CertStrings.decodeString(""));
        offset += ctx.consumed;
        DecodedBlock dec = codec.decodeInteger(der, offset);
        offset += dec.consumed;
        nextIndex = dec.count + 1;
        return offset - start;
    }

    public int skipOptional(byte[] data, int pos) throws CryptoException {
        // Only returns a byte count to pass over: the first pattern's length if it matches at pos,
        // otherwise the header plus content length of the element there; no field is set.
        if(codec.compareRegion(DerPatterns.firstMarker, 0, data,
           pos, DerPatterns.firstMarker.length) == 0) {
              return DerPatterns.firstMarker.length;
        }
        else {
          DecodedBlock ret = codec.readHeader(data, pos);
          int i = ret.consumed + ret.length;
          return i;
        }

    }

    // The offset advances by the formatted time's length
    public int readValidity(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // The enclosing sequence header is stepped over, then two tag-23 times are read back to
        // back into validFrom and validTo, each passed through formatTime.
        DecodedBlock validity = codec.readHeader(der, offset);
        offset += validity.consumed;
        byte[] rawFrom = readOctets(der, offset);
        validFrom = formatTime(rawFrom);
        offset += 2 + validFrom.length;
        byte[] rawTo = readOctets(der, offset);
        validTo = formatTime(rawTo);
        offset += 2 + validTo.length;
        return offset - start;
    }

    public int parseTbs(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // Fields are read strictly in this order, since each reader starts where the previous one
        // stopped; a CryptoException from any checking reader ends the parse.
        DecodedBlock outerSeq = codec.readHeader(der, offset);
        offset += outerSeq.consumed;
        // Content length of the sequence, compared below with the bytes consumed so far to decide
        // whether optional fields remain.
        int tbsTotalLen = outerSeq.length;
        offset += readIndex(der, offset);
        offset += readRaw(der, offset);
        offset += skipMarker(der, offset);
        offset += readAlgorithm(der, offset);
        offset += readValidity(der, offset);
        offset += readSecondRecord(der, offset);
        offset += readSubjectKey(der, offset);

        // up to three optional tagged fields follow
        if (offset - start < tbsTotalLen)
            offset += skipSubject(der, offset);

        if (offset - start < tbsTotalLen)
            offset += skipSubject(der, offset);

        if (offset - start < tbsTotalLen)
            offset += skipSubject(der, offset);

        return offset - start;
    }

    public int readAlgorithm(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // The value from getType() on the TlvRecord serves as the byte count both for the copy
        // into firstPayload and for the advance, so the copy starts at offset and spans that many
        // bytes.
        firstRecord = new TlvRecord(der, offset);
        int len = firstRecord.getType();
        firstPayload = new byte[len];
        System.arraycopy(der, offset, firstPayload, 0, len);
        offset += firstRecord.getType();
        return offset - start;
    }

    public int readSecondRecord(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // Same as readAlgorithm, storing the record and its bytes in secondRecord and
        // secondPayload.
        secondRecord = new TlvRecord(der, offset);
        int len = secondRecord.getType();
        secondPayload = new byte[len];
        System.arraycopy(der, offset, secondPayload, 0, len);
        offset += secondRecord.getType();
        return offset - start;
    }

    public int readSubjectKey(byte[] der, int offset) throws CryptoException {
        int start = offset;
        // After the sequence header the bytes must equal keyAlgorithmPrefix exactly, or
        // CryptoException is thrown; the bit string that follows becomes publicKeyBits.
        offset += codec.readHeader(der, offset).consumed;
        if(codec.compareRegion(DerPatterns.keyAlgorithmPrefix, 0, der,
           offset, DerPatterns.keyAlgorithmPrefix.length) != 0)
            throw new CryptoException(CertStrings.decodeString(""));
        offset += DerPatterns.keyAlgorithmPrefix.length;
        DecodedBlock dec = codec.decodeBitString(der, offset);
        publicKeyBits = new byte[dec.length];
        System.arraycopy(dec.data, 0, publicKeyBits, 0, dec.length);
        offset += dec.consumed;
        return offset - start;
    }

    public int skipSubject(byte[] data, int pos) throws CryptoException {
        int len = pos;
        // Dispatches on the context tag's flag: 1 fills extra, 2 fills subjectBytes, 3 builds a
        // RecordParser, and any other flag throws; the return counts the tag header too.
        DecodedBlock dec = codec.decodeContext(data, pos);
        pos = pos + dec.consumed;
        if ( dec.flags  == 1 ) {
            int tmp = readRawBlock(data, pos);
            pos = pos + tmp;
          } else {
            if ( dec.flags  == 2) {
              int tmp = readSubject(data, pos);
              pos = pos + tmp;
            } else {
              if ( dec.flags  == 3) {
                this.extension = new RecordParser(data, pos);

                // endOffset of the parser is used as a byte count measured from pos.
                pos = pos + extension.endOffset;
              } else {
                throw new CryptoException(BigKeyParser.decodeText(""));
              }
            }
          }
        int i = pos - len;
        return i;
    }

    // --- Verify (time check) ---

    public int checkValidity() {
        // Each ASCII digit pair becomes a number by subtracting 48, and the year is 2000 plus YY;
        // only year, month and day are compared. validFrom and validTo must already be set, so
        // parse must have run first.
        int fromYear = (validFrom[0] - 48) * 10 + (validFrom[1] - 48) + 2000;
        int fromMonth = (validFrom[2] - 48) * 10 + (validFrom[3] - 48);
        int fromDay = (validFrom[4] - 48) * 10 + (validFrom[5] - 48);

        int toYear = (validTo[0] - 48) * 10 + (validTo[1] - 48) + 2000;
        int toMonth = (validTo[2] - 48) * 10 + (validTo[3] - 48);
        int toDay = (validTo[4] - 48) * 10 + (validTo[5] - 48);

        java.util.Calendar cal = java.util.Calendar.getInstance();
        int curYear = cal.get(java.util.Calendar.YEAR);
        // Calendar months count from zero, hence the added 1.
        int curMonth = cal.get(java.util.Calendar.MONTH) + 1;
        int curDay = cal.get(java.util.Calendar.DAY_OF_MONTH);
        // Both ends are inclusive: 1 when validFrom's date is on or before today and validTo's
        // date is on or after today, otherwise 0.
        if (((curYear > fromYear || (curYear == fromYear &&
           (curMonth > fromMonth || (curMonth == fromMonth &&
           curDay >= fromDay))))) && (curYear < toYear ||
           (curYear == toYear &&
           (curMonth < toMonth || (curMonth == toMonth &&
           curDay <= toDay))))) {
            return 1;
        } else {
            return 0;
        }
    }

    public void parse(byte[] der) throws CryptoException {
        // Steps over the outer sequence header, parses the inner part, then skips one element (or
        // the first pattern) and stores the bit string after it in issuerBytes; readIssuer's count
        // is not used.
        int offset = codec.readHeader(der, 0).consumed + 0;
        offset += parseTbs(der, offset);
        readIssuer(der, offset + skipOptional(der, offset));
    }

    /**
     * Leaves every array null and label empty until parse is called.
     */
    public BaseRecord() {
        super();
    }


    /**
     * Parses der at once; a CryptoException from parse reaches the caller, so no object is
     * returned for bad input.
     */
    public BaseRecord(
        byte[] der
        ) throws CryptoException {
        super();
        parse(der);
    }
}
