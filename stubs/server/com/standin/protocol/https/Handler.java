/*
 * Test-only "https" URL handler, picked up through -Djava.protocol.handler.pkgs=com.standin.protocol
 * (pom.xml). It stands in for Android's own HTTPS connection, which the JDK's lacks in one point: the
 * Facebook SDK asks every connection for chunked streaming, and Android applies that only once a
 * body is written, while the JDK then refuses a GET ("cannot write to a URLConnection if
 * doOutput=false"). The JDK connection is wrapped and gets chunked mode only when a body is written.
 */
package com.standin.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	private final URLStreamHandler jdk;

	public Handler() throws ReflectiveOperationException {
		// needs --add-exports=java.base/sun.net.www.protocol.https=ALL-UNNAMED (pom.xml)
		jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getConstructor().newInstance();
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new Connection((HttpURLConnection) new URL(null, url.toString(), jdk).openConnection());
	}

	/** The JDK connection, with the members that the app and the Facebook SDK call. */
	private static class Connection extends HttpURLConnection {
		private final HttpURLConnection jdk;
		private int chunkLength = -1;

		Connection(HttpURLConnection jdk) {
			super(jdk.getURL());
			this.jdk = jdk;
		}

		@Override
		public void setChunkedStreamingMode(int chunkLength) {
			this.chunkLength = chunkLength;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (chunkLength >= 0) {
				jdk.setChunkedStreamingMode(chunkLength);
				chunkLength = -1;
			}
			return jdk.getOutputStream();
		}

		@Override
		public void connect() throws IOException {
			jdk.connect();
		}

		@Override
		public void disconnect() {
			jdk.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return jdk.usingProxy();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return jdk.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return jdk.getErrorStream();
		}

		@Override
		public int getResponseCode() throws IOException {
			return jdk.getResponseCode();
		}

		@Override
		public String getHeaderField(String name) {
			return jdk.getHeaderField(name);
		}

		@Override
		public String getRequestMethod() {
			return jdk.getRequestMethod();
		}

		@Override
		public void setRequestMethod(String method) throws ProtocolException {
			jdk.setRequestMethod(method);
		}

		@Override
		public String getRequestProperty(String key) {
			return jdk.getRequestProperty(key);
		}

		@Override
		public void setRequestProperty(String key, String value) {
			jdk.setRequestProperty(key, value);
		}

		@Override
		public void setDoOutput(boolean doOutput) {
			jdk.setDoOutput(doOutput);
		}

		@Override
		public void setDoInput(boolean doInput) {
			jdk.setDoInput(doInput);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			jdk.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			jdk.setReadTimeout(timeout);
		}

		@Override
		public void setInstanceFollowRedirects(boolean followRedirects) {
			jdk.setInstanceFollowRedirects(followRedirects);
		}
	}
}
