/*
 * Subclasses supply a prompt item and say how to read an item's id and name. The adapter puts the
 * prompt at row 0 and shows names in both the closed spinner and its drop-down.
 */
package dev.ralvilin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over id/name items whose first row is a prompt with id -1: the spinner starts on
 * it, so a required-field check can tell that no real choice was made, and the item read for that
 * row carries the same -1.
 */
public abstract class PromptSpinnerAdapter<T> extends ArrayAdapter<T> {

    protected PromptSpinnerAdapter(Context context, T prompt, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, withPrompt(prompt, items));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    // A copy, so the caller's list keeps only the real items.
    private static <T> List<T> withPrompt(T prompt, List<T> items) {
        List<T> rows = new ArrayList<>();
        // Row 0 is always the prompt, so the real items shift down by one: items with ids 5 and 8
        // sit at rows 1 and 2.
        rows.add(prompt);
        rows.addAll(items);
        return rows;
    }

    protected abstract int idOf(T item);

    protected abstract String nameOf(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withName(super.getDropDownView(position, convertView, parent), position);
    }

    // ArrayAdapter would show toString(); the row shows the item's name instead.
    private View withName(View row, int position) {
        ((TextView) row).setText(nameOf(getItem(position)));
        return row;
    }

    public int getIdByPosition(int position) {
        return idOf(getItem(position));
    }

    /**
     * Searches from row 0. With ids 5 and 8, an id of 8 gives 2, -1 gives 0 (the prompt) and 3
     * gives -1, which callers must check for before using the result as a position.
     */
    public int getPositionById(int id) {
        for (int i = 0; i < getCount(); i++) {
            if (idOf(getItem(i)) == id) {
                return i;
            }
        }
        return -1;
    }
}
