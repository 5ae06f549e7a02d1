/*
 * Base screen for a single text field with a description and a submit button. Subclasses fill
 * title, description, buttonText and hint before initViews copies them into the views, adjust the
 * field in setupInput, and receive the raw text in onInputSubmit when the button is clicked.
 */
package cn.obvalia.talk.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.base.BaseActivity;

public abstract class EditTextActivity extends BaseActivity implements View.OnClickListener{
    protected String title;
    protected String description;
    protected String buttonText;
    protected String hint;

    protected EditText inputView;
    protected TextView descView;
    protected Button nextButton;

    protected String getInputText() {
        return inputView.getText().toString();
    }

    protected abstract void setupInput();
    protected abstract void onInputSubmit(String inputString);

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_text;
    }

    @Override
    protected void getViews() {
        inputView = findViewById(R.id.etInput);
        descView = findViewById(R.id.tvDesc);
        nextButton = findViewById(R.id.bnNext);
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(title);
        inputView.setHint(hint);
        descView.setText(description);
        nextButton.setText(buttonText);

        // setupInput runs after the shared texts are set, and the cursor is then moved to the end
        // of whatever text the field holds.
        setupInput();
        inputView.setSelection(inputView.getText().length());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bnNext) {
            onInputSubmit(getInputText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inputView is read here, so it must already be bound by the time super.onCreate returns.
        DisplayUtils.showSoftInput(inputView, this);
    }

    @Override
    protected void registerListeners() {
        nextButton.setOnClickListener(this);
    }
}
