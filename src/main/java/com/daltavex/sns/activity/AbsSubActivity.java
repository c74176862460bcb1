package com.daltavex.sns.activity;

/**
 * 标签页(AbsActivityGroup)中的子界面的基类
 */
public class AbsSubActivity extends DaltavexActivity {
}
