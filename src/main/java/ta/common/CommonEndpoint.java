/*
 * Sends HTTP requests for test steps through OkHttp, writing each target and body to the report,
 * and separately builds a lazily cached Apache HttpClient. Both paths share static state: the
 * insecure flag, the timeout in seconds and the proxy settings read from Configuration. The
 * setters must therefore run before a request is made or the cached client is built. Proxy routing
 * sends hosts listed in http.noProxy direct, and adds proxy credentials from Configuration when
 * AutomixArgs.authProxy is true.
 */
package ta.common;

import com.aventstack.extentreports.markuputils.CodeLanguage;
import com.aventstack.extentreports.markuputils.MarkupHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;
import okhttp3.Response;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.AutomixArgs;
import ta.formatters.ReportFormatter;
import ta.steps.APISteps;
import ta.utilities.Configuration;

public class CommonEndpoint {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonEndpoint.class);

	/**
	 * Kept as a string because it is passed as the fallback value to Configuration.get, then
	 * parsed as seconds.
	 */
	private static final String DEFAULT_TIMEOUT = "120";
	/**
	 * Read by generateClient and configure; the Apache client only picks up a change after it is
	 * rebuilt.
	 */
	private static boolean isUnsecureClient = false;
	/**
	 * Null means the next getClient call builds a new client.
	 */
	private static HttpClient client = null;
	/**
	 * In seconds; stays null until setTimeout or getConfig sets it, and once set getConfig no
	 * longer reads http.con.timeout.
	 */
	private static Integer timeout = null;
	/**
	 * When set, used as the body Content-Type for requests whose headers lack one.
	 */
	private static ContentType contentType = null;

	public static void setContentType(ContentType contentType) {
		CommonEndpoint.contentType = contentType;
	}

	private static void generateClient(boolean isUnsecureClient) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (isUnsecureClient) {
			LOGGER.debug("Generating unsecure HTTP client...");
			// The trust strategy returns true for every chain and NoopHostnameVerifier skips host
			// checks; the connection manager carries its own socket factories because a builder
			// with a connection manager does not apply its SSL context to sockets.
			SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (x509CertChain, authType) -> true).build();
			HttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.INSTANCE)
					.register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
					.build());
			builder.setSSLContext(sslContext).setConnectionManager(connManager);
		}

		if (useProxy()) {
			// Integer.parseInt throws NumberFormatException if http.proxyPort is missing or not
			// numeric.
			HttpHost proxy = new HttpHost(Configuration.get("http.proxyHost"), Integer.parseInt(Configuration.get("http.proxyPort")));
			HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy) {
				public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
					// Hosts in http.noProxy get a direct route; all others go through the proxy.
					if (isNoProxyHost(host.getHostName())) {
						return new HttpRoute(host);
					}
					else {
						return super.determineRoute(host, request, context);
					}
				}
			};
			builder.setRoutePlanner(routePlanner);
			if (AutomixArgs.authProxy()) {
				builder.setDefaultCredentialsProvider(getAuthCredentials());
			}
		}
		// getConfig may set the shared timeout as a side effect.
		builder.setDefaultRequestConfig(getConfig().build());
		client = builder.build();
	}

	/**
	 * For example, with http.con.timeout unset and timeout null, timeout becomes 120 and the
	 * connect, pool-lease and socket timeouts are each 120000 ms.
	 */
	public static RequestConfig.Builder getConfig() {
		String httpConTimeout = Configuration.get("http.con.timeout", DEFAULT_TIMEOUT);
		RequestConfig.Builder config = RequestConfig.custom();
		config.setCookieSpec(Configuration.get("cookieSpec", CookieSpecs.STANDARD));
		if (timeout == null) {
			timeout = Integer.parseInt(httpConTimeout);
		}
		config.setConnectTimeout(timeout * 1000)
				.setConnectionRequestTimeout(timeout * 1000)
				.setSocketTimeout(timeout * 1000);
		return config;
	}

	private static boolean useProxy() {
		return AutomixArgs.useProxy() || Boolean.parseBoolean(Configuration.get("forceProxy", "false"));
	}

	private static boolean isNoProxyHost(String hostname) {
		// Entries are not trimmed and are compared whole, ignoring case, so "a.com, b.com" matches
		// "A.com" and " b.com" but not "b.com".
		String noProxy = Configuration.get("http.noProxy", null);
		return noProxy != null && Arrays.stream(noProxy.split(",")).anyMatch(hostname::equalsIgnoreCase);
	}

	/**
	 * Hands the proxy, the insecure client and the max response time on to the OkHttp client of the requests
	 */
	private static void configure(OkHttpClient.Builder builderOkHttp) throws NoSuchAlgorithmException, KeyManagementException {
		// callTimeout bounds the whole call; without it only the fixed connect, read and write
		// timeouts set in request apply.
		if (timeout != null) {
			builderOkHttp.callTimeout(timeout, TimeUnit.SECONDS);
		}
		if (isUnsecureClient) {
			// Accepts any client or server chain; an empty issuer array is returned.
			X509TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, null);
			// OkHttp needs the trust manager alongside the socket factory; the hostname verifier
			// accepts any host.
			builderOkHttp.sslSocketFactory(sslContext.getSocketFactory(), trustAll).hostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
		if (useProxy()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Configuration.get("http.proxyHost"),
					Integer.parseInt(Configuration.get("http.proxyPort"))));
			builderOkHttp.proxySelector(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					// Chosen per URI, so no-proxy hosts bypass the proxy on each request.
					return List.of(isNoProxyHost(uri.getHost()) ? Proxy.NO_PROXY : proxy);
				}

				public void connectFailed(URI uri, SocketAddress address, IOException e) {
					LOGGER.error("Cannot connect to proxy {}", address, e);
				}
			});
			if (AutomixArgs.authProxy()) {
				// Credentials are looked up once per configure call; the authenticator then adds a
				// Basic Proxy-Authorization header to the retried request when the proxy
				// challenges.
				Credentials credentials = getAuthCredentials().getCredentials(AuthScope.ANY);
				builderOkHttp.proxyAuthenticator((route, response) -> response.request().newBuilder().header("Proxy-Authorization",
						okhttp3.Credentials.basic(credentials.getUserPrincipal().getName(), credentials.getPassword())).build());
			}
		}
	}

	/**
	 * The scope is bound to the proxy host and port, while configure looks the credentials up with
	 * AuthScope.ANY.
	 */
	public static CredentialsProvider getAuthCredentials()  {
		Credentials credentials =
				new UsernamePasswordCredentials(Configuration.get("http.proxyUser"), Configuration.get("http.proxyPassword"));
		AuthScope authScope = new AuthScope(Configuration.get("http.proxyHost"), Integer.parseInt(Configuration.get("http.proxyPort")));

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(authScope, credentials);
		return credsProvider;
	}

	public static Response request(String mode, String url, Object bodyObject, Map<String, String> headers) throws Exception {
		// Request bodies are shown in the report unless AutomixArgs hides request data.
		return request(mode, url, bodyObject, headers, !AutomixArgs.isRequestDataHidden());
	}

	/**
	 * Builds the client on first use, or after setIsUnsecureClient or destroyClient cleared it.
	 */
	public static HttpClient getClient() throws Exception {
		if (client == null) {
			generateClient(isUnsecureClient);
		}
		return client;
	}


	/**
	 * Builds a new OkHttp client for each call, so changes to the shared settings apply to the
	 * next request.
	 */
	public static Response request(String mode, String url, Object bodyObject, Map<String, String> headers, boolean showReqData) {
		ReportFormatter.addInfo(mode + ", Requesting to: " + url);
		LOGGER.debug(mode + ", Requesting to: {}", url);
		if (showReqData && bodyObject != null) {
			// The body must be a String; any other type throws ClassCastException here and again
			// when the body is built.
			ReportFormatter.addMarkup(MarkupHelper.createCodeBlock((String) bodyObject, CodeLanguage.JSON));
			LOGGER.debug("Using this body: {}", bodyObject);
		}

		//Creating client
		OkHttpClient.Builder builderOkHttp = new OkHttpClient.Builder();
		builderOkHttp.connectTimeout(60, TimeUnit.SECONDS);
		builderOkHttp.readTimeout(120, TimeUnit.SECONDS);
		builderOkHttp.writeTimeout(60, TimeUnit.SECONDS);
		try {
			configure(builderOkHttp);
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new IllegalStateException("Cannot create the insecure HTTP client", e);
		}
		OkHttpClient client = builderOkHttp.build();

		//Creating request
		Request.Builder requestBuilder;
		if (bodyObject != null) {
			// Content-Type is taken from the given headers first, then the contentType field, then
			// APISteps headers; for example, headers without it and contentType null fall back to
			// APISteps.
			String type = headers != null && headers.containsKey("Content-Type") ? headers.get("Content-Type")
					: contentType != null ? contentType.toString() : APISteps.getHeaders().get("Content-Type");
			// With no type found, the body is sent without a media type.
			MediaType mediaType = type == null ? null : MediaType.parse(type);
			RequestBody body = RequestBody.create(mediaType, (String) bodyObject);
			requestBuilder = new Request.Builder()
					.url(url)
					.method(mode, body);
		}
		else {
			requestBuilder = new Request.Builder()
					.url(url)
					.method(mode, HttpMethod.requiresRequestBody(mode) ? RequestBody.create(null, new byte[0]) : null);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// addHeader keeps any existing value, so a Content-Type header is sent as given in
				// addition to the body type.
				requestBuilder.addHeader(header.getKey(), header.getValue());
			}
		}
		Request request = requestBuilder.build();
		Response response = null;
		try {
			// The returned Response is open; the caller must close its body to release the
			// connection.
			response = client.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
			// IOException becomes an unchecked exception whose message names the method and URL.
			throw new IllegalStateException(mode + " request to " + url + " failed: " + e.getMessage());
		}
		System.out.println(response);
		return response;
	}

	public static void setIsUnsecureClient(boolean isUnsecureClient) {
		CommonEndpoint.isUnsecureClient = isUnsecureClient;
		// Clearing the client makes the next getClient call rebuild it with the new trust setting.
		client = null; //This will generate new client
	}

	public static void destroyClient() {
		// Lets the next getClient call pick up a changed timeout or proxy setting.
		client = null;
	}

	public static void setTimeout(Integer timeout) {
		// Takes effect on the next request, and on the Apache client only once it is rebuilt.
		CommonEndpoint.timeout = timeout;
	}
}
