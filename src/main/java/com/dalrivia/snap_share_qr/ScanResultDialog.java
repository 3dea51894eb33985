/*
 * Shows one decoded scan payload in a dialog and offers the actions that fit its type. The caller
 * sets the payload and options through the setters; onCreate then calls buildView, which inflates
 * a single layout, reveals the section for the payload type, fills it, and wires every button.
 * Continue can save the scan to history, switches MainActivity to its history tab and opens the
 * payload. Cancel buttons resume the scanning fragment's camera preview. Multi-part QRONE scans
 * get a sequence counter, parsed rows, address editing and save/send buttons that reset the shared
 * payload. Back in an editable dialog goes through the QRONE cancel confirmation.
 */
package com.dalrivia.snap_share_qr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScanResultDialog extends Dialog {

    /**
     * Optional status text. In the QRONE section it replaces the status message whenever it is
     * non-null, even in view-only mode where that message is otherwise cleared.
     */
    private String message;
    /**
     * Fragment whose scanner view gets its camera preview resumed by the cancel and QRONE continue
     * buttons. It may be null; those buttons then only dismiss.
     */
    private ScanFragment callback;
    /**
     * Payload shown by the dialog. It must be set before the dialog is created, because buildView
     * dereferences it at once. buildView changes it in place: MECARD becomes VCARD, vcardText and
     * phoneNumber get filled. The QRONE save, send and confirmed-cancel actions call reset on it.
     */
    private ScanPayload scanData;
    /**
     * Read only when the continue button is clicked, so it can change after the dialog is built.
     */
    private boolean saveToHistory;
    /**
     * When true, buttons that change or discard data are hidden, and Back skips the QRONE cancel
     * confirmation.
     */
    private boolean viewOnly;
    /**
     * The constructor casts the context, so any context that is not a MainActivity throws
     * ClassCastException at construction.
     */
    private MainActivity mainActivity;
    /**
     * Unlike the local cancelButton inside buildView, this field holds the QRONE cancel button and
     * is assigned near the end of buildView. onKeyDown clicks it.
     */
    private Button cancelButton;
    private ImageView historyNext;
    private String text;
    /**
     * Header type of a QRONE payload, kept so the type-row click handler can refuse to show
     * details for "binary".
     */
    private String type;
    private String address;

    private Context context;

    /**
     * Both fields keep the same context object, once typed as MainActivity for tab switching and
     * once as a plain Context for resources and alert builders.
     */
    public ScanResultDialog(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
        this.context = context;
    }

    @SuppressLint("CutPasteId")
    private View buildView() {
        // Android requires window features to be requested before content is set, so this has to
        // run before onCreate calls setContentView with the returned view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        // Every section and button starts at the visibility given in this layout; each case below
        // only reveals or hides what its type needs.
        View view = inflater.inflate(R.layout.scan_result_dialog, null);

        // This local shadows the cancelButton field. It is the generic cancel button, while the
        // field later gets the QRONE one.
        Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
        Button continueButton = (Button) view.findViewById(R.id.btnContinue);

        Log.d("ScanResultDialog", "Tipo scansione: " + scanData.payloadType);

        // Folding MECARD into VCARD lets one case handle both formats. The change is written back
        // to scanData, so openPayload also sees VCARD later.
        if (scanData.payloadType == ScanPayload.PayloadType.MECARD)
            scanData.payloadType = ScanPayload.PayloadType.VCARD;

        // A payload type with no case here leaves every section at its layout visibility, but the
        // button listeners after the switch are still attached.
        switch (scanData.payloadType) {
            case WEB:
                ((LinearLayout) view.findViewById(R.id.urlBar)).setVisibility(View.VISIBLE);

                TextView urlText = (TextView) view.findViewById(R.id.urlText);
                urlText.setText(scanData.url);

                continueButton.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.url_label_continue)));
                // In view-only mode only cancel is hidden; continue stays so the link can still be
                // opened.
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                break;
            case VCARD:
                // The raw card text is kept in vcardText; plain text is used when it is absent,
                // and an empty string so the parsing below never sees null.
                if (scanData.vcardText == null)
                    scanData.vcardText = (scanData.plainText != null ? scanData.plainText : "");

                String payload= scanData.vcardText;
                boolean isMecard = PayloadUtils.isMecard(payload);
                // vCard separates the parts of a field with ";" and MECARD with ",". The display
                // code below turns this separator into spaces, so "Doe;John" is shown as "Doe
                // John".
                String separator = ";";
                String dateFormatFrom = "yyyy-MM-dd";
                if (isMecard) {
                    dateFormatFrom = "yyyyMMdd";
                    separator = ",";
                    // MECARD puts every field on one line separated by ";", so each ";" becomes a
                    // line break and the field lookups can work line by line. For example,
                    // "MECARD:N:Doe,John;TEL:123;;" becomes "MECARD:\nN:Doe,John\nTEL:123\n\n".
                    payload= payload.replace(";", "\n");
                    payload = payload.replace("MECARD:", "MECARD:\n");
                }

                // Each field tries several key spellings in turn and keeps the first non-null
                // value from findLineValue. A field that no spelling finds stays null, and its
                // table row is hidden further down.
                String vCardName = PayloadUtils.findLineValue(payload, "N:");
                if (vCardName == null)
                    vCardName = PayloadUtils.findLineValue(payload, "N;CHARSET=UTF-8:");

                String vCardOrganization = PayloadUtils.findLineValue(payload, "ORG:");
                if (vCardOrganization == null)
                    vCardOrganization = PayloadUtils.findLineValue(payload, "ORG;CHARSET=utf-8:");
                if (vCardOrganization == null)
                    vCardOrganization = PayloadUtils.findLineValue(payload, "ORG;CHARSET=UTF-8:");
                if (vCardOrganization == null)
                    vCardOrganization = PayloadUtils.findLineValue(payload, "ORG;CHARSET=utf-8:");

                String vCardTitle = PayloadUtils.findLineValue(payload, "TITLE:");
                if (vCardTitle == null)
                    vCardTitle = PayloadUtils.findLineValue(payload, "TITLE;CHARSET=utf-8:");

                String vCardEmail = PayloadUtils.findLineValue(payload, "EMAIL;type=INTERNET;type=WORK:");
                if (vCardEmail == null)
                    vCardEmail = PayloadUtils.findLineValue(payload, "EMAIL;TYPE=INTERNET:");
                if (vCardEmail == null)
                    vCardEmail = PayloadUtils.findLineValue(payload, "EMAIL:");
                String vcardMobilePhone = PayloadUtils.findLineValue(payload, "TEL;type=CELL:");
                if (vcardMobilePhone == null)
                    vcardMobilePhone = PayloadUtils.findLineValue(payload, "TEL;TYPE=CELL:");
                if (vcardMobilePhone == null)
                    vcardMobilePhone = PayloadUtils.findLineValue(payload, "TEL;CELL:");
                String vcardWorkPhone = PayloadUtils.findLineValue(payload, "TEL;type=WORK:");
                if (vcardWorkPhone == null)
                    vcardWorkPhone = PayloadUtils.findLineValue(payload, "TEL;TYPE=WORK:");
                if (vcardWorkPhone == null)
                    vcardWorkPhone = PayloadUtils.findLineValue(payload, "TEL;WORK;VOICE:");
                // A bare "TEL:" line is tried first and counts as the home phone; the typed HOME
                // keys are used only when no bare TEL line is found.
                String vcardHomePhone = PayloadUtils.findLineValue(payload, "TEL:");
                if (vcardHomePhone == null)
                    vcardHomePhone = PayloadUtils.findLineValue(payload, "TEL;type=HOME:");
                if (vcardHomePhone == null)
                    vcardHomePhone = PayloadUtils.findLineValue(payload, "TEL;TYPE=HOME:");
                if (vcardHomePhone == null)
                    vcardHomePhone = PayloadUtils.findLineValue(payload, "TEL;HOME;VOICE:");
                // Fax has only one spelling, so any other form leaves it null and hides the fax
                // row.
                String vcardWorkFax = PayloadUtils.findLineValue(payload, "TEL;type=WORK,FAX:");
                String vcardWorkAddress = PayloadUtils.findLineValue(payload, "ADR;type=WORK:");
                if (vcardWorkAddress == null)
                    vcardWorkAddress = PayloadUtils.findLineValue(payload, "ADR;WORK:");
                String vcardHomeAddress = PayloadUtils.findLineValue(payload, "ADR;type=HOME:");
                if (vcardHomeAddress == null)
                    vcardHomeAddress = PayloadUtils.findLineValue(payload, "ADR:");
                if (vcardHomeAddress == null)
                    vcardHomeAddress = PayloadUtils.findLineValue(payload, "ADR;CHARSET=UTF-8:");
                String vcardWebWorkAddress = PayloadUtils.findLineValue(payload, "URL;type=WORK:");
                String vcardWebHomeAddress = PayloadUtils.findLineValue(payload, "URL;type=HOME:");
                if (vcardWebHomeAddress == null)
                    vcardWebHomeAddress = PayloadUtils.findLineValue(payload, "URL:");
                String vcardDoB = PayloadUtils.findLineValue(payload, "BDAY;value=date:");
                if (vcardDoB == null)
                    vcardDoB = PayloadUtils.findLineValue(payload, "BDAY:");

                // yyyy-MM-dd (yyyyMMdd for MECARD) --> d MMM yyyy for display, yyyy-MM-dd for the rebuilt vCard
                String vcardDoBIso;
                // When vcardDoB is null, SimpleDateFormat.parse throws, so a missing birthday goes
                // to the catch with vcardDoB still null and its row hidden. An unparseable date
                // keeps its raw text for display and leaves vcardDoBIso empty. For example, the
                // MECARD value "19800315" becomes "15 Mar 1980" for display and "1980-03-15" for
                // the rebuilt card.
                try {
                    SimpleDateFormat spf = new SimpleDateFormat(dateFormatFrom);
                    // These formatters use the device's default locale, so the month abbreviation
                    // in the displayed birthday follows the device language.
                    SimpleDateFormat spf2 = new SimpleDateFormat("d MMM yyyy");
                    SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date newDate = spf.parse(vcardDoB);

                    vcardDoB = spf2.format(newDate);

                    vcardDoBIso = todayFormat.format(newDate);
                }
                catch (Exception ex) {
                    Log.d("ScanResultDialog", "Error date conversion: " + vcardDoB + " e:" + ex.getMessage());
                    vcardDoBIso = "";
                }

                // The check runs on the payload after the MECARD rewrite above, not on the stored
                // vcardText.
                if (PayloadUtils.isMecard(payload)) {
                    String vCardText = "BEGIN:VCARD\r\n";
                    vCardText += "VERSION:3.0\r\n";
                    // A MECARD is rebuilt as a vCard 3.0 in vcardText, which the continue
                    // action passes to openPayload. The name's "," becomes ";;" to fit vCard's
                    // name layout, for example "Doe,John" gives "N:Doe;;John;;". Missing fields
                    // are written as the text "null".
                    vCardText += "N:" + String.valueOf(vCardName).replace(",",";;") + ";;" + "\r\n";
                    vCardText += "TEL;type=HOME:" + vcardHomePhone + "\r\n";
                    vCardText += "EMAIL;type=INTERNET;type=WORK:" + vCardEmail + "\r\n";
                    vCardText += "URL;type=HOME:" + vcardWebHomeAddress + "\r\n";
                    vCardText += "BDAY;value=date:" + vcardDoBIso + "\r\n";
                    // Commas in a MECARD address become ";" so each part lands in its own vCard
                    // address component.
                    vCardText += "ADR;type=HOME:" + String.valueOf(vcardHomeAddress).replace(",", ";") + "\r\n";
                    vCardText += "END:VCARD\r\n";
                    // Replacing vcardText means the continue action hands openPayload the rebuilt
                    // vCard instead of the scanned MECARD text.
                    scanData.vcardText = vCardText;
                }

                ((LinearLayout) view.findViewById(R.id.vCardBar)).setVisibility(View.VISIBLE);

                // Every field below follows the same rule: a non-null value is shown with its
                // separators turned into spaces, and a null value hides the whole table row, not
                // just the text.
                if (vCardName != null) {
                    TextView vCardNameText = (TextView) view.findViewById(R.id.vCardName);
                    vCardNameText.setText(PayloadUtils.nullToEmpty(vCardName.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardName = (TableRow) view.findViewById(R.id.tableRowName);
                    tableRowVCardName.setVisibility(View.GONE);
                }

                if(vCardTitle != null) {
                    TextView vCardTitleText = (TextView) view.findViewById(R.id.vCardTitle);
                    vCardTitleText.setText(PayloadUtils.nullToEmpty(vCardTitle.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardTitle = (TableRow) view.findViewById(R.id.tableRowTitle);
                    tableRowVCardTitle.setVisibility(View.GONE);
                }

                if(vCardOrganization != null) {
                    TextView vCardOrganizationText = (TextView) view.findViewById(R.id.vCardOrganization);
                    vCardOrganizationText.setText(PayloadUtils.nullToEmpty(vCardOrganization.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardOrganization = (TableRow) view.findViewById(R.id.tableRowOrganization);
                    tableRowVCardOrganization.setVisibility(View.GONE);
                }

                if(vCardEmail != null) {
                    TextView vCardEmailText = (TextView) view.findViewById(R.id.vCardEmail);
                    vCardEmailText.setText(PayloadUtils.nullToEmpty(vCardEmail.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardEmail = (TableRow) view.findViewById(R.id.tableRowEmail);
                    tableRowVCardEmail.setVisibility(View.GONE);
                }

                if(vcardMobilePhone != null) {
                    TextView vcardMobilePhoneText = (TextView) view.findViewById(R.id.vCardMobilePhone);
                    vcardMobilePhoneText.setText(PayloadUtils.nullToEmpty(vcardMobilePhone.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardMobilePhone = (TableRow) view.findViewById(R.id.tableRowMobilePhone);
                    tableRowVCardMobilePhone.setVisibility(View.GONE);
                }

                if(vcardWorkPhone != null) {
                    TextView vcardWorkPhoneText = (TextView) view.findViewById(R.id.vCardWorkPhone);
                    vcardWorkPhoneText.setText(PayloadUtils.nullToEmpty(vcardWorkPhone.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardWorkPhone = (TableRow) view.findViewById(R.id.tableRowWorkPhone);
                    tableRowVCardWorkPhone.setVisibility(View.GONE);
                }

                if(vcardHomePhone != null) {
                    TextView vcardHomePhoneText = (TextView) view.findViewById(R.id.vCardHomePhone);
                    vcardHomePhoneText.setText(PayloadUtils.nullToEmpty(vcardHomePhone.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardHomePhone = (TableRow) view.findViewById(R.id.tableRowHomePhone);
                    tableRowVCardHomePhone.setVisibility(View.GONE);
                }

                if(vcardWorkFax != null) {
                    TextView vcardWorkFaxText = (TextView) view.findViewById(R.id.vCardWorkFax);
                    vcardWorkFaxText.setText(PayloadUtils.nullToEmpty(vcardWorkFax.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardWorkFax = (TableRow) view.findViewById(R.id.tableRowWorkFax);
                    tableRowVCardWorkFax.setVisibility(View.GONE);
                }

                if(vcardWorkAddress != null) {
                    TextView vcardWorkAddressText = (TextView) view.findViewById(R.id.vCardWorkAddress);
                    vcardWorkAddressText.setText(PayloadUtils.nullToEmpty(vcardWorkAddress.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardWorkAddress = (TableRow) view.findViewById(R.id.tableRowWorkAddress);
                    tableRowVCardWorkAddress.setVisibility(View.GONE);
                }

                if(vcardHomeAddress != null) {
                    TextView vcardHomeAddressText = (TextView) view.findViewById(R.id.vCardHomeAddress);
                    vcardHomeAddressText.setText(PayloadUtils.nullToEmpty(vcardHomeAddress.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardHomeAddress = (TableRow) view.findViewById(R.id.tableRowHomeAddress);
                    tableRowVCardHomeAddress.setVisibility(View.GONE);
                }

                if(vcardWebWorkAddress != null) {
                    TextView vcardWebWorkAddressText = (TextView) view.findViewById(R.id.vCardWebWorkAddress);
                    vcardWebWorkAddressText.setText(PayloadUtils.nullToEmpty(vcardWebWorkAddress.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardWebWorkAddress = (TableRow) view.findViewById(R.id.tableRowWebWorkAddress);
                    tableRowVCardWebWorkAddress.setVisibility(View.GONE);
                }

                if(vcardWebHomeAddress != null) {
                    TextView vcardWebHomeAddressText = (TextView) view.findViewById(R.id.vCardWebHomeAddress);
                    vcardWebHomeAddressText.setText(PayloadUtils.nullToEmpty(vcardWebHomeAddress.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardWebHomeAddress = (TableRow) view.findViewById(R.id.tableRowWebHomeAddress);
                    tableRowVCardWebHomeAddress.setVisibility(View.GONE);
                }

                // vcardDoB here is either the reformatted date or the raw text when parsing
                // failed; it is null only when no birthday line was found.
                if (vcardDoB != null) {
                    TextView vcardDoBText = (TextView) view.findViewById(R.id.vCardBDay);
                    vcardDoBText.setText(PayloadUtils.nullToEmpty(vcardDoB.replace(separator, " ")));
                }
                else {
                    TableRow tableRowVCardBDay = (TableRow) view.findViewById(R.id.tableRowBDay);
                    tableRowVCardBDay.setVisibility(View.GONE);
                }

                // The vCard continue action passes scanData to openPayload, which then gets the
                // original vcardText or the MECARD rebuilt above.
                continueButton.setText(getContext().getString(R.string.vcard_label_continue));
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);

                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                break;
            case TEXT:
                ((LinearLayout) view.findViewById(R.id.textBar)).setVisibility(View.VISIBLE);

                TextView textContent = (TextView) view.findViewById(R.id.textContent);
                textContent.setText(PayloadUtils.nullToEmpty(scanData.plainText));

                continueButton.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.text_label_continue)));

                // In view-only mode both buttons are hidden, so plain text can only be read.
                if (viewOnly) {
                    cancelButton.setVisibility(View.GONE);
                    continueButton.setVisibility(View.GONE);
                }
                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                // qrone
                Button btnQrOneSaveHistory = (Button) view.findViewById(R.id.btnQrOneSaveHistory);
                // The QRONE save buttons also appear for plain text once the payload reports
                // itself complete; otherwise the QRONE continue button is shown. Their click
                // handlers are attached after the switch for every type.
                if (scanData.isComplete())
                    btnQrOneSaveHistory.setVisibility(View.VISIBLE);

                Button btnQrOneSaveSend = (Button) view.findViewById(R.id.btnQrOneSaveSend);
                if (scanData.isComplete())
                    btnQrOneSaveSend.setVisibility(View.VISIBLE);
                else {
                    Button btnQrOneContinue = (Button) view.findViewById(R.id.btnQrOneContinue);
                    btnQrOneContinue.setVisibility(View.VISIBLE);
                }
                break;
            case PHONE:
                // Plain text stands in for a missing phone number.
                if (scanData.phoneNumber == null)
                    scanData.phoneNumber = (scanData.plainText != null ? scanData.plainText : "");

                ((LinearLayout) view.findViewById(R.id.PhoneBar)).setVisibility(View.VISIBLE);

                TextView phoneText = (TextView) view.findViewById(R.id.phoneText);
                // nullToEmpty still guards the view, although the fallback above leaves
                // phoneNumber non-null.
                phoneText.setText(PayloadUtils.nullToEmpty(scanData.phoneNumber));

                continueButton.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.phone_label_continue)));
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);

                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                break;
            case SMS:
                ((LinearLayout) view.findViewById(R.id.smsBar)).setVisibility(View.VISIBLE);

                TextView smsNumber = (TextView) view.findViewById(R.id.smsNumber);
                // Number and body are shown separately and each may be empty.
                smsNumber.setText(PayloadUtils.nullToEmpty(scanData.smsNumber));

                TextView smsText = (TextView) view.findViewById(R.id.smsText);
                smsText.setText(PayloadUtils.nullToEmpty(scanData.smsText));

                continueButton.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.sms_label_continue)));
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);

                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                break;
            case CALENDAR:
                // Starts as true so that an event with every field null keeps the continue button
                // hidden without entering the check below.
                boolean noDataCalendar = true;

                // The continue button is hidden when the event carries no data at all
                if ((scanData.eventSummary != null || scanData.eventDescription != null || scanData.eventLocation != null || scanData.eventEnd != null || scanData.eventStart != null)) {
                    // Every field must be null or empty for the event to count as having no data.
                    // For example, a summary of "" with the other four fields null keeps
                    // noDataCalendar true; a summary of "Meeting" sets it false.
                    if ((scanData.eventSummary == null || scanData.eventSummary.equals("")) &&
                            (scanData.eventDescription == null || scanData.eventDescription.equals("")) &&
                            (scanData.eventLocation == null || scanData.eventLocation.equals("")) &&
                            (scanData.eventEnd == null || scanData.eventEnd.equals("")) &&
                            (scanData.eventStart == null || scanData.eventStart.equals("")))
                    {
                        noDataCalendar = true;
                    }
                    else
                        noDataCalendar = false;
                }
                ((LinearLayout) view.findViewById(R.id.CalendarBar)).setVisibility(View.VISIBLE);

                TextView calendarTextTitle = (TextView) view.findViewById(R.id.calendarText);
                calendarTextTitle.setText(PayloadUtils.nullToEmpty(scanData.eventSummary));

                TextView calendarTextContent = (TextView) view.findViewById(R.id.calendarDescription);
                calendarTextContent.setText(PayloadUtils.nullToEmpty(scanData.eventDescription));

                // Only a null location hides its row; an empty string still shows the row with no
                // text.
                if (scanData.eventLocation != null) {
                    TextView calendarTextLocation = (TextView) view.findViewById(R.id.calendarLocation);
                    calendarTextLocation.setText(PayloadUtils.nullToEmpty(scanData.eventLocation));
                }
                else {
                    TableRow tableRowLocation = (TableRow) view.findViewById(R.id.tableRowCalendarLocation);
                    tableRowLocation.setVisibility(View.GONE);
                }

                TextView calendarTextStart = (TextView) view.findViewById(R.id.calendarStart);
                // Start and end go through formatDateTime before display, and nullToEmpty covers
                // the case where that returns null.
                calendarTextStart.setText(PayloadUtils.nullToEmpty(PayloadUtils.formatDateTime(scanData.eventStart)));

                TextView calendarTextEnd = (TextView) view.findViewById(R.id.calendarEnd);
                calendarTextEnd.setText(PayloadUtils.nullToEmpty(PayloadUtils.formatDateTime(scanData.eventEnd)));

                continueButton.setText(getContext().getString(R.string.calendar_label_continue));
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);
                // Hides continue only for an event with no data; cancel is hidden separately by
                // viewOnly.
                if (noDataCalendar)
                    continueButton.setVisibility(View.GONE);

                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                break;

            case EMAIL:
                ((LinearLayout) view.findViewById(R.id.mailBar)).setVisibility(View.VISIBLE);

                TextView viewA = (TextView) view.findViewById(R.id.mailA);

                // All recipients are joined with commas and surrounding whitespace is trimmed.
                String strToJoin = PayloadUtils.joinWithComma(scanData.mailTo).trim().toString();
                viewA.setText(PayloadUtils.nullToEmpty(strToJoin));
                // The recipient text gets an explicit colour from resources, unlike the other mail
                // fields.
                viewA.setTextColor(getContext().getResources().getColor(R.color.Nero));

                viewA.setVisibility(View.VISIBLE);
                Log.d("ScanResultDialog", "GetText A = " + viewA.getText().toString());
                TextView viewCC = (TextView) view.findViewById(R.id.mailCC);
                // Only the first CC and the first BCC address are shown; hasElements guards
                // against indexing an empty or absent array.
                viewCC.setText(PayloadUtils.hasElements(scanData.mailCc) ? PayloadUtils.nullToEmpty(scanData.mailCc[0]) : "");

                TextView viewBCC = (TextView) view.findViewById(R.id.mailBCC);
                viewBCC.setText(PayloadUtils.hasElements(scanData.mailBcc) ? PayloadUtils.nullToEmpty(scanData.mailBcc[0]) : "");

                TextView viewSubject = (TextView) view.findViewById(R.id.mailSubject);
                // A blank subject or body is shown as an empty string.
                viewSubject.setText(PayloadUtils.isNotBlank(scanData.mailSubject) ? PayloadUtils.nullToEmpty(scanData.mailSubject) : "");

                TextView viewBody = (TextView) view.findViewById(R.id.mailText);
                viewBody.setText(PayloadUtils.isNotBlank(scanData.mailBody) ? PayloadUtils.nullToEmpty(scanData.mailBody) : "");

                ((LinearLayout) view.findViewById(R.id.buttonsBar)).setVisibility(View.VISIBLE);

                // This label is looked up by resource name at runtime, not through a generated
                // R.string constant like the other types.
                continueButton.setText(PayloadUtils.nullToEmpty(PayloadUtils.getStringById(getContext(), PayloadUtils.getStringResId(getContext(), "mail_label_continue"))));
                if (viewOnly)
                    cancelButton.setVisibility(View.GONE);

                break;

            case QRONE:
                ((LinearLayout) view.findViewById(R.id.qroneBar)).setVisibility(View.VISIBLE);

                // Numero sequenza
                TextView qroneChunk = (TextView) view.findViewById(R.id.qroneSequenceLabel);
                // Shows the part counter as "lastScan/totalScans", for example "2/5", and is left
                // blank in view-only mode.
                qroneChunk.setText(viewOnly ? "" : PayloadUtils.nullToEmpty(String.format("%d/%d", scanData.lastScan, scanData.totalScans)));

                TextView qroneTextType = (TextView) view.findViewById(R.id.qroneType);
                qroneTextType.setText(PayloadUtils.nullToEmpty(scanData.headerType));

                StringBuilder allLines = new StringBuilder();
                // A null result means the payload could not be parsed, and the invalid-format
                // message is stored instead. Rows of length one are added as they are, rows of
                // length two as "key: value" (for example {"To","a@b"} gives "To: a@b\n"), and
                // rows of other lengths are skipped.
                List<String[]> lstMails = PayloadUtils.parseMailRows(scanData);
                if (lstMails != null) {
                    for (String[] slice : lstMails) {
                        if (slice.length == 1) {
                            allLines.append(slice[0]);
                            allLines.append("\n");
                        }
                        if (slice.length == 2) {
                            allLines.append(slice[0] + ": " + slice[1]);
                            allLines.append("\n");
                        }
                    }
                    text = allLines.toString();
                }
                else {
                    text = context.getString(R.string.qrone_format_invalid);
                }
                type = scanData.headerType;

                // INVISIBLE keeps the space of the arrow while hiding it for "binary", matching
                // the type-row handler, which shows no details for that type.
                ImageView imgViewType = (ImageView) view.findViewById(R.id.typeNext);
                // type comes straight from scanData.headerType, which is null when the message
                // has no readable header.
                if ("binary".equals(type))
                    imgViewType.setVisibility(View.INVISIBLE);

                address = scanData.address;
                RelativeLayout relLayoutAddress = (RelativeLayout) view.findViewById(R.id.addressLayout);
                historyNext = (ImageView) view.findViewById(R.id.historyNext);
                // The code later reads elements 0 and 1 and calls equals on them, so
                // splitSubjectBody must return two non-null strings; the {"", ""} initial value is
                // always overwritten.
                String[] splittedAddress = {"", ""};
                splittedAddress = PayloadUtils.splitSubjectBody(scanData.address);
                // Computed once, when the view is built. Edits made later in the details dialog do
                // not change it, so the click guard below keeps using the original address.
                boolean splittedAddressContainsParts = !splittedAddress[0].equals("") || !splittedAddress[1].equals("");

                relLayoutAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // In view-only mode an empty address opens nothing; an editable dialog
                        // always opens the details, even with an empty address, so one can be
                        // entered.
                        if (!splittedAddressContainsParts && viewOnly)
                            return;

                        QroneDetailsDialog dialog = new QroneDetailsDialog(getContext(), scanData);

                        // The details dialog gets the same scanData object and becomes read-only
                        // when this dialog is view-only.
                        dialog.setReadOnly(viewOnly);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // After an editable details dialog closes, scanData.address is
                                // split again so any change made there is shown in the two address
                                // lines.
                                if (!viewOnly) {
                                    String[] splittedAddress = {"", ""};
                                    splittedAddress = PayloadUtils.splitSubjectBody(scanData.address);

                                    // findViewById is called on this dialog, not on the built
                                    // view. This works because setContentView has already run by
                                    // the time a click can happen.
                                    TextView qroneAddress = (TextView) findViewById(R.id.qroneAddress);
                                    qroneAddress.setText(PayloadUtils.nullToEmpty(splittedAddress[0]));

                                    TextView qroneAddressLineTwo = (TextView) findViewById(R.id.qroneAddressLineTwo);
                                    qroneAddressLineTwo.setText(PayloadUtils.nullToEmpty(splittedAddress[1]));
                                }
                            }
                        });
                        dialog.show();
                    }
                });

                TableRow trType = (TableRow) view.findViewById(R.id.qroneRowType);
                trType.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The details list opens for every header type except "binary"; a null
                        // type also opens it.
                        if (!"binary".equals(type)) {
                            Log.d("ScanResultDialog", "riga 159");
                            showDetails(scanData);
                        }
                    }
                });

                TextView qroneModel = (TextView) view.findViewById(R.id.qroneModel);
                qroneModel.setText(PayloadUtils.nullToEmpty(scanData.model));

                TextView qroneSerialNumber = (TextView) view.findViewById(R.id.qroneSerial);
                qroneSerialNumber.setText(PayloadUtils.nullToEmpty(scanData.serialNumber));

                String[] splittedAddress2 = {"", ""};
                // Splits the same address again to fill the two address lines when the view is
                // first built.
                splittedAddress2 = PayloadUtils.splitSubjectBody(scanData.address);

                TextView qroneAddress = (TextView) view.findViewById(R.id.qroneAddress);
                qroneAddress.setText(PayloadUtils.nullToEmpty(splittedAddress2[0]));

                TextView qroneAddressLineTwo = (TextView) view.findViewById(R.id.qroneAddressLineTwo);
                qroneAddressLineTwo.setText(PayloadUtils.nullToEmpty(splittedAddress2[1]));

                historyNext = (ImageView) view.findViewById(R.id.historyNext);
                // The arrow is hidden only when both address parts are empty.
                if (splittedAddress2[0].equals("") && splittedAddress2[1].equals(""))
                    historyNext.setVisibility(View.GONE);
                else
                    historyNext.setVisibility(View.VISIBLE);

                TextView latitude = (TextView) view.findViewById(R.id.qroneLatitude);
                // The label and the formatted coordinate are joined into one string before
                // display.
                latitude.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.latitude_label) +
                        PayloadUtils.doubleToString(scanData.latitude)));

                TextView longitude = (TextView) view.findViewById(R.id.qroneLongitude);
                longitude.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.longitude_label) +
                        PayloadUtils.doubleToString(scanData.longitude)));

                LinearLayout buttonsBar = (LinearLayout) view.findViewById(R.id.qroneButtonsBar);
                buttonsBar.setVisibility(View.VISIBLE);

                // Three button states. A complete payload in view-only mode shows only Send. A
                // complete editable payload shows Save-to-history and Save-and-send with the
                // completion message. An incomplete payload shows Continue with the scanning
                // message so the next part can be scanned.
                if (scanData.isComplete()) {
                    if (viewOnly) {
                        Button btnSendQroneChunk = (Button) view.findViewById(R.id.btnQrOneSend);
                        btnSendQroneChunk.setVisibility(View.VISIBLE);

                        Button btnSaveQroneHistory = (Button) view.findViewById(R.id.btnQrOneSaveHistory);
                        btnSaveQroneHistory.setVisibility(View.GONE);
                        Button btnSaveSendQroneChunk = (Button) view.findViewById(R.id.btnQrOneSaveSend);
                        btnSaveSendQroneChunk.setVisibility(View.GONE);

                        Button btnContinue = (Button) view.findViewById(R.id.btnQrOneContinue);
                        btnContinue.setVisibility(View.GONE);
                        Button btnCancel = (Button) view.findViewById(R.id.btnQrOneCancel);
                        btnCancel.setVisibility(View.GONE);
                        TextView qroneMessage = (TextView) view.findViewById(R.id.qroneMessage);
                        // View-only mode clears the status text, but a non-null message set by the
                        // caller below still replaces it.
                        qroneMessage.setText("");

                    } else {
                        Button btnContinue = (Button) view.findViewById(R.id.btnQrOneContinue);
                        btnContinue.setVisibility(View.GONE);

                        Button btnSendQroneChunk = (Button) view.findViewById(R.id.btnQrOneSend);
                        btnSendQroneChunk.setVisibility(View.GONE);

                        Button btnSaveQroneHistory = (Button) view.findViewById(R.id.btnQrOneSaveHistory);
                        btnSaveQroneHistory.setVisibility(View.VISIBLE);

                        Button btnSaveSendQroneChunk = (Button) view.findViewById(R.id.btnQrOneSaveSend);
                        btnSaveSendQroneChunk.setVisibility(View.VISIBLE);

                        TextView qroneMessage = (TextView) view.findViewById(R.id.qroneMessage);
                        qroneMessage.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.qrone_text_complete)));
                        qroneMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Button btnContinue = (Button) view.findViewById(R.id.btnQrOneContinue);
                    btnContinue.setVisibility(View.VISIBLE);

                    TextView qroneMessage = (TextView) view.findViewById(R.id.qroneMessage);
                    qroneMessage.setText(PayloadUtils.nullToEmpty(getContext().getString(R.string.qrone_text)));
                    qroneMessage.setVisibility(View.VISIBLE);
                }

                // Runs after the state handling above, so a caller's message always wins over the
                // built-in status text.
                if (message != null) {
                    TextView qroneMessage = (TextView) view.findViewById(R.id.qroneMessage);
                    qroneMessage.setVisibility(View.VISIBLE);
                    qroneMessage.setText(PayloadUtils.nullToEmpty(message));
                }
                break;
        }

        //region CancelButton
        cancelButton.setOnClickListener(new View.OnClickListener() {
            // This handler belongs to the generic cancel button from the layout, not to the QRONE
            // cancel button held in the field.
            public void onClick(View v) {
                if (callback != null) {
                    // The fragment is handed back to its scanner view so scanning resumes before
                    // this dialog closes.
                    callback.scannerView.resumeCameraPreview(callback);
                }
                dismiss();
            }
        });
        //endregion

        //region ContinueButton
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving happens first, and only when saveToHistory is set. The tab switch
                        // and openPayload run either way, using any fields the switch above
                        // rewrote, such as vcardText or phoneNumber.
                        if (saveToHistory) PayloadUtils.insertScanRecord(getContext(), scanData);

                        mainActivity.selectTab(MainActivity.TabType.HISTORY);

                        PayloadUtils.openPayload(getContext(), scanData);

                        dismiss();
                    }
                }
        );
        //endregion

        //region QrOneContinueButton
        Button qrOneContinueButton = (Button) view.findViewById(R.id.btnQrOneContinue);
        // Unlike the save and send buttons, this continue does not reset scanData; it only resumes
        // the camera and closes, so the next part can be scanned.
        qrOneContinueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.scannerView.resumeCameraPreview(callback);
                        }
                        dismiss();
                    }
                }
        );
        //endregion

        //region QrOneCancelButton
        this.cancelButton = (Button) view.findViewById(R.id.btnQrOneCancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder confirm = new AlertDialog.Builder(getContext());
                // setCancelable(false) stops Back or an outside tap from closing the confirmation;
                // only one of its two buttons does.
                confirm.setMessage(getContext().getString(R.string.scan_msg_cancel_qrone_confirm))
                        .setCancelable(false)
                        .setPositiveButton(
                                getContext().getString(R.string.scan_msg_cancel_qrone_confirm_positive_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // On confirmation the camera is resumed and the fragment
                                        // closed before the payload is reset and this dialog
                                        // dismissed; without a callback only the reset and
                                        // dismissal happen.
                                        if (callback != null) {
                                            callback.scannerView.resumeCameraPreview(callback);
                                            callback.closeFragment();
                                        }

                                        scanData.reset();
                                        dismiss();
                                    }
                                })
                        .setNegativeButton(
                                getContext().getString(R.string.scan_msg_cancel_qrone_confirm_negative_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining closes only the confirmation; the result
                                        // dialog and scanData stay as they were.
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = confirm.create();
                alert.show();
            }
        });
        //endregion

        //region QrOneSaveHistoryButton
        Button saveQrOneScanHistory = (Button) view.findViewById(R.id.btnQrOneSaveHistory);
        saveQrOneScanHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rows are parsed only to check that the payload is readable. A null result
                // skips saving and shows the invalid-format alert.
                List<String[]> rows = PayloadUtils.parseMailRows(scanData);
                if (rows != null) {
                    PayloadUtils.insertScanRecord(getContext(), scanData);
                    mainActivity.selectTab(MainActivity.TabType.HISTORY);
                } else {
                    // The alert is built on the activity context as a window of its own, so it
                    // stays on screen after this dialog is dismissed below.
                    AlertDialog.Builder linkedAccountsMessage = new AlertDialog.Builder(context);
                    linkedAccountsMessage.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = linkedAccountsMessage.create();
                    alert.show();
                }
                // The reset and dismissal run on both branches, so an unreadable payload is
                // discarded as well as a saved one.
                scanData.reset();
                dismiss();
            }
        });
        //endregion
        //region QrOneSaveSendButton
        Button saveSendQrOneScanHistory = (Button) view.findViewById(R.id.btnQrOneSaveSend);
        saveSendQrOneScanHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as save-to-history; a valid payload is saved, the history tab is
                // selected, and then the payload is opened.
                List<String[]> rows = PayloadUtils.parseMailRows(scanData);
                if (rows != null) {
                    PayloadUtils.insertScanRecord(getContext(), scanData);
                    mainActivity.selectTab(MainActivity.TabType.HISTORY);
                    PayloadUtils.openPayload(getContext(), scanData);

                } else {
                    AlertDialog.Builder linkedAccountsMessage = new AlertDialog.Builder(context);
                    linkedAccountsMessage.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = linkedAccountsMessage.create();
                    alert.show();
                }
                // As with save-to-history, the payload is reset and the dialog closed whether or
                // not the rows could be read.
                scanData.reset();
                dismiss();
            }
        });
        //endregion
        //region SendButton
        Button sendResultButton = (Button) view.findViewById(R.id.btnQrOneSend);
        sendResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send opens a valid payload without writing it to history; it is the only save or
                // send button shown for a complete payload in view-only mode.
                List<String[]> rows = PayloadUtils.parseMailRows(scanData);
                if (rows != null) {
                    mainActivity.selectTab(MainActivity.TabType.HISTORY);
                    PayloadUtils.openPayload(getContext(), scanData);

                } else {
                    AlertDialog.Builder linkedAccountsMessage = new AlertDialog.Builder(context);
                    linkedAccountsMessage.setMessage(context.getString(R.string.qrone_format_invalid))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = linkedAccountsMessage.create();
                    alert.show();
                }
                scanData.reset();
                dismiss();
            }
        });
        //endregion

        return view;
    }

    /**
     * Opens a separate alert listing the parsed QRONE rows, one key/value row each, or a single
     * invalid-format row when the rows cannot be parsed.
     */
    private void showDetails(ScanPayload scanData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.qrone_details, null);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // Gravity and offsets are set on the window attributes before show, aiming to place the
        // list at the top-left corner.
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.x = 0;
        p.y = 0;

        // The dialog is shown before its list gets an adapter; the rows appear once setAdapter
        // runs below.
        dialog.show();

        // The list is looked up in the inflated layout, not in this dialog's own content view.
        ListView listview = (ListView) layout.findViewById(R.id.list);
        List<HashMap<String, String>> rows = new ArrayList<>();
        List<String[]> listaMail = PayloadUtils.parseMailRows(scanData);
        if (listaMail != null) {
            for (String[] row : listaMail) {
                // Each row becomes a map with "key" and, for two-element rows, "value".
                // SimpleAdapter shows a missing value as empty text, and rows of other lengths
                // give a blank line.
                HashMap<String, String> item = new HashMap<>();
                if (row.length == 1)
                    item.put("key", row[0]);
                if (row.length == 2) {
                    item.put("key", row[0]);
                    item.put("value", row[1]);
                }
                rows.add(item);
            }
            // SimpleAdapter binds the "key" entry to R.id.key and "value" to R.id.value in each
            // qrone_detail_row.
            SimpleAdapter simpleAdapter = new SimpleAdapter(context,
                    rows,
                    R.layout.qrone_detail_row,
                    new String[]{"key", "value"},
                    new int[]{R.id.key, R.id.value});
            listview.setAdapter(simpleAdapter);
        }
        else {
            HashMap<String, String> item = new HashMap<>();
            // The invalid-format message goes in the key column, leaving the value empty.
            item.put("key", context.getString(R.string.qrone_format_invalid));
            rows.add(item);
            SimpleAdapter simpleAdapter = new SimpleAdapter(context,
                    rows,
                    R.layout.qrone_detail_row,
                    new String[]{"key", "value"},
                    new int[]{R.id.key, R.id.value});
            listview.setAdapter(simpleAdapter);
        }
    }

    /**
     * The callback is read only when a cancel or continue button is clicked, so it may be set
     * after the dialog is shown.
     */
    public void setCallback(ScanFragment callback) {
        this.callback = callback;
    }

    public void setScanData(ScanPayload data) {
        // Must be called before show, because onCreate builds the view from this payload.
        this.scanData = data;
    }

    public void setMessage(String message) {
        // Read while the view is built, so it only takes effect when set before the dialog is
        // shown.
        this.message = message;
    }

    /**
     * Affects only the continue button; the QRONE save buttons always write to history.
     */
    public void setSaveToHistory(boolean val) {
        this.saveToHistory = val;
    }

    /**
     * Read both while the view is built and on each click or key press, so changing it after show
     * makes the visible buttons and the behaviour disagree.
     */
    public void setViewOnly(boolean value) { this.viewOnly = value; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the view is logged and swallowed, so a payload the view
        // cannot show leaves the dialog without content, which Back closes, but does not crash
        // the activity.
        try {
            // Building and setting the view happen together, so a failure in buildView also skips
            // setContentView.
            View builtView = buildView();
            setContentView(builtView);

        } catch (Exception e) {
            Log.e("ScanResultDialog", e.getMessage(), e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press counts, since a repeat count above zero is ignored, and only
        // when the dialog is editable. The press is consumed by returning true, so the dialog
        // stays open until the confirmation is answered.
        if ((!viewOnly) && (cancelButton != null) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // this.cancelButton is the QR-one cancel button assigned near the end of buildView,
            // not the local cancel button, so Back opens the confirmation that resets scanData. If
            // buildView threw before that assignment, the field is still null and Back closes the
            // dialog as usual.
            cancelButton.performClick();
            return true;
        }

        // View-only dialogs, other keys and repeated presses get Dialog's default handling, where
        // Back closes the dialog.
        return super.onKeyDown(keyCode, event);
    }
}
