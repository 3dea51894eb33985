/*
 * Runs the camera scanner and turns each decoded code into data on the application-wide
 * ScanPayload held by MainApplication. The ZXing view calls handleResult for each code, and
 * handleScanResult then either adds one chunk of a multi-part "qrone:" code or fills the payload
 * from a URL, mailto, SMTP, SMS, vCard, tel, calendar or plain-text code. Chunks accumulate in
 * that one shared payload across scans, so they have to arrive in order from chunk 1 with a single
 * sequence id. A normal or flagged result opens a ScanResultDialog, while a bad format or a
 * sequence not starting at chunk 1 opens an alert, resets the payload and resumes the preview when
 * confirmed. The camera runs between onResume and onPause.
 */
package com.dalrivia.snap_share_qr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.dalrivia.snap_share_qr.b.PreferenceStore;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera scanner fragment
 */
public class ScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

    private static final String TAG = ScanFragment.class.getSimpleName();

    public ZXingScannerView scannerView;

    private MainActivity activity;

    private boolean scanEnabled = false;

    /**
     * Indices into ZXingScannerView.ALL_FORMATS; null or empty means all formats.
     */
    private ArrayList<Integer> formatIndices;

    /**
     * Header offsets in a "qrone:" code: the 6-character prefix is followed by three two-digit hex
     * fields, so lastScan sits at 6, totalScan at 8 and sequenceId at 10.
     */
    private static int lastScanOffset = "qrone:".length();
    private static int totalScanOffset = lastScanOffset + 2;
    private static int sequenceIdOffset = totalScanOffset + 2;





    @Override
    public void handleResult(Result rawResult) {



        Log.i(TAG, "SNAP: " + rawResult.getText());

        PayloadUtils.vibrate(getActivity(), 300);

        PayloadUtils.playDefaultRingtone(getActivity());

        // The scanner view holds its preview after delivering a result until resumeCameraPreview
        // is called, which the alert buttons and the error handler below do.
        handleScanResult(rawResult.getText());

        setScanEnabled(true);

    }







    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    /**
     * Pops the top back stack entry and also commits a separate transaction that removes this
     * fragment with a close transition.
     */
    public void closeFragment() {

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        getActivity().getSupportFragmentManager().popBackStack();
        transaction.remove(this);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commit();

    }

    /**
     * Update detection types
     */
    public void updateFormats() {
        List formats = new ArrayList();

        // An unset or empty index list is replaced by every index of ALL_FORMATS, so by default
        // all supported formats are scanned.
        if(formatIndices == null || formatIndices.isEmpty()){
            formatIndices = new ArrayList<Integer>();
            for(int i = 0;i<ZXingScannerView.ALL_FORMATS.size();i++)
                formatIndices.add(i);
        }

        for (int index : formatIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }

        // Before onCreateView there is no view; the indices are kept, and onCreateView applies
        // them by calling this again.
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    public void popBackStack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SF onCreateView");

        // The host must be a MainActivity or the cast throws; its location is read later for the
        // first chunk.
        activity = (MainActivity) getActivity();
        activity.setTabFragment(this);

        // Programmatically initialize the scanner view
        scannerView = new ZXingScannerView(getActivity()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new FullFrameScanView(context);
            }
        };
        updateFormats();

        return scannerView;                // Set the scanner view as the content view

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "SF onResume");
        // The handler is registered again on every resume, before the camera starts.
        scannerView.setResultHandler(this);    // Register ourselves as a handler for scan results.
        scannerView.setAspectTolerance(0.5f);
        scannerView.startCamera(); // Start camera on resume

        scannerView.setFlash(false);
        scannerView.setAutoFocus(true);


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "SF onPause");
        scannerView.stopCamera(); // Stop camera on pause
    }

    /**
     * Viewfinder whose framing rect runs from (0,0) to the view's current width and height.
     */
    private static class FullFrameScanView extends ViewFinderView {

        public FullFrameScanView(Context context) {
            super(context);
        }

        @Override
        public Rect getFramingRect() {
            int width = getWidth();
            int height = getHeight();
            return new Rect(0, 0, width, height);
        }
    }




    /**
     * Interprets one scan and updates the shared payload. Problems are collected in delayedErrMsg
     * rather than thrown: once it is set, no later branch fills the payload, and the message is
     * passed to the result dialog. Alerts shown here resume the preview from their own button.
     */
    private void handleScanResult(String data) {

        if (data == null || data.length() == 0) {
            Log.w(TAG, "data is null or empty");
            return;
        }
        try {
            Log.d(TAG, "qr code string is: " + data);

            boolean qroneCancelDialogShown = false;
            boolean formatValid = true;
            ScanPayload scanPayload = ((MainApplication)this.getActivity().getApplication()).data;
            String delayedErrMsg = null;

            // A code that is not qrone while a qrone sequence is in progress is refused; no branch
            // below fills the payload, and the result dialog shows the interrupted message over
            // the data already held.
            if (scanPayload.payloadType == ScanPayload.PayloadType.QRONE
                    && !PayloadUtils.isQrone(data)) {
                delayedErrMsg = this.getResources().getString(R.string.scan_msg_wrong_scan_interrupted);
            }

            if (PayloadUtils.isQrone(data)) {
                // Each field is two hex digits, so values run 0 to 255; a short or non-hex header
                // throws here and is caught by the outer handler, which logs it and scans on.
                int lastScan = Integer.parseInt(data.substring(lastScanOffset, lastScanOffset+2), 16);
                int totalScan = Integer.parseInt(data.substring(totalScanOffset, totalScanOffset+2), 16);
                int sequenceId = Integer.parseInt(data.substring(sequenceIdOffset, sequenceIdOffset+2), 16);
                // For a code starting "qrone:01032A" this logs lastScan 1, totalScan 3 and
                // sequenceId 42.
                Log.d(TAG, String.format("lastScan: %d, totalScan: %d, sequenceId: %d", lastScan, totalScan, sequenceId));
                if (delayedErrMsg == null) {

                    if (scanPayload.payloadType == ScanPayload.PayloadType.QRONE) {
                        // While a sequence is in progress, a chunk must carry the same sequence id
                        // and the next index; after chunk 2, only chunk 3 is accepted. A mismatch
                        // leaves the payload unchanged and reports the error through the result
                        // dialog.
                        if (scanPayload.sequenceId != sequenceId) {
                            delayedErrMsg = this.getResources().getString(R.string.scan_msg_wrong_scan);
                            Log.w(TAG, delayedErrMsg);
                        } else  if (lastScan != scanPayload.lastScan + 1) {
                            delayedErrMsg = this.getResources().getString(R.string.scan_msg_wrong_sequence);
                            Log.w(TAG, delayedErrMsg);
                        }
                    }
                    else if (lastScan != 1) {
                        qroneCancelDialogShown = true;
                        delayedErrMsg = this.getResources().getString(R.string.scan_msg_not_from_first);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                        builder.setMessage(delayedErrMsg)
                            .setCancelable(false)
                            .setPositiveButton(this.getActivity().getString(R.string.scan_msg_cancel_qrone_confirm_positive_button),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                scannerView.resumeCameraPreview(ScanFragment.this);   // Continue scanning
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert11 = builder.create();
                        alert11.show();

                        Log.w(TAG, delayedErrMsg);
                    }
                }

                if (delayedErrMsg == null) {
                    // Chunk data follows the 6-character prefix and 6 header characters, so it
                    // starts at 12; the first chunk also carries the 5-character "EPL0:" marker,
                    // moving the start to 17.
                    int scanDataOffset = "qrone:".length() + 6;
                    Log.d(TAG, String.format("prefixSize: %d, data.length: %d", scanDataOffset, data.length()));

                    if (lastScan == 1) {
                        // Chunk 1 clears any text gathered earlier so a new sequence starts empty;
                        // the fields assigned below then replace the -1 values that reset leaves.
                        scanPayload.reset();
                        scanDataOffset += "EPL0:".length();

                        // get coordinates
                        if (this.activity.location != null) {
                            double latitude = this.activity.location.getLatitude();
                            double longitude = this.activity.location.getLongitude();
                            scanPayload.latitude = latitude;
                            scanPayload.longitude = longitude;
                            try {
                                Geocoder geocoder = new Geocoder(this.getActivity(), Locale.getDefault());
                                // Asks for at most one address; geocoder failures are logged and
                                // ignored, so the coordinates stay stored without an address.
                                List<Address> addresses = geocoder.getFromLocation(
                                    latitude,
                                    longitude,
                                    1);

                                if(addresses != null && addresses.size() > 0 )
                                {
                                    StringBuilder result = new StringBuilder();
                                    Address address = addresses.get(0);

                                    // Lines up to and including getMaxAddressLineIndex are
                                    // added, then locality and country name follow on the same
                                    // line.
                                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                        result.append(address.getAddressLine(i)).append("\n");
                                    }
                                    result.append(address.getLocality())
                                        .append("  ")
                                        .append(address.getCountryName());
                                    scanPayload.address = result.toString();
                                }
                            }
                            catch (Exception ex) {
                                Log.d(TAG, "Error in geocoder");
                            }
                        }
                    }
                    scanPayload.payloadType = ScanPayload.PayloadType.QRONE;
                    scanPayload.lastScan = lastScan;
                    scanPayload.totalScans = totalScan;
                    scanPayload.sequenceId = sequenceId;

                    // Text accumulates across scans in the shared payload, and everything read so
                    // far is decoded again after each chunk.
                    scanPayload.appendPayload(data.substring(scanDataOffset));

                    String allReadChars = scanPayload.getPayload();

                    // Base64 decodes whole 4-character groups, so trailing characters are left
                    // out; 10 characters give remainder 2, and the first 8 decode to 6 bytes. The
                    // left-out characters stay in the builder and decode once a later chunk
                    // completes their group.
                    int remainder = allReadChars.length() % 4;

                    Log.d(TAG, String.format("allReadCharsString.length(): %d, remainder: %d", allReadChars.length(), remainder));

                    try {
                        byte[] allDecodedBytes = Base64.decode(
                            allReadChars.substring(0, allReadChars.length() - remainder),
                            Base64.DEFAULT
                        );
                        scanPayload.decodedMessage = new String(allDecodedBytes, "UTF-8");
                        Log.d(TAG, String.format("scanPayload.decodedMessage:\n%s", scanPayload.decodedMessage));

                        // Reads the leading JSON header as text: group 1 is type, group 3 model,
                        // group 5 sn and group 7 the inside of the email array. Each later group
                        // can match only if all those before it matched, so an email array with no
                        // model and sn before it is not picked up.
                        Pattern pattern = Pattern.compile("\\{\"header\":\\{\"type\":\"([^\"]+)\"(,\"model\":\"([^\"]+)\"(,\"sn\":\"([^\"]+)\"(,\"email\":\\[([^\\]]+)\\])?)?)?");
                        Matcher matcher = pattern.matcher(scanPayload.decodedMessage);
                        if (matcher.find()) {
                            scanPayload.headerType = matcher.group(1);
                            scanPayload.model = matcher.group(3);
                            scanPayload.serialNumber = matcher.group(5);
                            scanPayload.emails = matcher.group(7);
                            // Quotes are removed before splitting, so the array ["a@x","b@y"]
                            // gives the list a@x and b@y.
                            if (scanPayload.emails!= null) {
                                scanPayload.emails = scanPayload.emails.replaceAll("\"", "");
                                scanPayload.emailList = scanPayload.emails.split(",");
                            }
                        }
                        PreferenceStore settings = new PreferenceStore();
                        // CC addresses come from the stored "SP_MAILCC" setting, not from the
                        // scanned code; with nothing stored, the default "" splits into a
                        // one-element array holding an empty string.
                        scanPayload.emailsCc = settings.load("SP_MAILCC", "", this.getActivity());
                        scanPayload.emailsCc = scanPayload.emailsCc.replaceAll("\"", "");
                        scanPayload.emailsCcList = scanPayload.emailsCc.split(",");

                        Log.d(TAG, String.format("seqType: %s, seqModel: %s, seqSn: %s, seqEmails: %s, seqEmailsCC: %s",
                                scanPayload.headerType,
                                scanPayload.model,
                                scanPayload.serialNumber,
                                scanPayload.emails,
                                scanPayload.emailsCc));

                        // lastScan equal to totalScans marks the final chunk; here it is only
                        // logged.
                        if (scanPayload.lastScan == scanPayload.totalScans) {
                            Log.d(TAG, String.format("FINAL scanPayload.decodedMessage:\n%s", scanPayload.decodedMessage));
                        }
                    }
                    catch (Exception e) {
                        formatValid = false;
                        delayedErrMsg = this.getActivity().getString(R.string.qrone_format_invalid);
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(this.getActivity());
                        builder1.setMessage(delayedErrMsg)
                                .setCancelable(false)
                                .setPositiveButton(this.getActivity().getString(R.string.confirm_message),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                scannerView.resumeCameraPreview(ScanFragment.this);   // Continue scanning
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                }


            } else if (PayloadUtils.isUrl(data)
                    && delayedErrMsg == null) {
                scanPayload.url = data;
                Log.d(TAG, "code is url: " + data);
                PayloadUtils.fillWebFromUrl(scanPayload, data);
            } else if (PayloadUtils.isMailto(data)
                 && delayedErrMsg == null) {
                Log.d(TAG, "code is mailto");
                PayloadUtils.fillEmailFromMailUrl(scanPayload, data);
            } else if (PayloadUtils.isSmtp(data)
                 && delayedErrMsg == null) {
                Log.d(TAG, "code is smtpto");
                // SMTP codes are rewritten to mailto form and then parsed the same way as a mailto
                // code.
                data = PayloadUtils.smtpToMailto(data);
                PayloadUtils.fillEmailFromMailUrl(scanPayload, data);
            } else if (PayloadUtils.isSmsUri(data)
                 && delayedErrMsg == null) {
                Log.d(TAG, "code is sms");
                PayloadUtils.fillSmsFromUri(scanPayload, data);
            } else if (PayloadUtils.isVcard(data)
                    && delayedErrMsg == null) {
                Log.d(TAG, "code is vcard");
                PayloadUtils.fillVcardFromText(scanPayload, data);
            } else if (PayloadUtils.isTelUri(data)
                    && delayedErrMsg == null) {
                Log.d(TAG, "code is phone");
                PayloadUtils.fillPhoneFromTel(scanPayload, data);
            } else if (PayloadUtils.isVevent(data)
                    && delayedErrMsg == null) {
                Log.d(TAG, "code is calendar");
                PayloadUtils.fillCalendarFromIcs(scanPayload, data);
            } else if (delayedErrMsg == null) {
                Log.d(TAG, "code is text");
                scanPayload.payloadType = ScanPayload.PayloadType.TEXT;
                scanPayload.plainText = data;
            }

            // Either flag means an alert has already been shown, so the partial payload is dropped
            // and no result dialog opens. Otherwise the result dialog gets the shared payload,
            // saves it to history and shows any delayed message.
            if (qroneCancelDialogShown || !formatValid) {
                scanPayload.reset();
            }
            else {
                {
                    ScanResultDialog dialog = new ScanResultDialog(getActivity());
                    dialog.setScanData(scanPayload);
                    dialog.setSaveToHistory(true);
                    dialog.setCallback(this);
                    if (delayedErrMsg != null) {
                        dialog.setMessage(delayedErrMsg);
                    }
                    dialog.show();
                }

            }
        } catch (Exception e) {
            // Failures from the type helpers or from opening the result dialog also end up here,
            // and scanning resumes without any dialog.
            Log.e(TAG, e.getMessage(), e);
            scannerView.resumeCameraPreview(this);
        }
    }


}
