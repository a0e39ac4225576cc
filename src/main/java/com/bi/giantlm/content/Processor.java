/*
 * Defines the shared request flow that every server call in this package goes through. A subclass
 * constructor picks the method, endpoint and fields (body or query), then a caller runs execute.
 * execute first runs checkPrecondition, which sends a one-time first-run verification, then builds
 * a form-encoded or multipart request, parses the JSON reply and hands it to the subclass's
 * postprocess hook. Failures go to onError, which records the exception, logs it and clears stored
 * user data on a 401. After execute, callers read the response, status code, error and result
 * bundle.
 */
package com.bi.giantlm.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bi.giantlm.content.model.ImageItem;
import com.bi.giantlm.content.model.Media;
import com.bi.util.FormUrlEncodedRequest;
import com.bi.util.HttpRequest;
import com.bi.util.ImageUtil;
import com.bi.util.MultipartFormDataRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Processor
{
    /**
     * Base URLs chosen by index in the constructor. Each ends with a slash, so a relative path is
     * appended directly. Index 0 also hosts the first-run verification call.
     */
    public static final String[] SERVICE_ROOTS = {"https://store.example/lebihmurah/server/", "https://store.example/giant_api/index.php/",};

    protected static final String MEDIA_ROOT = "http://store.example/lebihmurah/";
    protected static final String DELETE = "DELETE";
    protected static final String PUT = "PUT";
    protected static final String POST = "POST";
    protected static final String GET = "GET";

    /**
     * Subclasses set this before execute when the body holds a Uri file part; otherwise the body
     * is sent form-url-encoded.
     */
    protected boolean bodyIsMultipartFormData = false;

    /**
     * Single-letter pattern fields accept unpadded numbers, so values without leading zeros parse.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("y-M-d H:m", Locale.ENGLISH);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("y-M-d", Locale.ENGLISH);

    /**
     * Subclasses add entries to this bundle in getResultExtra; the same instance is returned every
     * time, so entries accumulate on it.
     */
    private Bundle resultExtra = new Bundle();
    private Context context;
    private String serviceUrl;
    private String method;

    /**
     * Set only by onError, so it stays null unless some step of execute has failed.
     */
    private Exception error;

    /**
     * Fields filled by subclass constructors; null means no body is written. Null values are
     * skipped, and Uri values become file parts in multipart mode.
     */
    protected Bundle body;
    /**
     * Optional parameters, added to the request URL before any body is written.
     */
    protected Map<String, String> query;
    /**
     * Holds the parsed reply on success, or the server's error body when it parsed as JSON on
     * failure.
     */
    protected JSONObject response;
    protected int responseCode;

    /**
     * The URL is the root at index serviceRoot followed directly by path; an index outside
     * SERVICE_ROOTS throws at construction.
     */
    public Processor( Context context, String method, int serviceRoot, String path )
    {
        this.context = context;
        this.method = method;
        this.serviceUrl = SERVICE_ROOTS[ serviceRoot ] + path;
    }

    public Processor( Context context, String method, String path )
    {
        this( context, method, 0, path );
    }

    public JSONObject getResponse()
    {
        return response;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public boolean isUsingLocalFirst()
    {
        return false;
    }

    /**
     * Runs before every request. While storage reports a first run, it posts the device id to the
     * verification endpoint on root 0. Exceptions propagate, so execute reports them and sends no
     * request.
     */
    protected void checkPrecondition() throws IOException, JSONException
    {
        Storage storage = getStorage();
        if( storage.isFirstRun() )
        {
            FormUrlEncodedRequest r =
                    new FormUrlEncodedRequest( POST, SERVICE_ROOTS[ 0 ] + "force_verify.php" );
            try
            {
                // The reply text is read only to finish the exchange. Only a 200 clears the flag,
                // so any other outcome repeats the check on the next execute.
                r.bodyField( "imei", getDeviceId() ).responseString();
                if( r.responseCode() == 200 )
                    storage.setFirstRun( false );
            }
            finally
            {
                r.close();
            }
        }
    }

    /**
     * Returns true on success or when no request is needed. On false, getError holds the cause.
     * The request is always closed in the finally block.
     */
    public boolean execute()
    {
        try
        {
            checkPrecondition();
        }
        catch( IOException e )
        {
            onError( e );
            return false;
        }
        catch( JSONException e )
        {
            onError( e );
            return false;
        }

        // A subclass can skip the network entirely; that counts as success and leaves the response
        // unchanged.
        if( !isRequestNeeded() )
            return true;

        HttpRequest r = bodyIsMultipartFormData ?
                                new MultipartFormDataRequest( method, serviceUrl ) :
                                new FormUrlEncodedRequest( method, serviceUrl );
        if( query != null )
            for( Map.Entry<String, String> e: query.entrySet() )
                r.query( e.getKey(), e.getValue() );

        try
        {
            if( body != null )
            {
                for( String key: body.keySet() )
                    writeBody( r, key );
                // Only multipart requests need this closing step after the last field.
                writeBodyEnd( r );
            }

            // The reply is parsed before the status is read, and postprocess runs only after both.
            // A JSONException from postprocess still leaves response and responseCode set.
            response = toJson( r.responseString() );
            responseCode = r.responseCode();
            postprocess( response );
            return true;
        }
        catch( IOException e )
        {
            // This message is treated as an authorization failure. The 401 survives only if
            // reading the real status below throws; onError then logs the user out.
            if( "Received authentication challenge is null".equals( e.getMessage() ) )
                responseCode = 401;
            try
            {
                // Tries to keep the server's error body as JSON. If that fails, or reading the
                // status fails, the original exception is still reported.
                String errorStr = r.errorString();
                if( errorStr != null )
                    response = new JSONObject( errorStr );
                responseCode = r.responseCode();
                onError( e );
            }
            catch( JSONException | IOException ex )
            {
                onError( e );
            }
            return false;
        }
        catch( JSONException e )
        {
            onError( e );
            return false;
        }
        finally
        {
            r.close();
        }
    }

    private void writeBody( HttpRequest r, String key ) throws MalformedURLException, IOException
    {
        Object v = body.get( key );
        if( v != null )
        {
            if( r instanceof FormUrlEncodedRequest )
                ( ( FormUrlEncodedRequest ) r ).bodyField( key, v.toString() );
            else
            {
                MultipartFormDataRequest multipart = ( MultipartFormDataRequest ) r;
                // A Uri is streamed from the content resolver as a file part. ImageUtil.getType
                // supplies the content type in element 0 and the file extension in element 1. The
                // stream is closed even if writing fails.
                if( v instanceof Uri )
                {
                    Uri uri = ( Uri ) v;
                    String[] type = ImageUtil.getType( getContext(), uri );
                    InputStream in = getContext().getContentResolver().openInputStream( uri );
                    try
                    {
                        multipart.bodyFieldStart( key, "file." + type[ 1 ], type[ 0 ] );
                        multipart.body( in, null );
                        multipart.bodyFieldEnd();
                    }
                    finally
                    {
                        in.close();
                    }
                }
                else
                    multipart.bodyField( key, v.toString() );
            }
        }
    }

    private void writeBodyEnd( HttpRequest r ) throws MalformedURLException, IOException
    {
        if( r instanceof MultipartFormDataRequest )
            ( ( MultipartFormDataRequest ) r ).bodyEnd();
    }

    /**
     * Hook that subclasses can override to parse the reply text differently.
     */
    protected JSONObject toJson( String response ) throws JSONException
    {
        return new JSONObject( response );
    }

    /**
     * Hook for subclasses to read the reply and update storage. A JSONException thrown here makes
     * execute return false.
     */
    protected void postprocess( JSONObject response ) throws JSONException
    {
    }

    /**
     * Status 401 clears all stored user data through Storage.setLoggedOut before the error is
     * logged.
     */
    protected void onError( Exception e )
    {
        error = e;
        if( responseCode == 401 )
            getStorage().setLoggedOut();

        // Socket failures are logged without a stack trace; other errors are logged with one.
        if( e instanceof SocketException )
            Log.e( Processor.class.getSimpleName(), "Error in accessing server API; code="
                    + responseCode + ", response=" + response + ": " + e );
        else
            Log.e( Processor.class.getSimpleName(), "Error in accessing server API; code="
                    + responseCode + ", response=" + response, e );
    }

    protected Context getContext()
    {
        return context;
    }

    protected Storage getStorage()
    {
        return Storage.getInstance( context );
    }

    /**
     * Read from the telephony service. It is sent as the imei field by the first-run check and by
     * several subclasses.
     */
    protected String getDeviceId()
    {
        TelephonyManager tm =
                ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
        return tm.getDeviceId();
    }

    /**
     * Subclasses return false to let execute succeed without contacting the server.
     */
    protected boolean isRequestNeeded()
    {
        return true;
    }

    public boolean isLogoutHandled()
    {
        return false;
    }

    /**
     * Returns epoch milliseconds. If neither pattern matches, it throws a JSONException, so a bad
     * date is handled like malformed JSON.
     */
    protected static long parseDate( String date ) throws JSONException
    {
        try
        {
            // date with time first, then date only
            return dateTimeFormat.parse( date ).getTime();
        }
        catch( ParseException e )
        {
            try
            {
                return dateFormat.parse( date ).getTime();
            }
            catch( ParseException e1 )
            {
                // Only the message from the first, date-and-time attempt is kept.
                throw new JSONException( e.getMessage() );
            }
        }
    }

    public Bundle getResultExtra()
    {
        return resultExtra;
    }

    public Exception getError()
    {
        return error;
    }

    /**
     * Collects the images referenced by the current items. Call it before storing replacement
     * items so that purgeOldImages can compare the two sets.
     */
    protected Collection<Media> getOldImages( Iterable<? extends ImageItem> oldItems )
    {
        HashSet<Media> oldImages = new HashSet<Media>();
        for( ImageItem i: oldItems )
            oldImages.add( i.getImage() );
        return oldImages;
    }

    /**
     * Purges images that no new item still uses. For example, old {A, B} and new {B, C} remove B
     * from oldImages and purge only A. The passed collection is modified.
     */
    protected void purgeOldImages( Collection<Media> oldImages,
            Iterable<? extends ImageItem> newItems )
    {
        HashSet<Media> newImages = new HashSet<Media>();
        for( ImageItem i: newItems )
            newImages.add( i.getImage() );

        oldImages.removeAll( newImages );
        getStorage().getImages().purgeImages( oldImages );
    }
}
