/*
 * Shows one stored news item, chosen by the type and id encoded in the intent's data URI, and
 * offers a share action with its title and URL. createIntent builds that URI; onCreate reads its
 * two path segments back, looks the item up in Storage and fills the title, the long-format date
 * and the HTML body. When no item is found, the views stay empty and no share intent is set.
 */
package com.bi.giantlm.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.News;

import id.co.galbevel.lebihmurah.R;

import java.text.DateFormat;
import java.util.List;

public class NewsDetailActivity extends AbstractActivity {
    private static final String BASE_URL = Processor.SERVICE_ROOTS[1];

    private TextView titleText;
    private TextView dateText;
    private WebView contentText;

    private News news;

    public static Intent createIntent(Context ctx, int newsType, String newsId) {
        // For example, type 2 and id "abc" give "custom:/2/abc", whose path segments ["2", "abc"]
        // onCreate reads back as type and id.
        return new Intent(ctx, NewsDetailActivity.class)
            .setData(Uri.parse("custom:/" + newsType + "/" + newsId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        titleText = (TextView) findViewById(R.id.text_title);
        dateText = (TextView) findViewById(R.id.text_date);
        contentText = (WebView) findViewById(R.id.text_content);
        
        List<String> path = getIntent().getData().getPathSegments();
        // Integer.parseInt throws NumberFormatException if the first segment is not a number, so
        // intents should be built with createIntent.
        int newsType = Integer.parseInt(path.get(0));
        String newsId = path.get(1);
        
        news = Storage.getInstance(this).getNews(newsType, newsId);
        if (news != null) {
            DateFormat format = android.text.format.DateFormat.getLongDateFormat(this);
            titleText.setText(news.getTitle());
            dateText.setText(format.format(news.getTimeCreated()));
            // The base URL lets relative links and images in the stored HTML resolve against the
            // service root.
            contentText.loadDataWithBaseURL(BASE_URL, news.getContent(), "text/html", "UTF-8", null);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_news_detail, menu);
        // Set up share action provider; without a stored item there is nothing to share.
        if (news != null) {
            ShareActionProvider shareProvider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
            shareProvider.setShareIntent(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, createShareText()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    private String createShareText() {
        // String.valueOf turns a null title into the text "null", where the StringBuilder
        // constructor would throw; a null URL is likewise appended as "null".
        return new StringBuilder(String.valueOf(news.getTitle()))
            .append("\n").append(news.getUrl()).toString();
    }
}
