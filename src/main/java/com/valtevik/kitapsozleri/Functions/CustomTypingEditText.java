/*
 * An EditText that turns raw text changes into start-typing and stop-typing events for one
 * listener. Every change cancels the pending stop runnable and schedules it again. The listener
 * therefore hears true once when typing begins, and false after three seconds with no changes.
 */
package com.valtevik.kitapsozleri.Functions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomTypingEditText extends AppCompatEditText {
    private static final long TYPING_PAUSE = 3000;
    private OnTypingModified onTypingModified;
    private boolean isTyping = false;

    /**
     * Runs from the view's message queue. It clears the flag so that the next change reports
     * typing again.
     */
    private final Runnable typingStopped = new Runnable() {
        @Override
        public void run() {
            isTyping = false;
            if (onTypingModified != null) {
                onTypingModified.onIsTypingModified(CustomTypingEditText.this, false);
            }
        }
    };

    public CustomTypingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing before reposting keeps at most one stop pending. A burst of edits one
                // second apart ends with a single false, three seconds after the last edit.
                removeCallbacks(typingStopped);
                if (!isTyping) {
                    isTyping = true;
                    if (onTypingModified != null) {
                        onTypingModified.onIsTypingModified(CustomTypingEditText.this, true);
                    }
                }
                postDelayed(typingStopped, TYPING_PAUSE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnTypingModified(OnTypingModified onTypingModified) {
        this.onTypingModified = onTypingModified;
    }

    public interface OnTypingModified {
        void onIsTypingModified(EditText editText, boolean isTyping);
    }
}
