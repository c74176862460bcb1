/*
 * Offers a link for sharing in two ways: a drop-down popup under a title bar with copy, SMS and
 * email rows, or the system share chooser. The constructor stores the context, anchor layout and
 * link, and each entry point reads the link at the moment it is used. Every popup action dismisses
 * the popup before acting.
 */
package com.daltavex.sns.activity.shangpiao.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.R;

/**
 * 分享的类，可以分享到短信，email，复制链接，调用系统的分享功能
 *
 */
public class ShareTo {
    /**
     * Used to start activities, so it should be an Activity; on Android, starting an activity from
     * a non-Activity context without a new-task flag throws.
     */
    private Context context;
    private RelativeLayout titleLayout;
    private String shareurl;
    private LayoutInflater inflater;

    public ShareTo(Context context, RelativeLayout titlelayout, String shareurl) {
        this.context = context;
        this.titleLayout = titlelayout;
        this.shareurl = shareurl;
        inflater = LayoutInflater.from(context);
    }

    //弹窗分享对话框
    public void popupShareWindow() {
        LinearLayout popupwindowView = (LinearLayout) inflater.inflate(R.layout.share_popwindow_layout, null);

        // The final true makes the popup focusable, and the empty BitmapDrawable background is
        // what lets outside touches dismiss it on older Android releases.
        final PopupWindow popupwindow = new PopupWindow(popupwindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupwindow.setOutsideTouchable(true);
        popupwindow.setAnimationStyle(R.style.resend_animation);
        popupwindow.setBackgroundDrawable(new BitmapDrawable());
        popupwindow.showAsDropDown(titleLayout, 0, 0);
        //复制链接
        popupwindowView.findViewById(R.id.copy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupwindow.dismiss();
                // A null link skips the copy and the toast silently, while the SMS and email rows
                // still send whatever the link holds.
                if (shareurl != null) {
                    ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip = ClipData.newPlainText("url", shareurl);
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //短信
        popupwindowView.findViewById(R.id.text_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow.dismiss();
                // smsto: with no number opens a messaging app with the recipient left blank and
                // the link as the body.
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", shareurl);
                context.startActivity(intent);
            }
        });
        //邮件
        popupwindowView.findViewById(R.id.email_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                // Empty recipient list and fixed subject "title"; the user fills in addresses in
                // the chosen client.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                intent.putExtra(Intent.EXTRA_TEXT, shareurl);
                intent.putExtra(Intent.EXTRA_SUBJECT, "title");
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.Choose_Email_Client)));

            }
        });


    }

    //调用系统分享
    public void popshareofsystem() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareurl);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, "分享到"));

    }


}
