/*
 * Presents a four-digit code entry: a hidden numeric EditText holds the real text, and four
 * DigitalInputItem views each draw one character of it. Every text change is broadcast to all
 * items, which set their own digit, background and fake cursor, and the text is then passed to an
 * optional IDigitalTextChangeListener. Focus changes are broadcast too, so the slot at the next
 * free position can start or stop its cursor. Items get positions 1 to 4 during init, before any
 * callback, because each item indexes the text by that position.
 */
package com.daltedex.andes.ui.widgets.login;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class DigitalInputBox extends RelativeLayout implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Must match the four item views in the layout; it also caps the hidden field's length and
     * bounds the loops in setError and requestEditTextFocus.
     */
    private final int mDigitalInputItemCount = 4;

    private ArrayList<DigitalInputItem> mDigitalInputItemList;

    private EditText mHiddenEditText;

    private IDigitalTextChangeListener mDigitalTextChangeListener;

    public DigitalInputBox(Context context) {
        super(context);
        init();
    }

    public DigitalInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitalInputBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.digital_input_box, this);
        mDigitalInputItemList = new ArrayList<>();
        // Positions are 1-based: item n shows character n-1 of the hidden text, so this order
        // decides which box shows which digit.
        setupDigitalInputBox((DigitalInputItem) findViewById(R.id.item_1), 1);
        setupDigitalInputBox((DigitalInputItem) findViewById(R.id.item_2), 2);
        setupDigitalInputBox((DigitalInputItem) findViewById(R.id.item_3), 3);
        setupDigitalInputBox((DigitalInputItem) findViewById(R.id.item_4), 4);
        mHiddenEditText = (EditText) findViewById(R.id.digital_input_box_hidden_edittext);
        // Capping input at four characters keeps the text no longer than the number of items, so
        // no typed digit goes undisplayed.
        mHiddenEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(mDigitalInputItemCount) });
        mHiddenEditText.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
        mHiddenEditText.setOnFocusChangeListener(this);
        mHiddenEditText.addTextChangedListener(this);
        mHiddenEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void setupDigitalInputBox(DigitalInputItem inputItem, int itemId) {
        inputItem.setDigitalItemId(itemId);
        mDigitalInputItemList.add(inputItem);
    }

    public void setTextChangeListener(IDigitalTextChangeListener listener) {
        mDigitalTextChangeListener = listener;
    }

    /**
     * The error background lasts only until the next text change, which sets each item back to
     * vacant or correct.
     */
    public void setError() {
        for (int i = 0; i < mDigitalInputItemCount; ++i) {
            mDigitalInputItemList.get(i).onCheckError();
        }
    }

    /**
     * Clears the field and resets the items first, so the new text arrives as one change that
     * afterTextChanged distributes; the length filter cuts anything past four characters.
     */
    public void setText(String text) {
        requestEditTextFocus();
        mHiddenEditText.setText(text);
    }

    public void requestEditTextFocus() {
        for (int i = 0; i < mDigitalInputItemCount; ++i) {
            mDigitalInputItemList.get(i).onResetDigital();
        }
        // Clearing fires afterTextChanged with an empty string, so item 1 starts blinking and the
        // listener receives an empty code.
        mHiddenEditText.setText("");
        mHiddenEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mHiddenEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public String getText() {
        return mHiddenEditText.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each item picks its own character by position; for "12", items 1 and 2 show digits, item
        // 3 blinks as the next slot, and item 4 stays blank.
        String editTextContent = editable.toString();
        for (DigitalInputItem item : mDigitalInputItemList) {
            item.onInputContentChanged(editTextContent);
        }
        if (mDigitalTextChangeListener != null) {
            mDigitalTextChangeListener.onDigitalTextChanged(mHiddenEditText.getText().toString());
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only the item at position length + 1 reacts, so with all four digits entered no cursor
        // is shown.
        for (DigitalInputItem item : mDigitalInputItemList) {
            item.onFocusChanged(mHiddenEditText.getText().toString(), hasFocus);
        }
    }

    /**
     * Receives the whole hidden-field text after every change, including the empty text written by
     * requestEditTextFocus.
     */
    public interface IDigitalTextChangeListener {
        void onDigitalTextChanged(String digitalText);
    }
}
