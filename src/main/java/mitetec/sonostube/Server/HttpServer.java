/*
 * Runs a NanoHTTPD server on the given port that answers requests for the current video with
 * redirects. A path ending in the current mediaId plus ".mp4" is sent to Utils.audioStreamUrl, and
 * one ending in mediaId plus ".jpg" is sent to Utils.imgStreamUrl. Any other request, or any
 * request made while the video or the matching URL is null, goes to NanoHTTPD's default serve.
 */
package mitetec.sonostube.Server;

import fi.iki.elonen.NanoHTTPD;

import mitetec.sonostube.Utils;

import java.io.IOException;

public class HttpServer extends NanoHTTPD
{
    HttpServer( int port )
    {
        super( port );
    }

    void startServer()
    {
        try
        {
            start();
        }
        catch( IOException ex )
        {
            // A failed start is printed and swallowed, so startServer returns normally either way.
            ex.printStackTrace();
        }
    }

    void stopServer()
    {
        stop();
    }

    @Override
    public Response serve( IHTTPSession session )
    {
        String uri = session.getUri();
        if( Utils.curVideo != null
                && uri.endsWith(Utils.curVideo.mediaId + ".mp4")
                && Utils.audioStreamUrl != null )
        {
            // The body is empty; the client is expected to follow the Location header to the real
            // stream.
            Response response = newFixedLengthResponse( Response.Status.REDIRECT, "text/html", "" );
            response.addHeader( "Location", Utils.audioStreamUrl );
            return response;
        }
        else if( Utils.curVideo != null
                && uri.endsWith(Utils.curVideo.mediaId + ".jpg")
                && Utils.imgStreamUrl != null )
        {
            Response response = newFixedLengthResponse( Response.Status.REDIRECT, "text/html", "" );
            response.addHeader( "Location", Utils.imgStreamUrl );
            return response;
        }

        return super.serve( session );
    }
}
