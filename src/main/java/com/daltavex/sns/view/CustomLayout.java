/*
 * A LinearLayout that inflates custom_linearlayout into itself and keeps its image and text
 * children. setImageResource and setTextViewText forward straight to those children. Both
 * constructors do the same inflation, so the layout works the same whether it is created from XML
 * or from code.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;

public class CustomLayout  extends LinearLayout {
    private ImageView iv;
    private TextView tv;
    public CustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated views its direct children, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.custom_linearlayout, this, true);
        iv = (ImageView) findViewById(R.id.custom_iv);
        tv = (TextView) findViewById(R.id.custom_tv);
    }
    public CustomLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.custom_linearlayout, this, true);
        iv = (ImageView) findViewById(R.id.custom_iv);
        tv = (TextView) findViewById(R.id.custom_tv);
    }


    public void  setImageResource(int resource){
        iv.setImageResource(resource);
    }

    public void  setTextViewText(String str){
        tv.setText(str);
    }
}
