/*
 * Dialog for editing a note. setNote supplies the starting text, and the OK button passes the
 * edited text to the listener set with setOkListener and then closes the dialog. Cancel closes it
 * without calling the listener.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelsavik.android.Callback;

public class CloudItemNoteModalFragment extends DialogFragment {
    private EditText noteEdit;
    /**
     * Kept here so setNote works before the view exists; onViewCreated copies it into the text
     * field.
     */
    private String note = "";
    private Callback<String> okListener;
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_item_note, container, false);
        return view; }
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View rootView = getView();

        noteEdit = (EditText) rootView.findViewById(R.id.cloud_item_note_text);
        noteEdit.setText(note);
        // Places the cursor after the existing text.
        noteEdit.setSelection(noteEdit.getText().length());

        View okButton = rootView.findViewById(R.id.cloud_item_note_ok);
        final CloudItemNoteModalFragment fragment = this;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, OK just closes the dialog.
                if (fragment.okListener != null) fragment.okListener.call(fragment.noteEdit.getText().toString());
                fragment.dismiss();
            }
        });

        View cancelButton = rootView.findViewById(R.id.cloud_item_note_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.dismiss();
            }
        });
    }
    public void setNote (String value) {
        this.note = value;
        // Once the view exists, the text field is updated directly as well.
        if (noteEdit != null) noteEdit.setText(note);
    }
    public void setOkListener (Callback<String> okListener) {
        this.okListener = okListener;
    }
}
