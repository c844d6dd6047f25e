/*
 * Downloads a PDF from a URL passed in the extras and shows its pages in a pager placed inside
 * pdfViewPagerLayout. Creating a RemotePDFViewPager starts the download. This activity is its
 * DownloadFile.Listener: onSuccess installs a PDFPagerAdapter and the pager view, and onFailure
 * reports the error. A missing or empty URL shows an alert whose button closes the activity.
 * Refresh starts the download again. The adapter is closed when a new one replaces it and when the
 * activity is destroyed.
 */
package dev.ralvilin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import dev.ralvilin.common.activity.InitialActivity;
import dev.ralvilin.common.listeners.OnOneClickListener;
import dev.ralvilin.common.util.DialogUtils;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

public class RemotePDFViewerActivity extends InitialActivity implements DownloadFile.Listener {
    private RemotePDFViewPager remotePDFViewPager;
    private PDFPagerAdapter adapter;

    private LinearLayout pdfViewPagerLayout;
    private String url;
    private String title;

    /**
     * Extra keys callers use to pass the PDF URL and the toolbar title.
     */
    public static final String BUNDLE_KEY_URL = "RemotePDFViewerActivity.BUNDLE_KEY_URL";
    public static final String BUNDLE_KEY_TITLE = "RemotePDFViewerActivity.BUNDLE_KEY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString(BUNDLE_KEY_URL, null);
            title = b.getString(BUNDLE_KEY_TITLE, null);
            if (TextUtils.isEmpty(url)) {
                showErrorEmpty();
            }
        } else {
            showErrorEmpty();
        }

        // Runs even after showErrorEmpty, so the toolbar buttons are wired behind the alert. The
        // title may be null if none was passed.
        initToolbar();
        initInstance();
        // Called after initInstance so pdfViewPagerLayout is already bound when onSuccess adds the
        // pager to it. An empty URL has had its alert above.
        if (!TextUtils.isEmpty(url)) {
            loadPDF();
        }
    }

    private void loadPDF() {
        if (!TextUtils.isEmpty(url)) {
            DialogUtils.showProgressDialog(this, null, getString(R.string.loading), false);
            // Creating the pager starts the download. The result comes back through onSuccess or
            // onFailure on this activity.
            remotePDFViewPager = new RemotePDFViewPager(this, url, this);
        } else {
            showErrorEmpty();
        }
    }

    private void showErrorEmpty() {
        DialogUtils.showAlertDialog(this
                , null
                , getString(R.string.error_url_not_found)
                , new DialogUtils.OnOneClickListener() {
                    @Override
                    public void onOneClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void initToolbar() {
        ImageButton btnBack = findViewById(R.id.btnToolbarBack);
        ImageButton btnRefresh = findViewById(R.id.btnToolbarRefresh);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
        btnRefresh.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                loadPDF();
            }
        });
        btnBack.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                finish();
            }
        });
    }

    private void initInstance() {
        pdfViewPagerLayout = findViewById(R.id.pdfViewPagerLayout);
    }

    @Override
    public void onSuccess(String url, String destinationPath) {
        DialogUtils.dismissProgressDialog();
        // The earlier download's adapter, after a refresh, closes its file.
        if (adapter != null) {
            adapter.close();
        }
        // The adapter is given the file name taken from the URL, not the destinationPath reported
        // by the download.
        adapter = new PDFPagerAdapter(this, FileUtil.extractFileNameFromURL(url));
        remotePDFViewPager.setAdapter(adapter);
        // Removes the previous pager view first, so a refresh leaves only one pager in the layout.
        pdfViewPagerLayout.removeAllViewsInLayout();
        pdfViewPagerLayout.addView(remotePDFViewPager,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // The exception is reported to Crashlytics as well as printed, and its message is then
        // shown to the user.
        Crashlytics.logException(e);
        DialogUtils.dismissProgressDialog();
        DialogUtils.showAlertDialog(this, getString(R.string.title_error), e.getMessage());
    }

    /**
     * Download progress isn't shown. The progress dialog stays up until onSuccess or onFailure
     * closes it.
     */
    @Override
    public void onProgressUpdate(int progress, int total) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the file held by the last adapter once the activity is gone.
        if (adapter != null) {
            adapter.close();
        }
    }
}
