/*
 * Abstract local store for profile, wallet, news, promo, splash and game data, with a lazily
 * created single NewStorage instance shared through getInstance. Besides the abstract accessors,
 * it combines them in bulk operations: logging out clears every category and the image cache, news
 * trimming keeps 10 items per type, and verification deadlines are stored and paired with an
 * alarm.
 */
package com.bi.giantlm.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.MurahGilaItem;
import com.bi.giantlm.content.model.News;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.content.model.User;
import com.bi.giantlm.content.model.WalletItem;
import com.bi.giantlm.service.VerificationTimeOutReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class Storage
{
    /**
     * A SecurityException with a fixed message.
     */
    public static class InvalidSignatureException extends SecurityException
    {
        private static final long serialVersionUID = 1L;

        public InvalidSignatureException()
        {
            super( "Invalid signature detected" );
        }
    }

    /**
     * Image cache created with the storage and purged as stored records drop their images.
     */
    private final ImagesStorage images;
    protected final Context context;

    /**
     * News types 1 and 2 are the only ones used here: size 0 on logout, 10 in purgeNews.
     */
    protected abstract void retainNews( int type, int size );

    /**
     * Returns the deadline in elapsedRealtime milliseconds stored by setVerificationTimeLimit.
     */
    protected abstract long getVerificationTimeLimit( String walletId );

    public abstract WalletItem getWalletItem( String walletId );

    public abstract ArrayList<News> getNews( int type );

    public abstract ArrayList<WalletItem> getWalletItems();

    public abstract void setGameAssets( GameAssets assets, long time );

    protected abstract News getLatestNews( int type );

    public abstract GameAssets getGameAssets();

    public abstract ArrayList<PromoItem> getPromoItems( int type );

    public abstract void setProfile( User user );

    public abstract Iterable<String> clearVerificationTimeLimits();

    public abstract void setLoggedIn( String userId );

    public abstract void setMurahGilaItems( List<MurahGilaItem> items );

    public abstract void setSplashItem( Media image );

    public abstract User getProfile();

    public abstract void clearVerificationTimeLimit( String walletId );

    public abstract void setPromoItems( int type, List<PromoItem> items );

    public abstract Media getSplashItem();

    public abstract MurahGilaItem getMurahGilaItem( String id );

    public abstract long getGameAssetsTime();

    public abstract void setNews( int type, List<News> items );

    protected abstract void setVerificationTimeLimit( String walletId, long limit );

    public abstract News getNews( int type, String id );

    public abstract String getUserId();

    public abstract void setWalletItems( List<WalletItem> items );

    public abstract void putWalletItem( WalletItem item );

    public abstract boolean isLoggedIn();

    public abstract boolean isFirstRun();

    public abstract void setFirstRun( boolean firstRun );

    public abstract ArrayList<MurahGilaItem> getMurahGilaItems();

    public Storage( Context context )
    {
        this.context = context;
        this.images = new ImagesStorage( context );
    }

    private static Storage instance;

    /**
     * The first call's context creates the instance, and later contexts are ignored. The check is
     * repeated inside the lock, so concurrent first calls still create only one instance.
     */
    public static Storage getInstance( Context context )
    {
        if( instance == null )
            synchronized( Storage.class )
            {
                if( instance == null )
                    instance = new NewStorage( context );
            }
        return instance;
    }

    public ImagesStorage getImages()
    {
        return images;
    }

    /**
     * Clears every stored category, including news through retainNews with size 0, and then drops
     * all cached images.
     */
    public synchronized void setLoggedOut()
    {
        setProfile( null );
        setMurahGilaItems( null );
        setWalletItems( null );
        clearVerificationTimeLimits();
        retainNews( 1, 0 );
        retainNews( 2, 0 );
        setPromoItems( PromoItem.TYPE_BANNER, null );
        setPromoItems( PromoItem.TYPE_EXPRESS, null );
        setPromoItems( PromoItem.TYPE_EXTRA, null );
        setGameAssets( null, 0 );
        setSplashItem( null );
        getImages().purgeAllImages();
    }

    /**
     * Stores the deadline and schedules a broadcast for it. For example, elapsedRealtime 1,000,000
     * with a redemption duration of 600,000 gives a deadline of 1,600,000.
     */
    public synchronized void setVerificationTimeLimit( WalletItem item )
    {
        long limitMillis = SystemClock.elapsedRealtime() + item.getRedemptionDuration();
        setVerificationTimeLimit( item.getId(), limitMillis );

        // The data Uri differs per item, so each item has its own pending intent. Rescheduling the
        // same item replaces its alarm through FLAG_UPDATE_CURRENT.
        Intent intent = new Intent( VerificationTimeOutReceiver.ACTION,
                VerificationTimeOutReceiver.getUri( item ) );
        PendingIntent pintent =
                PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alman = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

        // From KitKat on, set may defer delivery, so setExact is used to fire at the deadline.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            alman.setExact( AlarmManager.ELAPSED_REALTIME, limitMillis, pintent );
        else
            alman.set( AlarmManager.ELAPSED_REALTIME, limitMillis, pintent );
    }

    /**
     * At elapsedRealtime 1,450,000 with a deadline of 1,600,000 this returns 150,000. After the
     * deadline it is negative.
     */
    public synchronized long getVerificationTimeRemaining( WalletItem item )
    {
        return getVerificationTimeLimit( item.getId() ) - SystemClock.elapsedRealtime();
    }

    /**
     * Returns the newer of the latest type 1 and type 2 news, or whichever exists. On equal
     * creation times, type 1 wins.
     */
    public synchronized News getLatestNews()
    {
        News result = getLatestNews( 1 );
        News extra = getLatestNews( 2 );
        if( extra != null )
        {
            if( result == null )
                result = extra;
            else
            {
                if( result.getTimeCreated() < extra.getTimeCreated() )
                    result = extra;
            }
        }

        return result;
    }

    /**
     * Trims both news types with a size of 10.
     */
    public synchronized void purgeNews()
    {
        retainNews( 1, 10 );
        retainNews( 2, 10 );
    }
}
