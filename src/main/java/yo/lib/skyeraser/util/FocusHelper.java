/*
 * Gives an EditText focus and puts the cursor after its last character. One variant also asks the
 * input method to show the keyboard.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FocusHelper {


    public static void focusAndShowKeyboard(final EditText editText) {
        final Editable text = editText.getText();
        boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        // The isEmpty check skips setSelection when the text is null or empty.
        if(!isEmpty) editText.setSelection(text.toString().length());
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility rather than always showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }

    public static void focusAndMoveCursorToEnd(EditText mEditText) {
        Editable text = mEditText.getText();
        boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
        mEditText.requestFocus();
        if(!isEmpty) mEditText.setSelection(text.toString().length());
    }

}
