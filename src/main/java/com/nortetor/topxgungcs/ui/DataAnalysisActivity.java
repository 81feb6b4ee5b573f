package com.nortetor.topxgungcs.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.api.ClientFactory;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.ui.view.TitleBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The analysis of an uploaded flight log. Extra "datas": a Bundle with the log's "name" and the
 * "path" of its analysis on the analysis server (relative to the upload URL of the settings, or
 * a full URL).
 */
public class DataAnalysisActivity extends TXGBTBaseActivity {

    private TextView tvAnalysis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_analysis);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvAnalysis = (TextView) findViewById(R.id.tv_analysis);

        Bundle datas = getIntent().getBundleExtra("datas");
        tvName.setText(datas.getString("name"));
        loadAnalysis(datas.getString("path"));
    }

    private void loadAnalysis(String path) {
        HttpUrl url = HttpUrl.get(TXGCache.getAnalysisUploadUrl()).resolve(path);
        Request request = new Request.Builder().url(url).build();
        ClientFactory.INSTANCE.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showAnalysis(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    showAnalysis(response.isSuccessful() ? response.body().string() : null);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * @param analysis the text, or null when it could not be loaded
     */
    private void showAnalysis(final String analysis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (analysis == null) {
                    tvAnalysis.setText(R.string.request_fail);
                } else {
                    tvAnalysis.setText(analysis);
                }
            }
        });
    }
}
