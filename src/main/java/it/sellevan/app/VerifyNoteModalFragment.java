/*
 * Shows a modal note editor prefilled with the comment from setCommentData. OK passes the trimmed
 * text to the ButtonsListener and Cancel only notifies it; either button then dismisses the dialog
 * even with no listener set, and listener exceptions are logged rather than stopping the
 * dismissal. The comment is copied into the text field in onCreateView, so setCommentData must be
 * called before the view is created to take effect.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class VerifyNoteModalFragment extends DialogFragment {
    private String comment = "";
    private ButtonsListener buttonsListener;
    private EditText editText;

    public void setCommentData(String comment) {
        this.comment = comment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_verify_note, container, false);

        final VerifyNoteModalFragment fragment = this;

        view.findViewById(R.id.verify_note_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.buttonsListener != null) {
                    try {
                        fragment.buttonsListener.onOk(fragment, fragment.editText.getText().toString().trim());
                    } catch (Exception e) {
                        Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    }
                }
                fragment.dismiss();
            }
        });

        view.findViewById(R.id.verify_note_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.buttonsListener != null) {
                    try {
                        fragment.buttonsListener.onCancel(fragment);
                    } catch (Exception e) {
                        Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    }
                }
                fragment.dismiss();
            }
        });

        editText = (EditText) view.findViewById(R.id.verify_note_text);
        editText.setText(comment);
        // Placing the selection at the text length puts the cursor after the existing comment, so
        // typing appends to it.
        editText.setSelection(editText.getText().length());

        return view;
    }

    public void setButtonsListener(ButtonsListener buttonsListener) {
        this.buttonsListener = buttonsListener;
    }

    public interface ButtonsListener {
        public void onOk(VerifyNoteModalFragment modal, String comment);
        public void onCancel(VerifyNoteModalFragment modal);
    }
}
