/*
 * Wraps the server's HTTP interface as one blocking method per endpoint, all sharing one Apache
 * HttpClient whose pooled, thread-safe connection manager is built once in the private
 * constructor. Most methods read the base address from the default SharedPreferences on every
 * call, append a context and a path template, fill the template with String.format and send it,
 * usually as a GET. Two methods send form-encoded POSTs and one hands the URL to HttpDownloader.
 * Bodies come back through BasicResponseHandler as raw text, or through MyResponseHandler, which
 * unwraps the server's success/data JSON envelope and turns a failure envelope into an
 * IfeiluInterfaceException.
 */
package com.bravozo.ifeilu.ifeilu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravozo.ifeilu.ifeilu.util.backVcf.HttpDownloader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the only constructor is private and getInstance creates and caches the
 * one instance, so every caller shares the same client, pool and preferences.
 */
public class HttpDataManager {
	/**
	 * Fallback base address, used when the preference key being read has no stored value.
	 */
	private static final String IFEILU_DOMAIN_DEFAULT = "http://www.ifeilu.com";
	/**
	 * Context prefix for static resource files; only checkVerson appends it.
	 */
	private static final String IFEILU_RESOURCE_CONTEXT = "/ifeilu-api/static";
	/**
	 * Context prefix for the service endpoints; every path template below is appended after it,
	 * and each template starts with its own slash.
	 */
	private static final String IFEILU_HTTPSERVICE_CONTEXT = "/ifeilu-api/commInterface";
	/**
	 * Volatile so that the unlocked read in getInstance never sees a reference to a
	 * half-constructed object.
	 */
	private static volatile HttpDataManager instance;
	/**
	 * Shared by all request methods, so the pool limits and timeouts set in the constructor apply
	 * to every call except recover.
	 */
	private HttpClient httpClient;
	/**
	 * Read on every request rather than cached, so a changed server setting takes effect on the
	 * next call without rebuilding the singleton.
	 */
	private SharedPreferences settings;

	/**
	 * Only the Context passed on the very first call is used; later calls return the cached
	 * instance and ignore their argument.
	 */
	public static HttpDataManager getInstance(
			Context context) {
		// Unlocked fast path: once the instance exists, callers never contend for the class lock.
		if (instance == null) {
			synchronized (HttpDataManager.class) {
				// Checked again under the lock because another thread may have created the
				// instance between the first check and acquiring the lock.
				if (instance == null)
					instance = new HttpDataManager(
							context);
			}
		}
		return instance;
	}

