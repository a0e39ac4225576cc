// Stand-in for the app's backend: both service roots (lebihmurah/server/, giant_api/index.php/) and the
// images they hand out, on the JDK's HttpServer over loopback. Seeded from stubs/server/seed.json and the
// PNGs in stubs/server/media; users, sessions, wallets, scores and feedback live in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves a fake backend on a free loopback port: the constructor reads seed.json and each file in
 * the media folder into memory, numbers the news in seed order and sorts it newest first, gives
 * each promo an image URL, then starts the server. Each request goes through handle, which returns
 * a stored image or a news item's long HTML, or else maps the path under either service root to a
 * service name for answer. params builds that call's fields from the query and from a form or
 * multipart body, and stores an uploaded file as new media under a generated name. Users,
 * sessions, wallets, scores, feedback and verified imeis live in public fields so they can be
 * inspected, and calls records every request. Account calls check the user id through user, which
 * also rejects an imei other than the login's when the call carries one. A Status thrown anywhere
 * becomes its HTTP code with a JSON error body, and any other exception becomes a 500.
 */
public class StubServer implements HttpHandler
{
	public static final Path DIR = Paths.get( "stubs", "server" );
	private static final String ROOT0 = "/lebihmurah/server/", ROOT1 = "/giant_api/index.php/";
	private static final int NEWS_PAGE = 5;

	private final HttpServer http;
	private final String root;
	private final JSONObject seed;
	private final Map<String, byte[]> media = new HashMap<>();
	private final Random random = new Random();

	/** Every request as "METHOD path[?query]", in order. */
	public final List<String> calls = new ArrayList<>();
	public final List<String> verifiedImeis = new ArrayList<>();
	public final List<Map<String, String>> feedback = new ArrayList<>();
	/** user id -> the fields it registered with (and "photo", a media name, once uploaded) */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** user id -> imei of its login */
	public final Map<String, String> sessions = new HashMap<>();
	/** user id -> promo id -> status, verification_code, geolocation */
	public final Map<String, Map<String, Map<String, String>>> wallets = new HashMap<>();
	/** user id -> {best, total} */
	public final Map<String, int[]> scores = new HashMap<>();

	private StubServer() throws Exception
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create( new InetSocketAddress( lo, 0 ), 0 );
		http.createContext( "/", this );
		root = "http://" + lo.getHostAddress() + ":" + http.getAddress().getPort();
		seed = new JSONObject( new String( Files.readAllBytes( DIR.resolve( "seed.json" ) ), UTF_8 ) );
		for( File f: DIR.resolve( "media" ).toFile().listFiles() )
			media.put( f.getName(), Files.readAllBytes( f.toPath() ) );

