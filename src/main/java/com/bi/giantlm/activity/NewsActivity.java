/*
 * Shows two pull-to-refresh news lists as the two pages of a ViewPager, kept in step with two
 * action-bar tabs: page 0 lists news type 2 and page 1 lists type 1. onCreate queues one
 * NewsGetProcessor per list through ProcessorFragment, each under its own request code. Results
 * come back through onActivityResult, which reloads that list from Storage and ends its refresh
 * indicator. Pulling a list up queues another processor whose third argument is true, and tapping
 * a row opens NewsDetailActivity with the list's type and the item's id. UpdateService news
 * notifications are off while the screen is resumed and back on once it is paused.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.NewsGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.News;
import com.bi.giantlm.service.UpdateService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import id.co.galbevel.lebihmurah.R;

import java.util.Date;
import java.util.List;

public class NewsActivity extends AbstractActivity implements ProcessorFragment.Adapter {
    /**
     * Each request code is passed to ProcessorFragment.execute and matched again in
     * onActivityResult, so it tells which list a result belongs to. The extra code pairs with news
     * type 2 and the express code with type 1, everywhere in this class.
     */
    private static final int REQ_CODE_CONTENT_EXTRA = 1;
    private static final int REQ_CODE_CONTENT_EXPRESS = 2;
    
    private ViewPager pager;
    private PullToRefreshListView extraNewsList;
    private PullToRefreshListView expressNewsList;

    private ListAdapter extraAdapter;
    private ListAdapter expressAdapter;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which happens below.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // Create view pager controller
        pager = new ViewPager(getContextTheme());
        // Android saves and restores a view's state, such as the pager's current page, only when
        // the view has an id, and this pager is created in code rather than inflated.
        pager.setId(R.id.pager);
        
        // Create two list views
        extraNewsList = (PullToRefreshListView) getContentLayoutInflater().inflate(R.layout.list_view_news, null);
        // Both lists are inflated with no parent; PageAdapter attaches them to the pager when it
        // instantiates their pages.
        expressNewsList = (PullToRefreshListView) getContentLayoutInflater().inflate(R.layout.list_view_news, null);

        setContentView(pager);
        
        // Setup action bar tabs
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
            
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab positions follow addTab order, so selecting tab 0 shows page 0 (the extra
                // list). The page-change listener below does the reverse, so tabs and swipes stay
                // mirrored.
                pager.setCurrentItem(tab.getPosition());
            }
            
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        
        // The extra tab must be added first because PageAdapter puts extraNewsList at position 0.
        actionBar.addTab(
            actionBar.newTab().setText(R.string.giant_type_extra).setTabListener(tabListener));
        actionBar.addTab(
            actionBar.newTab().setText(R.string.giant_type_express).setTabListener(tabListener));
        
        pager.setAdapter(new PageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });
        
        // Bind data to list views once they're inflated
        extraAdapter = new ListAdapter();
        expressAdapter = new ListAdapter();
        
        extraNewsList.setAdapter(extraAdapter);
        
        extraNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list adds a header row before the items
                News item = extraAdapter.getItem(position - 1);
                // The type passed here must match the type the extra list was loaded with (2).
                // Otherwise NewsDetailActivity looks the id up under the other type and finds
                // nothing.
                startActivity(NewsDetailActivity.createIntent(
                    NewsActivity.this,
                    2,
                    item.getId()));
            }
        });
        
        extraNewsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts no fetch; it only closes the indicator at once. Only pull-up
                // loads more.
                refreshView.onRefreshComplete();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up fetches older items for this list's type; the result arrives in
                // onActivityResult like the first load.
                loadOlderNews(REQ_CODE_CONTENT_EXTRA);
            }
        });
        
        expressNewsList.setAdapter(expressAdapter);
        
        expressNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                News item = expressAdapter.getItem(position - 1);
                startActivity(NewsDetailActivity.createIntent(
                    NewsActivity.this,
                    1,
                    item.getId()));
            }
        });
        
        expressNewsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.onRefreshComplete();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOlderNews(REQ_CODE_CONTENT_EXPRESS);
            }
        });
        
        // Retrieve news (in extras first)
        ProcessorFragment f = ProcessorFragment.get(this);
        // Both fetches are queued together, and the shared spinner below is hidden by the first
        // express result that is not marked as local.
        f.execute(REQ_CODE_CONTENT_EXTRA, new NewsGetProcessor(
            this, 2, false));
        f.execute(REQ_CODE_CONTENT_EXPRESS, new NewsGetProcessor(
            this, 1, false));
        setSupportProgressBarIndeterminateVisibility(true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Suppresses news notifications while this list is on screen; onPause turns them back on.
        UpdateService.setNewsNotification(this, false);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UpdateService.setNewsNotification(this, true);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQ_CODE_CONTENT_EXPRESS) {
            // A result flagged as coming from local storage leaves the spinner and refresh
            // indicator running; only a result without the flag stops them. The extra is read
            // without a null check, so data must not be null here.
            if (! data.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false)) {
                setSupportProgressBarIndeterminateVisibility(false);
                expressNewsList.onRefreshComplete();
            }
            if (result == RESULT_OK) {
                // The adapter's list is replaced by a fresh Storage query rather than appended to,
                // so older items fetched by loadOlderNews appear only through what Storage returns
                // for type 1.
                expressAdapter.items = Storage.getInstance(this).getNews(1);
                expressAdapter.notifyDataSetChanged();
            }
        }
        else if (request == REQ_CODE_CONTENT_EXTRA) {
            if (! data.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false)) {
                extraNewsList.onRefreshComplete();
            }
            if (result == RESULT_OK) {
                // Same reload for type 2. This branch ends the refresh indicator but leaves the
                // spinner's visibility to the express branch.
                extraAdapter.items = Storage.getInstance(this).getNews(2);
                extraAdapter.notifyDataSetChanged();
            }
        }
        else {
            super.onActivityResult(request, result, data);
        }
    }

    /**
     * Picks the news type from the request code and passes true as the third argument; an unknown
     * code queues nothing.
     */
    private void loadOlderNews(int requestCode) {
        if (requestCode == REQ_CODE_CONTENT_EXPRESS) {
            ProcessorFragment.get(this).execute(requestCode,
                new NewsGetProcessor(this, 1, true));
        }
        else if (requestCode == REQ_CODE_CONTENT_EXTRA) {
            ProcessorFragment.get(this).execute(requestCode,
                new NewsGetProcessor(this, 2, true));
        }
    }

    /**
     * One instance per list. items stays null until the first RESULT_OK for that list, and
     * getCount reports 0 until then.
     */
    private class ListAdapter extends BaseAdapter {
        private List<News> items;
        private java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(NewsActivity.this);

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public News getItem(int position) {
            // No bounds check: callers must pass 0..getCount()-1, which is why the click handlers
            // subtract the header row first.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new row only when
            // convertView is null.
            if (convertView == null) {
                convertView = getContentLayoutInflater().inflate(R.layout.list_item_news, parent, false);
            }
            TextView date = (TextView) convertView.findViewById(R.id.text_date);
            TextView title = (TextView) convertView.findViewById(R.id.text_title);
            TextView content = (TextView) convertView.findViewById(R.id.text_content);
            
            News n = getItem(position);
            // getTimeCreated is passed to the Date constructor, so it is taken as milliseconds
            // since the epoch and shown in the device's long date format.
            date.setText(dateFormat.format(new Date(n.getTimeCreated())));
            title.setText(n.getTitle());
            content.setText(n.getSummary());
            return convertView;
        }
    }

    /**
     * Serves exactly two fixed pages built from the two list views created in onCreate. The views
     * themselves act as page keys, so no new views are created when a page is instantiated.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }
    
        @Override
        public boolean isViewFromObject(View view, Object key) {
            return view == key;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return instantiateWith(container,
                position == 0 ? extraNewsList : expressNewsList);
        }

        private View instantiateWith(ViewGroup container, View list) {
            // addView throws if the view still has a parent, so a list still held by an earlier
            // container is detached first.
            if (list.getParent() != null) {
                ((ViewGroup) list.getParent()).removeView(list);
            }
            container.addView(list);
            return list;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the list and its adapter are kept for the next
            // instantiateItem.
            container.removeView((View) object);
        }
    }
}
