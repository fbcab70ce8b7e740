/*
 * Extends MessageText with checks on the validTo timestamp, plus getters that store the
 * superclass's derived text values in local fields before returning them. Both expiry methods
 * parse validTo the same way, as two digits each for year, month, day, hour, minute and second,
 * with a prefix string joined to the year. The constructor hands the raw bytes to the superclass
 * and keeps the name argument as the label.
 */
package com.dalleria.mvaccine.crypto;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ValidityRecord extends MessageText {
    private String label;
    private String name;
    private String title;
    private String body;
    private String cachedName;
    private boolean enabled;
    private boolean expired;
    private int expiryState;

    // 1 if the timestamp lies more than 31 days ahead, 0 if within 31 days, -1 if already past.
    public int getExpiryState() {
        String ts = new String(validTo);
        // The two-digit year is joined to the string from RecordCodec.decodeString before parsing.
        // For validTo 251231235959 the fields read year suffix 25, month 12, day 31 and time
        // 23:59:59.
        int year = Integer.parseInt(RecordCodec.decodeString("") + ts.substring(0, 2));
        // Calendar months count from zero, so one is subtracted, and 12 becomes 11 for December.
        int month = Integer.parseInt(ts.substring(2, 4)) - 1;
        int day = Integer.parseInt(ts.substring(4, 6));
        int hour = Integer.parseInt(ts.substring(6, 8));
        int minute = Integer.parseInt(ts.substring(8, 10));
        int second = Integer.parseInt(ts.substring(10, 12));
        GregorianCalendar expiry = new GregorianCalendar(year, month, day);
        expiry.set(Calendar.HOUR_OF_DAY, hour);
        expiry.set(Calendar.MINUTE, minute);
        expiry.set(Calendar.SECOND, second);
        GregorianCalendar now = new GregorianCalendar();
        long diff = expiry.getTimeInMillis() - now.getTimeInMillis();
        if (diff >= 0) {
            // 2678400000 ms is 31 times 86,400,000 ms, and a difference of exactly zero falls in
            // the within-31-days case and yields 0.
            if (diff > 2678400000L) {
                expiryState = 1;
            } else {
                expiryState = 0;
            }
        } else if (diff < 0) {
            expiryState = -1;
        }
        return expiryState;
    }

    public String getCachedName() {
        // Each call recomputes the value from the superclass and overwrites the cached field, and
        // the title and body getters do the same.
        cachedName = super.getFormattedTime();
        return cachedName;
    }

    @Override
    public String detectType() throws CryptoException {
        name = super.detectType();
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isExpired() {
        String ts = new String(validTo);
        // The year prefix here comes from BigKeyParser.decodeText, a different source from the one
        // getExpiryState uses.
        String prefix = BigKeyParser.decodeText("");
        int year = Integer.parseInt(prefix + ts.substring(0, 2));
        int month = Integer.parseInt(ts.substring(2, 4)) - 1;
        int day = Integer.parseInt(ts.substring(4, 6));
        int hour = Integer.parseInt(ts.substring(6, 8));
        int minute = Integer.parseInt(ts.substring(8, 10));
        int second = Integer.parseInt(ts.substring(10, 12));
        GregorianCalendar cal = new GregorianCalendar(year, month, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        GregorianCalendar now = new GregorianCalendar();
        // The after check is strict, so a timestamp equal to the current moment counts as expired.
        expired = !cal.after(now);
        return expired;
    }

    public String getTitle() throws UnsupportedEncodingException {
        title = super.getText();
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getBody() throws UnsupportedEncodingException {
        body = super.getTrimmedString();
        return body;
    }

    /**
     * The name argument is stored as the label, apart from the name field that detectType fills.
     */
    public ValidityRecord(byte[] b, String name) throws CryptoException {
        super(b);
        label = name;
    }
}
