/*
 * Builds a TimePickerDialog from its arguments and forwards the picked time to the host activity.
 * Several pickers can share one host because the host tells them apart by fragment tag.
 */
package app.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

/**
 * Time picker of a time block. Arguments hourOfDay, minutes and is24hrs set the shown time; the
 * chosen time goes to the host activity together with this fragment's tag, which says the field.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Implemented by the host activity.
     */
    public interface TimeSetListener {
        void onTimePicked(String tag, int hour, int minute);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown. Bundle.getInt returns 0 for a
        // missing key, so absent hourOfDay and minutes open the picker at 0:00.
        Bundle args = getArguments();
        return new TimePickerDialog(getActivity(), this, args.getInt("hourOfDay"), args.getInt("minutes"),
                args.getBoolean("is24hrs"));
    }

    /**
     * The host activity must implement TimeSetListener, because the result is delivered through
     * that cast.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((TimeSetListener) getActivity()).onTimePicked(getTag(), hourOfDay, minute);
    }
}
