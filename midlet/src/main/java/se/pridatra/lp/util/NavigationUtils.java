package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.ConnectionSettings;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;

public abstract class NavigationUtils
{
	private static Hashtable imageCache = new Hashtable();

	// Image currently being loaded or recoloured
	private static Image loadingImage = null;

	public static String getMessage( int i )
	{
		switch( i )
		{
		// Server errors
			case 11: return "Rutten är för lång.";
			case 12: return "Rutten kan ej beräknas.\n\nDestinationen ligger ej på en giltig väg. Var vänlig kontrollera att destinationen är på en navigerbar väg.";
			case 13: return "Rutten kan ej beräknas.\n\nStartpunkten ligger ej nära en giltig väg eller GPS:ens positionsangivelse är felaktig.\nKontrollera bilens positions eller försök igen senare.";
			case 14: return "Rutten kan ej beräknas.\n\nDet finns ingen navigerbar koppling mellan start och destination. Var vänlig kontrollera positionen för nuvarande startpunkt och destination.";
			case 15: return "Rutten kan ej beräknas.\n\nDet finns ingen väg mellan start och destination utan att du passerar vägtullarna i Stockholm. Vänligen välj en annan typ av rutt. T.ex. snabbaste.";
			case 20: return "Ingen address hittades.\n\nKontrolla din stavning. Spar tid och öka chansen att hitta adresser genom att endast ange de första bokstäverna i stads- och gatunamnet. T.ex. Sto istället för Stockholm och kyr 10 istället för Kyrkogatan 10.";
			case 21: return "Ingen address hittades.\n\nKontrolla din stavning. Spar tid och öka chansen att hitta adresser genom att endast ange de första bokstäverna i stads- och gatunamnet. T.ex. Sto istället för Stockholm och kyr 10 istället för Kyrkogatan 10.";
			case 22: return "Hittar ej gatunamn.\n\nKontrolla din stavning. Spar tid och öka chansen att hitta adresser genom att endast ange de första bokstäverna i gatunamnet. T.ex. Kyr istället för Kyrkogatan.";
			case 30: return "Ingen adress hittades.";
			case 40: return "Positionen är inte angiven på ett känt format.";

		// Licence and subscription errors
			case 60: return "Din licensnyckel är inte giltig. Du måste skriva in den igen för att fortsätta använda Kartguiden.\n\nObservera att din licens bara kan användas på en telefon åt gången.\n \nDu hittar din licensnyckel om du loggar in på kartguiden.example.";
			case 61: return "Tjänsten Kartguiden är inte aktiv." + "\n\n" + fillFirstArg( "Var god välj '%1' för att se köp-alternativ.", "Köp" );
			case 62: return "Registrering ej tillåten.\nVar god kontakta helpdesk för mer information.";
			case 63: return "Ett problem uppstod vid autentiseringen.\nVänligen försök igen.";
			case 68: return fillFirstArg( "Innan du kan börja använda Kartguiden måste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till %1.", "+46700000000" ) + "\n\n" + "Kartguiden kan skicka detta SMS automatiskt. Vill du tillåta detta?";
			case 69: return "Kunde inte förlänga din prenumeration. Felaktig förlängningskod!";
			case 71: return "Servern är oåtkomlig på grund av underhållsarbete.\n\nVar god försök igen senare.";
			case 72: return "Denna version är för gammal. Vänligen uppgradera!";

		// internal connection errors
			case 1000:
			case 1001:
				if( i == 1000 ) return "Kommunikationsfel.\n\nVänligen försök igen senare.";
				String s = "Dina internetinställningar är ej korrekta för Kartguiden.";
				if( ConnectionSettings.hint != null )
					s += "\n\n" + ConnectionSettings.hint;
				return s + "\n\n" + "Mer information om hur du ställer in Internet för Kartguiden hittar du på kartguiden.example.";
			case 1002: return "Saknar rättigheter att etablera kontakt med navigationsservern.\n\nKontrollera dina inställningar för java.";
			case 2000: return "Finns inte tillräckligt mycket ledigt minne för Java";
		}
		return "Tjänsten är tillfälligt oåtkomlig.\n\nVar god försök igen senare!";
	}

