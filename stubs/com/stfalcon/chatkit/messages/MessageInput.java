/*
 * Stand-in for the ChatKit chat views (com.stfalcon.chatkit), which no registry here serves: the input
 * row: a text field and a send button. A submitted text is cleared when the listener accepts it.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private final EditText input;
    private final ImageButton button;
    private InputListener inputListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_send);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(button);
        button.setOnClickListener(v -> {
            if (inputListener != null && input.getText().length() > 0 && inputListener.onSubmit(input.getText())) {
                input.setText("");
            }
        });
    }

    public EditText getInputEditText() {
        return input;
    }

    public ImageButton getButton() {
        return button;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }
}
