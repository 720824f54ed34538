/*
 * Shows a certificate image in a title-less dialog that closes when the image is tapped.
 */
package com.jalvidor.base.common.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalvidor.base.R;

/**
 * 查看证书: 对话框里显示证书图片, 已失效的证书加上提示; 点击关闭
 */
public class CertificateUtil {

    public static void showCertificate(Context context, String url, boolean isValidity) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_certificate);
        ((SimpleDraweeView) dialog.findViewById(R.id.iv_certificate)).setImageURI(ImageUtil.getImageUrl(url));
        TextView state = dialog.findViewById(R.id.tv_certificate_state);
        // The state notice shows only for a certificate that is no longer valid.
        state.setVisibility(isValidity ? View.GONE : View.VISIBLE);
        // Tapping the image itself, not the area outside it, closes the dialog.
        dialog.findViewById(R.id.iv_certificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
