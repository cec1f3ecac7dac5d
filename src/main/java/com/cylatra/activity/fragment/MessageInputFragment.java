/*
 * Message input bar with a text field, a send button and a smiley button, reporting text changes
 * and send requests to the host activity through ChatSupport. show and hide toggle the bar's
 * visibility; hide also detaches the text listeners, so edits are not reported while it is hidden.
 * The smiley button opens a popup grid placed above the button, and the chosen smiley replaces the
 * current selection in the text field.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.activity.listeners.ChatSupport;
import com.cylatra.views.chat.SmilesGridView;

public class MessageInputFragment extends BaseFragment {

    /**
     * The inflated root that show and hide make visible or invisible; null before onCreateView.
     */
    private ViewGroup container;
    private EditText editText;
    private ChatSupport chatListener;
    /**
     * One instance is reused, so removeTextChangedListener finds the same object that was added.
     */
    private EditTextObserver editTextObserver = new EditTextObserver();

    /* BaseFragment Methods */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChatSupport, or this cast throws ClassCastException.
        chatListener = (ChatSupport)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks or text changes after detach are dropped by the null checks.
        chatListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        container = (ViewGroup)inflater.inflate(R.layout.fragment_message_input, parent, false);

        ImageButton sendButton = (ImageButton)container.findViewById(R.id.sendButton);
        ImageButton smileButton = (ImageButton)container.findViewById(R.id.smileButton);
        editText = (EditText)container.findViewById(R.id.messageText);

        // Fails at creation if the layout lacks any of the three views, instead of failing later
        // on a click.
        if (sendButton == null || smileButton == null || editText == null) {
            throw new IllegalStateException("Some views are null");
        }

        ButtonsObserver buttonsObserver = new ButtonsObserver();
        sendButton.setOnClickListener(buttonsObserver);
        smileButton.setOnClickListener(buttonsObserver);

        // Listeners are live from creation, so text changes are reported even before the first
        // show.
        attachTextObservers();
        return container;
    }

    private void attachTextObservers() {
        editText.setOnEditorActionListener(editTextObserver);
        editText.addTextChangedListener(editTextObserver);
    }

    private void detachTextObservers() {
        editText.setOnEditorActionListener(null);
        editText.removeTextChangedListener(editTextObserver);
    }

    public void show(String text) {
        // Calls made before the view is created are ignored.
        if (editText == null || container == null) {
            return;
        }
        // The listeners are attached before setText, so the activity is told about the new text.
        // They come off first, so calling show() twice adds the TextWatcher once.
        detachTextObservers();
        attachTextObservers();
        container.setVisibility(View.VISIBLE);
        editText.setText(text);
    }

    public void hide() {
        if (container == null) {
            return;
        }
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        container.setVisibility(View.INVISIBLE);
        detachTextObservers();
    }

    /* Others listeners */

    private class ButtonsObserver implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (chatListener == null) {
                return;
            }
            // One listener serves both buttons, so it dispatches on the clicked view's id.
            switch (v.getId()) {
            case R.id.sendButton:
                chatListener.onSendMessage(editText.getText().toString());
                break;
            case R.id.smileButton:
                onShowSmileSelector(v);
                break;
            }
        }
    }

    private class EditTextObserver implements TextWatcher, TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent flags) {
            if (chatListener != null) {
                chatListener.onSendMessage(textView.getText().toString());
            }
            return true;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (chatListener != null) {
                chatListener.onMessageChanged(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable charSequence) {

        }
    }

    /* Support of the smiles */

    public void onShowSmileSelector(View parent) {
        // The popup takes its background and item selector from the action bar spinner's dropdown
        // style.
        TypedArray attrs = getActivity().obtainStyledAttributes(null,
            com.actionbarsherlock.R.styleable.SherlockSpinner, com.actionbarsherlock.R.attr.actionDropDownStyle, 0);
        Drawable popupBackground = attrs.getDrawable(com.actionbarsherlock.R.styleable.SherlockSpinner_android_popupBackground);
        Rect padding = new Rect();
        // The background's padding is added to the popup size so the grid area is not covered by
        // it.
        popupBackground.getPadding(padding);
        Drawable linkSelector = attrs.getDrawable(com.actionbarsherlock.R.styleable.SherlockSpinner_android_dropDownSelector);
        attrs.recycle();

        final int cntColumns = 5;
        final int cntRows = 3;
        final int smileEdge = (int) getResources().getDimension(R.dimen.smile_view_edge);

        SmilesGridView rv = (SmilesGridView) LayoutInflater.from(parent.getContext()).inflate(
            R.layout.smiles_grid_view, null);
        rv.setNumColumns(cntColumns);
        rv.setSelector(linkSelector);

        // For example, with smileEdge 40 px and 8 px padding on each side, the popup is 5*40+16 =
        // 216 wide and 3*40+16 = 136 high.
        final PopupWindow window = new PopupWindow(rv,
                cntColumns * smileEdge + padding.left + padding.right,  // width
                cntRows * smileEdge + padding.top + padding.bottom);    // height

        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The popup is dismissed before the smiley text is inserted.
                window.dismiss();
                SmilesGridView g = (SmilesGridView) adapterView;
                MessageInputFragment.this.insert(g.getSmileText(pos));
            }
        });

        int[] coords = new int[2];
        parent.getLocationOnScreen(coords);

        window.setBackgroundDrawable(popupBackground);
        window.setOutsideTouchable(false);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setAnimationStyle(R.style.popup_animation);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The y offset is the button's top on screen minus three smiley rows. For a button at y =
        // 800 with smileEdge 40, the popup's top is placed at 680; the padding is not subtracted.
        window.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, coords[0], coords[1] - cntRows * smileEdge);
    }

    public void insert(String value) {
        if (editText == null) {
            return;
        }
        // The selection start can come after the end when text was selected backwards.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // min and max give the ordered range; for start 7 and end 3, chars 3 to 7 are replaced.
        // With no selection, start equals end, so the value is inserted at the cursor.
        editText.getText().replace(Math.min(start, end), Math.max(start, end), value, 0, value.length());
    }
}
