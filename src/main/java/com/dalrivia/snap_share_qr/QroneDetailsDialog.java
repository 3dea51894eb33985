/*
 * Dialog that shows a ScanPayload's address in a text field and, when Continue is pressed, writes
 * the edited text back into that same payload object and closes. The view is built once in
 * onCreate, so setReadOnly must be called before the first show. In read-only mode the button is
 * hidden and the field cannot be edited.
 */
package com.dalrivia.snap_share_qr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class QroneDetailsDialog extends Dialog {

    private ScanPayload item;
    private boolean readOnly;
 
    public QroneDetailsDialog(Context context, ScanPayload item) {
        super(context);
        this.item = item;
    }

    @SuppressLint("CutPasteId")
    private View buildView() {
        // Must come before setContentView, which is why buildView runs before it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getLayoutInflater().inflate(R.layout.qrone_address_details, null);
        final EditText addressText = (EditText) dialogView.findViewById(R.id.addressText);

        addressText.setText(item.address);

        final Button continueBtn = (Button) dialogView.findViewById(R.id.btnContinue);
        if(readOnly) {
            continueBtn.setVisibility(android.view.View.GONE);
            addressText.setEnabled(false);
            // Removing the key listener stops typing even if the field regains focus.
            addressText.setKeyListener(null);
        }
        continueBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // The caller's own payload object is changed here; no copy is made.
                item.address = addressText.getText().toString();
                dismiss();
            }
        });

        return dialogView;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView;
        try {
            dialogView = buildView();
            setContentView(dialogView);
        }
        catch (Exception ex) {
            Log.e("QroneDetailsDialog", ex.getMessage(), ex);
        }

    }
}
