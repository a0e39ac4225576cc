/*
 * Keeps downloaded images as files in files/images, one per Media. A BitmapLoader keyed by (Media,
 * kind) runs the three callbacks given here: download to disk, decode from disk, and delete from
 * disk. setImage binds a view to a Media and drops late results for a view that has since been
 * rebound. purgeImages removes every kind of the given Media, and purgeAllImages empties the
 * loader's memory and the directory.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.bi.giantlm.content.model.Media;
import com.bi.util.BitmapLoader;
import com.bi.util.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Keeps one file per Media under the app's files dir. Bitmaps are keyed by the Media and a kind:
 * 0 the full image, 1 one fitted to the screen, 2 a round one fitted to the screen.
 */
public class ImagesStorage
{
    /**
     * files dir plus "images", created in the constructor.
     */
    private final File dir;
    /**
     * Screen size that decode fits kinds 1 and 2 into.
     */
    private final DisplayMetrics metrics;
    private final BitmapLoader<Pair<Media, Integer>> loader;
    // The Media last asked for each view, so a late bitmap of an older request is not shown
    private final WeakHashMap<ImageView, Media> requests = new WeakHashMap<ImageView, Media>();

    public ImagesStorage( Context context )
    {
        dir = new File( context.getFilesDir(), "images" );
        dir.mkdirs();
        metrics = context.getResources().getDisplayMetrics();
        // The size argument is an eighth of the VM's maximum heap, in kilobytes.
        loader = new BitmapLoader<Pair<Media, Integer>>( new BitmapLoader.Loader<Pair<Media, Integer>>()
        {
            @Override
            public void loadFromServerToDisk( Pair<Media, Integer> key )
            {
                // The Media's string is both what HttpRequest fetches and, once encoded, the name
                // of the file it is saved to.
                HttpRequest r = new HttpRequest( key.first.toString() );
                try
                {
                    // An IOException is only logged; the request is closed either way.
                    r.responseFile( getFile( key.first ), null );
                }
                catch( IOException e )
                {
                    Log.e( ImagesStorage.class.getSimpleName(), "Failed to download " + key.first + ": " + e );
                }
                finally
                {
                    r.close();
                }
            }

            @Override
            public Bitmap loadFromDisk( Pair<Media, Integer> key )
            {
                // The kind picks the scaling and rounding in decode; no file gives null.
                return decode( getFile( key.first ), key.second );
            }

            @Override
            public void deleteFromDisk( Iterable<Pair<Media, Integer>> keys )
            {
                // All kinds of one Media share one file, so deleting for any of its keys removes
                // it for all of them.
                for( Pair<Media, Integer> key: keys )
                    getFile( key.first ).delete();
            }
        }, ( int ) ( Runtime.getRuntime().maxMemory() / 1024 / 8 ), 2 );
    }

    public File getFile( Media media )
    {
        // The name is the Media's string put through HttpRequest.urlEncode, so equal Media always
        // map to the same file.
        return new File( dir, HttpRequest.urlEncode( media.toString() ) );
    }

    /**
     * The view keeps what it shows until the bitmap is ready; a null media leaves it as it is.
     */
    public void setImage( final ImageView view, final Media media, int kind )
    {
        // Recorded before loading, so a callback for an earlier Media of this view finds a
        // different entry and does nothing.
        requests.put( view, media );
        // A non-null return is shown at once; otherwise only the callback can set the bitmap.
        Bitmap b = getBitmap( media, kind, new BitmapLoader.PendingResult()
        {
            @Override
            public void onBitmapLoaded( Bitmap bitmap )
            {
                if( media.equals( requests.get( view ) ) )
                    view.setImageBitmap( bitmap );
            }
        } );
        if( b != null )
            view.setImageBitmap( b );
    }

    public Bitmap getBitmap( Media media, int kind, BitmapLoader.PendingResult result )
    {
        return loader.load( media == null ? null : Pair.create( media, kind ), result );
    }

    public void purgeImages( Iterable<Media> images )
    {
        ArrayList<Pair<Media, Integer>> keys = new ArrayList<Pair<Media, Integer>>();
        // Null Media are skipped, and each other one becomes keys for kinds 0, 1 and 2; two Media
        // give six keys.
        for( Media m: images )
            if( m != null )
                for( int kind = 0; kind < 3; kind++ )
                    keys.add( Pair.create( m, kind ) );
        loader.purge( keys );
    }

    public void purgeAllImages()
    {
        loader.purgeMemory();
        // listFiles returns null when the directory cannot be listed, so nothing is deleted then.
        File[] files = dir.listFiles();
        if( files != null )
            for( File f: files )
                f.delete();
    }

    private Bitmap decode( File file, int kind )
    {
        if( !file.exists() )
            return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Kind 0 is decoded at full size; kinds 1 and 2 are sampled down.
        if( kind != 0 )
        {
            // Halves the size until it fits the screen
            opts.inJustDecodeBounds = true;
            // inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
            BitmapFactory.decodeFile( file.getPath(), opts );
            int max = Math.max( metrics.widthPixels, metrics.heightPixels );
            int sample = 1;
            // Example: a 1080x1920 screen gives max 1920; a 5000x3000 image tests 5000, 2500 and
            // then 1250, so sample ends at 4.
            while( Math.max( opts.outWidth, opts.outHeight ) / sample > max )
                sample *= 2;
            // Fresh options, so inJustDecodeBounds does not carry into the real decode.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        Bitmap b = BitmapFactory.decodeFile( file.getPath(), opts );
        // A file that cannot be decoded gives null; kind 1 returns the sampled bitmap as is.
        if( b == null || kind != 2 )
            return b;

        // Round photo: the centre square cut into a circle
        int size = Math.min( b.getWidth(), b.getHeight() );
        Bitmap round = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setShader( new BitmapShader( Bitmap.createBitmap( b, ( b.getWidth() - size ) / 2,
                ( b.getHeight() - size ) / 2, size, size ), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP ) );
        new Canvas( round ).drawCircle( size / 2f, size / 2f, size / 2f, paint );
        return round;
    }
}
