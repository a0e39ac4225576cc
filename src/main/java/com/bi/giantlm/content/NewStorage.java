/*
 * Keeps the app's local data (login, profile, wallet items with their verification time limits,
 * news, promo lists, game assets and a small settings record) in one file per kind, each behind a
 * StorageBackend. A backend reads its file on first use, may keep the loaded object in memory, and
 * writes the whole object back on every change. The public methods are synchronized on this
 * instance and mostly follow a read, modify, then cloneAndSet pattern. Lookups return clones, so
 * callers never change the in-memory copy. A failed signature check on any read wipes every file
 * under the app's files and cache directories.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.Model;
import com.bi.giantlm.content.model.MurahGilaItem;
import com.bi.giantlm.content.model.News;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.content.model.User;
import com.bi.giantlm.content.model.WalletItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class NewStorage extends Storage {
    /**
     * Bit flags passed to StorageBackend.create and combined with OR, e.g. FLAG_USE_CACHE |
     * FLAG_USE_SIGNATURE is 0x3.
     */
    public static final int FLAG_USE_CACHE = 0x1;
    public static final int FLAG_USE_SIGNATURE = 0x2;

    /**
     * Owns one stored object: a single model, or a collection whose element class is recorded. A
     * subclass supplies read and write, and this class adds the optional in-memory cache, cloning
     * and the error policy.
     */
    abstract static class StorageBackend {
        static final boolean DEBUG = false;
        /**
         * Set once by the first NewStorage constructor and shared by all backends; panicCleanUp
         * deletes files under these roots.
         */
        static String[] safeDirs;
        protected final Class<?> cls;
        protected final Class<?> elementCls;
        protected final String filename;
        private final boolean useCache;
        protected final boolean useSign;
        private Object cache;
        private long debugTime;
        private String debugName;

        /**
         * Both factories return a KryoBackend. This one records the element class of a collection,
         * while the single-object form below passes null for it.
         */
        public static StorageBackend create(Class<? extends Collection> cls, Class<?> elementCls, String filename, int flag) {
            return new KryoBackend(cls, elementCls, filename, flag);
        }

        public static StorageBackend create(Class<?> cls, String filename, int flag) {
            return new KryoBackend(cls, null, filename, flag);
        }

        private void debugBegin(String name) {
        }

        private void debugEnd(String name) {
        }

        protected StorageBackend(Class<?> cls, Class<?> elementCls, String filename, int flag) {
            this.cls = cls;
            this.elementCls = elementCls;
            this.filename = filename;
            // useSign is only decoded here and handed on with the other fields to the subclass.
            this.useCache = (flag & FLAG_USE_CACHE) != 0;
            this.useSign = (flag & FLAG_USE_SIGNATURE) != 0;
        }

        /**
         * Returns the cached object itself when there is one, so callers that change it change the
         * cache. Only a non-null result is worth caching, so a missing file is retried on the next
         * call. Without FLAG_USE_CACHE every call reads the file again.
         */
        public Object get() {
            Object ret;
            debugBegin("get()");
            try {
                if (this.cache != null) {
                    ret = this.cache;
                } else {
                    ret = null;
                    try {
                        ret = read();
                    } catch (Storage.InvalidSignatureException e) {
                        // Delete all stored data before rethrowing, so a tampered file cannot be
                        // read on later calls.
                        panicCleanUp();
                        throw e;
                    } catch (Exception e) {
                        // A missing file is the normal state before the first write, so only other
                        // failures are logged; all of them leave ret null.
                        if (!(e instanceof FileNotFoundException)) {
                            Log.e(NewStorage.class.getSimpleName(), e.toString(), e);
                        }
                    }
                    // List backends never return null: an unread list becomes an empty ArrayList.
                    // That is why callers such as getWalletItem iterate without a null check. Map
                    // and model backends can still return null.
                    if (ret == null && ArrayList.class == this.cls) {
                        ret = new ArrayList();
                    }
                    if (this.useCache) {
                        this.cache = ret;
                    }
                }
                return ret;
            } finally {
                debugEnd("get()");
            }
        }

        /**
         * A cached object is shared, so it is cloned before being handed out. Without a cache, get
         * already returned the object just read from the file, and it is returned without cloning.
         */
        public Object getClone() {
            debugBegin("getClone()");
            try {
                Object o = get();
                if (this.useCache) {
                    o = cloneOpt(o);
                }
                return o;
            } finally {
                debugEnd("getClone()");
            }
        }

        /**
         * Accepts null, an instance of cls, or any List when cls is ArrayList, such as the subList
         * passed by retainNews. The file is written first, and the cache is only updated when the
         * write succeeds. The cache gets a clone so the caller's object stays separate from it.
         * Any other type throws IllegalArgumentException.
         */
        public void cloneAndSet(Object o) {
            debugBegin("cloneAndSet(Object)");
            try {
                if (o == null || this.cls.isInstance(o) || ((o instanceof List) && ArrayList.class == this.cls)) {
                    try {
                        write(o);
                        if (this.useCache) {
                            this.cache = cloneOpt(o);
                        }
                    } catch (IOException e) {
                        Log.e(NewStorage.class.getSimpleName(), e.toString(), e);
                    }
                    return;
                }
                throw new IllegalArgumentException("Could not store/clone " + o + " as " + this.cls.getName());
            } finally {
                debugEnd("cloneAndSet(Object)");
            }
        }

        protected abstract Object read() throws IOException;

        protected abstract void write(Object obj) throws IOException;

        /**
         * Model objects are cloned through Model.clone and lists are copied element by element
         * with recursion. Any other object, such as a HashMap or Misc, is returned as is, so for
         * those the cache and the caller hold the same instance.
         */
        static Object cloneOpt(Object o) {
            if (o instanceof Model) {
                return ((Model) o).clone();
            }
            if (!(o instanceof List)) {
                return o;
            }
            List r = new ArrayList(((List) o).size());
            for (Object e : (List) o) {
                r.add(cloneOpt(e));
            }
            return r;
        }

        // Deletes every stored file in the safe directories after a signature failure
        private static void panicCleanUp() {
            for (String f : safeDirs) {
                panicCleanUp(new File(f));
            }
        }

        /**
         * Recurses into subdirectories and deletes only regular files, so the directory tree
         * itself remains.
         */
        private static void panicCleanUp(File dir) {
            for (File f : dir.listFiles()) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    panicCleanUp(f);
                }
            }
        }
    }

    /**
     * Both settings share the single "misc" file, so each setter reads the record, changes one
     * field and writes the whole record back.
     */
    public static class Misc {
        public boolean firstRun;
        public Media splashImage;
    }

    private String newsPathPrefix;
    private SparseArray<StorageBackend> _newsLists;
    private String promoPathPrefix;
    private SparseArray<StorageBackend> _promoLists;
    private StorageBackend walletList;
    private StorageBackend murahGilaList;
    private StorageBackend user;
    private StorageBackend walletTimeLimitMap;
    private StorageBackend gameAssets;
    private StorageBackend misc;

    /**
     * Creates backends lazily, one file per news type: type 1 maps to cacheDir + "/news_1". Flag 0
     * means no cache and no signature, so every access reads the file.
     */
    private StorageBackend newsList(int type) {
        StorageBackend r = _newsLists.get(type);
        if (r == null) {
            _newsLists.put(type, StorageBackend.create(ArrayList.class, News.class, this.newsPathPrefix + type, 0));
            r = _newsLists.get(type);
        }
        return r;
    }

    private StorageBackend promoList(int type) {
        StorageBackend r = _promoLists.get(type);
        if (r == null) {
            _promoLists.put(type, StorageBackend.create(ArrayList.class, News.class, this.promoPathPrefix + type, 0));
            r = _promoLists.get(type);
        }
        return r;
    }

    public NewStorage(Context ctx) {
        super(ctx);
        // Only the first instance sets the roots for panicCleanUp, both taken from the context's
        // files and cache directories.
        if (StorageBackend.safeDirs == null) {
            StorageBackend.safeDirs = new String[]{ctx.getFilesDir().getAbsolutePath(), ctx.getCacheDir().getAbsolutePath()};
        }
        // Profile, wallet, time limits and misc live in the files directory, while murahgila,
        // news, promo and game assets live in the cache directory. All but news and promo are
        // cached, and all but murahgila, news and promo are signed.
        this.user = StorageBackend.create(User.class, ctx.getFilesDir().getAbsolutePath() + "/profile", FLAG_USE_CACHE | FLAG_USE_SIGNATURE);
        this.murahGilaList = StorageBackend.create(ArrayList.class, MurahGilaItem.class, ctx.getCacheDir().getAbsolutePath() + "/murahgila", FLAG_USE_CACHE);
        this.walletList = StorageBackend.create(ArrayList.class, WalletItem.class, ctx.getFilesDir().getAbsolutePath() + "/wallet", FLAG_USE_CACHE | FLAG_USE_SIGNATURE);
        this.walletTimeLimitMap = StorageBackend.create(HashMap.class, ctx.getFilesDir().getAbsolutePath() + "/timelimit", FLAG_USE_CACHE | FLAG_USE_SIGNATURE);
        this.newsPathPrefix = ctx.getCacheDir().getAbsolutePath() + "/news_";
        this._newsLists = new SparseArray(3);
        this.promoPathPrefix = ctx.getCacheDir().getAbsolutePath() + "/promo_";
        this._promoLists = new SparseArray(3);
        this.gameAssets = StorageBackend.create(GameAssets.class, ctx.getCacheDir().getAbsolutePath() + "/gameassets", FLAG_USE_CACHE | FLAG_USE_SIGNATURE);
        this.misc = StorageBackend.create(Misc.class, ctx.getFilesDir().getAbsolutePath() + "/misc", FLAG_USE_CACHE | FLAG_USE_SIGNATURE);
    }

    @Override
    public synchronized void setLoggedIn(String id) {
        // Replaces the whole stored profile with a User that carries only the id, so earlier
        // profile fields are dropped.
        User u = new User();
        u.setId(id);
        this.user.cloneAndSet(u);
    }

    @Override
    public synchronized boolean isLoggedIn() {
        return getUserId() != null;
    }

    @Override
    public synchronized String getUserId() {
        // Uses get rather than getClone because only the id is read, which saves a clone.
        User u = (User) this.user.get();
        return u != null ? u.getId() : null;
    }

    @Override
    public synchronized User getProfile() {
        return (User) this.user.getClone();
    }

    @Override
    public synchronized void setProfile(User u) {
        if (u == null) {
            this.user.cloneAndSet(null);
        } else {
            // The stored copy always keeps the logged-in id, whatever id the caller's User
            // carries. The caller's id is restored afterwards. If nobody is logged in, getUserId
            // is null, so the stored profile has a null id and isLoggedIn stays false.
            String oldId = u.getId();
            u.setId(getUserId());
            this.user.cloneAndSet(u);
            u.setId(oldId);
        }
    }

    @Override
    public synchronized boolean isFirstRun() {
        boolean ret;
        Misc m = (Misc) this.misc.get();
        // Nothing stored yet counts as a first run.
        if (m == null) {
            ret = true;
        } else {
            ret = m.firstRun;
        }
        return ret;
    }

    @Override
    public synchronized void setFirstRun(boolean firstRun) {
        Misc m = (Misc) this.misc.get();
        if (m == null) {
            m = new Misc();
        }
        m.firstRun = firstRun;
        this.misc.cloneAndSet(m);
    }

    @Override
    public synchronized Media getSplashItem() {
        Misc m = (Misc) this.misc.get();
        return m == null ? null : m.splashImage;
    }

    @Override
    public synchronized void setSplashItem(Media item) {
        Misc m = (Misc) this.misc.get();
        if (m == null) {
            m = new Misc();
        }
        m.splashImage = item;
        this.misc.cloneAndSet(m);
    }

    @Override
    public synchronized ArrayList<MurahGilaItem> getMurahGilaItems() {
        return (ArrayList) this.murahGilaList.getClone();
    }

    @Override
    public synchronized MurahGilaItem getMurahGilaItem(String id) {
        MurahGilaItem ret = null;
        // id must not be null. The list comes straight from the cache, so only the first match is
        // cloned, and null is returned when no item matches.
        Iterator iter = ((ArrayList) this.murahGilaList.get()).iterator();
        while (iter.hasNext()) {
            MurahGilaItem item = (MurahGilaItem) iter.next();
            if (id.equals(item.getId())) {
                ret = (MurahGilaItem) StorageBackend.cloneOpt(item);
                break;
            }
        }
        return ret;
    }

    @Override
    public synchronized void setMurahGilaItems(List<MurahGilaItem> items) {
        this.murahGilaList.cloneAndSet(items);
    }

    @Override
    public synchronized ArrayList<WalletItem> getWalletItems() {
        return (ArrayList) this.walletList.getClone();
    }

    @Override
    public synchronized WalletItem getWalletItem(String id) {
        WalletItem ret = null;
        Iterator iter = ((ArrayList) this.walletList.get()).iterator();
        while (iter.hasNext()) {
            WalletItem item = (WalletItem) iter.next();
            if (id.equals(item.getId())) {
                ret = (WalletItem) StorageBackend.cloneOpt(item);
                break;
            }
        }
        return ret;
    }

    @Override
    public synchronized void setWalletItems(List<WalletItem> items) {
        this.walletList.cloneAndSet(items);
    }

    @Override
    public synchronized void putWalletItem(WalletItem item) {
        // Updates the item with the same id in place, or appends it. With [A, B], putting B' gives
        // [A, B'], and then putting C gives [A, B', C]. The list is then written back whole.
        ArrayList<WalletItem> coll = (ArrayList) this.walletList.get();
        ListIterator<WalletItem> iter = coll.listIterator();
        String id = item.getId();
        boolean found = false;
        while (iter.hasNext()) {
            WalletItem wi = iter.next();
            if (id.equals(wi.getId())) {
                iter.set(item);
                found = true;
                break;
            }
        }
        if (!found) {
            coll.add(item);
        }
        this.walletList.cloneAndSet(coll);
    }

    @Override
    protected void setVerificationTimeLimit(String walletItemId, long time) {
        // The map is keyed by wallet item id. A HashMap backend returns null before the first
        // write, unlike list backends, so a new map is created here.
        HashMap<String, Long> map = (HashMap) this.walletTimeLimitMap.get();
        if (map == null) {
            map = new HashMap();
        }
        map.put(walletItemId, Long.valueOf(time));
        this.walletTimeLimitMap.cloneAndSet(map);
    }

    @Override
    protected long getVerificationTimeLimit(String walletItemId) {
        // Returns 0 when no map is stored or the id has no entry.
        long ret = 0;
        HashMap<String, Long> map = (HashMap) this.walletTimeLimitMap.get();
        if (map != null) {
            Long l = map.get(walletItemId);
            if (l != null) {
                ret = l.longValue();
            }
        }
        return ret;
    }

    @Override
    public synchronized void clearVerificationTimeLimit(String walletItemId) {
        HashMap<String, Long> map = (HashMap) this.walletTimeLimitMap.get();
        if (map != null) {
            map.remove(walletItemId);
            this.walletTimeLimitMap.cloneAndSet(map);
        }
    }

    @Override
    public synchronized Iterable<String> clearVerificationTimeLimits() {
        // Returns the ids that had limits. The keys come from the map read before the reset, while
        // the store gets a fresh empty map. When nothing was stored, an empty set is returned and
        // nothing is written.
        HashMap<String, Long> map = (HashMap) this.walletTimeLimitMap.get();
        if (map != null) {
            this.walletTimeLimitMap.cloneAndSet(new HashMap());
        }
        return map != null ? map.keySet() : Collections.emptySet();
    }

    @Override
    public synchronized void setNews(int type, List<News> items) {
        newsList(type).cloneAndSet(items);
    }

    @Override
    public synchronized ArrayList<News> getNews(int type) {
        return (ArrayList) newsList(type).getClone();
    }

    @Override
    public synchronized News getNews(int type, String id) {
        News ret = null;
        Iterator iter = ((ArrayList) newsList(type).get()).iterator();
        while (iter.hasNext()) {
            News item = (News) iter.next();
            if (id.equals(item.getId())) {
                ret = (News) StorageBackend.cloneOpt(item);
                break;
            }
        }
        return ret;
    }

    @Override
    protected News getLatestNews(int type) {
        ArrayList<News> list = (ArrayList) newsList(type).get();
        // The first element counts as the newest because NewsGetProcessor puts fresh items at the
        // front. An empty list yields null.
        return list.isEmpty() ? null : (News) StorageBackend.cloneOpt(list.get(0));
    }

    @Override
    protected void retainNews(int type, int max) {
        StorageBackend sb = newsList(type);
        ArrayList<News> list = (ArrayList) sb.get();
        // Keeps the first max items, the newest ones. With 25 stored and max 20, items 0 to 19 are
        // written. With 20 or fewer, nothing is written.
        if (list.size() > max) {
            sb.cloneAndSet(list.subList(0, max));
        }
    }

    @Override
    public synchronized void setPromoItems(int type, List<PromoItem> items) {
        promoList(type).cloneAndSet(items);
    }

    @Override
    public synchronized ArrayList<PromoItem> getPromoItems(int type) {
        return (ArrayList) promoList(type).getClone();
    }

    @Override
    public synchronized GameAssets getGameAssets() {
        return (GameAssets) this.gameAssets.getClone();
    }

    @Override
    public synchronized long getGameAssetsTime() {
        long ret;
        // Goes through the cloned copy, and returns 0 when no assets are stored.
        GameAssets g = getGameAssets();
        if (g == null) {
            ret = 0;
        } else {
            ret = g.getTimestamp();
        }
        return ret;
    }

    @Override
    public synchronized void setGameAssets(GameAssets g, long time) {
        if (g != null) {
            // The stored copy carries the given time, and the caller's object gets its old
            // timestamp back. For example, with g at timestamp 5 and time 9, the file holds 9 and
            // g still reads 5.
            long oldTime = g.getTimestamp();
            g.setTimestamp(time);
            this.gameAssets.cloneAndSet(g);
            g.setTimestamp(oldTime);
        } else {
            this.gameAssets.cloneAndSet(null);
        }
    }
}
