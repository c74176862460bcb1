/*
 * Empty activity that adds nothing to DaltavexActivity.
 */
package com.daltavex.sns.activity.arcgis;

import com.daltavex.sns.activity.DaltavexActivity;

public class LocateAddressActivity extends DaltavexActivity{
}
