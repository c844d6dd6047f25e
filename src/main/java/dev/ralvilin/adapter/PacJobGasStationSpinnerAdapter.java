/*
 * Adapts gas stations for a spinner by supplying the prompt row and the id and name accessors that
 * PromptSpinnerAdapter asks for.
 */
package dev.ralvilin.adapter;

import android.content.Context;

import dev.ralvilin.R;
import dev.ralvilin.api.model.PacJobGasStation;

import java.util.List;

/** The gas stations of the refuel editor, after a "please select" row. */
public class PacJobGasStationSpinnerAdapter extends PromptSpinnerAdapter<PacJobGasStation> {

    public PacJobGasStationSpinnerAdapter(Context context, List<PacJobGasStation> list) {
        super(context, prompt(context), list);
    }

    private static PacJobGasStation prompt(Context context) {
        PacJobGasStation prompt = new PacJobGasStation();
        // -1 marks the prompt row; a real station with id -1 would be mistaken for it.
        prompt.setId(-1);
        // The label is read only once, when the adapter is built.
        prompt.setName(context.getString(R.string.alert_please_select_gas_station));
        return prompt;
    }

    @Override
    protected int idOf(PacJobGasStation item) {
        return item.getId();
    }

    @Override
    protected String nameOf(PacJobGasStation item) {
        return item.getName();
    }
}