		SimpleDateFormat format = new SimpleDateFormat( "y-M-d H:m", Locale.ENGLISH );
		List<JSONObject> news = new ArrayList<>();
		JSONArray arr = seed.getJSONArray( "news" );
		for( int i = 0; i < arr.length(); i++ )
		{
			JSONObject n = arr.getJSONObject( i );
			n.put( "news_id", String.valueOf( i + 1 ) ).put( "news_url", root + "/news/" + ( i + 1 ) )
					.put( "time", format.parse( n.getString( "news_created_date" ) ).getTime() );
			news.add( n );
		}
		news.sort( ( a, b ) -> Long.compare( b.optLong( "time" ), a.optLong( "time" ) ) );
		seed.put( "news", new JSONArray( news ) );
		for( JSONObject p: list( seed.getJSONArray( "murah_gila" ) ) )
			p.put( "promo_attachment", url( p.getString( "image" ) ) );
		http.start();
	}

	public static StubServer start() throws Exception
	{
		return new StubServer();
	}

	public static void main( String[] args ) throws Exception
	{
		System.out.println( "Stand-in backend at " + start().root() );
	}

	/** http://127.0.0.1:PORT */
	public String root()
	{
		return root;
	}

	/** The values for Processor.SERVICE_ROOTS[0] and [1]. */
	public String[] roots()
	{
		return new String[] { root + ROOT0, root + ROOT1 };
	}

	/** Adds a news item, with seed.json's fields, as the newest of its type. */
	public synchronized void addNews( JSONObject n ) throws Exception
	{
		List<JSONObject> news = list( seed.getJSONArray( "news" ) );
		String id = String.valueOf( news.size() + 1 );
		news.add( 0, n.put( "news_id", id ).put( "news_url", root + "/news/" + id ) );
		seed.put( "news", new JSONArray( news ) );
	}

	public void stop()
	{
		http.stop( 0 );
	}

	private String url( String mediaName )
	{
		return root + "/media/" + mediaName;
	}

	@Override
	public synchronized void handle( HttpExchange x ) throws IOException
	{
		String path = x.getRequestURI().getPath();
		calls.add( x.getRequestMethod() + " " + x.getRequestURI() );
		int code = 200;
		String type = "application/json";
		byte[] out;
		try
		{
			if( path.startsWith( "/media/" ) && media.containsKey( path.substring( 7 ) ) )
			{
				out = media.get( path.substring( 7 ) );
				type = URLConnection.guessContentTypeFromName( path );
			}
			else if( path.startsWith( "/news/" ) )
			{
				out = news( path.substring( 6 ) ).getString( "news_long" ).getBytes( UTF_8 );
				type = "text/html; charset=utf-8";
			}
			else
				out = answer( path.startsWith( ROOT0 ) ? path.substring( ROOT0.length() )
						: path.startsWith( ROOT1 ) ? "api/" + path.substring( ROOT1.length() ) : path, params( x ) )
						.getBytes( UTF_8 );
		}
		catch( Exception e )
		{
			code = e instanceof Status ? ( ( Status ) e ).code : 500;
			out = ( "{\"error\": " + JSONObject.quote( String.valueOf( e.getMessage() ) ) + "}" ).getBytes( UTF_8 );
		}
		x.getResponseHeaders().set( "Content-Type", type );
		x.sendResponseHeaders( code, out.length );
		x.getResponseBody().write( out );
		x.close();
	}

	/** The answer to one service call: name is the path under root 0, or "api/" + the path under root 1. */
	public synchronized String answer( String name, Map<String, String> p ) throws Exception
	{
		Map<String, String> u;
		switch( name )
		{
			case "force_verify.php":
				verifiedImeis.add( p.get( "imei" ) );
				return "{}";
			case "splash.php":
				return new JSONObject().put( "url", url( seed.getString( "splash" ) ) ).toString();
			case "get_cities.php":
				return new JSONObject().put( "cities", seed.getJSONArray( "cities" ) ).toString();
			case "register.php":
				if( findUser( "username", p.get( "username" ) ) != null )
					throw new Status( 401, "Username taken" );
				String id = String.valueOf( users.size() + 1 );
				users.put( id, new HashMap<>( p ) );
				return new JSONObject().put( "user_id", id ).toString();
			case "login.php":
				id = findUser( "username", p.get( "username" ) );
				if( id == null || !Objects.equals( users.get( id ).get( "password" ), p.get( "password" ) ) )
					throw new Status( 401, "Wrong username or password" );
				sessions.put( id, p.get( "imei" ) );
				return new JSONObject().put( "user_id", id ).toString();
			case "logout.php":
				user( p, true );
				sessions.remove( p.get( "user_id" ) );
				return "{}";
			case "get_profile.php":
				u = user( p, true );
				JSONObject profile = new JSONObject();
				for( String k: new String[] { "username", "email", "fullname", "gender", "phone", "city" } )
					profile.put( k, u.get( k ) == null ? JSONObject.NULL : u.get( k ) );
				return profile.put( "img_url", u.containsKey( "photo" ) ? url( u.get( "photo" ) ) : JSONObject.NULL ).toString();
			case "update_profile.php":
				u = user( p, true );
				for( String k: new String[] { "fullname", "gender", "phone", "city" } )
					u.put( k, p.get( k ) );
				return "{}";
			case "upload_image.php":
				for( Map.Entry<String, String> e: p.entrySet() )
					if( media.containsKey( e.getValue() ) )
						user( new HashMap<>( Map.of( "user_id", e.getKey() ) ), false ).put( "photo", e.getValue() );
				return "{}";
			case "chg_password.php":
				u = user( p, false );
				if( !Objects.equals( u.get( "password" ), p.get( "old_password" ) ) )
					throw new Status( 404, "Wrong old password" );
				u.put( "password", p.get( "new_password" ) );
				return "{}";
			case "fgt_password.php":
				if( p.get( "email" ) == null || findUser( "email", p.get( "email" ) ) == null )
					throw new Status( 404, "Unknown email" );
				return "{}";
			case "send_feedback.php":
				if( p.get( "user_id" ) != null && !p.get( "user_id" ).isEmpty() )
					user( p, true );
				feedback.add( p );
				return "{}";
			case "get_murah_gila.php":
				Map<String, ?> wallet = p.get( "user_id" ) == null || p.get( "user_id" ).isEmpty() ? Map.of() : wallet( p );
				JSONArray promos = new JSONArray();
				for( JSONObject m: list( seed.getJSONArray( "murah_gila" ) ) )
					promos.put( new JSONObject( m, new String[] { "promo_id", "promo_title", "promo_description",
							"promo_attachment", "expired_date" } ).put( "on_wallet", wallet.containsKey( m.getString( "promo_id" ) ) ) );
				return promos.toString();
			case "save_voucher.php":
			case "save_qr.php":
				Map<String, Map<String, String>> w = wallet( p );
				murahGila( p.get( "promo_id" ) );
				w.putIfAbsent( p.get( "promo_id" ), new HashMap<>( Map.of( "status", "On Wallet",
						"verification_code", String.format( "%06d", random.nextInt( 1000000 ) ) ) ) );
				return "{}";
			case "get_all_wallet.php":
				JSONArray items = new JSONArray();
				for( Map.Entry<String, Map<String, String>> e: wallet( p ).entrySet() )
					items.put( new JSONObject( murahGila( e.getKey() ), new String[] { "promo_id", "promo_title",
							"promo_attachment", "expired_date", "redeemtion_time" } ).put( "status", e.getValue().get( "status" ) )
							.put( "verification_code", e.getValue().get( "verification_code" ) ) );
				return items.toString();
			case "redeem.php":
				Map<String, String> item = walletItem( p );
				if( item.get( "status" ).equals( "Verified" ) )
					throw new Status( 409, "Already verified" );
				item.put( "status", "Redeem" );
				return "{}";
			case "verify.php":
				item = walletItem( p );
				item.put( "status", "Verified" );
				if( p.containsKey( "geolocation" ) )
					item.put( "geolocation", p.get( "geolocation" ) );
				return "{}";
			case "set_score.php":
				user( p, false );
				int score = Integer.parseInt( p.get( "score" ) );
				int[] s = scores.get( p.get( "user_id" ) );
				boolean beaten = s == null || score > s[ 0 ];
				s = s == null ? new int[] { score, score } : new int[] { Math.max( s[ 0 ], score ), s[ 1 ] + score };
				scores.put( p.get( "user_id" ), s );
				return new JSONObject().put( "high_score", s[ 0 ] ).put( "total_score", s[ 1 ] )
						.put( "new_high_score", beaten ).toString();
			case "get_highscore.php":
				if( p.get( "user_id" ) != null && !p.get( "user_id" ).isEmpty() )
					user( p, false );
				List<String> ids = new ArrayList<>( scores.keySet() );
				ids.sort( ( a, b ) -> scores.get( b )[ 0 ] - scores.get( a )[ 0 ] );
				JSONArray best = new JSONArray();
				for( String i: ids )
				{
					u = users.get( i );
					best.put( new JSONObject().put( "name", u.get( "fullname" ) != null ? u.get( "fullname" ) : u.get( "username" ) )
							.put( "image", u.containsKey( "photo" ) ? url( u.get( "photo" ) ) : "" ).put( "score", scores.get( i )[ 0 ] ) );
				}
				return new JSONObject().put( "high_score", best ).toString();
			case "get_game_asset.php":
				JSONObject g = seed.getJSONObject( "game" );
				JSONArray products = new JSONArray();
				for( int i = 0; i < g.getJSONArray( "products" ).length(); i++ )
					products.put( url( g.getJSONArray( "products" ).getString( i ) ) );
				return new JSONObject().put( "background", url( g.getString( "background" ) ) ).put( "products", products )
						.put( "info", g.getString( "info" ) ).put( "time", g.getString( "time" ) ).toString();
			case "api/news/express":
			case "api/news/extra":
				int type = name.endsWith( "express" ) ? 1 : 2;
				int offset = p.containsKey( "offset" ) ? Integer.parseInt( p.get( "offset" ) ) : 0;
				JSONArray page = new JSONArray();
				for( JSONObject n: list( seed.getJSONArray( "news" ) ) )
					if( n.getInt( "type" ) == type && offset-- <= 0 && page.length() < NEWS_PAGE )
						page.put( new JSONObject( n, new String[] { "news_id", "news_title", "news_short", "news_long",
								"news_url", "news_created_date" } ) );
				return page.toString();
			case "api/promo/extra":
			case "api/promo/express":
			case "api/banner":
				String kind = name.substring( name.lastIndexOf( '/' ) + 1 );
				JSONArray images = new JSONArray();
				for( JSONObject i: list( seed.getJSONObject( "promo" ).getJSONArray( kind ) ) )
					images.put( new JSONObject().put( "image_id", i.getString( "image_id" ) ).put( "image_url", url( i.getString( "image" ) ) ) );
				return new JSONObject().put( kind.equals( "banner" ) ? "banner" : "promo", images ).toString();
			default:
				throw new Status( 404, "No such service: " + name );
		}
	}

	private String findUser( String field, String value )
	{
		for( Map.Entry<String, Map<String, String>> e: users.entrySet() )
			if( Objects.equals( e.getValue().get( field ), value ) )
				return e.getKey();
		return null;
	}

	/** 401 for an unknown user id, or (when the call carries the imei) another device than its login's. */
	private Map<String, String> user( Map<String, String> p, boolean carriesImei ) throws Status
	{
		String id = p.get( "user_id" );
		Map<String, String> u = id == null ? null : users.get( id );
		if( u == null || carriesImei && sessions.containsKey( id ) && !Objects.equals( sessions.get( id ), p.get( "imei" ) ) )
			throw new Status( 401, "Unauthorized" );
		return u;
	}

	private Map<String, Map<String, String>> wallet( Map<String, String> p ) throws Status
	{
		user( p, true );
		return wallets.computeIfAbsent( p.get( "user_id" ), k -> new LinkedHashMap<>() );
	}

	private Map<String, String> walletItem( Map<String, String> p ) throws Status
	{
		Map<String, String> item = wallet( p ).get( p.get( "promo_id" ) );
		if( item == null )
			throw new Status( 404, "Not in wallet" );
		return item;
	}

	private JSONObject murahGila( String id ) throws Exception
	{
		for( JSONObject m: list( seed.getJSONArray( "murah_gila" ) ) )
			if( m.getString( "promo_id" ).equals( id ) )
				return m;
		throw new Status( 404, "Unknown promo" );
	}

	private JSONObject news( String id ) throws Exception
	{
		for( JSONObject n: list( seed.getJSONArray( "news" ) ) )
			if( n.getString( "news_id" ).equals( id ) )
				return n;
		throw new Status( 404, "Unknown news" );
	}

	private static List<JSONObject> list( JSONArray a ) throws Exception
	{
		List<JSONObject> l = new ArrayList<>();
		for( int i = 0; i < a.length(); i++ )
			l.add( a.getJSONObject( i ) );
		return l;
	}

	/** Query and form fields; a multipart file part is kept as media and its field holds the media name. */
	private Map<String, String> params( HttpExchange x ) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		form( x.getRequestURI().getRawQuery(), p );
		byte[] body = x.getRequestBody().readAllBytes();
		String type = String.valueOf( x.getRequestHeaders().getFirst( "Content-Type" ) );
		if( !type.startsWith( "multipart/form-data" ) )
			form( new String( body, UTF_8 ), p );
		else
			for( String part: new String( body, ISO_8859_1 ).split( Pattern.quote( "--" + type.substring( type.indexOf( "boundary=" ) + 9 ) ) ) )
			{
				int h = part.indexOf( "\r\n\r\n" );
				Matcher n = Pattern.compile( "; name=\"([^\"]*)\"" ).matcher( part );
				if( h < 0 || !n.find() )
					continue;
				String value = part.substring( h + 4, part.length() - 2 );
				Matcher f = Pattern.compile( "filename=\"[^\"]*?(\\.\\w+)?\"" ).matcher( part.substring( 0, h ) );
				if( f.find() )
				{
					String file = "upload" + media.size() + ( f.group( 1 ) != null ? f.group( 1 ) : "" );
					media.put( file, value.getBytes( ISO_8859_1 ) );
					value = file;
				}
				p.put( n.group( 1 ), value );
			}
		return p;
	}

	private static void form( String s, Map<String, String> p )
	{
		if( s != null )
			for( String kv: s.split( "&" ) )
				if( !kv.isEmpty() )
				{
					int i = kv.indexOf( '=' );
					p.put( URLDecoder.decode( i < 0 ? kv : kv.substring( 0, i ), UTF_8 ), i < 0 ? "" : URLDecoder.decode( kv.substring( i + 1 ), UTF_8 ) );
				}
	}

	private static class Status extends Exception
	{
		final int code;

		Status( int code, String message )
		{
			super( message );
			this.code = code;
		}
	}
}