	private HttpDataManager(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Expect: 100-continue makes requests with a body, such as the two form POSTs, wait for
		// the server's go-ahead before sending the entity.
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams
				.setUserAgent(
						params,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// Longest wait, 5000 ms, for a free connection from the pool before the request fails.
		ConnManagerParams.setTimeout(params, 5000);
		// Caps the pool at 100 open connections across all threads using the singleton.
		ConnManagerParams.setMaxTotalConnections(params, 100);

		// Connecting may take up to 5 s; after that, a read fails once 10 s pass with no data from
		// the server, not after 10 s in total.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);

		// Maps each URL scheme to a socket factory and default port, so a base address without an
		// explicit port uses 80 for http and 443 for https.
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager is needed because the single client may be used from
		// several threads at once.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		httpClient = new DefaultHttpClient(conMgr, params);

		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Chooses between two stored addresses. With server_advanced_switch on and example_text set to
	 * A, the result is A; with the switch off or missing, it is the server_list value. Either
	 * branch falls back to the default when its key is missing. The value should hold the scheme
	 * and host with no trailing slash, since each context is appended with its own leading slash.
	 */
	public String getDomainServerAddr() {
		String server;
		if (settings.getBoolean("server_advanced_switch", false)) {
			server = settings.getString("example_text",
					IFEILU_DOMAIN_DEFAULT);
		} else {
			server = settings.getString("server_list",
					IFEILU_DOMAIN_DEFAULT);
		}
		return server;
	}

	/**
	 * Response handler for endpoints that wrap their payload in a JSON envelope with success,
	 * data, fail_code and msg fields.
	 */
	private class MyResponseHandler extends BasicResponseHandler {
		/**
		 * Returns the data field as a string when success is true, null when success is true but
		 * data is absent, and otherwise throws IfeiluInterfaceException, which propagates out of
		 * httpClient.execute to the caller.
		 */
		@Override
		public String handleResponse(HttpResponse response)
				throws HttpResponseException, IOException {
			// The base handler throws HttpResponseException for any status of 300 or above, so
			// only bodies with a success status reach the JSON parsing below.
			String result = super.handleResponse(response);
			System.out.println(result);
			try {
				JSONObject json = new JSONObject(result);
				// optBoolean yields false when success is missing or not a boolean, so such a body
				// takes the failure branch.
				if (json.optBoolean("success")) {
					if (json.has("data"))
						return json.optString("data");
					else
						return null;
				} else {
					// A missing fail_code becomes 0 and a missing msg becomes an empty string, so
					// the exception is always built with some code and message.
					int fail_code = json.optInt("fail_code");
					String detailMsg =json.optString("msg");
					System.out.println(fail_code+"--------------"+detailMsg);
					throw new IfeiluInterfaceException(fail_code, detailMsg);
				}
			} catch (JSONException e) {
				// A body that is not a JSON object becomes an unchecked exception carrying the raw
				// text, which is why it appears in no method's throws clause.
				throw new RuntimeException("数据解析错误:" + result, e);
			}
		}
	}

	/**
	 * Arguments fill the two placeholders in order; String.format inserts them as given, so the
	 * values must already be safe inside a query string.
	 */
	public static final String activeRequestPath = "/activeRequest?phoneNum=%s&smsType=%s";

	// 根据电话号码和短信模板ID下发激活码

	public String activeRequest(String phone, String smsType) throws ClientProtocolException, IOException {
		// Example: phone "123" and smsType "1" give the base address +
		// "/ifeilu-api/commInterface/activeRequest?phoneNum=123&smsType=1". MyResponseHandler then
		// returns the envelope's data or null.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeRequestPath, phone, smsType);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}

	public static final String commitClientIdPath = "/commitClientId?sessionId=%s&clientId=%s&userId=%s&channelType=%s";

	public String commitClientId(String sessionId, String clientId,
			String userId, String channelType) throws ClientProtocolException, IOException {
		// Unlike activeRequest, this uses BasicResponseHandler, so the caller receives the whole
		// JSON envelope and must check success itself.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(commitClientIdPath, sessionId,
				clientId, userId, channelType);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeCodeConfirmPath = "/activeCodeConfirm?phoneNum=%s&activeCode=%s";

	// 验证激活码

	public String activeCodeConfirm(String phone, String activeCode) throws ClientProtocolException, IOException {
		// The result is the unwrapped data field; a rejected code arrives as
		// IfeiluInterfaceException, not as a return value.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(activeCodeConfirmPath, phone,
				activeCode);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}

	public static final String setPasswordPath = "/setPassword?sessionId=%s&password=%s";

	// 设置密码

	public String setPassword(String sessionId, String password) throws ClientProtocolException, IOException {
		// Both values go straight into the query through String.format; the result is the
		// envelope's data, or null when there is none.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(setPasswordPath, sessionId, password);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}

	public static final String validatePasswordPath = "/validatePassword?sessionId=%s&password=%s";

	// 验证密码

	public String validatePassword(String sessionId, String password) throws ClientProtocolException, IOException {
		// A failed check surfaces as IfeiluInterfaceException thrown from the handler; success
		// returns data, possibly null.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(validatePasswordPath, sessionId,
				password);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}

	public static final String appuserLoginPath = "/appuserLogin?phoneNum=%s&password=%s";

	// 登录

	public String appuserLogin(String phoneNum, String password) throws ClientProtocolException, IOException {
		// Returns the raw response body, envelope included, so the caller parses success and any
		// session data itself.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(appuserLoginPath, phoneNum, password);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String getCompanyListPath = "/getCompanyList?sessionId=%s";

	// 获取company列表

	
	public String getCompanyList(String sessionId) throws ClientProtocolException, IOException {
		// The result is the data field of the envelope as text, for example a JSON array
		// serialized back to a string.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT+ String.format(getCompanyListPath, sessionId);
		System.out.println(url);
		HttpGet request = new HttpGet(url); 
		return httpClient.execute(request, new MyResponseHandler());
	}

	public static final String getCompanyUserStatusPath = "/getCompanyUserStatus?sessionId=%s&cid=%s&routeKey=%s";

	// 获取团队中用户状态

	public String getCompanyUserStatus(String sessionId, String cid,
			String routeKey) throws ClientProtocolException, IOException {
		// Three placeholders filled as sessionId, cid and routeKey, in that order.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(
				getCompanyUserStatusPath, sessionId, cid, routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}

	/**
	 * The template targets the getAllCards2 endpoint, whatever the method name suggests.
	 */
	public static final String getAllCardsPath = "/getAllCards2?sessionId=%s&cid=%s&routeKey=%s";

	// 获取团队所有用户名片

	public String getAllCards(String sessionId, String cid, String key) throws ClientProtocolException, IOException {
		// The key argument fills the routeKey parameter; the raw body, envelope included, is
		// returned.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(getAllCardsPath, sessionId, cid,
				key);
		System.out.println("====================="+url);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}
	
	public static final String commitPhoneInfoPath = "/commitPhoneInfo?phoneNum=%s&appVersion=%s&phoneInfo=%s";

	// 提交手机信息

	public String commitPhoneInfo(String phoneNum, String appVersion, String phoneInfo) throws ClientProtocolException, IOException {
		// phoneInfo is inserted as given, so any spaces or ampersands in it must already be
		// encoded by the caller.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(commitPhoneInfoPath, phoneNum, appVersion, phoneInfo);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new MyResponseHandler());
	}
	
	/**
	 * Four placeholders in order: sessionId, cid, date and routeKey.
	 */
	public static final String activeGetBulletinsByDate = "/getBulletinsByDate?sessionId=%s&cid=%s&date=%s&routeKey=%s";
	// 按日期获取公告


	public String getBulletinsByDate(String sessionId,String cid, String createDate, String routeKey) throws Exception {
		// The createDate argument fills the date parameter; the result is unwrapped by
		// MyResponseHandler.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(activeGetBulletinsByDate, sessionId, cid, createDate, routeKey);
		System.out.println(url);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	}
	
	 /**
	  * Not final, unlike most templates, so other code can reassign it before recover runs.
	  */
	 public static String recoverString = "/recover?sessionId=%s&fileName=%s";
	 public String recover(String sessionId,String filePath,String fileName) throws AuthenticationException{
		 // filePath is not part of the URL; only fileName goes into the query, and filePath is
		 // passed on to the downloader as the target location.
		 String urlStr =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(recoverString, sessionId, fileName);
		 System.out.println(urlStr);
		HttpDownloader httpDownLoader = new HttpDownloader();
	 	System.out.println("urlStr"+urlStr);
		// The file is fetched through HttpDownloader rather than the shared client. Its int result
		// is only printed, and the method always returns an empty string.
		int result = httpDownLoader.downFile(urlStr, filePath, fileName);
		System.out.println("还原的result == "+result);
		return "";
	 }
	 
	 public static String getAppuserStatusPath = "/getAppuserStatus?sessionId=%s";
	 public String getAppuserStatus(String sessionId) throws ClientProtocolException, IOException {
		 // Returns the envelope's data field as text, or null when the envelope reports success
		 // without data.
		 String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(getAppuserStatusPath, sessionId);
		 HttpGet request = new HttpGet(url);
		 return httpClient.execute(request, new MyResponseHandler());
		 
	 }
	 
	 /**
	  * Takes no placeholders, so it is appended as is, without String.format.
	  */
	 public static String checkVersonPath = "/appversion/android/appInfo.txt";
	 public String checkVerson() throws ClientProtocolException, IOException {
			// Uses the resource context instead of the service context and returns the file's
			// plain text unchanged.
			String url =getDomainServerAddr()+IFEILU_RESOURCE_CONTEXT + checkVersonPath;
			HttpGet request = new HttpGet(url);
			return httpClient.execute(request, new BasicResponseHandler());
		}
	 
	 public static String userFeedbackPath  = "/addUserFeedback?sessionId=%s&problem=%s";
	 public String userFeedback(String sessionId,String problem) throws ClientProtocolException, IOException {
		 // URLEncoder turns the text into a query-safe UTF-8 form: "a b&c" becomes "a+b%26c", so
		 // an ampersand in the text cannot split the query into a new parameter.
		 String strtemp = URLEncoder.encode(problem, "UTF-8");
		 String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(userFeedbackPath, sessionId,strtemp);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new MyResponseHandler());
	 }
	 
	 
		
	/*
	 * 获取cyAccount
	 */

	public String getCyAccounts(String sessionId) throws Exception{
		// Referring to a constant declared further down is fine: static final fields are
		// initialised before any instance method can run.
		String url =getDomainServerAddr()+IFEILU_HTTPSERVICE_CONTEXT + String.format(activegetCyAccounts, sessionId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
			
	}

	public static final String activegetCyAccounts="/getCyAccounts?sessionId=%s";

	/*
	 * 获取cyVisitor
	 */
	
	public String openCyVisitor(String  sessionId) throws Exception{
		// Returns the raw body; callers parse the envelope themselves.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeopenCyVisitor, sessionId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());		
	}
	public static final String activeopenCyVisitor="/openCyVisitor?sessionId=%s";
	
	//获取同事圈
	public String colleaguesTalkPage(String sessionId,String cid,String rountKey,String start,String limit) throws Exception{
		// Two requests in sequence. The first asks the service for a page of entries, with
		// rountKey filling routeKey and start and limit as given.
		String url =
				getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
						+ String.format(colleaguesTalkPage, sessionId, cid, rountKey,start,limit);

		HttpGet request = new HttpGet(url);
		String result = httpClient.execute(request, new BasicResponseHandler());
// The first body must be a JSON object with a data field, or getString throws a JSONException,
// which leaves through the throws Exception clause.
System.out.println(result);
        // 服务端返回跳转地址，再请求该地址获取内容
        String mUrl = new JSONObject(result).getString("data").replaceFirst("redirect:","");
		// mUrl is the data value with its first "redirect:" prefix removed, so "redirect:<url>"
		// becomes "<url>", and the second GET goes to that address.
		HttpGet request1 = new HttpGet(mUrl);
		// The second body is returned raw; it is not passed through MyResponseHandler.
		return httpClient.execute(request1, new BasicResponseHandler());
		
	}
	/**
	 * A field may share its name with the method above, because Java keeps field and method names
	 * in separate namespaces.
	 */
	public static final String colleaguesTalkPage = "/getColleaguesTalkPage?sessionId=%s&cid=%s&routeKey=%s&start=%s&limit=%s";
	
	//修改标签
	public String updateOtherTag(String  sessionId,String id,String content) throws Exception{
		// Only content is URL-encoded; sessionId and id are inserted as given.
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeUpdateOtherTag, sessionId,id,contentTmp);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeUpdateOtherTag="/updateOtherTag?sessionId=%s&id=%s&content=%s";
	
	//获取标签列表
	public String AllTagsPage(String  sessionId,String start,String limit) throws Exception{
		// Paging values start and limit are passed as strings and inserted verbatim into
		// getOtherTagsPage.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeOtherTagsPage, sessionId,start,limit);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeOtherTagsPage="/getOtherTagsPage?sessionId=%s&start=%s&limit=%s";
	
	//设置黑名单
	public String addBlack(String  sessionId,String cid,String blackRoll,String routeKey) throws Exception{
		// blackRoll fills the blackRoll parameter exactly as passed; the result is the raw body.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeAddBlack, sessionId,cid,blackRoll,routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeAddBlack="/addBlack?sessionId=%s&cid=%s&blackRoll=%s&routeKey=%s";
	
	//取消黑名单
	public String cancelBlack(String  sessionId,String cid,String blackPhone,String routeKey) throws Exception{
		// The blackPhone argument fills the blackPhone parameter, between cid and routeKey.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeCancelBlack, sessionId,cid,blackPhone,routeKey);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeCancelBlack="/cancelBlack?sessionId=%s&cid=%s&blackPhone=%s&routeKey=%s";
	
	//设置隐私信息
	public String addHide(String  sessionId,String cid,String hideRoll,String routeKey) throws Exception{
		// Same shape as addBlack, with hideRoll in the third slot.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeAddHide, sessionId,cid,hideRoll,routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeAddHide="/addHide?sessionId=%s&cid=%s&hideRoll=%s&routeKey=%s";
	
	//取消隐私信息
	public String cancelHide(String  sessionId,String cid,String hidePhone,String routeKey) throws Exception{
		// Same shape as cancelBlack, with hidePhone in the third slot.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeCancelHide, sessionId,cid,hidePhone,routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeCancelHide="/cancelHide?sessionId=%s&cid=%s&hidePhone=%s&routeKey=%s";
	
	//获取个人权限
	public String getColleagueAccessByUser(String  sessionId,String cid,String phone,String routeKey) throws Exception{
		// The phone argument identifies whose access is queried; the result is the raw envelope.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeGetColleagueAccessByUser, sessionId,cid,phone,routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeGetColleagueAccessByUser="/getColleagueAccessByUser?sessionId=%s&cid=%s&phone=%s&routeKey=%s";
	
	//添加个人标签
	public String addOtherTag(String  sessionId,String marked,String content,String markedName) throws Exception{		
		// A null content makes URLEncoder.encode throw NullPointerException before any request is
		// sent.
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		// String.valueOf turns a null markedName into the text "null" before encoding, so a null
		// name is sent as that word rather than failing.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeAddOtherTag, sessionId,marked,contentTmp,URLEncoder.encode(String.valueOf(markedName), "UTF-8"));
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeAddOtherTag="/addOtherTag?sessionId=%s&marked=%s&content=%s&markedName=%s";
	
	//删除个人标签
	public String deleteOtherTag(String  sessionId,String id) throws Exception{		
		// Returns the raw body for the deletion.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeDeleteOtherTag, sessionId,id);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeDeleteOtherTag="/deleteOtherTag?sessionId=%s&id=%s";
	
	//获取个人标签列表
	public String getOtherTagsByMarked(String  sessionId,String marked,String date,int limit) throws Exception{		
		// The int limit is formatted by %s in decimal, so 20 appears as limit=20.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeGetOtherTagsByMarked, sessionId,marked,date,limit);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeGetOtherTagsByMarked="/getOtherTagsByMarked?sessionId=%s&marked=%s&date=%s&limit=%s";
	
	
	//删除群白名单
	public String deleteWhiteGroups(String  sessionId,Integer groupId,String whiteGroups) throws Exception{	
		// An Integer formatted by %s prints its decimal value, and a null groupId prints as
		// "null".
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeDeleteWhiteGroups, sessionId,groupId,whiteGroups);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	public static final String activeDeleteWhiteGroups="/deleteWhiteGroups?sessionId=%s&groupId=%s&whiteGroups=%s";
	
	
	
	//获取群白名单
	public String getTWhiteGroups(String  sessionId,Integer groupId) throws Exception{		
		// Two placeholders: sessionId and groupId.
		String url = getDomainServerAddr() +IFEILU_HTTPSERVICE_CONTEXT +String.format(activeGetTWhiteGroups, sessionId,groupId);
		HttpGet request = new HttpGet(url);
		// Prints the request line, method plus URI, not the body.
		System.out.println(request.toString());
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	
	public static final String activeGetTWhiteGroups="/getTWhiteGroups?sessionId=%s&groupId=%s";
	


	//添加群白名单
	public String addWhiteGroups(String sessionId,
			Integer groupId, String whiteGroups) throws Exception {

		// No template: the parameters travel in the POST body instead of the query string.
		String strUrl = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ "/addWhiteGroups";

		// Posting to a fixed path means whiteGroups can contain characters such as & or = without
		// any manual encoding.
		HttpPost httpRequest = new HttpPost(strUrl);

		// Parameter order in this list is the order they appear in the encoded body.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		NameValuePair param1 = new BasicNameValuePair("sessionId", sessionId);
		// groupId.toString() throws NullPointerException when groupId is null, before the request
		// is built.
		NameValuePair param2 = new BasicNameValuePair("groupId",groupId.toString());
		NameValuePair param3 = new BasicNameValuePair("whiteGroups",whiteGroups);
		
	
		nvps.add(param1);
		nvps.add(param2);
		nvps.add(param3);

		// Encodes each name and value as UTF-8 form data, e.g. sessionId=s, groupId=7,
		// whiteGroups="a,b" gives "sessionId=s&groupId=7&whiteGroups=a%2Cb", with content type
		// application/x-www-form-urlencoded.
		HttpEntity httpentity = new UrlEncodedFormEntity(nvps, "UTF-8");
		httpRequest.setEntity(httpentity);
		return httpClient.execute(httpRequest, new BasicResponseHandler());
	}
	
	
	

	//删除群标签
	public String deleteCsoporttags(String sessionId,
			Integer groupId, String csoporttags) throws Exception {
		
		// Three placeholders in order: sessionId, groupId and the csoporttags value.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ String.format(activeDeleteCsoporttags, sessionId, groupId,csoporttags);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}
	public static final String activeDeleteCsoporttags = "/deleteCsoporttags?sessionId=%s&groupId=%s&csoporttags=%s";

	
	//设置群可见不可见
	public String updateGroupVisible(String sessionId,
			Integer groupId,Integer visible) throws Exception {
		
		// visible is formatted like groupId: its decimal value, or "null" when null.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ String.format(activeUpdateGroupVisible, sessionId, groupId,visible);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}
	public static final String activeUpdateGroupVisible = "/updateGroupVisible?sessionId=%s&groupId=%s&visible=%s";

	
	//修改群名字
	public String updateGroup(String sessionId, Integer groupId, String name) throws Exception {
		String nameTmp=name;
		// Encoding the name keeps spaces, ampersands and non-ASCII characters from breaking the
		// query: "My Group" becomes "My+Group".
		nameTmp=URLEncoder.encode(nameTmp, "UTF-8");
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ String.format(activeUpdateGroup, sessionId, groupId,nameTmp);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeUpdateGroup = "/updateGroup?sessionId=%s&groupId=%s&name=%s";

	
	//获取群标签
	public String getCsoporttags(String sessionId, Integer groupId) throws Exception{
		// Returns the raw body listing the group's tags.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ String.format(activeGetCsoporttags, sessionId, groupId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}
	public static final String activeGetCsoporttags = "/getCsoporttags?sessionId=%s&groupId=%s";

	
	//添加群标签
	public String addCsoporttags(String sessionId,
			Integer groupId, String csoporttags) throws Exception {

		// Same POST pattern as addWhiteGroups, sending csoporttags in the form body.
		String strUrl = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ "/addCsoporttags";

		HttpPost httpRequest = new HttpPost(strUrl);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		NameValuePair param1 = new BasicNameValuePair("sessionId", sessionId);
		NameValuePair param2 = new BasicNameValuePair("groupId",groupId.toString());
		NameValuePair param3 = new BasicNameValuePair("csoporttags",csoporttags);
	
		nvps.add(param1);
		nvps.add(param2);
		nvps.add(param3);
		
		// The entity is UTF-8 form-encoded, so the tag text needs no manual encoding.
		HttpEntity httpentity = new UrlEncodedFormEntity(nvps, "UTF-8");
		httpRequest.setEntity(httpentity);
		return httpClient.execute(httpRequest, new BasicResponseHandler());
	}
	
	
	
	//删除群
	public String deleteGroup(String sessionId, Integer groupId) throws Exception {
		// Returns the raw body for the deletion.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT
				+ String.format(activeDeleteGroup, sessionId, groupId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeDeleteGroup = "/deleteGroup?sessionId=%s&groupId=%s";
	
	
	
	//新建群
	public String createGroup(String sessionId,String name) throws Exception{
		// The name is inserted as given, so callers must pass query-safe text.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeCreateGroup, sessionId, name);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeCreateGroup = "/createGroup?sessionId=%s&name=%s";
	
	
	
	//获取群
	public String getAllGroup(String sessionId) throws Exception{
		// Returns every group for the session as the raw body.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetAllGroup, sessionId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeGetAllGroup = "/getAllGroup?sessionId=%s";

	/**
	 * 获取房间详情
	 */
	public String getRoomInfo(String sessionId, String roomName) throws Exception, XMPPException{
		// roomName fills the second placeholder; the result is the raw body.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetRoomInfo, sessionId, roomName);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());		
	}

	public static final String activeGetRoomInfo = "/getRoomInfo?sessionId=%s&roomName=%s";
	
	/**
	 * 修改房间名称
	 */
	public String changesubject(String sessionId, String roomName,
			String subject) throws Exception, XMPPException{
		// The subject is URL-encoded, so spaces and non-ASCII text survive in the query; roomName
		// is inserted as given.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeChangesubject, sessionId, roomName,URLEncoder.encode(subject, "UTF-8"));
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());		
		
	}
	

	public static final String activeChangesubject = "/changesubject?sessionId=%s&roomName=%s&subject=%s";

	/**
	 * 撤销管理员
	 */
	public String revokesAdmin(String sessionId, String roomName,
			String admins) throws Exception, XMPPException{
		// admins is inserted verbatim as the third placeholder.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeRevokesAdmin, sessionId, roomName,admins);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeRevokesAdmin = "/revokesAdmin?sessionId=%s&roomName=%s&admins=%s";
	
	/**
	 * 撤销房间成员
	 */
	public String revokeMember(String sessionId, String roomName,String members) throws Exception, XMPPException {
		// members is inserted verbatim; the URL is printed before sending.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeRevokeMember, sessionId, roomName,members);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeRevokeMember = "/revokeMember?sessionId=%s&roomName=%s&members=%s";

	/**
	 * 授予管理员
	 */
	
	public String grantAdmin(String sessionId, String roomName, String admins) throws Exception, XMPPException {
		// Mirrors revokesAdmin but targets grantAdmin.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGrantAdmin, sessionId, roomName,admins);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
	 	return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeGrantAdmin = "/grantAdmin?sessionId=%s&roomName=%s&admins=%s";

	
	
	/**
	 * 主动退出房间
	 */
	
	public String autoExitRoom(String sessionId, String roomName) throws Exception, XMPPException {
		// Two placeholders: sessionId and roomName.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeAutoExitRoom, sessionId,roomName);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
	 	return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeAutoExitRoom = "/autoExitRoom?sessionId=%s&roomName=%s";
	
	
	/**
	 * 删除房间
	 */
	public String deleteRoom(String sessionId, String roomName)throws Exception, XMPPException {
		// Returns the raw body for the room deletion.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeDeleteRoom,sessionId,roomName);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeDeleteRoom = "/deleteRoom?sessionId=%s&roomName=%s";

	
	
	/**
	 *  创建房间
	 */
	
	public String createRoom(String sessionId, String roomName, String members,String subject) throws XMPPException, Exception {
		// Four placeholders in order: sessionId, roomName, members and subject.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeCreateRoom, sessionId,roomName,members,subject);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeCreateRoom = "/createRoom?sessionId=%s&roomName=%s&members=%s&subject=%s";

	/**
	 *  获取我加入的房间
	 */
	public String getUserJoinRoom(String sessionId) throws XMPPException,Exception {
		// One placeholder: sessionId.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetUserJoinRoom, sessionId);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeGetUserJoinRoom = "/getUserJoinRoom?sessionId=%s";

	/**
	 * 获取房间成员列表
	 */
	public String getRoomMembers(String sessionId, String roomName,Integer cid) throws Exception, XMPPException{
		// cid is an Integer formatted by %s into its decimal text.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetRoomMembers, sessionId,roomName,cid);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeGetRoomMembers = "/getRoomMembers?sessionId=%s&roomName=%s&cid=%s";

	/**
	 * 邀请房间成员
	 */
	public String grantMember(String sessionId, String roomName,String members) throws Exception, XMPPException{
		// Mirrors revokeMember but targets grantMember.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGrantMember, sessionId,roomName,members);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());
	}

	public static final String activeGrantMember = "/grantMember?sessionId=%s&roomName=%s&members=%s";




	/**
	 * 删除项目
	 */ 
	public String deleteProject(String sessionId,Integer projectId) throws Exception {
		
		// projectId is formatted by %s, so null becomes "null".
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeDeleteProject, sessionId,projectId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeDeleteProject = "/deleteProject?sessionId=%s&projectId=%s";
	
	
	/**
	获取项目下的动态
	 */

	public String getAllDynamic(String  sessionId,Integer cid,Integer projectId) throws Exception {
		
		// Three placeholders in order: sessionId, cid and projectId.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetAllDynamic, sessionId,cid,projectId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeGetAllDynamic = "/getAllDynamic?sessionId=%s&cid=%s&projectId=%s";

	/**
	 * 新建项目
	 */
	

	public String activeAddProject(String sessionId, String name,String target,String startDate,String endDate,
			String creator,String boss,Integer visibility,Integer cid,String members) throws Exception {
	
		// Ten arguments fill the ten placeholders in order; only name and target are encoded.
		// Example: name "A B" appears as name=A+B.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeAddProject, sessionId,URLEncoder.encode(name, "UTF-8"),URLEncoder.encode(target, "UTF-8"),startDate,endDate,creator,boss,visibility,cid,members);
		System.out.println(url);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}
	
	/**
	 * Placeholders in order: sessionId, name, target, startDate, endDate, creator, boss,
	 * visibility, cid and members.
	 */
	public static final String activeAddProject = "/addProject?sessionId=%s&name=%s&target=%s&startDate=%s&endDate=%s&creator=%s&boss=%s&visibility=%s&cid=%s&members=%s";

	/**
	 * 获取项目列表
	 */
	
	
	public String getAllProject(String sessionId,Integer cid,String number) throws Exception {
		
		// number is passed as a string and inserted verbatim.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetAllProject, sessionId,cid,number);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeGetAllProject = "/getAllProject?sessionId=%s&cid=%s&number=%s";

	/**
	 * 发布项目动态
	 */
	public String publishDynamic(String  sessionId,Integer cid,String name,String content,
			Integer parentId,Integer projectId) throws Exception {
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		// Only content is encoded; name, cid, parentId and projectId go in as formatted by %s.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activePublishDynamic, sessionId,cid,name,contentTmp,parentId,projectId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activePublishDynamic = "/publishDynamic?sessionId=%s&cid=%s&name=%s&content=%s&parentId=%s&projectId=%s";



	/**
	 * 修改项目
	 */
	
	
	public String updateProject(String sessionId,Integer projectId,String name,String target,
			String startDate,String endDate,String boos,Integer visibility,String members) throws Exception {
		
		// The boos argument fills the boss parameter; name and target are URL-encoded, the rest
		// are inserted as formatted.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeUpdateProject, sessionId,projectId,URLEncoder.encode(name, "UTF-8"),URLEncoder.encode(target, "UTF-8"),startDate,endDate,boos,visibility,members);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeUpdateProject = "/updateProject?sessionId=%s&projectId=%s&name=%s&target=%s&startDate=%s&endDate=%s&boss=%s&visibility=%s&members=%s";

	
	/**
	 * 获取项目详情
	 */
	
	
	public String getProject(String sessionId,Integer projectId) throws Exception {
		
		// Returns the project details as the raw body.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetProject, sessionId,projectId);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeGetProject = "/getProject?sessionId=%s&projectId=%s";

	/** 移除项目参与者*/
	public String deleteParticipators(String sessionId,
			Integer projectId,String member) throws Exception {
		// member fills the third placeholder verbatim.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeDeleteParticipators, sessionId,projectId,member);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeDeleteParticipators = "/deleteParticipators?sessionId=%s&projectId=%s&member=%s";
	
	/**
	 * 修改项目负责人
	 */
	
	
	public String updateProjectBoss(String sessionId,Integer projectId,String boss) throws Exception {
		
		// boss fills the third placeholder verbatim.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeUpdateProjectBoss, sessionId,projectId,boss);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeUpdateProjectBoss = "/updateProjectBoss?sessionId=%s&projectId=%s&boss=%s";
	
	
	/**
	 * 删除项目动态
	 */
	
	public String deleteDynamic(String  sessionId,Integer projectId,Integer id) throws Exception {
		
		// Placeholders in order: sessionId, projectId and the dynamic's id.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeDeleteDynamic, sessionId,projectId,id);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeDeleteDynamic = "/deleteDynamic?sessionId=%s&projectId=%s&id=%s";

	/********************同事圈 *******************/
	
	
	// 回复同事圈
	public String addCReply(String  sessionId,String  content,Integer cid,Integer parentId,String  routeKey) throws Exception {
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		// content is encoded before formatting; cid and parentId are formatted by %s.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeAddCReply, sessionId,contentTmp,cid,parentId,routeKey);
		System.out.println(url);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeAddCReply = "/addCReply?sessionId=%s&content=%s&cid=%s&parentId=%s&routeKey=%s";

	
	
	/**
	 *新建同事圈
	 */	
	
	public String addColleagues(String sessionId, String content,Integer cid,String routeKey) throws Exception {
		System.out.println(content);
		
		// A null content throws NullPointerException here, before any request is built.
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeAddColleagues, sessionId,contentTmp,cid,routeKey);
		System.out.println(url);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeAddColleagues = "/addColleagues?sessionId=%s&content=%s&cid=%s&routeKey=%s";


	/**
	 * 删除某条同事圈谈论内容
	 */
	public String deleteColleaguesTalk(String  sessionId,Integer id,String routeKey) throws Exception {
		
		// Three placeholders in order: sessionId, id and routeKey.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeDeleteColleaguesTalk, sessionId,id,routeKey);
		HttpGet request = new HttpGet(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeDeleteColleaguesTalk = "/deleteColleaguesTalk?sessionId=%s&id=%s&routeKey=%s";



	//获取同事圈10条消息
	
	public String getTenColleagues(String sessionId,Integer cid,String date,String routeKey) throws Exception {
		
		// date is inserted verbatim as the date parameter.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeGetTenColleagues, sessionId,cid,date,routeKey);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeGetTenColleagues = "/getTenColleagues?sessionId=%s&cid=%s&date=%s&routeKey=%s";
	
	
	
	
	/** 提交纠错内容 **/

	public String saveCorrect(String sessionId, String content,Integer cid,String routeKey) throws Exception {
		String contentTmp=URLEncoder.encode(content, "UTF-8");
		// Placeholders in order: sessionId, encoded content, cid and routeKey.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeSaveCorrect, sessionId,contentTmp,cid,routeKey);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeSaveCorrect = "/saveCorrect?sessionId=%s&content=%s&cid=%s&routeKey=%s";


	/**
	 * 修改名片备注
	 * 
	 */
	public String updateTcard(String  sessionId,String content,Integer cid, String key) throws Exception{
		String content_temp=URLEncoder.encode(content, "UTF-8");
		// The key argument fills the routeKey parameter; content is URL-encoded before formatting.
		String url = getDomainServerAddr() + IFEILU_HTTPSERVICE_CONTEXT+ String.format(activeUpdateTcard, sessionId,content_temp,cid,key);
		HttpGet request = new HttpGet(url);
		System.out.println(url);
		return httpClient.execute(request, new BasicResponseHandler());	
	}

	public static final String activeUpdateTcard = "/updateTcard?sessionId=%s&content=%s&cid=%s&routeKey=%s";
	
	
}
