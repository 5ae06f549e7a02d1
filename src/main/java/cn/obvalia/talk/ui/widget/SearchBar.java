/*
 * Turns the navigation bar into a search field. initView inflates the search layout into the bar,
 * binds the inherited bar views along with the input and the divider, and hides the divider when
 * XML attributes are given. Callers read and write the query through getText, setText, clearText
 * and setHint, and observe it through text watchers and the editor-action listener. setSearchMode
 * switches between an in-field search icon and a right-hand icon. Clicks given to
 * setOnClickListener go to the right container, not to the bar itself.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

public class SearchBar extends NavigationBar {
    private EditText inputEdit;
    private View divider;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideKeyboard(Context context) {
        DisplayUtils.hideKeyboard(inputEdit, context);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs) {
        // getViews must run after the inflate, because every view it looks up comes from the
        // search layout; applyAttributes then relies on the divider being bound already.
        LayoutInflater infalter = LayoutInflater.from(context);
        infalter.inflate(AppResources.LayoutResources.view_search_bar, this);
        getViews();
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        if (textWatcher != null) {
            inputEdit.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Both modes leave the divider visible; search mode hides the right icon and puts the search
     * icon at the start of the input, while the other mode shows the right icon and clears the
     * input's drawables.
     */
    public void setSearchMode(boolean searchMode) {
        if (searchMode) {
            findViewById(AppResources.IdResources.ivRight)
                    .setVisibility(GONE);
            divider.setVisibility(VISIBLE);
            inputEdit.setCompoundDrawablesWithIntrinsicBounds(AppResources.MipmapResources.search_icon, 0, 0, 0);
        } else {
            findViewById(AppResources.IdResources.ivRight)
                    .setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            inputEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void clearText() {
        inputEdit.setText("");
    }

    @Override
    protected void applyAttributes(Context context, AttributeSet attrs) {
        divider.setVisibility(GONE);
    }

    public String getText() {
        return inputEdit.getText().toString();
    }

    @Override
    protected void getViews() {
        // These four fields belong to the base navigation bar; assigning them here points the
        // inherited behaviour at views inside the search layout.
        contentView = findViewById(AppResources.IdResources.vgContent);
        backImage = findViewById(AppResources.IdResources.ivBack);
        rightContainer = findViewById(AppResources.IdResources.vgRight);
        inputEdit = findViewById(AppResources.IdResources.etInput);
        divider = findViewById(AppResources.IdResources.dividerExtend);
        rightText = findViewById(AppResources.IdResources.tvRight);
    }

    public void setHint(String hint) {
        if (TextUtils.isEmpty(hint)) {
            inputEdit.setHint("");
        } else {
            inputEdit.setHint(hint);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        rightContainer.setOnClickListener(l);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        inputEdit.setOnEditorActionListener(listener);
    }

    @Override
    public void setRightImageResource(int resId) {
        // Resource id 0 hides the right icon instead of loading an image.
        if (0 == resId) {
            findViewById(AppResources.IdResources.ivRight)
                    .setVisibility(GONE);
        } else {
            ((ImageView) findViewById(AppResources.IdResources.ivRight)).setImageResource(resId);
            findViewById(AppResources.IdResources.ivRight)
                    .setVisibility(VISIBLE);
        }
    }

    @Override
    public void setRightText(String text) {
        // Non-empty right text hides the divider; clearing the text brings the divider back.
        if (TextUtils.isEmpty(text)) {
            rightText.setText("");
            divider.setVisibility(VISIBLE);
        } else {
            rightText.setText(text);
            divider.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        inputEdit.setText(text);
    }
}
