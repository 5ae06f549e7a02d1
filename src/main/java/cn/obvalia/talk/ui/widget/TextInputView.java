/*
 * Builds a labelled form row: a title beside either an editable field or a read-only text view,
 * chosen by the writable flag. The constructor inflates the row, reads the hint, title,
 * single-line and writable settings from XML, binds the children, and then updateViews applies
 * those settings once and attaches the text-change bridge. Later, text and hints go to whichever
 * child writable selects, while colours, sizes, filters, input type and line mode go to both
 * children. Text changes reach the caller through TextChangeListener.
 */
package cn.obvalia.talk.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

public class TextInputView extends FrameLayout {
    private TextView titleView;
    private TextView textView;
    private EditText editText;
    private ImageView drawableRight;

    /**
     * XML defaults this to true, but without attributes it stays false, so a row built with null
     * attrs is read-only.
     */
    private boolean writable;
    private String leftTitle = "";
    private String hint = "";
    private boolean singleLine;

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private TextChangeListener textChangeListener;

    public TextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: initView parses the attributes and getViews binds the children, and
        // updateViews needs both.
        initView(context, attrs);
        getViews();
        updateViews();
    }

    private void updateViews() {
        titleView.setText(leftTitle);
        if (writable) {
            textView.setVisibility(GONE);
            editText.setVisibility(VISIBLE);
            editText.setSingleLine(singleLine);
            editText.setHint(hint);
        } else {
            editText.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
            textView.setSingleLine(singleLine);
            textView.setHint(hint);
        }

        // A read-only row hides the soft keyboard, but only when the hosting context is an
        // Activity, because the helper takes one.
        if (!writable && (getContext() instanceof Activity)) {
            DisplayUtils.hideKeyboard((Activity)getContext());
        }

        // Single-line rows center everything vertically; multi-line rows pin the text to the
        // top-left and the title to the top, so the title lines up with the first line of text.
        if (singleLine) {
            editText.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
            titleView.setGravity(Gravity.TOP);
        }

        (writable? editText: textView).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != s && textChangeListener != null) {
                    textChangeListener.onTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setTextColors(int titleColor, int textColor) {
        titleView.setTextColor(titleColor);
        editText.setTextColor(textColor);
        textView.setTextColor(textColor);
    }

    public void setTextSizes(int unit, int titleSize, int textSize) {
        titleView.setTextSize(unit, titleSize);
        editText.setTextSize(unit, textSize);
        textView.setTextSize(unit, textSize);

    }

    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater infalter = LayoutInflater.from(context);
        infalter.inflate(AppResources.LayoutResources.view_text, this);
        if (null != attrs) {
            parseAttributes(context, attrs);
        }
    }

    protected void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableResources.TextInputView);
        if (null != a) {
            // A missing hint or title attribute comes back as null here and replaces the
            // empty-string default.
            hint = (String) a.getText(AppResources.StyleableResources.TextInputView_hint);
            leftTitle = a.getString(AppResources.StyleableResources.TextInputView_left_title);
            singleLine = a.getBoolean(AppResources.StyleableResources.TextInputView_singleLine, false);
            writable = a.getBoolean(AppResources.StyleableResources.TextInputView_writable, true);
        }
        a.recycle();
    }

    /**
     * Reads the EditText whichever child writable shows.
     */
    public String getText() {
        return editText.getText().toString();
    }

    protected void getViews() {
        titleView = findViewById(AppResources.IdResources.tvTitle);
        textView = findViewById(AppResources.IdResources.tvText);
        editText = findViewById(AppResources.IdResources.etInput);
        drawableRight = findViewById(AppResources.IdResources.imvDrawableRight);
    }

    public void setDrawableRight(int resourceId) {
        drawableRight.setImageResource(resourceId);
    }

    public void setHint(String hint) {
        if (writable) {
            editText.setHint(hint);
        } else {
            textView.setHint(hint);
        }
        postInvalidate();
    }

    /**
     * A null array is ignored; otherwise the same filters go to both children.
     */
    public void setInputFilters(InputFilter[] inputFilters) {
        if (null != inputFilters) {
            editText.setFilters(inputFilters);
            textView.setFilters(inputFilters);
        }
    }

    public void setInputType(int type) {
        editText.setInputType(type);
        textView.setInputType(type);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        textView.setOnClickListener(l);
    }

    public void setOnTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    public void setSelection(int position) {
        editText.setSelection(position);
    }

    /**
     * Updates only the flag and the children's line mode; the gravity set in updateViews is not
     * recomputed.
     */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        editText.setSingleLine(singleLine);
        textView.setSingleLine(singleLine);
    }

    public void setText(String text) {
        if (writable) {
            editText.setText(text);
        } else {
            textView.setText(text);
        }
        postInvalidate();
    }
    public void setTitle(String title) {
        titleView.setText(title);
        postInvalidate();
    }

    public void setWritable(boolean writable) {
        if (writable) {
            editText.setVisibility(VISIBLE);
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
        }
    }
}
