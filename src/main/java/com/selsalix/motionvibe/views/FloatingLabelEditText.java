/*
 * Builds a vertical pair of a small label over an EditText, both showing the layout's
 * android:hint, and passes text, errors and change callbacks through to the inner field. The field
 * is created once in the constructor, so every accessor works on that same EditText.
 */
package com.selsalix.motionvibe.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A text field with its hint shown as a small label above it.
 * Takes android:hint and android:inputType from its layout.
 */
public class FloatingLabelEditText extends LinearLayout {

    /**
     * The TypedArray indexes read below follow this array's order: 0 is the hint and 1 is the
     * input type.
     */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private final EditText editText;

    public FloatingLabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        CharSequence hint = a.getText(0);
        // With no android:inputType in the layout, the field falls back to plain text.
        int inputType = a.getInt(1, InputType.TYPE_CLASS_TEXT);
        a.recycle();

        TextView label = new TextView(context);
        label.setText(hint);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        // The label is added first so that it sits above the field in the vertical layout.
        addView(label);
        addView(editText);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setError(String error) {
        editText.setError(error);
    }

    /**
     * Each call adds one more text watcher, while the focus listener replaces any earlier one.
     */
    public void setListener(Function1<String, Unit> onTextChanged, Function1<Boolean, Unit> onFocusChanged) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged also runs for setText, so text set from code reaches the
                // callback just as typed text does.
                onTextChanged.invoke(s.toString());
            }
        });
        editText.setOnFocusChangeListener((view, hasFocus) -> onFocusChanged.invoke(hasFocus));
    }
}
