/*
 * Does for refuel phases what the gas station adapter does for stations: it builds the prompt row
 * and tells PromptSpinnerAdapter how to read an item's id and name.
 */
package dev.ralvilin.adapter;

import android.content.Context;

import dev.ralvilin.R;
import dev.ralvilin.api.model.PacJobRefuelPhase;

import java.util.List;

/** The refuel phases of the refuel editor, after a "please select" row. */
public class PacJobRefuelPhaseSpinnerAdapter extends PromptSpinnerAdapter<PacJobRefuelPhase> {

    public PacJobRefuelPhaseSpinnerAdapter(Context context, List<PacJobRefuelPhase> list) {
        super(context, prompt(context), list);
    }

    private static PacJobRefuelPhase prompt(Context context) {
        PacJobRefuelPhase prompt = new PacJobRefuelPhase();
        prompt.setId(-1);
        // The prompt's label is read from resources when the adapter is built, in the context's
        // language at that moment.
        prompt.setName(context.getString(R.string.alert_please_select_refuel_phase));
        return prompt;
    }

    @Override
    protected int idOf(PacJobRefuelPhase item) {
        return item.getId();
    }

    @Override
    protected String nameOf(PacJobRefuelPhase item) {
        return item.getName();
    }
}
