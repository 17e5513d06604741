package com.brightcove.ssai.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brightcove.iabparser.vast.Ad;
import com.brightcove.iabparser.vast.BaseAd;
import com.brightcove.iabparser.vast.Companion;
import com.brightcove.iabparser.vast.Creative;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the companions of the ad that plays in the containers the app added: on "startAd" the
 * ad's companions fill the containers in the order both were given, one each; on "endAd" they
 * are removed again. A companion is shown in a web view: a static image as an image, an HTML
 * resource as its markup, an iframe resource as the page it names.
 */
@Emits(events = {})
@ListensFor(events = {"startAd", "endAd"})
public class CompanionAdHandler extends AbstractComponent {

    private final Context mContext;
    private final List<ViewGroup> mContainers = new ArrayList<>();
    // The companion views shown now, each in its container.
    private final List<WebView> mCompanionViews = new ArrayList<>();

    public CompanionAdHandler(Context context, EventEmitter eventEmitter) {
        super(eventEmitter, CompanionAdHandler.class);
        mContext = context;
        addListener("startAd", this::onStartAd);
        addListener("endAd", event -> removeCompanionViews());
    }

    public void addCompanionContainer(ViewGroup adContainer) {
        mContainers.add(adContainer);
    }

    /**
     * Removes the companions shown and forgets the containers.
     */
    public void clearCompanionContainers() {
        removeCompanionViews();
        mContainers.clear();
    }

    private void onStartAd(Event event) {
        removeCompanionViews();
        Ad vastAd = (Ad) event.properties.get("vastAd");
        BaseAd baseAd = vastAd == null ? null : vastAd.getInLine() != null ? vastAd.getInLine() : vastAd.getWrapper();
        if (baseAd == null) {
            return;
        }
        int next = 0;
        for (Creative creative : baseAd.getCreatives()) {
            if (creative.getCompanionAds() == null) {
                continue;
            }
            for (Companion companion : creative.getCompanionAds().getCompanionList()) {
                if (next < mContainers.size() && show(companion, mContainers.get(next))) {
                    next++;
                }
            }
        }
    }

    /**
     * @return false when the companion has no resource to show
     */
    private boolean show(Companion companion, ViewGroup container) {
        WebView webView = new WebView(mContext);
        if (companion.getStaticResource() != null && !TextUtils.isEmpty(companion.getStaticResource().getText())) {
            String html = "<html><body style=\"margin:0\"><img src=\"" + companion.getStaticResource().getText().trim()
                    + "\" style=\"width:100%\"/></body></html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else if (companion.getHtmlResource() != null && !TextUtils.isEmpty(companion.getHtmlResource().getText())) {
            webView.loadDataWithBaseURL(null, companion.getHtmlResource().getText(), "text/html", "UTF-8", null);
        } else if (companion.getIFrameResource() != null && !TextUtils.isEmpty(companion.getIFrameResource().getText())) {
            webView.loadUrl(companion.getIFrameResource().getText().trim());
        } else {
            return false;
        }
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mCompanionViews.add(webView);
        return true;
    }

    private void removeCompanionViews() {
        for (WebView webView : mCompanionViews) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        mCompanionViews.clear();
    }
}
