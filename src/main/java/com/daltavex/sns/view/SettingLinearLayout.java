/*
 * A settings row with a left title, right text and right icon, inflated from settinglinearlayout.
 * Every constructor chains to the three-argument one, which calls init. init fills the title and
 * right text from XML attributes and may change the right text's visibility. The class has its own
 * OnClickListener type, which is fired when a finger goes down during interception. Both touch
 * methods log each action and then hand the event to LinearLayout.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;

import datetime.util.StringUtil;

/**
 * <p>类功能说明:设置界面自定义的LinearLayout</p>
 *
 */
public class SettingLinearLayout extends LinearLayout {
    private TextView left_title;
    private TextView right_content;
    private ImageView right_icon;
    private View view;
    /**
     * This is the class's own interface type, not View.OnClickListener. The setter below therefore
     * overloads View's setOnClickListener rather than replacing it, and any listener set through
     * View is untouched.
     */
    private   OnClickListener onClickListener = null;
    //自定义点击事件
    public interface OnClickListener {
        void onClick(View view);
    }
    /**
     * 通过xml文件来创建View的时候，会调到这个函数来。
     * @param context
     * @param attrs
     */
    public SettingLinearLayout(Context context, AttributeSet attrs) {
        // Style attribute 0 means no default style attribute is applied.
        this(context, attrs, 0);
    }
    /**
     * 通过代码来创建View的时候，会调到这个函数来。
     * @param context
     */
    public SettingLinearLayout(Context context) {
        // A null AttributeSet reaches init, where no XML values are found and the inflated
        // defaults stay.
        this(context, null);
    }
    /**
     * 带默认样式属性的构造函数，其他构造函数最终都会调到这里。
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public SettingLinearLayout(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }
    /**
     * 设置点击事件
     * @param onClickListener
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    private final String TAG = "SettingLinearLayout";
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            //1.当手指开始触摸屏幕
            case MotionEvent.ACTION_DOWN:
                // The listener fires on ACTION_DOWN, before the gesture is known to be a tap, and
                // it still fires if the gesture turns into a scroll. It receives the inflated
                // root, which is this layout.
                if (onClickListener != null){
                    onClickListener.onClick(view);
                }
                Log.d(TAG, "SettingLinearLayoutonInterceptTouchEvent+" + "ACTION_DOWN");
                break;
            //2.当手指慢慢在屏幕上滑动的过程
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "SettingLinearLayoutonInterceptTouchEvent+" + "ACTION_MOVE");
                break;
            //3.当手指抬起来的过程
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "SettingLinearLayoutonInterceptTouchEvent+" + "ACTION_UP");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(TAG, "SettingLinearLayoutonInterceptTouchEvent+" + "ACTION_POINTER_DOWN");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.d(TAG, "SettingLinearLayoutonInterceptTouchEvent+" + "ACTION_POINTER_UP");
                break;
        }

        // Returning the superclass result means this method only watches events and does not take
        // them away from the children.
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            //1.当手指开始触摸屏幕
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "SettingLinearLayoutonTouchEvent+" + "ACTION_DOWN");
                break;
            //2.当手指慢慢在屏幕上滑动的过程
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "SettingLinearLayoutonTouchEvent+" + "ACTION_MOVE");
                break;
            //3.当手指抬起来的过程
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "SettingLinearLayoutonTouchEvent+"+"ACTION_UP");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(TAG, "SettingLinearLayoutonTouchEvent+" + "ACTION_POINTER_DOWN");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.d(TAG, "SettingLinearLayoutonTouchEvent+" + "ACTION_POINTER_UP");
                break;
        }
        // Defers to LinearLayout, so the return value decides whether later events of the gesture
        // reach this view.
        return super.onTouchEvent(event);
    }
    //初始化
    public void init(Context context, AttributeSet attrs) {
        // With attachToRoot true, inflate returns the root, so view is this layout and the lookups
        // below search its new children.
        this.view =  LayoutInflater.from(context).inflate(R.layout.settinglinearlayout, this, true);

        this.left_title = (TextView)view.findViewById(R.id.left_tv);

        this.right_content = (TextView)view.findViewById(R.id.right_tv);
        this.right_icon = (ImageView)view.findViewById(R.id.right_img);

        // Indices 0, 1 and 2 below are positions in the R.styleable.SettingLinearLayout array.
        // When attrs is null, getText returns null and hasValue returns false, so nothing is
        // changed.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingLinearLayout);
        CharSequence left_title_text = typedArray.getText(0);
        CharSequence right_content_text = typedArray.getText(1);
        typedArray.getText(2);

        //设置标题文本
        if (left_title_text != null && !StringUtil.isEmpty(left_title_text.toString().trim())) {
            this.left_title.setText(left_title_text);
        }
        // 设置选择文本
        if (right_content_text != null && !StringUtil.isEmpty(right_content_text.toString().trim())){
            this.right_content.setText(right_content_text);
        }
        // 可见性 取值为visible | invisible | gone
        if (typedArray.hasValue(2)) {
            int mVisibility = typedArray.getInteger(2, 0);
            if (mVisibility == 0) {
                this.right_content.setVisibility(View.VISIBLE);
            }
            if (mVisibility == 2) {
                this.right_content.setVisibility(View.INVISIBLE);
            }
            if (mVisibility == 3) {
                this.right_content.setVisibility(View.GONE);
            }
        }
        // Must come after the last read, because the array may not be used once recycled.
        typedArray.recycle();
    }

    /**
     * Returns the right text as it currently stands, whether it came from XML, setRightHint or a
     * caller using getRightEditText.
     */
    public String getRightContex(){
        return  right_content.getText().toString();
    }
    public void  setLeftTiter(String lefttitle){

        left_title.setText(lefttitle);
    }
 /**
  * Replaces the right view's text itself, not its hint.
  */
 public void setRightHint(String hint){
   right_content.setText(hint);

 }
    /**
     * Gives callers the TextView itself, so changes they make show in the row immediately.
     */
    public TextView getRightEditText(){
        return right_content;
    }
}
