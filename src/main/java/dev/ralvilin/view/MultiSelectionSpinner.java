/*
 * Keeps the items and a parallel array of checked flags. A tap opens an AlertDialog whose
 * checkboxes write into that array through onClick, and every change rebuilds the single summary
 * entry in the adapter. setItems resets every flag to unchecked, so it has to come before
 * setSelection.
 */
package dev.ralvilin.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner whose tap opens a multi-choice list instead of a single-choice popup. The spinner
 * itself shows the selected items joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    // One entry only: the joined selection, so the closed spinner reads as a summary.
    private final ArrayAdapter<String> summaryAdapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        summaryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(summaryAdapter);
    }

    @Override
    public boolean performClick() {
        // selection is passed as the checked state, so the dialog opens with the current choice.
        // OK only closes it, because each tap has already been applied.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Returning true marks the click as handled, so the default single-choice popup never
        // opens.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection[which] = isChecked;
        showSummary();
    }

    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        selection = new boolean[this.items.length];
        showSummary();
    }

    public void setSelection(String[] selected) {
        setSelection(Arrays.asList(selected));
    }

    /** Selects exactly the given items; values that are not items are ignored. */
    public void setSelection(List<String> selected) {
        for (int i = 0; i < items.length; i++) {
            // Example: items [A, B, C] with selected [C, X] leave only C checked; X is ignored,
            // and A and B are cleared.
            selection[i] = selected.contains(items[i]);
        }
        showSummary();
    }

    /** The selected items in list order. */
    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                selected.add(items[i]);
            }
        }
        return selected;
    }

    private void showSummary() {
        summaryAdapter.clear();
        summaryAdapter.add(TextUtils.join(", ", getSelectedStrings()));
    }
}
