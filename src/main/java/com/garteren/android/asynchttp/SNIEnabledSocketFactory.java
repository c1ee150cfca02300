package com.garteren.android.asynchttp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for https. The TLS handshake sends the host name (SNI), the server certificate
 * is checked against the platform's trust store and the host name against the certificate.
 */
public class SNIEnabledSocketFactory implements LayeredSocketFactory {
	
	private final SSLSocketFactory mSSLFactory;
	
	public SNIEnabledSocketFactory() {
		try {
			mSSLFactory = SSLContext.getDefault().getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException("No default SSL context", e);
		}
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// A plain socket; connectSocket layers TLS over it once the host name is known.
		return new Socket();
	}
	
	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		if (sock == null) {
			sock = createSocket();
		}
		if (localAddress != null || localPort > 0) {
			sock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		sock.connect(new InetSocketAddress(host, port),
				HttpConnectionParams.getConnectionTimeout(params));
		return createSocket(sock, host, port, true);
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) mSSLFactory.createSocket(socket, host, port, autoClose);
		SSLParameters sslParams = sslSocket.getSSLParameters();
		// Host name check as for HttpsURLConnection, done by the trust manager during the handshake.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		try {
			sslParams.setServerNames(Collections.singletonList(new SNIHostName(host)));
		} catch (IllegalArgumentException e) {
			// an IP address is no SNI host name
		}
		sslSocket.setSSLParameters(sslParams);
		try {
			sslSocket.startHandshake();
		} catch (IOException e) {
			sslSocket.close();
			throw e;
		}
		return sslSocket;
	}
	
	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return sock instanceof SSLSocket;
	}
}
