package com.daltavex.sns.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 所有界面的基类
 */
public class DaltavexActivity extends FragmentActivity {
}
