/*
 * Shows the FAQ web page in a WebView with a progress spinner. Navigation stays within that one
 * page, and every other link goes to another app. The screen also has a feedback email button and
 * an up arrow that closes it.
 */
package com.zalvovo.alertable.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.utils.EmailHelper;

public class FAQActivity extends BaseActivity {

  @BindView(R.id.web_view)
  WebView webView;
  @BindView(R.id.spinner)
  ProgressBar spinner;

  public static Intent newIntent(Context context) {
    return new Intent(context, FAQActivity.class);
  }

  /**
   * ButterKnife.bind has to come after setContentView, because it looks the bound views up in the
   * layout just set.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_faq);
    ButterKnife.bind(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);
    webView.getSettings().setJavaScriptEnabled(true);
    // The spinner is shown when a page starts loading and hidden when it finishes, so it tracks
    // each navigation, not just the first load.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        super.onPageStarted(view, url, favIcon);
        spinner.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        spinner.setVisibility(View.GONE);
      }

      // Keeps a link in the WebView only when its host and path both match the FAQ URL, ignoring
      // case, query and fragment. For example, with the FAQ at host h and path /faq, a link to
      // h/FAQ?lang=fr stays, while h/help leaves. If the FAQ URL has no host,
      // equalsIgnoreCase(null) is false and every link leaves.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri requestUri = Uri.parse(url);
        Uri homeUri = Uri.parse(Globals.getFaqUrl());
        if (requestUri != null && homeUri != null) {
          String requestHost = requestUri.getHost();
          String requestPath = requestUri.getPath();
          if (requestHost != null && requestHost.equalsIgnoreCase(homeUri.getHost())
              && requestPath != null && requestPath.equalsIgnoreCase(homeUri.getPath())) {
            return false;
          }
        }
        // Every other link goes to whatever app handles ACTION_VIEW, and a link that no app handles
        // is ignored. Returning true stops the WebView from loading it too.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app opens this link, so the FAQ page simply stays.
        }
        return true;
      }
    });
    webView.loadUrl(Globals.getFaqUrl());
  }

  @OnClick(R.id.feedback_button)
  void onFeedBackClick(View view) {
    EmailHelper.openEmailIntent(this, R.string.faq_email_subject, R.string.faq_email_body_format);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow finishes this screen instead of navigating to a parent, so the user returns
      // to whichever screen started it.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
