// Stand-in for the AAC/MP3 stream decoder library com.spoledge.aacdecoder (not served by any registry).
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Opens icy:// addresses (SHOUTcast streams) as the plain HTTP requests they are.
public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
	}
}
