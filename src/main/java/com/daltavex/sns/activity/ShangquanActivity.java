package com.daltavex.sns.activity;

/**
 * 商圈主页(MainActivity的商圈标签页)。界面与ShangquangroupActivity相同，TAG也是"ShangquanActivity"。
 */
public class ShangquanActivity extends ShangquangroupActivity {
}
