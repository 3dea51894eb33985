/*
 * Checks the static parsing rules in PayloadUtils under Robolectric. These are the prefix tests
 * that sort a scanned code into a kind, how mailto and SMTP strings split into fields, how SMS and
 * tel URIs fill a ScanPayload, and how VEVENT dates are normalised. Each test passes literal
 * strings to the helpers. It then compares the returned values, or the fields written into a
 * ScanPayload, with no activity or screen involved.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /**
     * Appends one tag for each predicate that matches, so a code matching two kinds would yield
     * both tags. Asserting a single tag therefore also proves that no other predicate fired, and
     * an empty result means none did.
     */
    private static String kind(String code) {
        return (PayloadUtils.isUrl(code) ? "url " : "") + (PayloadUtils.isMailto(code) ? "mailto " : "")
                + (PayloadUtils.isSmtp(code) ? "smtp " : "") + (PayloadUtils.isSmsUri(code) ? "sms " : "")
                + (PayloadUtils.isVcard(code) ? "vcard " : "") + (PayloadUtils.isTelUri(code) ? "tel " : "")
                + (PayloadUtils.isVevent(code) ? "vevent " : "");
    }

    @Test
    public void codesAreClassifiedByTheirPrefix() {
        assertEquals("url ", kind("https://example.com/x"));
        assertEquals("url ", kind("www.example.com"));
        // A bare http prefix is expected to count as a URL even without a scheme separator.
        assertEquals("url ", kind("httpfoo"));
        // The upper-case MAILTO prefix is expected to pass, so the mailto check ignores case.
        assertEquals("mailto ", kind("MAILTO:a@b.it"));
        assertEquals("smtp ", kind("SMTP:a@b.it:s:b"));
        assertEquals("sms ", kind("smsto:123"));
        assertEquals("vcard ", kind("BEGIN:VCARD\nEND:VCARD"));
        assertEquals("vcard ", kind("MECARD:N:Doe;;"));
        assertEquals("tel ", kind("TEL:123"));
        assertEquals("vevent ", kind("BEGIN:VCALENDAR\nBEGIN:VEVENT\nEND:VEVENT"));
        assertEquals("", kind("plain words"));
        // Lower-case smtp is expected to match nothing, unlike mailto, so the SMTP prefix check is
        // case-sensitive.
        assertEquals("", kind("smtp:a@b.it"));
    }

    @Test
    public void mailtoIsSplitIntoItsDecodedParameters() {
        // The address before the question mark becomes TO, and each query value is
        // percent-decoded, so Two%20words comes back as Two words.
        Map<PayloadUtils.MailParam, String> mail = PayloadUtils.parseMailtoParams("mailto:a@b.it?cc=c@d.it&subject=Two%20words&body=x");
        assertEquals("a@b.it", mail.get(PayloadUtils.MailParam.TO));
        assertEquals("c@d.it", mail.get(PayloadUtils.MailParam.CC));
        assertEquals("Two words", mail.get(PayloadUtils.MailParam.SUBJECT));
        assertEquals("x", mail.get(PayloadUtils.MailParam.BODY));

        // When the path is empty, the TO value is expected to come from the to= parameter instead.
        assertEquals("b@c.it", PayloadUtils.parseMailtoParams("mailto:?to=b@c.it").get(PayloadUtils.MailParam.TO));
        // With no query part only TO is filled, giving a map of size 1.
        assertEquals(1, PayloadUtils.parseMailtoParams("mailto:a@b.it").size());
        // An empty subject= value must not disturb the TO and BODY values around it.
        mail = PayloadUtils.parseMailtoParams("mailto:a@b.it?subject=&body=Hi");
        assertEquals("a@b.it", mail.get(PayloadUtils.MailParam.TO));
        assertEquals("Hi", mail.get(PayloadUtils.MailParam.BODY));

        ScanPayload payload = new ScanPayload();
        // Commas in the path give two TO entries, and the empty to= parameter adds none. A field
        // with no parameter, like cc here, stays null rather than becoming an empty array.
        PayloadUtils.fillEmailFromMailUrl(payload, "mailto:a@b.it,c@d.it?to=&bcc=e@f.it");
        assertArrayEquals(new String[]{"a@b.it", "c@d.it"}, payload.mailTo);
        assertArrayEquals(new String[]{"e@f.it"}, payload.mailBcc);
        assertNull(payload.mailCc);
    }

    @Test
    public void smtpWithSubjectAndBodyBecomesMailto() {
        // With both a subject and a body, the SMTP form is rewritten as a mailto URI with to,
        // subject and body parameters, and spaces are encoded as %20.
        assertEquals("mailto:?to=a@b.it&subject=Hi%20all&body=See%20you", PayloadUtils.smtpToMailto("SMTP:a@b.it:Hi all:See you"));
        // With only a subject the text stays in SMTP form, yet the space in the subject is still
        // encoded.
        assertEquals("SMTP:a@b.it:Hi%20all", PayloadUtils.smtpToMailto("SMTP:a@b.it:Hi all"));
    }

    @Test
    public void smsAndTelAreTakenApart() {
        ScanPayload payload = new ScanPayload();
        // Only the colon after the number splits the fields, so the colon inside 10:30 stays part
        // of the message text.
        PayloadUtils.fillSmsFromUri(payload, "SMSTO:123:See you at 10:30");
        assertEquals("123", payload.smsNumber);
        assertEquals("See you at 10:30", payload.smsText);
        // Refilling the same payload from a URI with no text part is expected to reset smsText to
        // null, not keep the earlier message.
        PayloadUtils.fillSmsFromUri(payload, "SMSTO:456");
        assertEquals("456", payload.smsNumber);
        assertNull(payload.smsText);

        // The number keeps its inner space, and the fill also sets the payload type to PHONE.
        PayloadUtils.fillPhoneFromTel(payload, "tel:+39 06");
        assertEquals(ScanPayload.PayloadType.PHONE, payload.payloadType);
        assertEquals("+39 06", payload.phoneNumber);
    }

    @Test
    public void veventDatesAreNormalised() {
        ScanPayload payload = new ScanPayload();
        // The test expects the escaped comma in DESCRIPTION to be unescaped and a missing LOCATION
        // to stay null. It also expects the date-only DTSTART to gain T000000 and the lower-case t
        // in DTEND to be upper-cased.
        PayloadUtils.fillCalendarFromIcs(payload,
                "BEGIN:VEVENT\nSUMMARY:Party\nDESCRIPTION:A\\, B\nDTSTART:20240102\nDTEND:20240102t235900\nEND:VEVENT");
        assertEquals("Party", payload.eventSummary);
        assertEquals("A, B", payload.eventDescription);
        assertNull(payload.eventLocation);
        assertEquals("20240102T000000", payload.eventStart);
        assertEquals("20240102T235900", payload.eventEnd);
        // A start at midnight is formatted as day/month/year alone, so 20240102T000000 becomes
        // 02/01/2024.
        assertEquals("02/01/2024", PayloadUtils.formatDateTime(payload.eventStart));

        // A dashed date, and a time with only four digits plus a Z suffix, are both expected to
        // become 00000000T000000.
        PayloadUtils.fillCalendarFromIcs(payload, "BEGIN:VEVENT\nDTSTART:2024-01-02\nDTEND:20240102T1000Z\nEND:VEVENT");
        assertEquals("00000000T000000", payload.eventStart);
        assertEquals("00000000T000000", payload.eventEnd);

        // With no DTEND, the end is expected to reset to 00000000T000000 rather than keep the
        // previous event's end.
        PayloadUtils.fillCalendarFromIcs(payload, "BEGIN:VEVENT\nSUMMARY:Call\nDTSTART:20240102\nEND:VEVENT");
        assertEquals("20240102T000000", payload.eventStart);
        assertEquals("00000000T000000", payload.eventEnd);
    }
}
