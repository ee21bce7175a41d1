/*
 * Sends HTTP GET and form-encoded POST requests and reduces each outcome to an int status. The
 * status is 0 when the server answers 200, with the body stored in responseBody, -9 for any other
 * response code, -7 for a TLS failure, and otherwise the code from checkNetwork. The public get,
 * post and postWithDefaultTimeout pick a timeout and call doGet or doPost. Both of those build the
 * connection through openConnection and read the body through readStream. Below API 20, HTTPS
 * connections get a socket factory that turns on TLSv1.2.
 */
package app.area;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import waon.app.App;

public class HttpClient {

	/**
	 * Only assigned on a 200 response, so after a failed call it still holds the body from
	 * whichever earlier call last succeeded, or null if none has.
	 */
	public byte[] responseBody;

	// Returns -6 in airplane mode, -8 without a usable network, -2 otherwise.
	private int checkNetwork() {
		// Called only after a request throws, to turn the failure into a more specific code; a
		// missing airplane-mode setting falls through to -2.
		try {
			int airplaneModeState = Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
			if (airplaneModeState == 1) return -6;

			ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) return -8;

			// Before API 23 only a connected active network is required; from API 23 on the active
			// network must also report cellular or Wi-Fi transport, so a network with neither
			// counts as unusable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info == null || info.isConnected() == false) return -8;
			} else {
				Network network = connectivityManager.getActiveNetwork();
				if (network == null) return -8;
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				if (capabilities == null) return -8;
				if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
						!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					return -8;
				}
			}

			return -2;
		} catch (Settings.SettingNotFoundException e) {
			return -2;
		}
	}

	private int doGet(String urlString, int timeout) {
		int status = 0;
		HttpURLConnection connection = null;

		try {
			connection = openConnection(urlString, false, timeout);
			connection.connect();

			// Redirects are not followed, so a 3xx answer lands here as -9 just like a 4xx or 5xx.
			if (200 == connection.getResponseCode()) {
				responseBody = readStream(connection.getInputStream());
			}else {
				status = -9;
			}

		} catch (Exception e) {
			// SSLException is checked before falling back to checkNetwork, so a handshake failure
			// on a working network is reported as -7 rather than -2.
			if (e instanceof SSLException) status = -7;
			else status = checkNetwork();
		}finally {
			if (connection != null) connection.disconnect();
		}

		return status;
	}

	/**
	 * Joins parameters as key=value pairs separated by '&', percent-encoding only the values in
	 * the MS932 charset while keys go in unchanged; for example (a, "x y") and (b, "1") give
	 * "a=x+y&b=1".
	 */
	private String buildQuery(List<CardRequestService.RequestParam> requestParamList)
	{
		StringBuilder requestBuilder = new StringBuilder();

		for(CardRequestService.RequestParam requestParam : requestParamList)	{
			try	{
				requestBuilder.append(requestParam.first);
				requestBuilder.append("=");
				requestBuilder.append(URLEncoder.encode(requestParam.second, "MS932"));
				requestBuilder.append("&");
			}catch(UnsupportedEncodingException e)	{}
		}

		// Drops the trailing '&' left by the loop; an empty list yields an empty string.
		if (requestBuilder.length() > 0) requestBuilder.deleteCharAt(requestBuilder.length() - 1);

		return requestBuilder.toString();
	}

	/**
	 * Creates the connection without connecting it, so callers must call connect themselves; the
	 * one timeout value is used for both connecting and reading.
	 */
	private HttpURLConnection openConnection(String urlString, boolean post, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();

		if(connection instanceof HttpsURLConnection) {
			if (Build.VERSION.SDK_INT < 20) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

				httpsConnection.setSSLSocketFactory(new Tls12SocketFactory());
			}
		}

		if(post	== true)
		{
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setDoOutput(true);
		}else
		{
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
		}

		connection.setRequestProperty("User-Agent", "Android-WaonApp " + Build.MODEL + " Android-Version:" + Build.VERSION.RELEASE);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);

		return connection;
	}

	private int doPost(String urlString, List<CardRequestService.RequestParam> postParams, int timeout) {
		int status = 0;
		HttpURLConnection connection = null;

		try {
			connection = openConnection(urlString, true, timeout);
			connection.connect();

			// Closing the writer flushes the query before getResponseCode waits for the answer.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
			writer.write(buildQuery(postParams));
			writer.close();

			if (200 == connection.getResponseCode()) {
				responseBody = readStream(connection.getInputStream());
			}else {
				status = -9;
			}

		} catch (Exception e) {
			if (e instanceof SSLException) status = -7;
			else status = checkNetwork();
		}finally {
			if (connection != null) connection.disconnect();
		}

		return status;
	}

	/**
	 * Copies the whole stream into a byte array in 1024-byte chunks until read returns -1.
	 */
	private byte[] readStream(InputStream inputStream) throws IOException
	{
		BufferedInputStream input = new BufferedInputStream(inputStream);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int readBytes;

		while((readBytes = input.read(buffer, 0, buffer.length)) != -1)
		{
			output.write(buffer,0,readBytes);
		}
		output.flush();

		return output.toByteArray();
	}

	/**
	 * Uses the TIMEOUT_POST setting from AreaFileStore as both connect and read timeout in
	 * milliseconds, the same value post uses.
	 */
	public int get(String url){
		return doGet(url, AreaFileStore.getItemIntDefault("TIMEOUT_POST"));
	}

	public int post(String url, List<CardRequestService.RequestParam> params) {
		return doPost(url, params, AreaFileStore.getItemIntDefault("TIMEOUT_POST"));
	}

	/**
	 * Ignores the stored setting and uses a fixed 5000 ms timeout.
	 */
	public int postWithDefaultTimeout(String url, List<CardRequestService.RequestParam> params) {
		return doPost(url, params, 5000);
	}

	// Enables TLSv1.2 on sockets where it is supported but not enabled by default.
	private class Tls12SocketFactory extends SSLSocketFactory {

		/**
		 * Comes from a fresh TLS context with default key managers, trust managers and random
		 * source; every socket it makes passes through enableTls12.
		 */
		private SSLSocketFactory delegate;

		Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			delegate = context.getSocketFactory();
		}

		/**
		 * Sockets that support TLSv1.2 but do not have it enabled get TLSv1.2 as their only
		 * enabled protocol; sockets that already enable it, and non-SSL sockets, are returned
		 * unchanged.
		 */
		private Socket enableTls12(Socket s) {
			if (s != null && s instanceof SSLSocket) {
				SSLSocket ss = (SSLSocket) s;
				String[] supportProtocols = ss.getSupportedProtocols();
				String[] includesProtocols = ss.getEnabledProtocols();
				if (Arrays.asList(supportProtocols).contains("TLSv1.2")
						&& !Arrays.asList(includesProtocols).contains("TLSv1.2")) {
					ss.setEnabledProtocols(new String[]{"TLSv1.2"});
				}
			}

			return s;
		}

		/**
		 * Each createSocket overload delegates and then passes the result through enableTls12,
		 * while the cipher suite methods delegate unchanged.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return enableTls12(delegate.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return enableTls12(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return enableTls12(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableTls12(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableTls12(delegate.createSocket(host, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enableTls12(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}
	}
}
