/*
 * Detects which kind of content a scanned barcode string holds, fills the matching fields of a
 * ScanPayload, stores and reloads payloads as rows through MainContentProvider, and starts the
 * platform intent that acts on each kind. For the QRONE kind, the JSON body in decodedMessage is
 * turned into rows by parseMailRows, and those rows feed two things: an HTML mail text built from
 * an asset template, and an attachment file in the app's private files dir. The attachment is
 * either base64-decoded bytes or a spreadsheet XML document. insertScanRecord has to run before
 * the attachment is written, because it sets timestamp to the new row id and derives the
 * attachment name in note from it. Two static SimpleDateFormat instances are shared by every
 * caller, and setReadableLocale replaces the readable one.
 */
package com.dalrivia.snap_share_qr;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.Xml;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrivia.snap_share_qr.contentprovider.MainContentProvider;
import com.dalrivia.snap_share_qr.a.DataKeys;
import com.dalrivia.snap_share_qr.a.HistoryEntry;
import com.dalrivia.snap_share_qr.b.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class PayloadUtils {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "Utils";
    private static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy/MM/dd HH.mm.ss.SSS", Locale.ITALY);
    /**
     * Kept apart from the formatter so setReadableLocale can rebuild it with the same pattern in
     * another locale, giving text such as "Mon 14 Jul 22:00:00" in English.
     */
    private static String readableDatePattern = "EEE d MMM HH:mm:ss";
    /**
     * Starts as English and is replaced whenever setReadableLocale runs; formatReadable always
     * uses whatever instance is current.
     */
    private static SimpleDateFormat    readableFormat        = new SimpleDateFormat(readableDatePattern, Locale.ENGLISH);


    /** Trova il valore di una riga (utile per .ics, .vcard)
     *
     * @param content uno qualsiasi di questi csontenuti:
     *
     * <br>
     * BEGIN:VEVENT<br>
     * DTSTART:20140714T220000Z<br>
     * DTEND:20140714T230000Z<br>
     * SUMMARY:Test event<br>
     * LOCATION:Venue X<br>
     * GEO:48.852991;2.391439<br>
     * DESCRIPTION:Who: Event group<br>
     * UID:123456-DEMO@domain.com<br>
     * LAST-MODIFIED:20140711T230606<br>
     * BEGIN:VALARM<br>
     * TRIGGER:-P0DT0H30M0S<br>
     * ACTION:DISPLAY<br>
     * DESCRIPTION:Reminder<br>
     * END:VALARM<br>
     * END:VEVENT<br>
     *
     * <br>
     * BEGIN:VCARD<br>
     * VERSION:2.1<br>
     * REV:2009-11-17T14:05:00Z<br>
     * END:VCARD<br>
     *
     * @param key  DTSTART: / DTEND: / ...
     *
     * @return the value of this identifier (ex. for DTSTART: --> 20140714T220000Z)
     * */
    public static String findLineValue(String content, String key) {
        // The key is searched with a newline in front, so a key on the very first line of content
        // is never found. Only the first match counts: in the VEVENT sample, "DESCRIPTION:" gives
        // "Who: Event group", not the VALARM "Reminder".
        String toFind = "\n" + key ;
        String result = null;
        // Without this, a CRLF file would still match on "\n" + key, but the value would keep a
        // trailing "\r" because it is cut at "\n".
        content = content.replace("\r\n","\n");
        int offset = content.indexOf(toFind);
        if (offset==-1) result = null;
        else {
            // The value runs from just after the key up to the next newline, or to the end of the
            // text when the key is on the last line. For example, "\nSUMMARY:Test
            // event\nLOCATION:..." gives "Test event".
            result = content.substring(offset + toFind.length());
            if (result.indexOf("\n")!=-1)
                result = result.substring(0,result.indexOf("\n"));
        }
        return result;
    }

    /**
     * Lets callers chain String methods on optional fields, as fillCalendarFromIcs does with the
     * event dates.
     */
    public static String nullToEmpty(String str) {
        if (str==null) return "" ;
        else return str;
    }

    /**
     * Skips null and whitespace-only entries and trims the ones it keeps. Returns null, not "",
     * when the list is null or nothing is kept. For example, [" a ", "", null, "b"] with ", "
     * gives "a, b".
     */
    public static String joinNonBlank(List<String> stringList, String separatore) {
        if (stringList == null) return null;
        int count = 0;
        StringBuffer bld = new StringBuffer();
        for (String val : stringList) {
            if (isNotBlank(val)) {
                // count counts kept entries, not positions, so blanks at the front never produce a
                // leading separator.
                if (count>0) bld.append(separatore);
                bld.append(val.trim());
                count++;
            }
        }
        if (count>0) return bld.toString();
        else return null;
    }

    public static String joinNonBlank(String[] stringList, String separatore) {
        // Checked here because Arrays.asList would throw on a null array.
        if (stringList==null) return null ;
        return joinNonBlank(Arrays.asList(stringList), separatore);
    }

    /**
     * False for both a null array and a zero-length one.
     */
    public static boolean hasElements(String[] arrayAddresses) {
        if (arrayAddresses==null) return false ;
        else if (arrayAddresses.length==0) return false ;
        else return true;
    }

    public static final boolean isValidEmail(CharSequence target) {
        // The whole sequence must match the platform's EMAIL_ADDRESS pattern. A null returns false
        // instead of throwing from matcher.
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Stores a payload as a new row and returns its URI. The numeric last path segment becomes
     * payload.timestamp. For QRONE, a second write then stores the attachment file name, which can
     * only be built once that id is known.
     */
    public static Uri insertScanRecord(Context context, ScanPayload payload) {
        // Crea un nuovo map con i valori, dove le colonne identificano i nomi.
        ContentValues values = new ContentValues();
        values.put(DataKeys.DATA, nowTimestamp());
        // The label comes from ScanPayload.typeLabels. For QRONE it is overwritten below with
        // headerType, so a stored TYPE such as "counter-A" is still mapped back to QRONE by
        // parsePayloadType and read again as headerType by loadPayloadById.
        values.put(DataKeys.TYPE, ScanPayload.typeLabels.get(payload.payloadType));

        // Only the columns of the current type are filled. Any type without a case here is stored
        // with only DATA and TYPE.
        switch (payload.payloadType) {
            case QRONE:
                values.put( DataKeys.ADDRESS_MAIL_TO, payload.emails);
                values.put( DataKeys.ADDRESS_MAIL_CC, payload.emailsCc);
                values.put( DataKeys.MODEL, payload.model);
                values.put( DataKeys.SERIAL_NUMBER, payload.serialNumber);
                values.put( DataKeys.TYPE, payload.headerType);
                values.put( DataKeys.RAW_TEXT, payload.decodedMessage);
                values.put( DataKeys.LATITUDE, payload.latitude);
                values.put( DataKeys.LONGITUDE, payload.longitude);
                values.put( DataKeys.ADDRESS, payload.address);
                break;
            case EMAIL:
                values.put( DataKeys.ADDRESS_MAIL_TO, joinWithComma(payload.mailTo));
                values.put( DataKeys.ADDRESS_MAIL_CC, joinWithComma(payload.mailCc));
                values.put( DataKeys.ADDRESS_MAIL_BCC, joinWithComma(payload.mailBcc));
                values.put( DataKeys.MAIL_SUBJECT, payload.mailSubject);
                values.put( DataKeys.MAIL_TEXT, payload.mailBody);
                break;
            case WEB:
                values.put( DataKeys.ADDRESS_URL, payload.url);
                break;
            case SMS:
                values.put( DataKeys.SMS_NUMBER, payload.smsNumber);
                values.put( DataKeys.SMS_TEXT, payload.smsText);
                break;
            case VCARD:
                values.put( DataKeys.TEXT, payload.vcardText);
                break;
            case CALENDAR:
                values.put( DataKeys.CALENDAR_DESCRIPTION, payload.eventDescription);
                values.put( DataKeys.CALENDAR_SUMMARY, payload.eventSummary);
                values.put( DataKeys.CALENDAR_LOCATION, payload.eventLocation);
                values.put( DataKeys.CALENDAR_DTSTART, payload.eventStart);
                values.put( DataKeys.CALENDAR_DTEND, payload.eventEnd);
                break;
            case PHONE:
                values.put( DataKeys.PHONE_NUMBER, payload.phoneNumber);
                break;
            case TEXT:
                values.put( DataKeys.TEXT, payload.plainText);
                break;
        }
        // The next lines rely on the provider returning a non-null URI whose last segment is the
        // numeric row id; otherwise they throw.
        Uri newUri = context.getContentResolver().insert(
                MainContentProvider.contentUri,    // il contentProvider
                values                       // la riga del db da inserire
        );
        String contentPath = newUri.getLastPathSegment();
        // This field holds the row id, for example 42 for a URI ending in "/42". buildFileName
        // reads it.
        payload.timestamp = Long.parseLong(contentPath);
        if (payload.payloadType == ScanPayload.PayloadType.QRONE) {
            // With headerType "counter-A" and id 42, this gives "counter-A_42.xml".
            payload.note = buildFileName(payload);
            // Cleared so the update writes only the attachment column and leaves the rest of the
            // row as inserted.
            values.clear();
            values.put( DataKeys.ATTACHMENT_FILE_NAME, payload.note);
            // The id is bound as an argument rather than written into the where text.
            String where = "_id = ?";
            String[] filterValues = { contentPath };
            int res = context.getContentResolver().update(
                    MainContentProvider.contentUri,    // il contentProvider
                    values,
                    where, filterValues);
            // res is the count of rows updated, 1 when the id was found.
            Log.d(TAG, "scanPayload.qroFileName " + payload.note+" saved in record "+contentPath+": "+res);

        }
        return newUri;
    }

    // selezione "nome = ?" per ogni parametro della query, con i valori come argomenti
    public static HistoryEntry buildSelection(Uri uri) {
        // For "?type=SMS&_id=3" the text becomes "type = ? and _id = ?" and the items become
        // {"SMS","3"}, in the same order. A URI with no query gives empty text and no items.
        HistoryEntry selection = new HistoryEntry();
        Set<String> names = getQueryParameterNames(uri);
        StringBuffer bld = new StringBuffer();
        List<String> args = new ArrayList<String>();
        int count = 0;
        for (String name : names) {
            // getQueryParameter returns the decoded first value, so with "a=1&a=2" the name
            // appears once and only "1" is bound.
            args.add(uri.getQueryParameter(name));
            if (count>0) bld.append(" and ");
            bld.append(String.format("%s = ?", name));
            count++;
        }
        selection.setText(bld.toString());
        selection.setItems(args.toArray(new String[0]));
        return selection;
    }

    // nomi dei parametri della query, nell'ordine in cui compaiono
    private static Set<String> getQueryParameterNames(Uri uri) {
        // Opaque URIs such as "mailto:x" have no hierarchical query, so they are rejected.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        // The raw query is scanned, and each name is decoded separately, so an encoded "&" or "="
        // inside a name does not split it. For example, "a=1&b&c=%20" gives {"a","b","c"}.
        String query = uri.getEncodedQuery();
        if (query == null) return Collections.emptySet();
        // A LinkedHashSet keeps first-seen order and drops repeated names.
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        // Because this is a do-while, an empty query string still runs once and adds one empty
        // name.
        do {
            int end = query.indexOf('&', start);
            if (end == -1) end = query.length();
            int separator = query.indexOf('=', start);
            // An "=" found beyond this segment belongs to a later parameter, so a bare name such
            // as "b" in "b&c=1" takes its whole segment.
            if (separator > end || separator == -1) separator = end;
            names.add(Uri.decode(query.substring(start, separator)));
            // A trailing "&" ends the loop without adding an empty name: with "a=1&", start
            // becomes 4, which equals the length.
            start = end + 1;
        } while (start < query.length());
        return Collections.unmodifiableSet(names);
    }

    public static void vibrate(Context ctx, int duration) {
        // Duration is in milliseconds; the platform requires the VIBRATE permission for this call.
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    public static String joinWithComma(String[] recipients) {
        // A null array gives ""; an array of only blanks gives null through joinNonBlank.
        if (recipients==null) return "" ;
        else return joinNonBlank(recipients, ", ");
    }

    public static String[] splitAddresses(String to) {
        String[] indirizziTo = new String[0] ;
        if (to==null) return  indirizziTo;
        else return splitTrimmed(to, ", ");
    }

    public static boolean deleteFile(Context ctx, String noteFilename) {
        // Names are resolved inside the app's private files dir, the same place openFileOutput
        // writes.
        File fileDir = ctx.getFilesDir();
        boolean result  ;

        if (noteFilename!=null) {
            File file = new File(fileDir,noteFilename);
            // Returns false when the file is absent or cannot be deleted; a null name also returns
            // false.
            result = file.delete();
        } else result = false;
        return result;
    }

    /**
     * Returns how many entries were actually deleted. A non-empty subdirectory fails File.delete
     * and is not counted.
     */
    public static int deleteFilesDir(Context ctx) {
        int deleted = 0 ;
        File directory = ctx.getFilesDir();
        File[] files = directory.listFiles();
        for (int i = 0 ; i< files.length; i++) {
            if (files[i].delete()) deleted++;
        }
        return deleted;
    }

    public static boolean deletePayloadFile( Context ctx, Long id) {
        // Loads the row only to learn the attachment name kept in note. When note is null, nothing
        // is deleted and the result is false.
        ScanPayload scanPayload = loadPayloadById(ctx, id);
        String noteFilename = scanPayload.note;
        return deleteFile(ctx,noteFilename);
    }

    public static int getStringResId(Context ctx, String nomeStringa) {
        // Looks up a string resource by name at runtime; the platform returns 0 when no such
        // resource exists.
        int resID = ctx.getResources().getIdentifier(nomeStringa, "string", ctx.getPackageName());
        return resID;
    }

    public static boolean isNotBlank(String input) {
        boolean result ;
        // trim removes every character up to U+0020, so "  \t" counts as blank.
        if (input != null && input.trim().length()>0) {
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    /**
     * returns the value of the specified field (of the cursor)
     * @param query the cursor
     * @param field the field name
     * @return the field value
     */
    public static String getSafeString(Cursor query, String field){
        try{
            // The catch only logs. The IllegalArgumentException for an unknown column still
            // reaches the caller.
            int columnIndex = query.getColumnIndexOrThrow(field);
            return query.getString(columnIndex);
        } catch ( IllegalArgumentException iae) {
            Log.e(TAG, "getSafeString, iae: "+iae.getMessage(), iae);
            throw iae;
        }
    }

    /**
     * returns the value of the specified field (of the cursor)
     * @param query the cursor
     * @param field the field name
     * @return the field value
     */
    public static long getSafeLong(Cursor query, String field){
        try{
            // As with getSafeString, an unknown column is logged and the exception is rethrown.
            int columnIndex = query.getColumnIndexOrThrow(field);
            return query.getLong(columnIndex);
        } catch ( IllegalArgumentException iae) {
            Log.e(TAG, "getSafeLong, iae: "+iae.getMessage(), iae);
            throw iae;
        }
    }

    private static String substringDatePart(String fullValue, int start, int end) {
        // Pads input the same way parseDatePart does. A date-only value gets a midnight time, so
        // "20140714" becomes "20140714T000000" and the slice (6,8) gives "14". Input shorter than
        // eight characters is followed by a zero template before slicing.
        String fullDate;
        if (fullValue.length()<8) fullDate = fullValue+"00000000T000000" ;
        else fullDate = fullValue;
        if (fullDate.length()==8) fullDate += "T000000";
        String result = "" ;
        try {
            result = fullDate.substring(start,end);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Plays the default notification sound on the alarm stream, and only when that stream's volume
     * is above zero. Failures while setting the source or preparing are only printed.
     */
    public static void playDefaultRingtone(Context ctx) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(ctx, notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // The sound is routed to the alarm stream. At volume zero nothing would be heard, so the
        // player is released at once.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mp.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Releasing on completion frees the player after playback, since no other reference to
            // it is kept.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } else mp.release();
    }

    public static String smtpToMailto(String content) {
        String result = "";
        String workContent = content;
        int colonCount = workContent.split("\\:", -1).length - 1;
        if (colonCount == 3) {
            String mailtoContent = workContent.replace("SMTP:", "mailto:");
            // Both prefixes are removed so workContent holds only the three fields separated by
            // two colons.
            workContent = mailtoContent.replace("mailto:", "") ;
            String to = "", subject = "", body = "";
            int indSubject = workContent.indexOf(":") + 1;
            int indBody = workContent.lastIndexOf(":") + 1;
            if (indSubject == -1) {
                workContent = mailtoContent + "?subject=&body=";
            } else {
                if (indBody != -1) {
                    subject = workContent.substring(indSubject, indBody - 1);
                    body = workContent.substring(indBody);
                    to = workContent.substring(0, indSubject - 1);
                } else {
                    subject = workContent.substring(indSubject);
                    to = workContent.substring(0, indSubject - 1);
                }
                // Each part is trimmed, so spaces around the colons are dropped before encoding.
                workContent = "mailto:?to=" + to.trim() + "&subject=" + subject.trim() + "&body=" + body.trim();
            }
        }
        // Only spaces are percent-encoded; every other character is kept as it is.
        result = workContent.replace(" ", "%20");
        return result;
    }

    public static boolean isSmtp(String barcodeString) {
        // Case-sensitive: only the upper-case prefix matches.
        return barcodeString.startsWith("SMTP:");
    }

    public static void fillVcardFromText(ScanPayload scanPayload, String text) {
        // Nothing is parsed; the whole raw text is stored, and openPayload writes it to a file as
        // is.
        scanPayload.clearVcardText();      // pulizia

        // riempe i campi
        scanPayload.payloadType = ScanPayload.PayloadType.VCARD;
        scanPayload.vcardText = text;
    }

    public static boolean isVcard(String barcodeString) {
        boolean result = false;
        // A MECARD string also counts as a vCard here; isMecard tells the two apart.
        if (barcodeString.startsWith("BEGIN:VCARD")) {
            result = true;
        } else if (barcodeString.startsWith("MECARD:")) {
            result = true;
        }
        return result;
    }

    public static boolean isMecard(String barcodeString) {
        return barcodeString.startsWith("MECARD:");
    }

    public static boolean isVevent(String content) {
        // The marker may appear anywhere, so content that wraps the event in another block before
        // "BEGIN:VEVENT" still matches.
        boolean result=content.indexOf("BEGIN:VEVENT")!=-1;
        return result;
    }

    /**
     * Each property is taken from its first matching line. Both dates end up either as
     * 15-character "yyyyMMddTHHmmss" text or as the zero value "00000000T000000", which toMillis,
     * formatDateTime and openPayload depend on.
     */
    public static void fillCalendarFromIcs(ScanPayload scanPayload, String scanContentsAsString) {
        scanPayload.clearEventFields();      // pulizia

        // riempe i campi
        scanPayload.payloadType = ScanPayload.PayloadType.CALENDAR;

        scanPayload.eventSummary = PayloadUtils.findLineValue(scanContentsAsString, "SUMMARY:");
        scanPayload.eventDescription = PayloadUtils.findLineValue(scanContentsAsString, "DESCRIPTION:");
        // Removes every backslash, so an escaped "Who\, me" becomes "Who, me".
        if (scanPayload.eventDescription!=null) scanPayload.eventDescription = scanPayload.eventDescription.replaceAll("[\\\\]","");

        scanPayload.eventLocation = PayloadUtils.findLineValue(scanContentsAsString, "LOCATION:");
        scanPayload.eventStart = PayloadUtils.findLineValue(scanContentsAsString, "DTSTART:");
        // A missing DTSTART becomes "" through nullToEmpty, and a lower-case "t" separator is made
        // upper case.
        scanPayload.eventStart = nullToEmpty(scanPayload.eventStart).replace("t","T");
        // A date-only value gets midnight, for example "20140714" becomes "20140714T000000";
        // openPayload treats midnight on both ends as an all-day event.
        if (scanPayload.eventStart.length()==8)
            scanPayload.eventStart = scanPayload.eventStart + "T000000";
        // Any other shape, for example "20140714T2200", is replaced by the zero value. This
        // ensures substring(9) and the slices up to 15 never go out of range later.
        if (scanPayload.eventStart.length()!=15 || !scanPayload.eventStart.substring(8,9).equals("T"))
            scanPayload.eventStart = "00000000T000000";
        scanPayload.eventEnd = PayloadUtils.findLineValue(scanContentsAsString, "DTEND:");
        // The end date follows the same normalisation as the start date.
        scanPayload.eventEnd = nullToEmpty(scanPayload.eventEnd).replace("t","T");
        if (scanPayload.eventEnd.length()==8)
            scanPayload.eventEnd = scanPayload.eventEnd + "T000000";
        if (scanPayload.eventEnd.length()!=15 || !scanPayload.eventEnd.substring(8,9).equals("T"))
            scanPayload.eventEnd = "00000000T000000";
    }

    public static String buildFileName(ScanPayload scanPayload) {
        // Uses the row id in timestamp, so it must run after insertScanRecord has set it. With id
        // 42: "binary" gives "application_42.dat", "counter-A" gives "counter-A_42.xml", and any
        // other header, null included, gives "error-list_42.xml".
        String fileName;
        if ("binary".equals(scanPayload.headerType))
            fileName = "application_"+scanPayload.timestamp+".dat";
        else {
            String prefix;
            if ("counter-A".equals(scanPayload.headerType))
                prefix = "counter-A_";
            else
                prefix = "error-list_";
            fileName = prefix+scanPayload.timestamp+".xml";
        }
        return fileName;
    }

    public static void fillSmsFromUri(ScanPayload scanPayload, String smsToUri) {
        scanPayload.clearSmsFields();      // pulizia

        // riempe i campi
        scanPayload.payloadType = ScanPayload.PayloadType.SMS;
        // The limit of 3 keeps colons inside the body. For example, "SMSTO:+391234:See you at
        // 10:30" gives number "+391234" and text "See you at 10:30". Missing parts leave the
        // fields as cleared.
        String[] parts = smsToUri.trim().split(":", 3);
        if (parts.length>=2) scanPayload.smsNumber = parts[1];    // numero
        if (parts.length>=3) scanPayload.smsText = parts[2];    // body
    }

    public static boolean isSmsUri(String barcodeString) {
        // Only the all-upper and all-lower prefixes match, so "SmsTo:" is not recognised.
        return barcodeString.startsWith("SMSTO:") || barcodeString.startsWith("smsto:");
    }

    public static String formatTimestamp(Date date) {
        // Produces the same text stored in the DATA column; parseTimestamp reverses it.
        return fileTimestampFormat.format(date);
    }

    /**
     * Divide una stringa in sotto stringhe separate dal delimitatore.
     * Se "text" è vuoto oppure null, ritorna un'array vuoto (lungo zero).
     * Se "text" non è vuoto, toglie gli spazi iniziali e finali del testo
     * e lo splitta nelle sottostringhe dato il delimitatore (una regex).
     *
     * @param text            il testo da splittare
     * @param delimiter    il delimitatore
     * @return  array di sottostringhe
     */
    public static String[] splitTrimmed(String text, String delimiter) {
        // The delimiter is a regex, and String.split drops trailing empty pieces, so "a,b," with
        // "," gives {"a","b"}. Only the whole text is trimmed, not each piece: "a, b" with ","
        // gives {"a"," b"}.
        String[] emptyAddress = new String[0] ;
        return isNotBlank(text) ? text.trim().split(delimiter) : emptyAddress ;
    }

    public static String getStringById(Context ctx, int stringResId) {
        String result = "" ;
        // The platform throws Resources.NotFoundException for an unknown id.
        result = ctx.getResources().getString(stringResId);
        return result;
    }

    public static String getAppVersion(Context ctx) {
        String version = "" ;
        try {
            // Concatenating onto "" turns a null versionName into the text "null".
            version += ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Only a missing package is caught; the result is then "Unknown".
            version += "Unknown";
        }
        return version;
    }

    /**
     * Reads an asset in one call into a buffer sized by available(). Any exception is logged and
     * the method returns null, so callers must handle a null buffer.
     */
    public static byte[] readAsset(Context ctx, String filename) {
        AssetManager asset = ctx.getAssets();
        byte[] buffer = null;
        InputStream stream = null;
        try {
            stream = asset.open(filename);
            int size = stream.available();
            buffer = new byte[size];
            stream.read(buffer);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            buffer = null;
        } finally {
            try {
                // Closed in finally, so the stream is released on both the success and the failure
                // paths.
                if( stream!=null) stream.close();
            }catch(IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return buffer;
    }

    public static boolean isUrl(String payload) {
        // Any text starting with "http" is accepted even when the pattern fails.
        boolean result = payload.startsWith("http");
        // Accepts an optional ftp, http or https scheme followed by at least two dot-separated
        // alphanumeric labels. So "example.com/page" is accepted and "hello world" is not. The
        // pattern is compiled again on every call.
        Pattern pattern = Pattern.compile("^((ftp|http|https):\\/\\/)?([a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+.*)$");
        Matcher matchert = pattern.matcher(payload);
        boolean isHttpUrl = matchert.find();
        if(isHttpUrl) {
            result = true;
        }
        return result;
    }

    public static void fillWebFromUrl(ScanPayload scanPayload, String urlAddress) {
        scanPayload.clearUrl();      // pulizia

        // riempe i campi
        scanPayload.payloadType = ScanPayload.PayloadType.WEB;
        scanPayload.url = urlAddress;
    }

    public static void fillPhoneFromTel(ScanPayload scanPayload, String barcodeString) {
        scanPayload.clearPhoneNumber();      // pulizia

        // riempe i campi
        scanPayload.payloadType = ScanPayload.PayloadType.PHONE;
        // Both "tel:" and "TEL:" are four characters long, so cutting that length works for either
        // case. For example, "tel:+39021234" gives "+39021234".
        scanPayload.phoneNumber = barcodeString.substring("TEL:".length(), barcodeString.length());
    }

    public static boolean isTelUri(String barcodeString) {
        boolean result = false;
        // Only the all-lower and all-upper prefixes match.
        if (barcodeString.startsWith("tel:")) {
            result = true;
        } else if (barcodeString.startsWith("TEL:")) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the intent for the payload kind. VCARD, SMS and WEB start their own activity and
     * return early. QRONE, EMAIL, CALENDAR and PHONE break to the shared startActivity at the end.
     * A null payload, a CALENDAR without a summary, or any other type does nothing.
     */
    public static void openPayload(Context ctx, ScanPayload scanPayload) {
        if (scanPayload == null) return;
        Intent i;

        switch (scanPayload.payloadType) {
            case QRONE:

                // The recipient arrays come from loadPayloadById; the subject is the resource text
                // followed by the header type in brackets.
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(android.content.Intent.EXTRA_EMAIL, scanPayload.emailList);
                i.putExtra(android.content.Intent.EXTRA_CC, scanPayload.emailsCcList);
                String subject = ctx.getString(R.string.subject_qrone_mail)+" ("+scanPayload.headerType+")";
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                String htmlString = buildMailHtml(ctx, scanPayload);
                CharSequence htmlMailText;
                // The two-argument fromHtml exists from API 24; older releases use the
                // one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) { // dalla versione 7
                    htmlMailText = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    htmlMailText = Html.fromHtml(htmlString);
                }
                // toString drops the markup, so the text extra carries plain text rendered from
                // the template.
                i.putExtra(android.content.Intent.EXTRA_TEXT, htmlMailText.toString());

                // il file e' l'allegato
                Uri xmlEncoded = writeAttachmentFile(ctx, scanPayload);
                if (xmlEncoded !=null ) {
                    i.putExtra(android.content.Intent.EXTRA_STREAM,xmlEncoded);
                    // The message/rfc822 type limits the chooser to mail apps.
                    i.setType("message/rfc822");
                }
                else {
                    Log.e(TAG, "file not found for id "+scanPayload.timestamp);
                    i.setType("message/rfc822");
                }
                break;
            case EMAIL:
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(android.content.Intent.EXTRA_EMAIL,  scanPayload.mailTo);
                i.putExtra(android.content.Intent.EXTRA_CC,     scanPayload.mailCc);
                i.putExtra(android.content.Intent.EXTRA_BCC,    scanPayload.mailBcc);

                i.putExtra(android.content.Intent.EXTRA_SUBJECT, scanPayload.mailSubject);
                i.putExtra(android.content.Intent.EXTRA_TEXT, scanPayload.mailBody);

                i.setType("message/rfc822");
                break;
            case VCARD:
                i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                try {
                    deleteFile(ctx, "temp.vcf");
                    // Writes the card text to a fixed private file and opens it for viewing as
                    // text/x-vcard. Any failure, including no app to handle it, is only printed.
                    FileOutputStream fOut = ctx.openFileOutput("temp.vcf", Context.MODE_WORLD_READABLE);

                    fOut.write(scanPayload.vcardText.getBytes());
                    fOut.flush();
                    fOut.close();
                    i.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/" + "../.." + ctx.getFilesDir() + "/temp.vcf")), "text/x-vcard");
                    ctx.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case CALENDAR:
                // Without a summary no editor is opened.
                if (!nullToEmpty(scanPayload.eventSummary).equals("")){
                    i = new Intent(Intent.ACTION_EDIT);
                    i.setType("vnd.android.cursor.item/event");
                    i.putExtra(Events.TITLE, scanPayload.eventSummary);
                    i.putExtra("location", scanPayload.eventLocation);
                    i.putExtra(Events.DESCRIPTION, scanPayload.eventDescription);

                    if (!scanPayload.eventStart.equals("") && !scanPayload.eventStart.equals("")) {
                        // Both times come from toMillis on the normalised strings. When both ends
                        // are at midnight, the event is marked all-day; for example,
                        // "20140714T000000" to "20140715T000000" is all-day.
                        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, PayloadUtils.toMillis(scanPayload.eventStart));
                        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, PayloadUtils.toMillis(scanPayload.eventEnd));
                        if ( scanPayload.eventStart.substring(9).equals("000000") && scanPayload.eventEnd.substring(9).equals("000000")) {
                            i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                        }
                    }
                } else
                    return;
                break;
            case SMS:
                // The number goes into the smsto URI, and the text goes into the "sms_body" extra
                // read by messaging apps.
                Uri uri = Uri.parse("smsto:"+scanPayload.smsNumber);
                i = new Intent(Intent.ACTION_SENDTO,uri);
                i.putExtra("sms_body",scanPayload.smsText);
                ctx.startActivity(i);
                return;
            case WEB:
                String urlAddress = scanPayload.url;
                if (!urlAddress.startsWith("http://") && !urlAddress.startsWith("https://") && !urlAddress.startsWith("ftp://"))
                    urlAddress = "http://" + urlAddress;
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlAddress));
                try {
                    ctx.startActivity(openUrlIntent);
                } catch (Exception e)  {
                    Toast.makeText(ctx, "Not a valid url", Toast.LENGTH_SHORT).show();
                }
                return;
            case PHONE:
                uri = Uri.parse("tel:" + scanPayload.phoneNumber);
                // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
                i = new Intent(Intent.ACTION_DIAL, uri);
                break;
            default:
                return;
        }
        ctx.startActivity(i);
    }

    /**
     * crea il testo html della mail usando il template html
     */
    public static String buildMailHtml(Context ctx, ScanPayload scanPayload) {
        // Renders the asset template line by line. Marker lines switch the type-specific sections
        // on and off, a block between row markers is repeated once per parsed row, and other lines
        // get the payload values. Blank lines are dropped, kept lines are trimmed, and each output
        // line ends with "\n".
        String resultString = null;
        try {
            // A null buffer from readAsset is not handled by the catch below.
            byte[] buffer = readAsset(ctx,"simple_mail_template.html");
            String mailTemplateString = new String(buffer, "UTF-8");
            String[] lines = mailTemplateString.split("\n");
            Log.d(TAG,"lines: "+lines.length);
            // True between the row start and end markers; while it is set, lines are collected
            // into the row template instead of being written out.
            boolean isRiga = false;
            // Tells whether the current section applies to the header type. It is true outside any
            // section, so shared lines are always written. Each end marker resets it to true, so
            // sections do not nest.
            boolean whichCast = true;
            StringBuilder fullHtml = new StringBuilder();
            StringBuilder linesBuilder = new StringBuilder();
            StringBuilder workHtml = new StringBuilder();

            for (String line : lines) {
                if (PayloadUtils.isNotBlank(line)) {
                    String tagName = line.trim();
                    // Markers are matched with startsWith on the trimmed line, so any text after a
                    // marker on the same line is dropped.
                    if (tagName.startsWith("#BODY_START_COUNTER#")) {
                        whichCast = "counter-A".equals(scanPayload.headerType);
                        continue;
                    } else if (tagName.startsWith("#BODY_END_COUNTER#")) {
                        whichCast = true;
                        continue;
                    } else if (tagName.startsWith("#BODY_START_ERROR_LIST#")) {
                        whichCast = "error-list".equals(scanPayload.headerType);
                        continue;
                    } else if (tagName.startsWith("#BODY_END_ERROR_LIST#")) {
                        whichCast = true;
                        continue;
                    } else if (tagName.startsWith("#BODY_START_BINARY#")) {
                        whichCast = "binary".equals(scanPayload.headerType);
                        continue;
                    } else if (tagName.startsWith("#BODY_END_BINARY#")) {
                        whichCast = true;
                        continue;
                    } else if (tagName.startsWith("#ROW_START#")) {
                        isRiga = true;
                        linesBuilder = new StringBuilder();
                        continue;
                    } else if (tagName.startsWith("#ROW_END#")) {
                        // With the row template "<tr><td>$0$</td><td>$1$</td></tr>" and rows
                        // [["A","5"],["B","7"]], two filled lines are produced. When the section
                        // does not apply, the collected template is discarded.
                        String rowTemplate = linesBuilder.toString();
                        if (whichCast) {
                            workHtml = new StringBuilder();
                            List<String[]> rows = parseMailRows(scanPayload);
                            for (String[] fields : rows) {
                                String rowString = new String (rowTemplate);
                                for (int progressive = 0; progressive < fields.length; progressive++) {
                                    // Placeholders are numbered by field position: "$0$" takes the
                                    // first cell and "$1$" the second.
                                    rowString = replaceEncoded("$"+progressive+"$", fields[progressive], rowString);
                                }
                                // replaceEncoded returns null only when given a null string, so
                                // this skips nothing for a filled template.
                                if (rowString!=null) {
                                    workHtml.append(rowString);
                                    workHtml.append("\n");
                                }
                            }
                            fullHtml.append(workHtml);
                        }
                        isRiga = false;
                        continue;
                    }
                    if (isRiga) {
                        linesBuilder.append(tagName);
                        linesBuilder.append("\n");
                    } else {
                        if (whichCast) {
                            String lineBuilt;
                            // Values are HTML-escaped before insertion. When a value is null,
                            // replaceEncoded returns the line unchanged, so the placeholder text
                            // stays visible.
                            lineBuilt = replaceEncoded("$TYPE$", scanPayload.headerType, tagName);
                            lineBuilt = replaceEncoded("$MODEL$", scanPayload.model, lineBuilt);
                            lineBuilt = replaceEncoded("$SN$", scanPayload.serialNumber, lineBuilt);

                            String toReplace;
                            String replacement;
                            // With no address, the placeholder is removed together with its
                            // following "<br>", so no empty line is left. Otherwise only the
                            // placeholder is replaced.
                            if (scanPayload.address==null) {
                                toReplace = "$ADDRESS$<br>";
                                replacement = "";
                            } else {
                                toReplace = "$ADDRESS$";
                                replacement = scanPayload.address;
                            }
                            lineBuilt = replaceEncoded(toReplace, replacement, lineBuilt);

                            // Coordinates of exactly 0.0 and 0.0 mean no position: the label words
                            // and both placeholders with their "<br>" are removed. A null
                            // coordinate gives "" here, does not match "0.0", and so its
                            // placeholder is replaced by "".
                            if (PayloadUtils.doubleToString(scanPayload.latitude).equals("0.0") && PayloadUtils.doubleToString(scanPayload.longitude).equals("0.0")) {
                                lineBuilt = replaceEncoded("coordinates", "", lineBuilt);
                                lineBuilt = replaceEncoded("Latitude:", "", lineBuilt);
                                lineBuilt = replaceEncoded("Longitude:", "", lineBuilt);
                                lineBuilt = replaceEncoded("$LAT$<br>", "", lineBuilt);
                                toReplace = "$LONG$<br>";
                                replacement = "";
                            } else {
                                lineBuilt = replaceEncoded("$LAT$", PayloadUtils.doubleToString(scanPayload.latitude), lineBuilt);
                                toReplace = "$LONG$";
                                replacement = PayloadUtils.doubleToString(scanPayload.longitude);
                            }
                            lineBuilt = replaceEncoded(toReplace, replacement, lineBuilt);

                            fullHtml.append(lineBuilt);
                            fullHtml.append("\n");
                        }
                    }
                }
            }
            resultString = fullHtml.toString();
            Log.d(TAG,"html finale:\n"+resultString);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return resultString;
    }

    /**
     * Crea una lista di righe dal body json del messaggio decodificato
     */
    public static List<String[]> parseMailRows(ScanPayload payload) {
        // Parses decodedMessage as a JSON object and reads its "body" object, then makes rows by
        // header type. "counter-A" gives label/value pairs, "error-list" gives one cell per error,
        // and "binary" gives a single row with the still-encoded data. Any other header gives an
        // empty list, and any parse or shape error gives null.
        List<String[]> rows = new ArrayList<String[]>();
        try {
            JsonObject body = new JsonParser().parse(payload.decodedMessage).getAsJsonObject().getAsJsonObject("body");
            if ("counter-A".equals(payload.headerType)) {
                JsonArray dataArray = body.getAsJsonArray("data");
                // Gson returns null for a missing member, so a counter body without "data" is read
                // as a flat object, and each member becomes a {key, value} row.
                if (dataArray==null) {
                    Set<Map.Entry<String, JsonElement>> keys = body.entrySet();
                    for (Map.Entry<String, JsonElement> entry : keys) {
                        String key = entry.getKey();
                        // getAsString throws for an array or object value; the outer catch then
                        // makes the whole result null.
                        String val = entry.getValue().getAsString();
                        Log.d(TAG, String.format("key: %s, val: %s", key, val));
                        String[] rowValues = {key,val};
                        rows.add(rowValues);
                    }
                } else {
                    for (JsonElement line : dataArray) {
                        JsonArray data = line.getAsJsonArray();
                        // Only the first two elements of each inner array are used. An inner array
                        // with fewer than two elements throws, which gives null.
                        String[] rowValues = {data.get(0).getAsString(), data.get(1).getAsString()};
                        rows.add(rowValues);
                    }
                }
            } else if ("error-list".equals(payload.headerType)) {
                // The inner catch logs on its own, but the outcome is the same null as the outer
                // catch.
                try {
                    JsonArray dataArray = body.getAsJsonArray("error-list");
                    for (JsonElement line : dataArray) {
                        Log.d(TAG,line.getAsString());
                        String[] rowValues = {line.getAsString()};
                        rows.add(rowValues);
                    }
                } catch (Exception e) {
                    Log.e(TAG,"Errore error list: "+e.toString());
                    return null;
                }
            }
            else if ("binary".equals(payload.headerType)) {
                // The value stays base64 text here; writeAttachmentFile decodes it.
                String binaryData = body.get("data").getAsString();
                Log.d(TAG, "binaryData: "+binaryData);
                String[] attach = {binaryData};
                rows.add(attach);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
            return null;
        }
        Log.d(TAG, "risultato mail:"+rows.toString());
        return rows;
    }

    /**
     * Escapes HTML-special characters in the value, then replaces every literal occurrence of the
     * tag. String.replace is not regex-based, so "$" in the tags needs no escaping. A null value
     * makes htmlEncode throw NullPointerException, which is swallowed, so the string comes back
     * unchanged.
     */
    private static String replaceEncoded(String tagName, String value, String workString) {
        try {
            workString = workString.replace(tagName, TextUtils.htmlEncode(value));
        } catch (NullPointerException npe) {
            // ok non fa nulla
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return workString;
    }

    /**
     * scrive un file, che è l'allegato di una mail
     */
    @SuppressLint("WorldReadableFiles")
    public static Uri writeAttachmentFile(Context ctx, ScanPayload scanPayload) {

        // Writes the attachment named by note into the private files dir and returns a file URI
        // for it. Any failure returns null after the stream is closed in finally.
        Uri uri = null;
        FileOutputStream out = null;
        try {
            List<String[]> rows = parseMailRows(scanPayload);
            // Stays empty only if neither branch below assigns it.
            byte[] testByteArray = new byte[0]; // has to be something, not important

            XmlSerializer serializer;

            if ("binary".equals(scanPayload.headerType))
                testByteArray = android.util.Base64.decode(rows.get(0)[0],0);
            else {
                // Counter rows produce a second, Number-typed cell; error-list rows have only the
                // String cell.
                boolean whichCast = "counter-A".equals(scanPayload.headerType);

                // create a xmlserializer
                serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                // start DOCUMENT

                String nspace1 = "urn:schemas-microsoft-com:office:spreadsheet";

                serializer.startDocument("UTF-8", false);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // xmlpull binds prefixes for the next element and its children, so all four
                // namespaces are declared on the Workbook root.
                serializer.setPrefix("ss",nspace1);
                // Making the spreadsheet namespace the default lets child tags written with a null
                // namespace, and attributes named literally "ss:ID", be read as part of that
                // vocabulary.
                serializer.setPrefix("", nspace1);
                serializer.setPrefix("x","urn:schemas-microsoft-com:office:excel");
                serializer.setPrefix("o","urn:schemas-microsoft-com:office:office");

                serializer.startTag(nspace1, "Workbook");
                serializer.startTag(null, "Styles");
                // data
                serializer.startTag(null, "Style");
                serializer.attribute(null, "ss:ID","sDate");
                serializer.startTag(null,"NumberFormat");
                serializer.attribute(null,"Format","Short Date");
                serializer.endTag(null,"NumberFormat");
                serializer.endTag(null, "Style");
                serializer.startTag(null, "Style");
                serializer.attribute(null, "ss:ID","sTime");
                serializer.startTag(null,"NumberFormat");
                serializer.attribute(null,"Format","h:mm;@");
                serializer.endTag(null,"NumberFormat");
                serializer.endTag(null, "Style");
                serializer.startTag(null, "Style");
                serializer.attribute(null, "ss:ID", "sWrapLines");
                serializer.startTag(null, "Alignment");
                serializer.attribute(null, "ss:Horizontal", "Center");
                serializer.attribute(null, "WrapText", "1");
                serializer.attribute(null, "ss:Vertical", "Center");
                serializer.endTag(null, "Alignment");
                serializer.endTag(null, "Style");
                serializer.endTag(null, "Styles");

                serializer.startTag(null,"Worksheet");
                serializer.attribute(null, "ss:Name", "counter-A");
                serializer.startTag(null, "Table");
                // One Row per parsed row, with the first cell always written as a String.
                for(String[] row : rows) {
                    serializer.startTag(null,"Row");
                    serializer.startTag(null,"Cell");
                    serializer.startTag(null,"Data");
                    serializer.attribute(null, "ss:Type", "String");
                    serializer.text(row[0]);
                    serializer.endTag(null,"Data");
                    serializer.endTag(null, "Cell");
                    if (whichCast) {
                        serializer.startTag(null, "Cell");
                        serializer.startTag(null, "Data");
                        serializer.attribute(null, "ss:Type", "Number");
                        serializer.text(row[1]);
                        serializer.endTag(null, "Data");
                        serializer.endTag(null, "Cell");
                    }
                    serializer.endTag(null,"Row");
                }
                serializer.endTag(null, "Table");
                serializer.endTag(null, "Worksheet");
                serializer.endTag(nspace1, "Workbook");

                serializer.endDocument();
                Log.d(TAG,"xml:\n"+writer.toString());
                // Encoded as UTF-8 to match the encoding named in the XML declaration.
                testByteArray = writer.toString().getBytes("UTF-8");
            }

            // The name comes from note, set by insertScanRecord or read back from the attachment
            // column. openFileOutput replaces any earlier content of that file.
            out = ctx.openFileOutput( scanPayload.note, Context.MODE_WORLD_READABLE	);
            out.write( testByteArray );
            // Chooses the URI form from the first character of the OS release string.
            if( Build.VERSION.RELEASE.substring(0, 1).equals("2")) {
                uri = Uri.fromFile(new File("/mnt/sdcard/"+"../.." + ctx.getFilesDir() + "/" + scanPayload.note ));
            } else {
                // getFileStreamPath resolves the same file that openFileOutput just wrote.
                uri = Uri.fromFile(ctx.getFileStreamPath(scanPayload.note));
            }
            Log.d(TAG, "uri: " + uri.toString());
        }
        catch( Exception ex ) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
        finally {
            try {
                if( out!=null) out.close();
            } catch( Exception ex ) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return uri;
    }

    public static String doubleToString(Double value) {
        // Null becomes "". A stored 0.0 becomes "0.0", which buildMailHtml compares against.
        String result = "" ;
        if (value != null) result = value.toString();
        return result;
    }

    public static boolean isQrone(String url) {
        // Case-sensitive prefix check.
        return url.startsWith("qrone:");
    }

    /**
     * Turns "20140714T220000" into "14/07/2014 22:00:00" and drops the time when it is "000000",
     * giving "14/07/2014". Null or "" returns "".
     */
    public static String formatDateTime(String fullValue) {
        String dateString, timeString;
        if (fullValue==null) fullValue = "" ;
        if (!fullValue.equals("")) {
            dateString = PayloadUtils.substringDatePart(fullValue, 6, 8) + "/" +
                    PayloadUtils.substringDatePart(fullValue, 4, 6) + "/" +
                    PayloadUtils.substringDatePart(fullValue, 0, 4) ;
            // substring(9) needs at least nine characters; values normalised by
            // fillCalendarFromIcs always have fifteen.
            if (!fullValue.substring(9).equals("000000")) {
                dateString += " " + PayloadUtils.substringDatePart(fullValue, 9, 11) +
                                ":" + PayloadUtils.substringDatePart(fullValue, 11, 13) +
                                ":" + PayloadUtils.substringDatePart(fullValue, 13, 15);
            }
            return dateString;
        } else {
            return fullValue;
        }
    }

    public static void fillEmailFromMailUrl(ScanPayload scanPayload, String mailUrl) {
        // Removes empty parameters written with a trailing "&" before parsing.
        mailUrl = mailUrl.replace("to=&","");
        mailUrl = mailUrl.replace("cc=&","");
        mailUrl = mailUrl.replace("bcc=&","");

        Map<MailParam,String> mailValues = parseMailtoParams(mailUrl);
        Log.d(TAG, "URL fillScanPayLoadFromMailUrl "+mailUrl);

        scanPayload.clearMailFields();      // pulizia

        scanPayload.payloadType = ScanPayload.PayloadType.EMAIL;
        String mailToRaw = mailValues.get(MailParam.TO);
        if (isNotBlank(mailToRaw))
            scanPayload.mailTo = mailToRaw.split(",");
        String mailCcRaw = mailValues.get(MailParam.CC);
        if (isNotBlank(mailCcRaw))
            scanPayload.mailCc = mailCcRaw.split(",");
        String mailBccRaw = mailValues.get(MailParam.BCC);
        if (isNotBlank(mailBccRaw))
            scanPayload.mailBcc = mailBccRaw.split(",");
        String mailSubjectRaw = mailValues.get(MailParam.SUBJECT);
        if (isNotBlank(mailSubjectRaw))
            scanPayload.mailSubject = mailSubjectRaw.trim();
        String mailBodyRaw = mailValues.get(MailParam.BODY);
        if (isNotBlank(mailBodyRaw))
            scanPayload.mailBody = mailBodyRaw.trim();
    }

    public static boolean isMailto(String payloadString) {
        // Only the all-lower and all-upper prefixes match; parseMailtoParams then drops seven
        // characters whichever case was used.
        return  payloadString.startsWith("mailto:") ||
                payloadString.startsWith("MAILTO:");

    }

    public static Date parseTimestamp(String timestamp) throws ParseException {
        // Uses the same pattern as formatTimestamp and throws ParseException when the text does
        // not match it.
        return fileTimestampFormat.parse(timestamp);
    }

    public static String formatReadable(Date date) {
        // Uses whichever formatter setReadableLocale installed last.
        return readableFormat.format(date);
    }

    public static void setReadableLocale(String language) {
        // "it" and "de" get their own locale; "en" and every other code fall back to English. The
        // comparison is case-sensitive, and a null language throws.
        if (language.equals("it")) {
            Log.d(TAG, "Lingua = IT > readableSdf Locale.ITALIAN");
            PayloadUtils.readableFormat = new SimpleDateFormat(PayloadUtils.readableDatePattern, Locale.ITALIAN);
        } else  if (language.equals("en")) {
            Log.d(TAG, "Lingua = EN > readableSdf Locale.ENGLISH");
            PayloadUtils.readableFormat = new SimpleDateFormat(PayloadUtils.readableDatePattern, Locale.ENGLISH);
        } else  if (language.equals("de")) {
            Log.d(TAG, "Lingua = DE > readableSdf Locale.GERMAN");
            PayloadUtils.readableFormat = new SimpleDateFormat(PayloadUtils.readableDatePattern, Locale.GERMAN);
        } else {
            Log.d(TAG, "Lingua = else > readableSdf Locale.ENGLISH");
            PayloadUtils.readableFormat = new SimpleDateFormat(PayloadUtils.readableDatePattern, Locale.ENGLISH);
        }
    }

    public enum MailParam {
        /**
         * Keys of the map returned by parseMailtoParams.
         */
        TO, CC, BCC, SUBJECT, BODY
    }

    /**
     * Estrapola i parametri (Map di MailParam -> String) divisi da virgola per ogni parametro
     * @param mailToUri es. <code>mailto:mailto:a@a.com,b@b.com?to=c@c.com,d@d.com&cc=e@e.com&bcc=f@f.com&subject=ciao&body=ciao%20mondo</code>
     */
    public static Map<MailParam,String> parseMailtoParams(String mailToUri) {
        Map<MailParam,String> result = new HashMap<MailParam, String>();
        try {
            // The first seven characters are dropped whatever their case. Text before "?" is the
            // address part, and text after it is split into name=value pairs.
            String decoded = mailToUri.substring("mailto:".length());
            String to = null, cc = null, bcc = null, subject =null, body = null;
            int questionInd = decoded.indexOf("?");
            String mailTo;
            if (questionInd>-1) {
                String paramsString = decoded.substring(questionInd+1);
                mailTo = decoded.substring(0, questionInd);
                String[] params = paramsString.split("&");
                for (String paramValue : params) {
                    String[] components = paramValue.split("=", 2);
                    String paramName = components[0].toLowerCase(Locale.getDefault());
                    // A pair without "=" throws here. The catch below then returns only the
                    // entries parsed so far, without the address part.
                    String value = components[1];
                    value = URLDecoder.decode(value,"UTF-8");
                    if ("to".equals(paramName)) {
                        to = value;
                        result.put(MailParam.TO, to);
                    } else if ("cc".equals(paramName)) {
                        cc = value;
                        result.put(MailParam.CC, cc);
                    } else if ("bcc".equals(paramName)) {
                        bcc = value;
                        result.put(MailParam.BCC, bcc);
                    } else if ("subject".equals(paramName)) {
                        subject = value;
                        result.put(MailParam.SUBJECT, subject);
                    } else if ("body".equals(paramName)) {
                        body = value;
                        result.put(MailParam.BODY, body);
                    }
                }
            } else {
                mailTo = decoded;
            }
            // Put after the loop, so a non-blank address part replaces any "to=" parameter value.
            if (isNotBlank(mailTo)) result.put(MailParam.TO, mailTo);
        } catch (Exception pe) {
            Log.e(TAG,pe.getMessage(),pe);
        }
        return result ;
    }

    /**
     * Divide il testo in prima riga (subject) e seconda riga (body).
     * Se non ci sono a capo, il testo intero e' il subject.
     *
     * @param barcodeString
     *
     * @return    [0] (subject)    [1] (body)
     */
    public static String[] splitSubjectBody(String barcodeString) {
        String subject = "";
        String body = "";
        // The array is filled with the final values just before returning; a null input gives {"",
        // ""}.
        String[] result = {subject, body};
        if( barcodeString != null ) {
            subject = barcodeString;
            int ind = barcodeString.indexOf("\n");
            if (ind!=-1) {
                subject = barcodeString.substring(0, ind);
                int ind1 = barcodeString.substring(ind + 1).indexOf("\n");
                // Only the second line becomes the body, and later lines are dropped: "Hi\nSee
                // you\nBye" gives {"Hi", "See you"}.
                body = ind1!=-1 ? barcodeString.substring(ind + 1, ind+1 + ind1) : barcodeString.substring(ind + 1);
            }
        }
        result[0] = subject;
        result[1] = body;
        return result;
    }

    private static long toMillis(String value) {
        // Works in the device's default time zone. Calendar months start at 0, so "07" becomes 6.
        Calendar c = Calendar.getInstance();
        // With midnight, only year, month and day are set, so the hour, minute, second and
        // millisecond fields keep the values from getInstance(). The timed branch also leaves
        // milliseconds as they were.
        if ( value.substring(9).equals("000000"))
            c.set(   parseDatePart(value, 0, 4),
                    parseDatePart(value, 4, 6)-1,
                    parseDatePart(value, 6, 8));
        else c.set(  parseDatePart(value, 0, 4),
                    parseDatePart(value, 4, 6)-1,
                    parseDatePart(value, 6, 8),
                    parseDatePart(value, 9, 11),
                    parseDatePart(value, 11, 13),
                    parseDatePart(value, 13, 15));
        return c.getTimeInMillis();
    }

    /**
     * Pads the value like substringDatePart and parses the slice, giving 0 when it is not a
     * number. For example, "20140714T220000" with (9,11) gives 22.
     */
    private static int parseDatePart(String fullValue, int start, int end) {
        String fullDate;
        if (fullValue.length()<8) fullDate = fullValue+"00000000T000000" ;
        else fullDate = fullValue;
        if (fullDate.length()==8) fullDate += "T000000";
        int result = 0;
        try {
            String substr = fullDate.substring(start, end);
            Log.d(TAG, substr);
            result = Integer.parseInt(substr);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    public static String nowTimestamp() {
        // Current time in the stored DATA format.
        String formatted = formatTimestamp(new Date());
        return formatted;
    }

    /**
     * Queries the single-item URI with every DataKeys column and fills the fields of the stored
     * type. With several rows the last one wins. With none, the payload keeps the defaults from
     * ScanPayload's constructor. The id is copied into timestamp so buildFileName and the log
     * messages see it.
     */
    public static ScanPayload loadPayloadById( Context ctx, Long id) {
        ScanPayload payload = new ScanPayload();
        Uri uri = MainContentProvider.buildItemUri(id);
        String[] PROJECTION = DataKeys.ALL_KEYS;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(uri, PROJECTION, null, null, null);
        while (cur.moveToNext()) {
            // The stored label is mapped back to a type; for QRONE the same label is read again
            // below as headerType.
            payload.payloadType     = parsePayloadType( cur.getString(cur.getColumnIndex(DataKeys.TYPE)) );
            payload.timestamp       = id;
            switch (payload.payloadType) {
                case QRONE:
                    payload.emails          = cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_MAIL_TO));
                    // Addresses were stored joined with ", ", and splitting on "," keeps the space
                    // on every element after the first.
                    payload.emailList       = splitTrimmed(payload.emails, ",");

                    payload.emailsCc        = cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_MAIL_CC));
                    payload.emailsCcList    = splitTrimmed(payload.emailsCc, ",");

                    // The CC values just read are replaced by the "SP_MAILCC" preference with
                    // double quotes removed. An empty preference gives a one-element array holding
                    // "".
                    payload.emailsCc        = new PreferenceStore().load("SP_MAILCC", "", ctx);
                    payload.emailsCc        = payload.emailsCc.replaceAll("\"", "");
                    payload.emailsCcList    = payload.emailsCc.split(",");

                    payload.model                   = cur.getString(cur.getColumnIndex(DataKeys.MODEL));
                    payload.serialNumber            = cur.getString(cur.getColumnIndex(DataKeys.SERIAL_NUMBER));
                    payload.headerType              = cur.getString(cur.getColumnIndex(DataKeys.TYPE));
                    payload.decodedMessage          = cur.getString(cur.getColumnIndex(DataKeys.RAW_TEXT));
                    payload.note                    = cur.getString(cur.getColumnIndex(DataKeys.ATTACHMENT_FILE_NAME));
                    payload.address                 = cur.getString(cur.getColumnIndex(DataKeys.ADDRESS));
                    payload.latitude                = cur.getDouble(cur.getColumnIndex(DataKeys.LATITUDE));
                    payload.longitude               = cur.getDouble(cur.getColumnIndex(DataKeys.LONGITUDE));
                    break;
                case EMAIL:
                    // splitAddresses splits on ", ", which matches what joinWithComma wrote.
                    payload.mailTo = PayloadUtils.splitAddresses(cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_MAIL_TO)));
                    payload.mailCc = PayloadUtils.splitAddresses(cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_MAIL_CC)));
                    payload.mailBcc = PayloadUtils.splitAddresses(cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_MAIL_BCC)));
                    payload.mailSubject = cur.getString(cur.getColumnIndex(DataKeys.MAIL_SUBJECT));
                    payload.mailBody = cur.getString(cur.getColumnIndex(DataKeys.MAIL_TEXT));
                    break;
                case WEB:
                    payload.url = cur.getString(cur.getColumnIndex(DataKeys.ADDRESS_URL));
                    break;
                case SMS:
                    payload.smsNumber = cur.getString(cur.getColumnIndex(DataKeys.SMS_NUMBER));
                    payload.smsText = cur.getString(cur.getColumnIndex(DataKeys.SMS_TEXT));
                    break;
                case VCARD:
                    payload.vcardText = cur.getString(cur.getColumnIndex(DataKeys.TEXT));
                    break;
                case CALENDAR:
                    payload.eventDescription = cur.getString(cur.getColumnIndex(DataKeys.CALENDAR_DESCRIPTION));
                    payload.eventSummary = cur.getString(cur.getColumnIndex(DataKeys.CALENDAR_SUMMARY));
                    payload.eventLocation = cur.getString(cur.getColumnIndex(DataKeys.CALENDAR_LOCATION));
                    payload.eventStart = cur.getString(cur.getColumnIndex(DataKeys.CALENDAR_DTSTART));
                    payload.eventEnd = cur.getString(cur.getColumnIndex(DataKeys.CALENDAR_DTEND));
                    break;
                case PHONE:
                    payload.phoneNumber = cur.getString(cur.getColumnIndex(DataKeys.PHONE_NUMBER));
                    break;
                case TEXT:
                    payload.plainText = cur.getString(cur.getColumnIndex(DataKeys.TEXT));
                    break;
            }
        }
        // Closed once all rows are read.
        cur.close();
        return payload;
    }

    /**
     * Maps a stored TYPE label back to a type. "E-Mail" must match exactly, while the other labels
     * ignore case; the four custom header labels all map to QRONE. A null or unknown label gives
     * UNASSIGNED.
     */
    public static ScanPayload.PayloadType parsePayloadType(String type) {
        ScanPayload.PayloadType result = ScanPayload.PayloadType.UNASSIGNED;
        if ("E-Mail".equals(type)) {
            result = ScanPayload.PayloadType.EMAIL;
        } else if ("QRCustom".equalsIgnoreCase(type) ||
                   "counter-A".equalsIgnoreCase(type) ||
                   "binary".equalsIgnoreCase(type) ||
                   "error-list".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.QRONE;
        } else if ("SMS".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.SMS;
        } else if ("TEXT".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.TEXT;
        } else if ("URL".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.WEB;
        } else if ("CALENDAR".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.CALENDAR;
        } else if ("MECARD".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.MECARD;
        } else if ("PHONE".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.PHONE;
        } else if ("VCARD".equalsIgnoreCase(type)) {
            result = ScanPayload.PayloadType.VCARD;
        }
        return result;

    }


}
