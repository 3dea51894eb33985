/*
 * Holds the fields of a scanned code in one object that is shared across scans, so a multi-part
 * code can be built up chunk by chunk. Text is added through appendPayload and read back whole
 * through getPayload. reset empties that text, sets the type to UNASSIGNED and the counters to -1,
 * while each clear method nulls only its own group of fields.
 */
package com.dalrivia.snap_share_qr;

import java.util.HashMap;
import java.util.Map;

public class ScanPayload {

    public enum PayloadType { UNASSIGNED, QRONE, EMAIL, WEB, SMS, TEXT, VCARD, MECARD, CALENDAR, PHONE };
    /**
     * Display label for each type, filled once in the static block; QRONE is shown as "QRCustom".
     */
    public static Map<PayloadType, String> typeLabels = new HashMap<PayloadType, String>();

    /**
     * Text gathered from all chunks so far; reset empties it in place.
     */
    private StringBuilder payloadBuilder = new StringBuilder();

    public Double latitude;
    public Double longitude;
    public String emails;
    public String[] emailList;
    public String emailsCc;
    public String[] emailsCcList;
    public String decodedMessage;
    public String headerType;
    public String model;
    public String serialNumber;

    public Long timestamp;
    public String address;
    public String note;

    /**
     * Chunk index, chunk count and sequence id of a multi-part code; each is -1 after reset.
     */
    public int lastScan;
    public int sequenceId;
    public int totalScans;

    public PayloadType payloadType = PayloadType.UNASSIGNED;

    public String phoneNumber;

    public String eventSummary;
    public String eventDescription;
    public String eventLocation;
    public String eventStart;
    public String eventEnd;

    public String plainText;

    public String smsNumber;
    public String smsText;


    static {
        typeLabels.put(PayloadType.UNASSIGNED, "UNASSIGNED");
        typeLabels.put(PayloadType.QRONE, "QRCustom");
        typeLabels.put(PayloadType.EMAIL, "E-Mail");
        typeLabels.put(PayloadType.WEB, "URL");
        typeLabels.put(PayloadType.SMS, "SMS");
        typeLabels.put(PayloadType.TEXT, "TEXT");
        typeLabels.put(PayloadType.VCARD, "VCARD");
        typeLabels.put(PayloadType.MECARD, "MECARD");
        typeLabels.put(PayloadType.CALENDAR, "CALENDAR");
        typeLabels.put(PayloadType.PHONE, "PHONE");
    }

    public void appendPayload(String data) {
        payloadBuilder.append(data);
    }

    /**
     * True only for a multi-part code whose latest chunk index equals the chunk count, such as
     * chunk 3 of 3; after reset both are -1, but the type check keeps the result false.
     */
    public boolean isComplete() {
        return payloadType == PayloadType.QRONE && lastScan == totalScans;
    }

    /**
     * Clears only the gathered text, the type and the counters; decoded text, location, email and
     * other fields keep their values until overwritten or nulled by their own clear method.
     */
    public void reset() {
        if (payloadBuilder != null) {
            payloadBuilder.setLength(0);
        }
        else {
            payloadBuilder = new StringBuilder();
        }

        this.payloadType = PayloadType.UNASSIGNED;
        this.lastScan = -1;
        this.totalScans = -1;
        this.sequenceId = -1;
    }
    public String[] mailTo;
    public String[] mailCc;
    public String[] mailBcc;
    public String mailSubject;
    public String mailBody;

    public void clearMailFields() {
        this.mailTo = null;
        this.mailCc = null;
        this.mailBcc = null;
        this.mailSubject = null;
        this.mailBody = null;
    }

    public String url;

    public void clearUrl() {
        this.url = null;
    }

    public String vcardText;

    public void clearVcardText() {
        this.vcardText = null;
    }

    public void clearPhoneNumber() {
        this.phoneNumber = null;
    }

    public void clearEventFields() {
        this.eventSummary = null;
        this.eventDescription = null;
        this.eventLocation = null;
        this.eventStart = null;
        this.eventEnd = null;
    }

    public void clearSmsFields() {
        this.smsNumber = null;
        this.smsText = null;
    }

    public String getPayload() {
        return payloadBuilder.toString();
    }
}
