/*
 * Builds request paths for a score service and fetches one path at a time on a background thread,
 * logging the response. Score data is encoded twice with key-based encoding before it enters the
 * path. openConnection or reconnect resets the shared status fields and starts a new worker that
 * runs run(), which reads the whole response into result. stopConnection sets cancelled, so the
 * worker's completion handling is skipped.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread
{
    // url of the server script
    private static final String BASE_URL = "http://www.highscores.example/online/";

    // encoder alphabets
    private static final String ALPHABET_LOW = "12aCfE4LmNo75Aw3";
    /**
     * Each is 16 characters long, mapping one nibble of an encoded byte to one character.
     */
    private static final String ALPHABET_HIGH = "qWFa*_1247iIkDcE";

    // fetching thread
    private Thread worker;

    // statuses
    private boolean cancelled;
    /**
     * Set by the caller thread and read by the worker when it ends: cancelled suppresses handling,
     * and succeeded chooses between result and error.
     */
    private boolean succeeded;

    // url of the page to fetch
    private String url;

    // result of fetching the page
    private String result;


    // handle to the game class
    private Game2 game;


    // =========================================================================
    public HttpFetcher( Game2 g )
    {
        game = g;
    }


    // =========================================================================
    public String buildAddUrl( int gameID, int score, String scoreText, String name, String date )
    {
        String data = "p=" + score +
                      "&n=" + scoreText +
                      "&pn=" + name +
                      "&t=" + date;
        System.out.println( "build name: " + game.buildName );
        System.out.println( "hs link: " + data );
        // The plain payload is encoded with the build key, wrapped with the build name, and the
        // whole is encoded again with the game key, so the d parameter nests two encodings.
        data = "b=" + game.buildName + "&d=" + encode( data, game.buildKey );
        data = "add.php?g=" + "90" + "&d=" + encode( data, game.gameKey );
        return data;
    }


    // =========================================================================
    public String buildGetUrl( int gameID, int count )
    {
        return "get.php?game_id=" + "90" + "&limit=" + count;
    }


    // =========================================================================
    private static String encode( String str, String key )
    {
        String res = "";
        int num;
        String a = "";

        System.out.println( "Koduje string = " + str );
        System.out.println( "Dlugosc tekstu = " + str.length() );
        System.out.println( "Dlugosc key'a = " + key.length() );

        for( int i = 0; i < str.length(); i++ )
        {
            // For key length k, the key index is (i % k + i + code of key char at i % k) % k; e.g.
            // with k = 4, i = 5 and code 66 at index 1, this is (1 + 5 + 66) % 4 = 0, and that key
            // char is XORed with the input char.
            num = ( key.charAt( ( ( i % key.length() ) + i + ( key.charAt( ( i % key.length() ) ) ) ) % key.length() ) ^ str.charAt( i ) );
            // Emits the low nibble from ALPHABET_LOW, then bits 4-7 from ALPHABET_HIGH, so the
            // output is twice the input length.
            a = ALPHABET_LOW.substring( num & 15, ( num & 15 ) + 1 );
            res = res + a + ALPHABET_HIGH.substring( ( num >> 4 ) & 15, ( ( num >> 4 ) & 15 ) + 1 );
        }

        System.out.println( "Zakodowany string = " + res );
        return res;
    }


    // =========================================================================
    public void openConnection( String placeUrl )
    {
        // A Java thread can be started only once, so each request wraps this object in a new
        // Thread.
        worker = new Thread( this );
        url = BASE_URL + placeUrl;
        System.out.println( "http start connection: " + url );
        result = "";
        cancelled = false;
        // succeeded starts true, and only an exception in fetch clears it.
        succeeded = true;
        worker.start();
    }


    // =========================================================================
    public void reconnect()
    {
        // Repeats the request with the url kept from the last openConnection.
        worker = new Thread( this );
        System.out.println( "http start connection: " + url );
        result = "";
        cancelled = false;
        succeeded = true;
        worker.start();
    }


    // =========================================================================
    public void stopConnection()
    {
        System.out.println( "http stop connection" );
        // Set before the worker ends, this makes its finally block skip showResult and showError.
        cancelled = true;
        releaseWorker();
        showError();
    }


    // =========================================================================
    private void releaseWorker()
    {
        System.out.println( "http destroy connection - thread" );

        // drop the reference to the worker thread
        Thread.yield();
        worker = null;
    }


    // =========================================================================
    public void run()
    {
        try
        {
            fetch();
        }
        catch( Exception ex )
        {
            succeeded = false;
            // The upper-cased exception text replaces any partial response.
            result = ex.toString().toUpperCase();
        }
        finally
        {
            if( !cancelled )
            {
                if( succeeded )
                {
                    showResult();
                }
                else
                {
                    showError();
                }
            }

            releaseWorker();
        }
    }


    // =========================================================================
    private void fetch() throws Exception
    {
        int read;
        byte[] bytes;
        result = "";

        // open connection
        System.out.println( "http page: " + url );
        HttpConnection hc = (HttpConnection)Connector.open( url );
        InputStream in = hc.openInputStream();

        // read response
        int length = (int)hc.getLength();

        // getLength returns -1 when the server sends no content length, which takes the
        // byte-by-byte branch.
        if( length > 0 )
        {
            // read whole response into buffer
            bytes = new byte[length];
            int total = 0;
            while( total < length )
            {
                // read may return fewer bytes than asked, so the loop runs until length bytes
                // arrive or the stream ends, and total counts what actually arrived.
                int count = in.read( bytes, total, length - total );
                if( count < 0 )
                    break;
                total += count;
            }
            // Decoded with the platform's default charset.
            result = new String( bytes, 0, total );

        }
        else
        {
            // response size unknown, read one by one
            while( ( read = in.read() ) != -1 )
            {
                // Each byte becomes the char with the same code, 0..255.
                result = result + (char)read;
            }
        }

        in.close();
        hc.close();
    }


    // =========================================================================
    private void showResult()
    {
        System.out.println( "http result: " + result );
    }


    // =========================================================================
    private void showError()
    {
        System.out.println( "http error" );
    }

}
