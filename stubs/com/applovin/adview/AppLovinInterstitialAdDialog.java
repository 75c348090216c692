// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Shows an ad as a plain coloured view in a dialog: a click on it is an ad click, and dismissing
 * the dialog hides the ad.
 */
public class AppLovinInterstitialAdDialog {
    private final Dialog m_dialog;
    private AppLovinAdDisplayListener m_displayListener;
    private AppLovinAdClickListener m_clickListener;

    AppLovinInterstitialAdDialog(Context context) {
        m_dialog = new Dialog(context);
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        m_displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        m_clickListener = listener;
    }

    public boolean isShowing() {
        return m_dialog.isShowing();
    }

    public void dismiss() {
        m_dialog.dismiss();
    }

    public void showAndRender(AppLovinAd ad) {
        View view = new View(m_dialog.getContext());
        view.setBackgroundColor(Color.rgb(30, 90, 200));
        view.setOnClickListener(v -> {
            if (m_clickListener != null) {
                m_clickListener.adClicked(ad);
            }
        });
        m_dialog.setContentView(view);
        m_dialog.setOnDismissListener(d -> {
            if (m_displayListener != null) {
                m_displayListener.adHidden(ad);
            }
        });
        m_dialog.show();
        if (m_displayListener != null) {
            m_displayListener.adDisplayed(ad);
        }
    }
}
