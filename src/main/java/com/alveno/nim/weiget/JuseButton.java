/*
 * Compound view that inflates juse_button into itself, showing a label and an icon, and forwards
 * clicks on the icon to a single JuseButtonOnClickListener. The XML attributes text and srcImg set
 * the initial label and image, and setText and setImageResource change them later. While
 * throttling is on, a click is passed on only if MIN_CLICK_DELAY_TIME milliseconds have gone by
 * since the last one passed on.
 */
package com.alveno.nim.weiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alveno.nim.R;

/**
 * 带文字和图标的按钮控件，可限制连续点击
 *
 */
public class JuseButton extends RelativeLayout {

    private JuseButtonOnClickListener onClickListener;

    private long lastClickTime;

    /**
     * Minimum gap in milliseconds between two forwarded clicks while throttling is on.
     */
    private final int MIN_CLICK_DELAY_TIME = 5000;

    /**
     * True means throttling is on.
     */
    private boolean throttleClicks = true;


    private TextView tvText;
    private ImageButton ivIcon;


    public JuseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        //获得这个控件对应的属性。

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JuseButton);

        View view = LayoutInflater.from(context).inflate(R.layout.juse_button, this);

        String text = typedArray.getString(R.styleable.JuseButton_text);
        int srcImg = typedArray.getResourceId(R.styleable.JuseButton_srcImg, 0);
        typedArray.recycle();
        tvText = view.findViewById(R.id.tv_button_text);
        ivIcon = view.findViewById(R.id.iv_button_icon);
        if(!TextUtils.isEmpty(text))
        {
            tvText.setText(text);
        }
        if(srcImg>0)
        {
            ivIcon.setImageResource(srcImg);
        }

        // Only the icon gets a click handler, so taps on the label never reach the listener.
        ivIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if(throttleClicks) {
                    long time = System.currentTimeMillis();
                    // lastClickTime starts at 0, so the first click always passes; clicks at t,
                    // t+3000 and t+5000 forward the first and third, since 5000 meets the >= test.
                    if ((time - lastClickTime) >= MIN_CLICK_DELAY_TIME) {

                        lastClickTime = time;
                        if (onClickListener != null)
                            onClickListener.onClick(view);
                    }
                }
                else
                {
                    if (onClickListener != null)
                        onClickListener.onClick(view);
                }


            }
        });
    }

    public JuseButton(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public void setOnClickListener(JuseButtonOnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setText(String text)
    {
        // Null or empty text is ignored, so the label cannot be cleared this way.
        if(!TextUtils.isEmpty(text))
        {
            tvText.setText(text);
        }
    }

    public void setImageResource(int imgID)
    {
        if(imgID>0)
        {
            ivIcon.setImageResource(imgID);
        }
    }

    public interface JuseButtonOnClickListener {
        void onClick(View v);
    }

    public void setMultiClick(boolean value)
    {
        // True turns throttling on; false forwards every click.
        throttleClicks = value;
    }

}
