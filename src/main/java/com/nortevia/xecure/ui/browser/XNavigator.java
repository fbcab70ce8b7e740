/*
 * Wraps a WebView in a toolbar with home, back, forward, refresh and a slide-out menu button, and
 * fills that menu from the integer codes in EnvironmentConfig.mSlideMenuButtons. The constructor
 * inflates the layout, reads the homeURL and certUsageInfoURL attributes, wires the toolbar and
 * then builds the menu. setWebView must be called next, because every navigation handler
 * dereferences mWebView. Each menu button either starts an activity and then hides the panel, or
 * loads the cert usage URL in the WebView. An inner WebViewClient sends media links to external
 * apps and dims the back and forward buttons when history has nothing in that direction.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopySimple;
import com.nortevia.xecure.ui.crypto.XecureSmartConfig;
import com.nortevia.xecure.ui.crypto.XecureSmartInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartSessionList;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xkeypad.XecureSmartCertMgrInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.SelectExportCertificateList;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

/**
 * Meant to be inflated from XML, since the constructor reads its attribute set directly. Several
 * handlers cast getContext() to Activity, so it must be hosted in an Activity.
 */
public class XNavigator extends FrameLayout {

    /**
     * Child inflated from R.layout.xnavigator; all toolbar buttons and the menu panel are looked
     * up inside it.
     */
    private FrameLayout mMainFrameLayout = null;
    private XSlideMenuPanel mXSlideMenuPanel = null;

    private ImageButton mHomeImgBtn = null;
    private ImageButton mBackwardImgBtn = null;
    private ImageButton mForwardImgBtn = null;
    private ImageButton mRefreshImgBtn = null;
    private ImageButton mClientCSMImgBtn = null;

    /**
     * Each menu button field is set by its make...Btn method only when its code appears in the
     * config. Otherwise it stays null and the matching getter returns null. A repeated code leaves
     * the field on the last button built.
     */
    private ImageButton mCSMMenuSessionImgBtn = null;
    private ImageButton mCSMMenuCertMgrImgBtn = null;
    private ImageButton mCSMMenuConfigImgBtn = null;
    private ImageButton mCSMMenuAboutImgBtn = null;
    private ImageButton mCSMMenuCertCopyImgBtn = null;
    private ImageButton mCSMMenuCertCopySimpleImgBtn = null;
    private ImageButton mCSMMenuCertUsageInfoImgBtn = null;

    /**
     * Stays null until setWebView; toolbar and menu actions that navigate throw
     * NullPointerException if tapped before then.
     */
    private WebView mWebView = null;

    /**
     * Resolved from the homeURL attribute, then the xecure.home system property, then a built-in
     * default; setHomeURL can replace it later.
     */
    private String mHomeUrl = null;
    /**
     * Left empty when no attribute is given, which navigateUrl treats as nothing to load.
     */
    private String mCertUsageInfoURL = null;

    public XNavigator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the returned view is the layout's own root rather than this,
        // and addView then attaches it exactly once.
        mMainFrameLayout = (FrameLayout) layoutInflater.inflate(R.layout.xnavigator, this, false);
        addView(mMainFrameLayout);

        // Attributes are read without a namespace, so the XML must write homeURL and
        // certUsageInfoURL unprefixed. A null attribute set would throw here.
        mHomeUrl = attributeSet.getAttributeValue(null, "homeURL");
        if (mHomeUrl == null) {
            mHomeUrl = System.getProperty("xecure.home", "https://nip.kdca.go.kr/m_nip/common/logout.jsp");
        }

        mCertUsageInfoURL = attributeSet.getAttributeValue(null, "certUsageInfoURL");
        if (mCertUsageInfoURL == null) {
            mCertUsageInfoURL = "";
        }

        mHomeImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_home);
        mBackwardImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_backward);
        mForwardImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_forward);
        mRefreshImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_refresh);
        mClientCSMImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_client_sm);
        mXSlideMenuPanel = (XSlideMenuPanel) mMainFrameLayout.findViewById(R.id.client_sm_panel_menu);

        // Both steps need the buttons and panel found above; the toolbar listeners are set before
        // the menu panel is filled.
        addListeners();
        initializeMenuPanel();
    }

    /**
     * Installs the navigation client and immediately loads the current home URL. setHomeURL must
     * run before this call to change the first page shown.
     */
    public void setWebView(WebView webview) {
        this.mWebView = webview;
        // The client is constructed here, so its Activity cast and toolbar lookups run now. They
        // need the XNavigator to already be in the Activity's view hierarchy.
        this.mWebView.setWebViewClient(new XBrowserViewClient());

        navigateUrl(mHomeUrl);
    }

    /**
     * Builds one button per recognised code, keeps the configured order and hands the list to the
     * panel. For example, codes {1, 3, 99} give the cert manager and about buttons in that order
     * and skip 99.
     */
    private void initializeMenuPanel() {
        ArrayList<ImageButton> visibleImageBtns = new ArrayList<ImageButton>();

        // Codes come straight from EnvironmentConfig; an empty array leaves the panel with no
        // items.
        int[] SLIDE_MENU_BUTTONS = EnvironmentConfig.mSlideMenuButtons;

        // Each configured menu code maps to one slide menu button; unknown codes are skipped
        for (int i = 0; i < SLIDE_MENU_BUTTONS.length; i++) {
            int menu = SLIDE_MENU_BUTTONS[i];

            switch (menu) {
                case 0:
                    visibleImageBtns.add(makeShowSessionInfoBtn());
                    break;
                case 1:
                    visibleImageBtns.add(makeShowCertMgrBtn());
                    break;
                case 2:
                    visibleImageBtns.add(makeShowInfoBtn());
                    break;
                case 3:
                    visibleImageBtns.add(makeShowAboutBtn());
                    break;
                case 12:
                    visibleImageBtns.add(makeShowCertUsageInfoBtn());
                    break;
                case 10:
                    visibleImageBtns.add(makeShowCertCopyBtn());
                    break;
                case 11:
                    visibleImageBtns.add(makeShowCertCopySimpleBtn());
                    break;
                case 13:
                    visibleImageBtns.add(makeExportCertificateBtn());
                    break;
                case 14:
                    visibleImageBtns.add(makeImportCertificateBtn());
                    break;
                default:
                    break;
            }
        }

        // The panel receives only the buttons built above; the toolbar's menu button later toggles
        // it.
        mXSlideMenuPanel.setMenuItems(visibleImageBtns);
    }

    /**
     * Each factory creates a fresh ImageButton, wires its click to one handler and sets its
     * drawable. It points focus-down at the toolbar's menu button and records the button in its
     * field for the getter.
     */
    private ImageButton makeShowSessionInfoBtn() {
        ImageButton showSessionInfoBtn = new ImageButton(getContext());
        showSessionInfoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowSessionInfoClick();
            }
        });
        showSessionInfoBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_session);
        showSessionInfoBtn.setContentDescription("세션정보보기");
        showSessionInfoBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuSessionImgBtn = showSessionInfoBtn;

        return showSessionInfoBtn;
    }

    private ImageButton makeShowCertMgrBtn() {
        ImageButton showCertMgrBtn = new ImageButton(getContext());
        showCertMgrBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertMgrClick();
            }
        });
        showCertMgrBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_certmgr);
        showCertMgrBtn.setContentDescription("인증서관리자");
        showCertMgrBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuCertMgrImgBtn = showCertMgrBtn;

        return showCertMgrBtn;
    }

    private ImageButton makeShowInfoBtn() {
        ImageButton showConfigBtn = new ImageButton(getContext());
        showConfigBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfigClick();
            }
        });
        showConfigBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_config);
        showConfigBtn.setContentDescription("환경설정");
        showConfigBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuConfigImgBtn = showConfigBtn;

        return showConfigBtn;
    }

    private ImageButton makeShowAboutBtn() {
        ImageButton showAboutBtn = new ImageButton(getContext());
        showAboutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onXecureSmartInfoClick();
            }
        });
        showAboutBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_about);
        showAboutBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuAboutImgBtn = showAboutBtn;

        return showAboutBtn;
    }

    private ImageButton makeShowCertUsageInfoBtn() {
        ImageButton showCertUsageInfoBtn = new ImageButton(getContext());
        showCertUsageInfoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertUsageInfoClick();
            }
        });

        showCertUsageInfoBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_usage_info);
        showCertUsageInfoBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
        
        mCSMMenuCertUsageInfoImgBtn = showCertUsageInfoBtn;

        return showCertUsageInfoBtn;
    }

    private ImageButton makeShowCertCopyBtn() {
        ImageButton showCertCopyBtn = new ImageButton(getContext());
        showCertCopyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertCopyClick();
            }
        });
        showCertCopyBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy);
        showCertCopyBtn.setContentDescription("인증서가져오기");
        showCertCopyBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuCertCopyImgBtn = showCertCopyBtn;

        return showCertCopyBtn;
    }

    private ImageButton makeShowCertCopySimpleBtn() {
        ImageButton showCertCopySimpleBtn = new ImageButton(getContext());
        showCertCopySimpleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertCopySimpleClick();
            }
        });

        showCertCopySimpleBtn.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy_simple);
        showCertCopySimpleBtn.setContentDescription("간편 가져오기");
        showCertCopySimpleBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        mCSMMenuCertCopySimpleImgBtn = showCertCopySimpleBtn;

        return showCertCopySimpleBtn;
    }

    /**
     * Unlike most factories, the export and import factories store their buttons in no field, so
     * no getter exposes them.
     */
    private ImageButton makeExportCertificateBtn() {
        ImageButton certExportImgBtn = new ImageButton(getContext());
        certExportImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertExportClick();
            }
        });
        certExportImgBtn.setBackgroundResource(R.drawable.cert_export_yessign);
        certExportImgBtn.setContentDescription("인증서 공용앱으로 내보내기");
        certExportImgBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        return certExportImgBtn;
    }

    private ImageButton makeImportCertificateBtn() {
        ImageButton certImportImgBtn = new ImageButton(getContext());
        certImportImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertImportClick();
            }
        });
        certImportImgBtn.setBackgroundResource(R.drawable.cert_import_yessign);
        certImportImgBtn.setContentDescription("인증서 공용앱으로 부터 가져오기");
        certImportImgBtn.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

        return certImportImgBtn;
    }

    /**
     * Toolbar listeners only forward to the navigation helpers, which rely on mWebView being set
     * by the time a user taps.
     */
    private void addListeners() {
        mHomeImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUrl(mHomeUrl);
            }
        });

        mBackwardImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackward();
            }
        });
        mForwardImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onForward();
            }
        });
        mRefreshImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });

        // Pointing focus-up at the menu layout before toggling lets directional navigation move
        // from this button into the opened panel.
        mClientCSMImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mClientCSMImgBtn.setNextFocusUpId(R.id.menu_layout);
                mXSlideMenuPanel.toggle();
            }
        });
    }

    /**
     * Skips null and whitespace-only URLs. When no cert usage URL is set, that menu item therefore
     * does nothing but hide the panel.
     */
    private void navigateUrl(String url) {
        if (url != null && !"".equals(url.trim())) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Checks history first, so a tap with nothing behind the current page does nothing.
     */
    private void goBackward() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    /**
     * Same guard for forward history.
     */
    private void onForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    private void onRefresh() {
        mWebView.reload();
    }

    /**
     * Each launch handler starts its target activity first and then closes the slide menu, so the
     * menu is not left open on return.
     */
    private void onShowSessionInfoClick() {
        Intent intent = new Intent(getContext(), XecureSmartSessionList.class);
        getContext().startActivity(intent);

        mXSlideMenuPanel.hide();
    }

    private void onCertMgrClick() {
        Intent intent = new Intent(getContext(), XecureSmartCertMgr.class);
        getContext().startActivity(intent);

        mXSlideMenuPanel.hide();
    }

    private void onConfigClick() {
        Intent intent = new Intent(getContext(), XecureSmartConfig.class);
        getContext().startActivity(intent);

        mXSlideMenuPanel.hide();
    }

    private void onXecureSmartInfoClick() {
        Intent intent = new Intent(getContext(), XecureSmartInfo.class);
        getContext().startActivity(intent);

        mXSlideMenuPanel.hide();
    }

    /**
     * Started for a result under request code 72600, so the outcome arrives in the hosting
     * Activity's onActivityResult. The cast requires the context to be an Activity.
     */
    private void onCertCopyClick() {
        Intent intent = new Intent(getContext(), XecureSmartCertMgrInputVIDWithXecureKeypad.class);
        ((Activity) getContext()).startActivityForResult(intent, 72600);

        mXSlideMenuPanel.hide();
    }
    /**
     * Same pattern with request code 72700; the hosting Activity tells the results apart only by
     * these codes.
     */
    private void onCertCopySimpleClick() {
        Intent intent = new Intent(getContext(), XecureSmartCertMgrCopySimple.class);
        ((Activity) getContext()).startActivityForResult(intent, 72700);

        mXSlideMenuPanel.hide();
    }

    /**
     * Passes ChoiceAction 0, where the import path passes 1; the result returns under 72800.
     */
    private void onCertExportClick() {
        Intent intent = new Intent(getContext(), SelectExportCertificateList.class);
        intent.putExtra("ChoiceAction", 0);

        ((Activity) getContext()).startActivityForResult(intent, 72800);

        mXSlideMenuPanel.hide();
    }

    /**
     * Passes ChoiceAction 1; the result returns under 73100.
     */
    private void onCertImportClick() {
        Intent intent = new Intent(getContext(), ConnectToYessignApp.class);
        intent.putExtra("ChoiceAction", 1);

        ((Activity) getContext()).startActivityForResult(intent, 73100);

        mXSlideMenuPanel.hide();
    }

    /**
     * Loads inside the embedded WebView instead of starting an activity, then hides the menu like
     * the other items.
     */
    private void onCertUsageInfoClick() {
        navigateUrl(mCertUsageInfoURL);

        mXSlideMenuPanel.hide();
    }

    public ImageButton getHomeImgBtn() {
        return mHomeImgBtn;
    }

    public ImageButton getCSMMenuSessionImgBtn() {
        return mCSMMenuSessionImgBtn;
    }

    public ImageButton getCSMMenuCertMgrImgBtn() {
        return mCSMMenuCertMgrImgBtn;
    }

    public ImageButton getClientCSMImgBtn() {
        return mClientCSMImgBtn;
    }

    public ImageButton getCSMMenuConfigImgBtn() {
        return mCSMMenuConfigImgBtn;
    }

    public ImageButton getCSMMenuAboutImgBtn() {
        return mCSMMenuAboutImgBtn;
    }

    public ImageButton getCSMMenuCertCopyImgBtn() {
        return mCSMMenuCertCopyImgBtn;
    }

    public ImageButton getCSMMenuCertCopySimpleImgBtn() {
        return mCSMMenuCertCopySimpleImgBtn;
    }

    /**
     * Null is ignored so the previous URL stays. A new value affects later Home taps but not the
     * page already loaded by setWebView.
     */
    public void setHomeURL(String url) {
        if (url != null) {
            mHomeUrl = url;
        }
    }

    public String getCertUsageInfoURL() {
        return mCertUsageInfoURL;
    }

    public ImageButton getCSMMenuCertUsageInfoImgBtn() {
        return mCSMMenuCertUsageInfoImgBtn;
    }

    /**
     * Null is ignored; the new value is used on the next cert usage menu tap.
     */
    public void setCertUsageInfoURL(String url) {
        if (url != null) {
            mCertUsageInfoURL = url;
        }
    }

    /**
     * Looks up the back and forward buttons through the Activity rather than mMainFrameLayout, so
     * it finds the first views with those ids anywhere in the window.
     */
    private class XBrowserViewClient extends WebViewClient {
        private Activity mContext = (Activity) getContext();
        private ImageButton mBackwardButton = (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_backward);
        private ImageButton mForwardButton = (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_forward);

        /**
         * Always returns true, so the WebView never loads the URL on its own; non-media URLs are
         * loaded explicitly with view.loadUrl. For example, a link ending in .mp3 gives extension
         * mp3 and a type starting with audio, so it is sent out as an ACTION_VIEW intent. An rtsp
         * URL is sent out even when its type is null.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String type = mime.getMimeTypeFromExtension(ext);
            // Media and streaming URLs are handed to an external player
            if ((type != null && (type.startsWith("video") || type.startsWith("audio"))) || url.startsWith("rtsp")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), type);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can handle this content, so the link is ignored.
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            updateBackForwardButton(view);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            updateBackForwardButton(view);
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        /**
         * Alpha 255 is fully opaque and 128 about half, so an unavailable direction looks dimmed
         * and is also disabled. For example, on the first page canGoBack is false, so the back
         * button drops to 128 and ignores taps until history grows.
         */
        private void updateBackForwardButton(WebView view) {
            if (view.canGoBack()) {
                mBackwardButton.setAlpha(255);
                mBackwardButton.setEnabled(true);
            } else {
                mBackwardButton.setAlpha(128);
                mBackwardButton.setEnabled(false);
            }
            if (view.canGoForward()) {
                mForwardButton.setAlpha(255);
                mForwardButton.setEnabled(true);
            } else {
                mForwardButton.setAlpha(128);
                mForwardButton.setEnabled(false);
            }
        }
    }
}