	public static Image getColoredImage( String pResource, int color )
	{
		String cacheKey = "F#" + color + "#" + pResource;
		Image img = ( Image )imageCache.get( cacheKey );

		if( img == null ) synchronized( imageCache )
		{
			if( ( img = ( Image )imageCache.get( cacheKey ) ) == null )
			{
				loadingImage = loadImage( pResource );
				int w = loadingImage.getWidth();
				int h = loadingImage.getHeight();

				img = Image.createImage( w, h );
				Graphics g = img.getGraphics();
				g.setColor( color );
				g.fillRect( 0, 0, w, h );
				g.drawRegion( loadingImage, 0, 0, w, h, Sprite.TRANS_MIRROR, 0, 0, 0 );
				loadingImage = null;
				imageCache.put( cacheKey, img );
			}
		}

		return img;
	}

	public static Image loadImage( String pResource )
	{
		Image img = ( Image )imageCache.get( pResource );

		if( img == null )
		{
			synchronized( imageCache )
			{
				if( ( img = ( Image )imageCache.get( pResource ) ) == null )
				{
					try
					{
						synchronized( Lightpilot.lightsLock )
						{
							loadingImage = Image.createImage( pResource );
						}
						img = loadingImage;
						loadingImage = null;
						imageCache.put( pResource, img );
					}
					catch( Throwable t )
					{
						Lightpilot.logError( "getImage " + pResource, t );
					}
				}
			}
		}

		return img;
	}

	public static void evictImage( String pResource )
	{
		imageCache.remove( pResource );
	}

	public static int drawDotRow( Graphics g, int left, int top, boolean right, int count )
	{
		int dy = ( ( count + 1 ) / 2 ) * 2 + 1;

		for( int i = 0; i < count; ++i )
		{
			int c = i > count / 2 ? ( count - i - 1 ) : i;
			int dx = 0;
			int py = top + i * 2 + 1;
			if( right ) dx = left + c * 2 - dy;
			else dx = left + dy - c * 2 - 3;
			g.fillRect( dx, py, 2, 2 );
		}

		return dy;
	}

	public static void drawPanel( Graphics g, int x, int y, int w, int h )
	{
		final int x1 = x + w;
		final int y1 = y + h;
		g.setColor( Skin.palette[ 30 ] );
		g.fillRect( x, y + 1, w - 1, h - 1 );
		g.drawLine( x1 - 1, y + 3, x1 - 1, y1 - 3 );
		g.setColor( Skin.palette[ 29 ] );
		g.drawLine( x, y, x1 - 3, y );
		g.drawLine( x, y1, x1 - 3, y1 );
		g.drawLine( x1, y + 3, x1, y1 - 3 );
		g.drawLine( x1 - 3, y, x1, y + 3 );
		g.drawLine( x1 - 3, y1, x1, y1 - 3 );
	}

	public static void drawBorderedBox( Graphics g, int left, int top, int width, int height, int borderColor, int fillColor, int shadowColor )
	{
		// Element background
		g.setColor( Skin.palette[ fillColor ] );
		g.fillRect( left + 1, top + 1, width - 1, height - 1 );

		// Element border
		g.setColor( Skin.palette[ borderColor ] );
		g.drawLine( left, top + 1, left, ( top + height ) - 1 );
		g.drawLine( left + 1, top, ( left + width ) - 1, top );
		g.drawLine( left + width, top + 1, left + width, ( top + height ) - 1 );
		g.drawLine( left + 1, top + height, ( left + width ) - 1, top + height );
		g.drawLine( left + 1, top + 1, left + 1, top + 1 );
		g.drawLine( left + 1, ( top + height ) - 1, left + 1, ( top + height ) - 1 );
		g.drawLine( ( left + width ) - 1, top + 1, ( left + width ) - 1, top + 1 );
		g.drawLine( ( left + width ) - 1, ( top + height ) - 1, ( left + width ) - 1, ( top + height ) - 1 );

		// Drop shadow
		if( Skin.palette[ shadowColor ] != 0xFFFFFFFF )
		{
			g.setColor( Skin.palette[ shadowColor ] );
			g.drawLine( ( left + width ) + 1, top + 2, ( left + width ) + 1, ( top + height ) );
			g.drawLine( left + 2, ( top + height ) + 1, ( left + width ), ( top + height ) + 1 );
			g.drawLine( ( left + width ), ( top + height ), ( left + width ), ( top + height ) );
		}
	}

