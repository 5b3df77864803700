/*
 * Sends GET, POST and HEAD requests on behalf of one named service, using that service's settings
 * from ProtocolConfig. POST and most GET methods first fill the caller's header table through
 * addRequestHeaders, log the request without its Authorization header, pick a connector with
 * selectTransport and rewrite the address with resolveUrl. They then pass everything to the
 * matching request class. The User-Agent string and the parsed "sngHeaders" table are built on
 * first use and cached per instance. Settings are looked up again on each request rather than
 * stored.
 */
package com.bridato.snc.protocol;

import static com.bridato.snc.protocol.ProtocolConfig.forService;
import static com.bridato.snc.protocol.ProtocolConfig.getDefaults;

import com.bridato.http.client.ConfiguredConnector;
import com.bridato.http.client.HttpConnector;
import com.bridato.http.request.GetRequest;
import com.bridato.http.request.HeadRequest;
import com.bridato.http.request.PostRequest;
import com.bridato.http.request.TransferLimiter;
import com.bridato.http.request.UnlimitedTransferLimiter;
import com.bridato.http.client.ResponseHolder;
import com.bridato.http.roaming.RoamingConfig;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.log.Logger;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.e.crypto.AuthHeaderBuilder;
import com.bridato.snc.e.crypto.AuthParams;
import com.bridato.snc.e.crypto.AesEncryptor;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ServiceHttpClient {
	
	private HttpConnector transport;

	private static String sdkName = AesEncryptor.apiSecret;

	/**
	 * Public and replaceable; every Authorization header built by this instance signs with
	 * whatever it holds at that moment.
	 */
	public AuthParams apiInfo;
	
	/**
	 * Parsed from the "sngHeaders" app property on the first addRequestHeaders call and reused
	 * after that.
	 */
	private Hashtable sngHeaders;

	private String userAgent;

	private String serviceName;


	/**
	 * The given transport is used only when the service's "socket" setting is not "true"; socket
	 * mode builds or shares its own connector.
	 */
	public ServiceHttpClient(HttpConnector transport, String serviceName) {
		this.transport = transport;
		this.serviceName = serviceName;
		
		apiInfo = new AuthParams("TEST_API_KEY", "1.0", sdkName);
	}

	public final String postText(String uri, String params, Hashtable headers) {
		// The length passed on is the UTF-8 byte count, not the character count, so non-ASCII text
		// is sent in full.
		byte[] bytes = StringUtils.toUtf8Bytes(params);
		ResponseHolder rh = post(uri, params, new ByteArrayInputStream(bytes),
				bytes.length, headers);
		return rh.readBody();
	}

	/**
	 * params is used only to sign and log the request; the body sent is bytes, with no transfer
	 * limit.
	 */
	public final String postBytes(String uri, byte[] bytes, String params,
			Hashtable headers) {
		addRequestHeaders("POST", uri, params, headers);
		Logger.log(new StringBuffer("Post to : ").append(uri).append(
				" with params: ").append(params).append(" and headers: ")
				.append(StringUtils.replaceAll(StringUtils
						.toPropertyString(withoutAuthorization(headers)), "\n", ", ")).append(" as: ")
				.append(serviceName).toString());
		PostRequest postRequest = new PostRequest(selectTransport());
		ResponseHolder rh = postRequest.post(resolveUrl(uri), headers,
				new ByteArrayInputStream(bytes), bytes.length,
				UnlimitedTransferLimiter.getInstance());
		return rh.readBody();
	}

	public final ResponseHolder post(String uri, String params,
			InputStream inputStream, int length, Hashtable headers) {
		return post(uri, params, inputStream, length, headers,
				UnlimitedTransferLimiter.getInstance());
	}

	public final ResponseHolder post(String uri, String params,
			InputStream inputStream, int length, Hashtable headers,
			TransferLimiter limiter) {
		// The caller's header table is changed in place, so after the call it holds every added
		// header, Authorization included.
		addRequestHeaders("POST", uri, params, headers);
		Logger.log(new StringBuffer("Post response to : ").append(uri).append(
				" with params: ").append(params).append(" and headers: ")
				.append(StringUtils.replaceAll(StringUtils
						.toPropertyString(withoutAuthorization(headers)), "\n", ", ")).append(" as: ")
				.append(serviceName).toString());
		PostRequest postRequest = new PostRequest(selectTransport());
		return postRequest.post(resolveUrl(uri), headers, inputStream, length,
				limiter);
	}

	// Copy of the headers without the credential, for logging.
	private static Hashtable withoutAuthorization(Hashtable headers) {
		// Works on a copy so that removing the credential for the log leaves the caller's table
		// intact for the real request.
		Hashtable loggable = new Hashtable();
		StringUtils.putAll(loggable, headers);
		loggable.remove("Authorization");
		return loggable;
	}

	/**
	 * An Authorization header the caller already supplied is kept, not re-signed. In that case, as
	 * when authorization is off, the "No Auth" branch runs.
	 */
	private void addRequestHeaders(String method, String uri, String params,
			Hashtable headers) {
		if (AppProperties.isTrue("authorization")
				&& !headers.containsKey("Authorization")) {
			headers.put("Authorization", AuthHeaderBuilder.buildAuthHeader(method,
					uri, params, apiInfo));
		} else {
			Logger.log("No Auth");
		}
		
		if(userAgent == null)
		{
			String version = (AppProperties.getString("MIDlet-Version"));
			// An empty version becomes "UNKNOWN". With version "1.2", locale "en-US" and platform
			// "Phone/1.0", the result is "SNC-Newt/1.2 (en-US; J2ME) Phone/1.0". With platform
			// "Phone", "/UNKNOWN" is added, giving "... Phone/UNKNOWN".
			version  = "".equals(version) ? "UNKNOWN" : version;
			userAgent = "SNC-Newt/" + version + " (" 
			+ systemProperty("microedition.locale")
			+ "; J2ME) "
			+ systemProperty("microedition.platform")
			+ (systemProperty("microedition.platform").indexOf("/") != -1?"":"/UNKNOWN");
		}

		Logger.log("User-Agent is "+userAgent);
		headers.put("User-Agent", userAgent);
		headers.put("x-platform", systemProperty("microedition.platform"));
		headers.put("x-accept",
				"application/vnd.bridato.snc.config.pri+xml");
		headers.put("X_SNG_ACCEPT_ROAMING", RoamingConfig
				.getDefaultOperatorName());
		// An empty user uid means the header is left out.
		if (!UploadManager.userUid.equals("")) {
			headers.put("x-bridato-user-uid", UploadManager.userUid);
		}
		// The identity header is sent only when the service table has "addIdentityHeader" set to
		// exactly "true".
		if (forService(serviceName).containsKey("addIdentityHeader")
				&& forService(serviceName).get("addIdentityHeader")
						.equals("true")) {
			headers.put("ip", SettingsStore.getInstance().getString(
					"identity"));
		}
		
		if(sngHeaders == null)
		{
			sngHeaders = ResourceLoader.parseKeyValuePairs(AppProperties.getString("sngHeaders"));
		}
		
		// Added last, so any configured header with the same name replaces one set above,
		// including User-Agent or Authorization.
		StringUtils.putAll(headers, sngHeaders);

	}
	
	/**
	 * Turns a null value, or any error from the lookup, into "", so the User-Agent code can
	 * concatenate and call indexOf without null checks.
	 */
	private static String systemProperty(String key)
	{
		String ret = "";
		
		try
		{
			ret = System.getProperty(key);
			ret = (ret == null ? "":ret);
		}
		catch(Throwable e)
		{	
		}
		return ret;
	}

	/**
	 * Gives each request a new table, so headers never leak between requests.
	 */
	private Hashtable buildHeaders(String method, String uri, String params) {
		Hashtable headers = new Hashtable();
		addRequestHeaders(method, uri, params, headers);
		return headers;
	}

	/**
	 * Skips addRequestHeaders, so HEAD sends only Authorization. It signs even when the
	 * "authorization" property is off, and signs with empty params although a query string is
	 * sent.
	 */
	public final ResponseHolder head(String uri, String queryString) {
		Logger.log(new StringBuffer("Head response to : ").append(uri).append(
				" with params: ").append(queryString).toString());
		Hashtable headers = new Hashtable();
		headers.put("Authorization", AuthHeaderBuilder.buildAuthHeader("HEAD",
				uri, "", apiInfo));
		HeadRequest headRequest = new HeadRequest(selectTransport());
		return headRequest.head(resolveUrl(uri), queryString, headers);
	}

	public final String getText(String path) {
		// The path is split so that the signature covers the address and the query separately, as
		// in the other GET methods.
		String uri = StringUtils.stripQuery(path);
		String queryString = StringUtils.getQuery(path);
		Logger.log(new StringBuffer("Get from: ").append(uri).append(
				" with params: ").append(queryString).toString());
		GetRequest getRequest = new GetRequest(selectTransport());
		ResponseHolder rh = getRequest.get(resolveUrl(uri), queryString,
				buildHeaders("GET", uri, queryString));
		return rh.readBody();
	}

	public final InputStream getStream(String path) {
		return getStream(StringUtils.stripQuery(path), StringUtils
				.getQuery(path));
	}

	public final InputStream getStream(String uri, String queryString) {
		Logger.log(new StringBuffer("Get inputstream from: ").append(uri)
				.append(" with params: ").append(queryString).toString());
		GetRequest getRequest = new GetRequest(selectTransport());
		ResponseHolder rh = getRequest.get(resolveUrl(uri), queryString,
				buildHeaders("GET", uri, queryString));
		return rh.getBody();
	}

	public final InputStream getStreamWithHeaders(String uri,
			String queryString, Hashtable headers) {
		Logger.log(new StringBuffer("Get inputstream from: ").append(uri)
				.append(" with params: ").append(queryString).toString());
		addRequestHeaders("GET", uri, queryString, headers);
		GetRequest getRequest = new GetRequest(selectTransport());
		ResponseHolder rh = getRequest.get(resolveUrl(uri), queryString,
				headers);
		return rh.getBody();
	}

	/**
	 * Returns the holder without reading it, so the caller decides how to consume the body.
	 */
	public final ResponseHolder getResponse(String uri, String queryString,
			Hashtable headers) {
		Logger.log(new StringBuffer("Get from: ").append(uri).append(
				" with params: ").append(queryString).toString());
		addRequestHeaders("GET", uri, queryString, headers);
		GetRequest getRequest = new GetRequest(selectTransport());
		ResponseHolder rh = getRequest.get(resolveUrl(uri), queryString,
				headers);
		return rh;
	}

	private HttpConnector selectTransport() {
		// The "socket" setting must exist in the chosen table, or get returns null and equals
		// fails.
		boolean isSocketMode = (forService(serviceName).get("socket").equals("true"));
		if (isSocketMode) {
			boolean hasProxy = forService(serviceName).containsKey("proxyhost")
					&& forService(serviceName).containsKey("proxyport");

			// Both proxy host and port are needed; each request then gets a new connector, while
			// without a proxy one shared connector is reused.
			if (hasProxy) {
				String proxyHost = forService(serviceName).get("proxyhost")
						.toString();

				HttpConnector connector = ConfiguredConnector.create(proxyHost,
								forService(serviceName).get("proxyport")
										.toString());

				return connector;
			} else {
				return ConfiguredConnector.getSharedInstance();
			}
		} else {
			return transport;
		}
	}

	/**
	 * An empty or missing service siteroot falls back to the defaults' value.
	 */
	public final String siteRoot() {
		String siteroot = (String) forService(serviceName).get("siteroot");
		if (siteroot == null || siteroot.equals("")) {
			siteroot = (String) getDefaults().get("siteroot");
		}
		return siteroot;
	}

	/**
	 * When either table defines "internalsiteroot", an address starting with it has every
	 * occurrence replaced by siteRoot(). For example, internal root "A", site root "B" and address
	 * "A/x" give "B/x". Then "urlAppend" is added, so "B/x" with ";s" becomes "B/x;s". The log
	 * above the append shows the address without that suffix.
	 */
	private String resolveUrl(String uri) {
		String fullpath = uri;
		if (getDefaults().containsKey("internalsiteroot")
				|| forService(serviceName).containsKey("internalsiteroot")) {
			if (fullpath.startsWith(internalSiteRoot())) {
				Logger.log(new StringBuffer("Replacing ").append(
						internalSiteRoot()).append(" with ").append(siteRoot())
						.append(" for ").append(serviceName).toString());
				fullpath = StringUtils.replaceAll(fullpath,
						internalSiteRoot(), siteRoot());
			}
		}

		Logger.log(new StringBuffer("Url ").append(fullpath).append(" for ")
				.append(serviceName).toString());
		if (forService(serviceName).containsKey("urlAppend")) {
			fullpath = fullpath.concat((String) forService(serviceName).get(
					"urlAppend"));
		}
		return fullpath;

	}

	private Hashtable protocolConfig() {
		return forService(serviceName);
	}

	/**
	 * The service value takes priority over the defaults; the guard in resolveUrl ensures at least
	 * one of them defines the key before this runs.
	 */
	private String internalSiteRoot() {
		if (protocolConfig().containsKey("internalsiteroot")) {
			return protocolConfig().get("internalsiteroot").toString();
		} else {
			return getDefaults().get("internalsiteroot").toString();
		}
	}
}
