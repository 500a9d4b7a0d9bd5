/*
 * Dialog fragment that lets the user tick barcode formats from the scanner's full format list and
 * reports the ticked positions to a listener. newInstance copies the incoming index list, so
 * ticking edits only the dialog's own copy. onCreateDialog marks each position whose index is in
 * that copy. Check changes update the copy as they happen, OK passes it to the listener, and
 * Cancel only closes. The fragment is retained across configuration changes, so its listener and
 * list, which are not saved to a bundle, survive recreation.
 */
package com.lanrara.vsight.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vsight.mobildoctor.R;

import com.google.zxing.BarcodeFormat;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;

public class FormatPickerDialog extends DialogFragment {

    private FormatListener listener;
    private ArrayList<Integer> selectedIndices;

    public FormatPickerDialog() {
        super();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static FormatPickerDialog newInstance(FormatListener dialogListener, ArrayList<Integer> selectedFormats) {
        FormatPickerDialog dialog = new FormatPickerDialog();
        // A null selection becomes an empty list, and the copy on the next line keeps the caller's
        // list untouched by later ticks.
        dialog.selectedIndices = (selectedFormats == null) ? new ArrayList<>() : selectedFormats;
        dialog.selectedIndices = new ArrayList<>(dialog.selectedIndices);
        dialog.listener = dialogListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both fields are set only through newInstance. A fragment rebuilt through the no-argument
        // constructor has neither, so it closes at once instead of showing.
        if(selectedIndices == null || listener == null) {
            dismiss();
            return null;
        }
        // Indices are positions in the iteration order of ALL_FORMATS, so the list must use that
        // same order.
        String[] formatsArray = new String[ZXingScannerView.ALL_FORMATS.size()];
        boolean[] selected = new boolean[ZXingScannerView.ALL_FORMATS.size()];
        int i = 0;
        for (BarcodeFormat item : ZXingScannerView.ALL_FORMATS){
            formatsArray[i] = item.toString();
            selected[i] = selectedIndices.contains(i);
            i++;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_formats).setMultiChoiceItems(formatsArray, selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the clicked position, matching the indices above.
                                // Integer.valueOf below makes remove drop that value rather than
                                // the element at that position.
                                if (isChecked) {
                                    selectedIndices.add(which);
                                } else if (selectedIndices.contains(which)) {
                                    // Else, if the item is already in the array, remove it
                                    selectedIndices.remove(Integer.valueOf(which));
                                }
                            }
                        })
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener receives the dialog's own list, with preselected indices
                        // first and later ticks appended in click order.
                        if(listener != null)
                            listener.onFormatsSelected(selectedIndices);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    // Ticks made before Cancel remain in selectedIndices but are never reported.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }



    /**
     * Receives positions into ZXingScannerView.ALL_FORMATS, not the formats themselves.
     */
    public interface FormatListener {
        void onFormatsSelected(ArrayList<Integer> selectedItems);
    }
}
