/*
 * Fetches one page of news of a type from "news/express" (type 1) or "news/extra" (any other
 * type), and parses the response array into News objects. It then merges them into the stored list
 * for that type and saves it. The offset set in the constructor decides whether the page is
 * treated as a first page or a continuation.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bi.giantlm.content.model.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsGetProcessor extends Processor {
    private int offset;
    private int type;

    public NewsGetProcessor(Context ctx, int type, boolean older) {
        super(ctx, GET, 1, "news/" + (type == 1 ? "express" : "extra"));
        this.type = type;
        // For older items, the request offset is the number already stored. With 20 stored, the
        // server is asked for items from offset 20.
        this.offset = older ? getStorage().getNews(this.type).size() : 0;
        this.query = new HashMap();
        this.query.put("offset", String.valueOf(this.offset));
    }

    @Override
    protected void postprocess(JSONObject json) throws JSONException {
        super.postprocess(json);
        // Purging runs before the stored list is read below, so the merge works on whatever
        // survives the purge.
        purge();
        JSONArray array = json.getJSONArray("main");
        ArrayList<News> content = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            News news = new News();
            JSONObject obj = array.getJSONObject(i);
            news.setContent(obj.getString("news_long"));
            news.setId(obj.getString("news_id"));
            news.setSummary(obj.getString("news_short"));
            news.setTimeCreated(parseDate(obj.getString("news_created_date")));
            news.setTitle(obj.getString("news_title"));
            news.setUrl(obj.getString("news_url"));
            content.add(news);
        }
        // This list is changed freely and only saved by the setNews call at the end.
        ArrayList<News> items = getStorage().getNews(this.type);
        // A later page is appended only if it starts at or past the stored list's end. A first page
        // (offset 0) puts its items not stored yet in front, in the server's order.
        if (this.offset == 0) {
            HashSet<String> storedIds = new HashSet();
            for (News item : items) {
                storedIds.add(item.getId());
            }
            ArrayList<News> fresh = new ArrayList();
            for (News news : content) {
                if (!storedIds.contains(news.getId())) {
                    fresh.add(news);
                }
            }
            items.addAll(0, fresh);
        } else if (items.size() <= this.offset) {
            items.addAll(content);
        }
        getStorage().setNews(this.type, items);
    }

    private void purge() {
        String key = NewsGetProcessor.class.getName() + ".lastUpdate";
        long now = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        long lastUpdate = pref.getLong(key, 0);
        // 21600000 ms is six hours. The purge runs when the last update is older than that, and
        // always on the first run, where lastUpdate defaults to 0.
        if (21600000 + lastUpdate < now) {
            Log.d(NewsGetProcessor.class.getSimpleName(), "Purging news");
            getStorage().purgeNews();
        }
        // The time is recorded on every fetch, so the six hours count from the latest fetch, not
        // from the last purge.
        pref.edit().putLong(key, now).commit();
    }

    @Override
    protected JSONObject toJson(String response) throws JSONException {
        // The response body is a bare JSON array, so it is wrapped under "main" for postprocess to
        // read.
        JSONObject ret = new JSONObject();
        ret.put("main", new JSONArray(response));
        return ret;
    }

    @Override
    public boolean isUsingLocalFirst() {
        return true;
    }
}