	public static String urlEncode( String s )
	{
		int length = s.length();
		StringBuffer sb = new StringBuffer( length );
		char c;
		for( int i = 0; i < length; ++i )
		{
			c = s.charAt( i );
			if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || c == '.' || c == '-' || c == '_' || c == '*' )
			{
				sb.append( c );
			}
			else if( c == ' ' )
			{
				sb.append( '+' );
			}
			else
			{
				sb.append( '%' );
				if( c < 16 ) sb.append( '0' );
				sb.append( Integer.toHexString( ( int )c ).toUpperCase() );
			}
		}

		return sb.toString();
	}

	private static long radToDeg = FixedMath.divide( FixedMath.fromInt( 180L ), FixedMath.PI_RANGE );

	static final byte[] COS_TABLE =
	{
		127, 127, 127, 127, 127, 126, 126, 126, 126, 125, 125, 124, 124, 123, 123, 122, 122, 121,
		120, 120, 119, 118, 117, 116, 116, 115, 114, 113, 112, 111, 109, 108, 107, 106, 105, 103, 102, 101, 99, 98,
		97, 95, 94, 92, 91, 89, 87, 86, 84, 82, 81, 79, 77, 76, 74, 72, 70, 68, 66, 64, 63, 61, 59, 57, 55, 53, 51,
		49, 47, 44, 42, 40, 38, 36, 34, 32, 30, 27, 25, 23, 21, 19, 17, 14, 12, 10, 8, 6, 3, 0, 0, -3, -6, -8, -10,
		-12, -14, -17, -19, -21, -23, -25, -27, -30, -32, -34, -36, -38, -40, -42, -44, -47, -49, -51, -53, -55,
		-57, -59, -61, -63, -64, -66, -68, -70, -72, -74, -76, -77, -79, -81, -82, -84, -86, -87, -89, -91, -92,
		-94, -95, -97, -98, -99, -101, -102, -103, -105, -106, -107, -108, -109, -111, -112, -113, -114, -115, -116,
		-116, -117, -118, -119, -120, -120, -121, -122, -122, -123, -123, -124, -124, -125, -125, -126, -126, -126,
		-126, -127, -127, -127, -127, -127, -127, -127, -127, -127, -127, -126, -126, -126, -126, -125, -125, -124,
		-124, -123, -123, -122, -122, -121, -120, -120, -119, -118, -117, -116, -116, -115, -114, -113, -112, -111,
		-109, -108, -107, -106, -105, -103, -102, -101, -99, -98, -97, -95, -94, -92, -91, -89, -87, -86, -84, -82,
		-81, -79, -77, -76, -74, -72, -70, -68, -66, -64, -63, -61, -59, -57, -55, -53, -51, -49, -47, -44, -42,
		-40, -38, -36, -34, -32, -30, -27, -25, -23, -21, -19, -17, -14, -12, -10, -8, -6, -3, 0, 0, 3, 6, 8, 10,
		12, 14, 17, 19, 21, 23, 25, 27, 30, 32, 34, 36, 38, 40, 42, 44, 47, 49, 51, 53, 55, 57, 59, 61, 63, 64, 66,
		68, 70, 72, 74, 76, 77, 79, 81, 82, 84, 86, 87, 89, 91, 92, 94, 95, 97, 98, 99, 101, 102, 103, 105, 106,
		107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119, 120, 120, 121, 122, 122, 123, 123, 124,
		124, 125, 125, 126, 126, 126, 126, 127, 127, 127, 127, 127
	};

	/** Cosine (scaled to 127) of an angle given in units of 1/100000 degree */
	public static final int cosScaledDegrees( int X )
	{
		if( X < 0 ) X = 0 - X;
		return COS_TABLE[ X / 100000 ];
	}

	public static final int cosDegrees( int angle )
	{
		if( angle < 0 ) angle += 360;
		else if( angle >= 360 ) angle -= 360;
		return COS_TABLE[ angle ];
	}

	public static final int sinDegrees( int angle )
	{
		return cosDegrees( ( angle < 0 ) ? ( angle + 270 ) : ( angle - 90 ) );
	}

	public static final int calculateBearing( int dx, int dy )
	{
		int bearing = ( int )FixedMath.toInt( FixedMath.multiply( FixedMath.arcTan2( FixedMath.fromInt( dx ), FixedMath.fromInt( dy ) ), radToDeg ) );
		if( dx < 0 && dy < 0 ) bearing = -360 - bearing;
		return bearing;
	}

	public static final boolean isEqual( Object a, Object b )
	{
		if( a == null ) return ( b == null );
		else return a.equals( b );
	}

	public static final void drawThickLine( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.drawLine( x1, y1, x2, y2 );
		g.drawLine( x1 + 1, y1, x2 + 1, y2 );
		g.drawLine( x1, y1 + 1, x2, y2 + 1 );
		g.drawLine( x1 + 1, y1 + 1, x2 + 1, y2 + 1 );
	}

	public static final void drawStripe( Graphics g, int yShift, int listOffset, int index, int y, int height, boolean selected )
	{
		height++;
		g.setColor( Skin.palette[ 42 ] );
		g.fillRect( index, yShift + y, ListScreen.stripeWidth, height );
	}

	public static final String getCompassDirection( int reportedHeading )
	{
		// Calculate direction of map
		int dAngle = reportedHeading;
		if( dAngle < 0 ) dAngle = 360 + dAngle;

		// Display compass direction
		if( dAngle > 22 && dAngle < 67 ) return "Nordost";
		else if( dAngle >= 67 && dAngle <= 112 ) return "Norr";
		else if( dAngle > 112 && dAngle < 157 ) return "Nordväst";
		else if( dAngle >= 157 && dAngle <= 202 ) return "Väster";
		else if( dAngle > 202 && dAngle < 247 ) return "Sydväst";
		else if( dAngle >= 247 && dAngle <= 292 ) return "Söder";
		else if( dAngle > 292 && dAngle < 337 ) return "Sydost";
		else return "Öster";
	}

	public static void sortLocationVector( Vector list, int sortMode )
	{
		int i;
		ItemComparator temp;
		int n = list.size();

		for( int j = 1; j < n; ++j )
		{
			i = j;
			temp = ( ItemComparator )list.elementAt( j );
			for( ; i != 0 && temp.compare( list.elementAt( i - 1 ), sortMode ) < 0; --i )
				list.setElementAt( list.elementAt( i - 1 ), i );
			list.setElementAt( temp, i );
		}
	}

	public static void sortLocationArray( ItemComparator[] list, int sortMode )
	{
		int i;
		ItemComparator temp;
		int n = list.length;

		for( int j = 1; j < n; ++j )
		{
			i = j;
			temp = list[ j ];
			for( ; i != 0 && temp.compare( list[ i - 1 ], sortMode ) < 0; --i )
				list[ i ] = list[ i - 1 ];
			list[ i ] = temp;
		}
	}

	public static final void drawButton( Graphics g, boolean pressed, int left, int top, int width, int height )
	{
		int right = left + width;
		int bottom = top + height;

		// Plot corners
		g.setColor( Skin.palette[ 18 ] );
		g.drawLine( left + 2, top, right - 3, top );
		g.drawLine( right - 1, top + 2, right - 1, bottom - 3 );
		g.drawLine( right - 3, bottom - 1, left + 2, bottom - 1 );
		g.drawLine( left, bottom - 3, left, top + 2 );
		g.drawLine( left + 1, top + 1, left + 1, top + 1 );
		g.drawLine( right - 2, top + 1, right - 2, top + 1 );
		g.drawLine( right - 2, bottom - 2, right - 2, bottom - 2 );
		g.drawLine( left + 1, bottom - 2, left + 1, bottom - 2 );

		// Plot borders
		g.setColor( Skin.palette[ ( pressed ? 20 : 24 ) ] );
		g.drawLine( left + 2, top + 1, right - 3, top + 1 );
		g.drawLine( left + 2, top + 2, right - 3, top + 2 );
		g.drawLine( left + 1, top + 2, left + 1, bottom - 3 );
		g.drawLine( left + 2, top + 2, left + 2, bottom - 3 );

		g.setColor( Skin.palette[ ( pressed ? 20 : 25 ) ] );
		g.drawLine( left + 3, bottom - 3, right - 2, bottom - 3 );
		g.drawLine( left + 2, bottom - 2, right - 3, bottom - 2 );
		g.drawLine( right - 2, top + 2, right - 2, bottom - 3 );
		g.drawLine( right - 3, top + 3, right - 3, bottom - 3 );

		// Fill body of raised button
		g.setColor( Skin.palette[ ( pressed ? 20 : 19 ) ] );
		g.fillRect( left + 3, top + 3, width - 6, height - 6 );
	}

	public static final void drawCompassArrow( Graphics dc, int cx, int cy, int size, int dAngle )
	{
		int spread = 143;
		int x1, y1, x2, y2, x3, y3;

		x1 = cx - sinDegrees( dAngle ) * size / 127;
		y1 = cy - cosDegrees( dAngle ) * size / 127;

		x2 = cx - sinDegrees( dAngle - spread ) * size / 127;
		y2 = cy - cosDegrees( dAngle - spread ) * size / 127;

		x3 = cx;
		y3 = cy;

		int x4 = cx - sinDegrees( dAngle + spread ) * size / 127;
		int y4 = cy - cosDegrees( dAngle + spread ) * size / 127;
		dc.setColor( Skin.palette[ 25 ] );

		drawThickLine( dc, x1 + 1, y1 + 1, x2 + 1, y2 + 1 );
		drawThickLine( dc, x2 + 1, y2 + 1, x3 + 1, y3 + 1 );
		drawThickLine( dc, x3 + 1, y3 + 1, x4 + 1, y4 + 1 );
		drawThickLine( dc, x4 + 1, y4 + 1, x1 + 1, y1 + 1 );

		dc.setColor( Skin.palette[ 62 ] );
		dc.fillTriangle( x1, y1, x2, y2, x3, y3 );
		dc.setColor( Skin.palette[ 63 ] );
		dc.fillTriangle( x1, y1, x4, y4, x3, y3 );

		dc.setColor( Skin.palette[ 60 ] );
		dc.drawLine( x1, y1, x2, y2 );
		dc.drawLine( x2, y2, x3, y3 );
		dc.drawLine( x3, y3, x4, y4 );
		dc.drawLine( x4, y4, x1, y1 );
	}

	public static final String formatDistance( int aDistance )
	{
		if( Settings.useImperialUnits )
		{
			int miles = aDistance / 1609;
			if( miles > 10 )
				return Integer.toString( miles ) + " mi";
			else if( miles >= 1 )
			{
				miles = ( aDistance / 161 );
				int tenths = miles / 10;
				return Integer.toString( tenths ) + "." + ( miles - tenths * 10 ) + " mi";
			}
			else
			{
				int yards = aDistance * 1094 / 1000;
				if( yards > 400 )
					return Integer.toString( yards / 100 ) + "00 yds";
				else if( yards > 100 )
					return Integer.toString( ( yards / 50 ) * 50 ) + " yds";
				else if( yards >= 10 )
					return Integer.toString( yards / 10 ) + "0 yds";
				else
					return "0 yds";
			}
		}
		else
		{
			if( aDistance > 10 * 1000 )
				return Integer.toString( aDistance / 1000 ) + " km";
			else if( aDistance > 1000 )
			{
				int nKm = aDistance / 1000;
				int nHkm = ( aDistance - nKm * 1000 ) / 100;
				return Integer.toString( nKm ) + "." + nHkm + " km";
			}
			else if( aDistance > 400 )
				return Integer.toString( aDistance / 100 ) + "00 m";
			else if( aDistance > 100 )
				return Integer.toString( ( aDistance / 50 ) * 50 ) + " m";
			else if( aDistance >= 10 )
				return Integer.toString( aDistance / 10 ) + "0 m";
			else
				return "0 m";
		}
	}

	public static String getGpsIntervalText()
	{
		String strLogg = null;
		if( Settings.reportIntervalMs < Long.MAX_VALUE && Settings.reportIntervalMs > 0 )
		{
			final String SYSTEM_SENDPOSITION = "GPS position reported to server every: ";

			if( Settings.reportIntervalMs >= 60 * 1000 )
				strLogg = SYSTEM_SENDPOSITION + "" + ( Settings.reportIntervalMs / ( 60 * 1000 ) ) + " min";
			else
				strLogg = SYSTEM_SENDPOSITION + "" + ( Settings.reportIntervalMs / ( 1000 ) ) + " sec";
		}
		return strLogg;
	}

	/** if aNautical is true, return nautical miles */
	public static final String formatDistanceDetailed( int aDistance, boolean aNautical )
	{
		StringBuffer s = new StringBuffer( 20 );
		if( aNautical )
		{
			int nm = aDistance / 185;
			s.append( nm / 10 );
			if( nm < 1000 )
			{
				s.append( "." );
				s.append( nm % 10 );
			}
			s.append( " nm" );
		}
		else if( Settings.useImperialUnits )
		{
			int miles = aDistance / 1609;
			if( miles > 10 )
			{
				s.append( miles );
				s.append( " mi" );
			}
			else if( miles >= 1 )
			{
				miles = ( aDistance / 161 );
				int tenths = miles / 10;
				miles -= tenths * 10;
				s.append( tenths );
				s.append( "." );
				s.append( miles );
				s.append( " mi" );
			}
			else
			{
				int yards = aDistance * 1094 / 1000;
				s.append( yards );
				s.append( " yds" );
			}
		}
		else
		{
			if( aDistance > 100 * 1000 )
			{
				s.append( aDistance / 1000 );
				s.append( " km" );
			}
			else if( aDistance >= 1000 )
			{
				int nKm = aDistance / 1000;
				int nHkm = ( aDistance - nKm * 1000 ) / 100;
				s.append( nKm );
				s.append( "." );
				s.append( nHkm );
				s.append( " km" );
			}
			else
			{
				s.append( aDistance );
				s.append( " m" );
			}
		}
		return s.toString();
	}

	public static String formatSpeed( int aSpeed, boolean unit )
	{
		if( Settings.useImperialUnits )
			// Convert from km/h to mph
			aSpeed = aSpeed * 62 / 100;

		String speed = Integer.toString( ( aSpeed + 5 ) / 10 );
		if( unit )
			speed = speed + ( Settings.useImperialUnits ? " mph" : " km/h" );
		return speed;
	}

	public static String formatSpeedCoarse( int aSpeed, boolean unit )
	{
		if( Settings.useImperialUnits )
			// Convert from km/h to mph
			aSpeed = aSpeed * 62 / 100;

		String speed = Integer.toString( ( ( aSpeed + 2 ) / 5 ) * 5 );
		if( unit )
			speed = speed + ( Settings.useImperialUnits ? " mph" : " km/h" );
		return speed;
	}

	public static final String formatDuration( int aDuration, boolean detailed )
	{
		int hour = aDuration / 60;
		int min = hour;
		int sec = aDuration - min * 60;
		hour /= 60;
		min -= hour * 60;

		StringBuffer s = new StringBuffer( 6 );
		s.append( hour );
		s.append( ( min < 10 ? ":0" : ":" ) );
		s.append( min );
		if( detailed || ( hour == 0 && min == 0 ) )
		{
			s.append( ( sec < 10 ? ":0" : ":" ) );
			s.append( sec );
		}

		return s.toString();
	}

	public static final String formatTimeOffset( int aTimeOffset )
	{
		Calendar Today = Calendar.getInstance();
		if( Today != null )
		{
			Date then = Today.getTime();
			Date time = new Date( then.getTime() + ( long )aTimeOffset * ( long )1000 );
			Today.setTime( time );
			return formatTime( Today );
		}
		return "";
	}

	public static final String formatDate( Calendar cal, boolean labels )
	{
		String date;
		int month = cal.get( Calendar.MONTH ) + 1;
		int day = cal.get( Calendar.DAY_OF_MONTH );
		String smonth = ( month < 10 ? "0" : "" ) + month;
		String sday = ( day < 10 ? "0" : "" ) + day;
		date = cal.get( Calendar.YEAR ) + "-" + smonth + "-" + sday;

		if( labels ) date += " " + formatTime( cal );

		return date;
	}

	public static final String formatTime( Calendar cal )
	{
		int hours;
		int min = cal.get( Calendar.MINUTE );

		StringBuffer s = new StringBuffer( 8 );

		if( Settings.use12HourClock )
		{
			// Also inform whether it is AM/PM
			hours = cal.get( Calendar.HOUR );
			if( hours == 0 )
				hours = 12;
		}
		else hours = cal.get( Calendar.HOUR_OF_DAY );

		s.append( hours );
		s.append( min < 10 ? ":0" : ":" );
		s.append( min );

		if( Settings.use12HourClock )
		{
			s.append( ( cal.get( Calendar.AM_PM ) == Calendar.AM ) ? " AM" : " PM" );
		}

		return s.toString();
	}

	public static String digitPrefix( final int ch )
	{
		return ( ch >= '0' && ch <= '9' ) ? "" : null;
	}

	public static String getOrdinalWord( int ordinal )
	{
		switch( ordinal )
		{
			case 1: return "första";
			case 2: return "andra";
			case 3: return "tredje";
			case 4: return "fjärde";
			case 5: return "femte";
			case 6: return "sjätte";
			case 7: return "sjunde";
		}
		return "åttonde";
	}

	public static String capitalize( String aString )
	{
		return Character.toUpperCase( aString.charAt( 0 ) ) + aString.substring( 1 );
	}

	public static String replaceFirst( String input, String regStr, String replaceStr )
	{
		String inputUpper = input;
		int index = inputUpper.indexOf( regStr );
		if( index != -1 )
			return input.substring( 0, index ) + replaceStr + input.substring( index + regStr.length() );
		else
			return input;
	}

	public static String fillFirstArg( String msg, String arg1 )
	{
		return NavigationUtils.replaceFirst( msg, "%1", arg1 );
	}

	public static String fillPlaceholders( String msg, String arg1, String arg2 )
	{
		return NavigationUtils.replaceFirst(
				NavigationUtils.replaceFirst( msg, "%1", arg1 ),
				"%2", arg2 );
	}

	public static Image cropImage( Image src, int x, int y, int width, int height, int trans )
	{
		return Image.createImage( src, x, y, width, height, 0 );
	}

	public static final void drawSpriteByName( Graphics g, String resource, int image, int w, int xofs, int x, int y, int anchor )
	{
		drawSprite( g, loadImage( resource ), image, w, xofs, x, y, anchor );
	}

	public static final void drawSprite( Graphics g, Image img, int image, int w, int xofs, int x, int y, int anchor )
	{
		g.drawRegion( img, xofs + image * w, 0, w, img.getHeight(), Sprite.TRANS_NONE, x, y, anchor );
	}

	public static boolean sendSms( String text, String to, int port )
	{
		Lightpilot.log( "send: " + text + " to " + to + ( ( port > 0 ) ? ( ":" + port ) : "" ) );
		MessageConnection mc = null;
		try
		{
			if( port > 0 ) to += ":" + port;
			mc = ( MessageConnection )Connector.open( "sms://" + to );
			TextMessage tm = ( TextMessage )mc.newMessage( MessageConnection.TEXT_MESSAGE );
			tm.setPayloadText( text );
			mc.send( tm );
			return true;
		}
		catch( Throwable t )
		{
			Lightpilot.logError( "Could not send SMS", t );
		}
		finally
		{
			if( mc != null )
			{
				try
				{
					mc.close();
				}
				catch( Throwable t )
				{
				}
			}
		}
		return false;
	}

	public static void dialNumber( String number )
	{
		try
		{
			int numberLength = number.length();
			StringBuffer cleanNumber = new StringBuffer( numberLength );
			for( int i = 0; i < numberLength; i++ )
			{
				final char c = number.charAt( i );
				if( Character.isDigit( c ) || ( cleanNumber.length() == 0 && ( c == '+' ) ) )
				{
					cleanNumber.append( c );
				}
			}
			String url = "tel:" + cleanNumber.toString();
			( ( MIDlet )Lightpilot.instance ).platformRequest( url );
		}
		catch( Throwable t )
		{
			Lightpilot.logError( "Call", t );
		}
	}

	public static void openUrl( String url )
	{
		try
		{
			( ( MIDlet )Lightpilot.instance ).platformRequest( url );
		}
		catch( Throwable t )
		{
			Lightpilot.logError( "Open " + url, t );
		}
	}

	public static String removeSeparators( String input )
	{
		int len = input.length();
		StringBuffer clean = new StringBuffer( len );
		for( int i = 0; i < len; i++ )
		{
			char c = input.charAt( i );
			if( c == ' ' || c == '-' || c == '\n' || c == '\u000b' || c == '\r' ) continue;
			clean.append( c );
		}
		return clean.toString();
	}

	public static final boolean isEqualOrBothNull( Object a, Object b )
	{
		if( a == null ) return ( b == null );
		else return a.equals( b );
	}

	public static final void repaintAsync( final Canvas c )
	{
		new Thread()
		{
			private final Canvas canvas = c;

			@Override
			public void run()
			{
				canvas.serviceRepaints();
			}
		}.start();
	}

	public static float newtonSqrt( float n, int depth )
	{
		float root, previous;
		if( n == 0 ) return n;

		root = n / 2;
		for( int i = 0; i < depth; i++ )
		{
			previous = root;
			root = ( previous + ( n / previous ) ) / 2;
		}
		return root;
	}

	public static float cosine( float angle )
	{
		return sine( angle + 1.570795F );
	}

	public static float sine( float angle )
	{
		while( angle > 3.1415927F )
			angle -= 6.2831855F;
		while( angle < -3.1415927F )
			angle += 6.2831855F;

		if( angle > 1.570795F ) angle = 3.1415927F - angle;
		else if( angle < -1.570795F ) angle = -3.1415927F - angle;

		// Taylor series up to the ninth power
		float square = angle * angle;
		float pow3 = angle * square;
		float pow5 = pow3 * square;
		float pow7 = pow5 * square;
		return angle - pow3 / 6.0F + pow5 / 120.0F - pow7 / 5040.0F + pow7 * square / 362880.0F;
	}

	public static float tangent( float angle )
	{
		return sine( angle ) / cosine( angle );
	}

	public static float maxFloat( float a, float b )
	{
		return a > b ? a : b;
	}

}
