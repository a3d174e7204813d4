/*
 * Builds and sends the app's requests to its backend. Each public method fills an HttpPostWraper
 * with form parameters, or builds an HttpGet with its query string in the URL, and hands it to one
 * shared HttpUtil together with the handler and the class the response is parsed into. Inside the
 * POST methods the calls go in a fixed order: create the wrapper, add params, call buildEntity,
 * then doPost; getHotSearch and postRequest add nothing and skip buildEntity. Many methods that
 * take no token argument read it from EJYApplication's getLoginUserId when called, so they need a
 * logged-in session. One instance is kept by getInstance, and every result passes through the
 * logging check set up in the constructor.
 */
package com.calretec.action.common;

import android.content.Context;
import android.net.Uri;

import com.calretec.action.activity.BaseActivity;
import com.calretec.action.activity.DeviceUpdateVersionEntityWrapper;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpUtil.ResponseResultError;
import com.calretec.action.common.HttpUtil.ResponseResultHandler;
import com.calretec.action.entity.BinnerIconList;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.DeviceShareEntityWrapper;
import com.calretec.action.entity.DeviceShareQrCodeEntity;
import com.calretec.action.entity.FamilyDetailEntityList;
import com.calretec.action.entity.FamilyEntityList;
import com.calretec.action.entity.FamilyGroupEntityList;
import com.calretec.action.entity.FamilySearchList;
import com.calretec.action.entity.FoodRecommendList;
import com.calretec.action.entity.HistoryEntityList;
import com.calretec.action.entity.MessageListWrapper;
import com.calretec.action.entity.NewComerEntity;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.entity.PrivilegeManagementEntityList;
import com.calretec.action.entity.RobotEntity;
import com.calretec.action.entity.UpdateAppVersionEntityWrapper;
import com.calretec.action.entity.search.CloudMenuEntityList;
import com.calretec.action.entity.search.CollectionEntityList;
import com.calretec.action.entity.search.DiyEntityList;
import com.calretec.action.entity.search.HotSearchEntityList;
import com.calretec.action.entity.search.ProductEntityList;
import com.calretec.action.json.LoginResponse;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.json.ThridLoginResult;
import com.calretec.action.json.TopicResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.UploadUtil;
import com.calretec.action.util.UploadUtil.OnUploadProcessListener;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * 网络请求服务类. The hosts named below are mapped by HttpPostWraper and HttpUtil.doGet (and the
 * upload URLs here) through {@link Switcher#host(String)}.
 */
public class HttpService {

	/** 上下文 */
	private Context context;

	/**
	 * Shared by every request method and created once in the constructor with the result-check
	 * callback, so all requests sent through this instance get the same logging.
	 */
	private HttpUtil httpUtil;

	/**
	 * Holds the first HttpService made by getInstance; later calls return this object even when
	 * they pass a different Context.
	 */
	private static HttpService instance;

	/**
	 * Gates only the extra debug logs in login, thirdLogin and checkResetPasswordCode; it starts
	 * true and nothing here changes it, so those logs always run.
	 */
	private boolean debugEnabled = true;

	/**
	 * 构造器
	 */
	public HttpService(Context context) {
		this.context = context;
		// HttpUtil calls this check with each parsed ResponseResult; what it does with the
		// returned boolean is decided inside HttpUtil.
		httpUtil = new HttpUtil(new ResponseResultError() {
			@Override
			public boolean check(ResponseResult result) {
				// The whole result is logged before any test, so every response is traced whatever
				// its code.
				LogUtil.debug("HttpUtil", "---------------\n" + result.toString());
				// The null test comes first so the parseInt calls after it are skipped for a
				// missing code; codes 20010, 20004 and 20006 also log their remarks, e.g. "20004"
				// logs the remarks while "1" does not.
				if (result.getResultCode() == null || Integer.parseInt(result.getResultCode()) == 20010||Integer.parseInt(result.getResultCode()) == 20004
						||Integer.parseInt(result.getResultCode()) == 20006) {
					LogUtil.debug("HttpUtil", "HttpService:" + result.getRemarks());
				}
				// Returns true for every result, including the three logged codes, so this check
				// by itself never flags a response.
				return true;
			}
		});
	}

	/**
	 * 通过单例获取HttpService
	 * 
	 * @param context
	 * @return
	 */
	public static HttpService getInstance(Context context) {
		// Creates the instance on the first call only; the context passed on that call is the one
		// stored, and contexts passed later are ignored.
		if (instance == null) {
			instance = new HttpService(context);
		}

		return instance;
	}
	
	/**
	 * 获取消息列表
	 * @param curPage
	 * @param handler
	 */
	public void getMessageList(int curPage,ResponseResultHandler<MessageListWrapper> handler){
		// Pages are fixed at 10 rows; curPage is sent as text, and the token is read from the
		// current login when the call is made.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/message/selectlist");
		wraper.addParam("curPage", curPage+"");
		wraper.addParam("rowSize", "10");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, MessageListWrapper.class);
	}
	
	/**
	 * 发送邀请
	 * @param account
	 * @param familyEgId
	 */
	public void sendInvite(final BaseActivity activity,final String account,String familyEgId){
		// The progress shown here is dismissed inside the callback on both branches, so it stays
		// visible until the handler is called.
		activity.showDefaultProgress();
		// account becomes the receiver of the message and familyEgId is passed as the name, which
		// sendFamilyMessage puts in front of the invite text.
		sendFamilyMessage(account, familyEgId, new ResponseResultHandler<ResponseResult>() {
			@Override
			public void onResult(boolean success, ResponseResult result) {
				activity.dismissProgress();
				// Only a result code of exactly "1" counts as sent; a null result goes to the
				// failure toast with an empty remark appended.
				if (result!=null&&"1".equals(result.resultCode)){
					ToastUtil.showToast("发送邀请成功");
					LogUtil.debug("HttpUtil", "发送邀请成功 "+account);
				}else{
					ToastUtil.showToast("发送邀请失败."+(result==null?"":result.getRemarks()));
					LogUtil.debug("HttpUtil", "发送邀请失败;");
				}
			}
		});
	}

	/**
	 * Sent as GET with its fixed key and banner type already in the URL, so no wrapper or form
	 * body is involved.
	 */
	public void getBannerList(ResponseResultHandler<BinnerIconList> handler) {
		HttpGet get = new HttpGet("https://service.smarthome.example/menu/query/banner/list" + "?key=1&bannertype=1");
		httpUtil.doGet(get, handler, BinnerIconList.class);
	}

	/**
	 * The listener is set on the object returned by UploadUtil.getInstance(), unlike
	 * uploadFeedbackImage, which makes a new UploadUtil for each call.
	 */
	public void uploadAvatar(File file, OnUploadProcessListener listener) {
		// No extra form fields are sent; every value travels in the upload URL's query string.
		Map<String, String> params = new HashMap<String, String>();
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(listener);
		// The URL goes through Switcher.host here because it is handed straight to UploadUtil
		// rather than to the wrapper or doGet; the token is appended as it is.
		uploadUtil.upload(file, Switcher.host("https://service.smarthome.example/calretec/user/uploadavatar?key=1&image=uicon&token="
				+ EJYApplication.getInstance().getLoginUserId()), params);
		// The logged copy replaces the token with *** while the real request above keeps it.
		LogUtil.debug("HttpUtil", "https://service.smarthome.example/calretec/user/uploadavatar?key=1&image=uicon&token="
				+ "***");
	}

	/**
	 * @param pageSize
	 * @param currentPage
	 */
	public void getHistoryList(String token, int pageSize, int currentPage, ResponseResultHandler<HistoryEntityList> handler) {
		// Numbers become text by concatenation with an empty string, e.g. pageSize 20 is sent as
		// "20".
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/menu/16/user/history/list");
		wraper.addParam("token", token);
		wraper.addParam("pageSize", pageSize + "");
		wraper.addParam("currentPage", currentPage + "");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, HistoryEntityList.class);
	}

	public void searchCloudMenu(String key, int currentPage, ResponseResultHandler<CloudMenuEntityList> handler) {
		// Only the menu name and page are sent here; no token and no page size are added.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/menu/16/list");
		wraper.addParam("menuName", key);
		wraper.addParam("currentPage", currentPage + "");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, CloudMenuEntityList.class);
	}

	public void getShareCollectionList(String criteria, int currentPage, String token, int pageSize,
			ResponseResultHandler<CollectionEntityList> handler) {
		// key is always sent as an empty string here, unlike getCollectionList, which sends the
		// caller's key and fixes criteria to "collection".
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/menu/16/user/share/list");
		wraper.addParam("key", "");
		wraper.addParam("criteria", criteria);
		wraper.addParam("currentPage", currentPage + "");
		wraper.addParam("token", token);
		wraper.addParam("pageSize", pageSize + "");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, CollectionEntityList.class);
	}

	public void getFoodRecommendList(String tag_name, ResponseResultHandler<FoodRecommendList> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/list");
		wraper.addParam("type", "1");
		wraper.addParam("tag_name", tag_name);
		wraper.buildEntity();

		// Uri.encode escapes the tag for the query string, e.g. a tag containing a space sends %20
		// there, and the request goes out as GET with this query.
		String param = "?type=1&tag_name="+Uri.encode(tag_name);
		HttpGet get = new HttpGet("https://service.smarthome.example/menu/list"+param);
		httpUtil.doGet(get, handler, FoodRecommendList.class);
	}

	/**
	 * Sends a POST with no params and without buildEntity, so anything the server needs must
	 * already be in the URL passed in.
	 */
	public <T> void postRequest(String url, ResponseResultHandler<T> handler,Class<T> clazz) {
		httpUtil.doPost(new HttpPostWraper(url), handler, clazz);
	}
	
	/**
	 * 上传意见反馈图片
	 */
	public void uploadFeedbackImage(String feedBackId, File file, OnUploadProcessListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// A fresh UploadUtil is made for each call, so the listener set here belongs to this
		// upload only.
		UploadUtil uploadUtil = new UploadUtil();
		uploadUtil.setOnUploadProcessListener(listener);
		// feedBackId and the token are concatenated into the query without encoding, so feedBackId
		// must already be valid in a URL.
		uploadUtil.upload(file, Switcher.host("https://service.smarthome.example/calretec/user/opinion/imgUpload" + "?key=1&image=uicon&token="
				+ EJYApplication.getInstance().getLoginUserId()+"&feedbackId="+feedBackId), params);
	}
	
	/**
	 * 获取家庭成员列表
	 */
	public void getFamilyUserList(String token,
			String egfamilyid,ResponseResultHandler<FamilyEntityList> handler) {
		// Lists the members of one family; the family is chosen by egfamilyid and the caller by
		// the token passed in.
		HttpPostWraper wraper = new HttpPostWraper(
				"https://service.smarthome.example/calretec/user/family/userList");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("egfamilyid", egfamilyid);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, FamilyEntityList.class);
	}

	public void loginChannel(String token, String userId, String mqttTopic,
			ResponseResultHandler<TopicResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper(
				"https://service.smarthome.example/calretec/user/loginchannelid");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("type", "3");
		// userId is sent under the name channelId, matching the channelId field that login sends.
		wraper.addParam("channelId", userId);
		wraper.addParam("mqttTopic", mqttTopic);
		wraper.buildEntity();

		httpUtil.doPost(wraper, handler, TopicResponseResult.class);
	}

	// 解绑设备
	public void unbindDevice(String token, String did, String userId,
			String egfamilyid, ResponseResultHandler<ResponseResult> handler) {
		// The query is built by hand without encoding; an empty userId leaves the userId pair out,
		// e.g. userId "" yields only key, token, did and egfamilyid.
		String params = null;
		// Calling equals on userId means a null userId throws here, so callers pass "" rather than
		// null to leave the field out.
		if (userId.equals("")) {
			params = "?key=1&token=" + token + "&did=" + did + "&egfamilyid="
					+ egfamilyid;
		} else {
			params = "?key=1&token=" + token + "&did=" + did + "&userId="
					+ userId + "&egfamilyid=" + egfamilyid;
		}
		HttpGet get = new HttpGet("https://service.smarthome.example/calretec/user/device/unbind" + params);
		// The token is replaced with *** only in the logged copy; the GET below still carries the
		// real token.
		LogUtil.debug("https://service.smarthome.example/calretec/user/device/unbind"
				+ params.replace("&token=" + token, "&token=***"));
		httpUtil.doGet(get, handler, ResponseResult.class);
	}

	// 分享设备
	public void updateFamilyDevice(String token, String egfamilyid,
			String userId, String devicegrade, String efdid,
			ResponseResultHandler<ResponseResult> handler) {
		// Sets the grade of one shared family device; efdid and devicegrade are passed through as
		// received, next to the family and user they apply to.
		HttpPostWraper wraper = new HttpPostWraper(
				"https://service.smarthome.example/calretec/user/familyDevice/update");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("egfamilyid", egfamilyid);
		wraper.addParam("userId", userId);
		wraper.addParam("efdid", efdid);
		wraper.addParam("devicegrade", devicegrade);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/*****
	 * @param phoneNum
	 * @param pwd
	 * @param loginAddress
	 * @param mqttTopic
	 * @param userId
	 * @param version
	 * @param handler
	 */
	public void login(String phoneNum, String pwd, String loginAddress, String mqttTopic, String userId, String version, ResponseResultHandler<LoginResponse> handler) {
		// The logged line masks the password, while the real pwd is sent only in the form body
		// below.
		if (debugEnabled) {
			LogUtil.debug("http  loginchannelId=" + userId + ",account=" + phoneNum + ",pwd=***" + ",loginAddress=" + loginAddress + ",mqttTopic=" + mqttTopic, ",version=" + version);
		}

		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/login");
		// postUrl is built only for the debug line; the request itself uses the wrapper's form
		// params, not this query string.
		String postUrl = "https://service.smarthome.example/calretec/user/login" + "?key=1&type=3&account=" + phoneNum + "&password=***" + "&mqttTopic=" + mqttTopic + "&version=" + version + "&channelId=" + userId;
		LogUtil.debug("------------->" + postUrl);
		wraper.addParam("key", "1");
		wraper.addParam("type", "3");
		wraper.addParam("account", phoneNum);
		// The password is added as received, with no hashing in this method.
		wraper.addParam("password", pwd);
		wraper.addParam("mqttTopic", mqttTopic);
		wraper.addParam("version", version);
		wraper.addParam("channelId", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, LoginResponse.class);
	}

	// 完善信息
	public void perfectInfo(String token, String userName, String userSex, String userBirthday, String userNickName, String userContact, String userWeight,
			String userHeight, ResponseResultHandler<ResponseResult> handler) {
		// Parameter names are mapped to the server's field names, e.g. userNickName is sent as
		// nickname and userContact as contact.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/perfectinfo");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("name", userName);
		wraper.addParam("sex", userSex);
		wraper.addParam("birthday", userBirthday);
		wraper.addParam("nickname", userNickName);
		wraper.addParam("contact", userContact);
		wraper.addParam("weight", userWeight);
		wraper.addParam("height", userHeight);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * @param userSex
	 * @param userId
	 * @param channelId
	 * @param thirdId
	 * @param refreshToken
	 * @param userName
	 * @param accessToken
	 * @param type
	 * @param icon
	 * @param thirdType
	 * @param handler
	 */
	public void thirdLogin(String userSex, String userId, String channelId, String thirdId, String refreshToken, String userName, String accessToken, String type, String icon, String thirdType, ResponseResultHandler<ThridLoginResult> handler) {
		if (debugEnabled) {
			// Masks the access token and expiry in the log; only the third-party id is printed.
			LogUtil.debug("token=***" + ",expiresIn=***" + ",userId=" + thirdId);
		}

		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/third/thirdlogin");
		// userSex is sent under the name gender and userName under username.
		wraper.addParam("gender", userSex);
		wraper.addParam("channelId", channelId);
		wraper.addParam("thirdId", thirdId);
		wraper.addParam("refreshToken", refreshToken);
		wraper.addParam("username", userName);
		wraper.addParam("accessToken", accessToken);
		wraper.addParam("type", type);
		// mqttTopic is read from preferences under "topic" rather than passed in, so it must have
		// been stored before this call for a value to be sent.
		wraper.addParam("mqttTopic", AppPreferences.getInstance().getString("topic"));
		wraper.addParam("icon", icon);
		wraper.addParam("thirdType", thirdType);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ThridLoginResult.class);
	}

	/**
	 * 获取主题密钥
	 * 
	 * @param handler
	 */
	public void getTopicToken(ResponseResultHandler<TopicResponseResult> handler) {
		Map<String, String> params = new Hashtable<String, String>();
		params.put("key", "1");
		params.put("type", "4");
		// The GET carries key=1 and type=4 in its query string, the same values put in the map
		// above.
		HttpGet get = new HttpGet("https://service.smarthome.example/calretec/user/token/init" + "?key=1&type=4");
		LogUtil.debug("TOpic--------------", "https://service.smarthome.example/calretec/user/token/init" + "?key=1&type=4");
		httpUtil.doGet(get, handler, TopicResponseResult.class);
	}

	public void searchProducts(String searchKey, int currentPage, ResponseResultHandler<ProductEntityList> handler) {
		// Goes to a separate service on its own port, sending the search word as keyword with the
		// page number.
		HttpPostWraper wraper = new HttpPostWraper("http://service.smarthome.example:8093/meishiwang/index_goods_serch.do");
		wraper.addParam("keyword", searchKey);
		wraper.addParam("currentPage", currentPage + "");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ProductEntityList.class);
	}

	/**
	 * 退出登录
	 * 
	 * @param token
	 * @param handler
	 */
	public void logout(String token, ResponseResultHandler<ResponseResult> handler) {
		// Sends type 3, the same type used at login and by loginChannel.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/loginout");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("type", "3");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 查找家庭
	 * 
	 * @param token
	 * @param account
	 * @param handler
	 */
	public void searchFamily(String token, String account, ResponseResultHandler<FamilySearchList> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/search");
		// The account being searched for is sent under the name key, not account.
		wraper.addParam("key", account);
		wraper.addParam("token", token);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, FamilySearchList.class);
	}

	/**
	 * 上传意见反馈
	 * 
	 * @param handler
	 */
	public void sendOpinion(String pictureUrl, String token, String opinion, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/opinion");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("opinion", opinion);
		// pictureUrl is sent as feedbackId, the same name uploadFeedbackImage puts in its upload
		// URL.
		wraper.addParam("feedbackId", pictureUrl);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 绑定设备
	 * 
	 * @param handler
	 */
	public void bindDevice(String token, String deviceId, String userId, String macAddress, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/device/bind");
		LogUtil.debug("HttpUtil", "接口地址====https://service.smarthome.example/calretec/user/device/bind");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		// deviceId is sent as uuid and userId as did, so the argument names do not match the field
		// names.
		wraper.addParam("uuid", deviceId);
		wraper.addParam("did", userId);
		wraper.addParam("mac", macAddress);
		wraper.buildEntity();
		// Logs the wrapper through its string form after buildEntity has run.
		LogUtil.debug("===", "http  post:"+wraper);
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 常规升级检查
	 * 
	 * @param handler
	 */
	public void checkUpdate(ResponseResultHandler<UpdateAppVersionEntityWrapper> handler) {
		// Fetches a fixed JSON file by GET with no token and no params.
		HttpGet get = new HttpGet("https://service.smarthome.example/webapp/AppUpdate/update.json");
		httpUtil.doGet(get, handler, UpdateAppVersionEntityWrapper.class);
	}

	public void getDiyList(String key, int currentPage, ResponseResultHandler<DiyEntityList> handler) {
		// key is passed as the caller gives it, while the token comes from the current login.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/menu/16/user/diy/list");
		wraper.addParam("key", key);
		wraper.addParam("currentPage", currentPage + "");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, DiyEntityList.class);
	}

	/**
	 * 获取家庭列表
	 * 
	 * @param token
	 * @param handler
	 */
	public void getFamilyGroupList(String token, ResponseResultHandler<FamilyGroupEntityList> handler) {
		// Lists the families of the user identified by the token passed in.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/family/list");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, FamilyGroupEntityList.class);
	}

	/**
	 * 生成家庭成员
	 */
	public void createFamilyUser(String userId, String egfamilyid, ResponseResultHandler<ResponseResult> handler) {
		// This same endpoint is the link that sendFamilyMessage puts in the invite it sends.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/family/createEgFamilyUser");
		wraper.addParam("key", "1");
		wraper.addParam("userId", userId);
		wraper.addParam("egfamilyid", egfamilyid);
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 重置密码.
	 * 
	 * @param phone
	 * @param password
	 * @param checkcode
	 * @param handler
	 */
	public void resetPassword(String phone, String password, String checkcode, ResponseResultHandler<ResponseResult> handler) {
		// Sends the phone, the new password and the check code together in one request.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/resetpassword");
		wraper.addParam("key", "1");
		wraper.addParam("phone", phone);
		wraper.addParam("password", password);
		wraper.addParam("checkcode", checkcode);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 发现热搜
	 */
	public void getHotSearch(ResponseResultHandler<HotSearchEntityList> handler) {
		// No params are added and buildEntity is not called, so this POST carries no form fields
		// built here.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/query/menu/hotsearch");
		httpUtil.doPost(wraper, handler, HotSearchEntityList.class);
	}

	public void getCollectionList(String key, int currentPage, ResponseResultHandler<CollectionEntityList> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/menu/menu/16/user/share/list");
		wraper.addParam("key", key);
		// criteria is fixed to "collection", so this lists only collected entries;
		// getShareCollectionList takes criteria from the caller instead.
		wraper.addParam("criteria", "collection");
		wraper.addParam("currentPage", currentPage + "");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, CollectionEntityList.class);
	}

	/**
	 * 设备列表
	 * 
	 * @param token
	 * @param handler
	 */
	public void getDeviceList(String token, ResponseResultHandler<DeviceEntityList> handler) {
		// Lists the devices of the user identified by the token passed in.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/device/list");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, DeviceEntityList.class);
	}
	
	public void sendFamilyMessage(String userId,String name,ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/message");
		// The link is a param value, not the request URL, so it is mapped through Switcher.host
		// here to get the same host as the requests.
		wraper.addParam("messageurl", Switcher.host("https://service.smarthome.example/calretec/user/family/createEgFamilyUser"));
		// name goes in front of the fixed invite text; sendInvite passes the family id here.
		wraper.addParam("message", name+"邀请您加入家庭");
		wraper.addParam("type", "40000");
		wraper.addParam("messagetype", "1");
		// Concatenation turns userName into text, so a null name is sent as "null".
		wraper.addParam("ext", SharedVariable.userName+"");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.addParam("receiver", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 验证手机号和验证码.
	 * 
	 * @param code
	 * @param handler
	 */
	public void checkRegisterCode(String phone, String code, String topic, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/register/checkcode");
		wraper.addParam("key", "1");
		wraper.addParam("phone", phone);
		// pictureCode is topic and code joined, e.g. topic "t1" and code "1234" send "t11234";
		// topic is also sent on its own below.
		wraper.addParam("pictureCode", topic + code);
		wraper.addParam("topic", topic);
		LogUtil.debug("key,1,phone" + phone + ",pictureCode," + topic + code + ",topic" + topic);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 设备分享列表
	 * 
	 * @param deviceId
	 * @param handler
	 */
	public void getDeviceShareList(String deviceId, ResponseResultHandler<DeviceShareEntityWrapper> handler) {
		// Lists the users a device is shared with, using the current login's token.
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/device/user/list/query");
		wraper.addParam("key", "1");
		wraper.addParam("deviceId", deviceId);
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, DeviceShareEntityWrapper.class);
	}

	/**
	 * 
	 * @param did 设备did
	 * @param comment 设备名称
	 * @param handler
	 */
	public void updateDeviceName(String did, String comment, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/device/comment/update");
		wraper.addParam("key", "1");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.addParam("did", did);
		// comment is sent under the name name, as the device's new display name.
		wraper.addParam("name", comment);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 重置密码验证验证码.
	 * 
	 * @param phone
	 * @param code
	 * @param topic
	 * @param handler
	 */
	public void checkResetPasswordCode(String phone, String code, String topic, ResponseResultHandler<ResponseResult> handler) {
		if (debugEnabled) {
			LogUtil.debug("HttpUtil", "http  obtainRePasswordCode");
		}
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/resetpassword/checkcode");
		wraper.addParam("key", "1");
		wraper.addParam("phone", phone);
		// Joins topic and code the same way as checkRegisterCode, but topic is not sent as its own
		// field here.
		wraper.addParam("pictureCode", topic + code);
		LogUtil.debug("key,1,phone" + phone + ",pictureCode," + topic + code + ",topic" + topic);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 获取设备二维码
	 * 
	 * @param did
	 * @param handler
	 */
	public void getDeviceQrCode(String did, ResponseResultHandler<DeviceShareQrCodeEntity> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/code/deviceStringCode");
		wraper.addParam("key", "1");
		wraper.addParam("did", did);
		// uid comes from the logged-in user object, so user must be non-null when this is called.
		wraper.addParam("uid", EJYApplication.getInstance().user.getUid() + "");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, DeviceShareQrCodeEntity.class);
	}

	/**
	 * 验证密码
	 * 
	 * @param userId
	 * @param pwd
	 * @param handler
	 */
	public void validatePassword(String userId, String pwd, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/validatePassword");
		wraper.addParam("key", "1");
		wraper.addParam("password", pwd);
		// Sends the password with the userId, with no token added.
		wraper.addParam("userId", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 修改密码
	 * 
	 * @param token
	 * @param oPwd
	 * @param nPwd
	 * @param handler
	 */
	public void changePassword(String token, String oPwd, String nPwd, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/changepassword");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		// oPwd is sent as password and nPwd as newpassword.
		wraper.addParam("password", oPwd);
		wraper.addParam("newpassword", nPwd);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 生成家庭码.
	 * 
	 * @param egfamilyid
	 * @param handler
	 */
	public void createFamilyCode(String egfamilyid, ResponseResultHandler<NewComerEntity> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/code/createCodeEgFamily");
		wraper.addParam("key", "1");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		// Creates a code for one family, using the current login's token.
		wraper.addParam("egfamilyid", egfamilyid);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, NewComerEntity.class);
	}

	/**
	 * @param username
	 * @param password
	 * @param handler
	 */
	public void loginDsag(String username, String password, ResponseResultHandler<ResponseResult> handler) {
		// Posts to a separate partner host with only username and password, and parses the reply
		// as a plain ResponseResult.
		HttpPostWraper wraper = new HttpPostWraper("https://portal.partner.example/m/Login");
		wraper.addParam("username", username);
		wraper.addParam("password", password);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 注册.
	 */
	public void register(String phone, String password, String checkcode, ResponseResultHandler<ResponseResult> handler) {
		// Uses the application-wide debug flag rather than this class's debugEnabled.
		if (EJYApplication.debugMode) {
			LogUtil.debug("HttpUtil", "http  register");
		}

		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/register");
		wraper.addParam("key", "1");
		// phone is sent as account, the same field name login uses.
		wraper.addParam("account", phone);
		wraper.addParam("password", password);
		wraper.addParam("checkcode", checkcode);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 机器人遥控
	 * 
	 * @param device_id
	 * @param handler 
	 */
	public void getRobotControl(String device_id, ResponseResultHandler<RobotEntity> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/device/control/get");
		wraper.addParam("key", "1");
		// device_id is sent as did, with the current login's token.
		wraper.addParam("did", device_id);
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, RobotEntity.class);
	}

	public void upgradeDevice(String user_id, String device_id, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/sap/device/upgrade");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		// user_id is sent as uid, and the caller's token comes from getLoginUserId().
		wraper.addParam("uid", user_id);
		wraper.addParam("did", device_id);
		// test=test is sent as a fixed field on every call.
		wraper.addParam("test", "test");
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 家庭成员列表
	 * 
	 * @param token
	 * @param egfamilyid
	 * @param userId
	 * @param handler
	 */
	public void getFamilyMembers(String token, String egfamilyid, String userId, ResponseResultHandler<FamilyDetailEntityList> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/family/queryMember");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("egfamilyid", egfamilyid);
		// userId is sent under the name uid, next to the family id and token passed in.
		wraper.addParam("uid", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, FamilyDetailEntityList.class);
	}

	/**
	 * @param userId
	 * @param handler
	 */
	public void pushDeviceUp(String userId, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/push/device/up");
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.addParam("key", "1");
		// userId is sent under the name did.
		wraper.addParam("did", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * 权限管理
	 * 
	 * @param token
	 * @param egfamilyid
	 * @param userId
	 * @param handler 
	 */
	public void getPrivilegeList(String token, String egfamilyid, String userId, ResponseResultHandler<PrivilegeManagementEntityList> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/familyDevice/list");
		wraper.addParam("key", "1");
		wraper.addParam("token", token);
		wraper.addParam("egfamilyid", egfamilyid);
		// Lists the devices of one family member, chosen by egfamilyid and userId.
		wraper.addParam("userId", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, PrivilegeManagementEntityList.class);
	}

	/**
	 * 验证手机号码
	 * 
	 * @param phone
	 * @param handler
	 */
	public void checkThirdCode(String phone, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/third/checkcodeThird");
		wraper.addParam("key", "1");
		// Sends only the phone with key=1; no token is added.
		wraper.addParam("phone", phone);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/***
	 * 绑定设备
	 * 
	 * @param userId
	 * @param deviceId
	 * @param comment
	 * @param handler 
	 */
	public void bindDeviceWithComment(String userId, String deviceId, String comment, ResponseResultHandler<ResponseResult> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/device/bindr");
		// Three parameters are sent here: the caller's userId as userId, deviceId as deviceId, and
		// comment as comment. The token is the value from getLoginUserId().
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.addParam("userId", userId);
		wraper.addParam("deviceId", deviceId);
		wraper.addParam("comment", comment);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, ResponseResult.class);
	}

	/**
	 * @param userId
	 * @param handler
	 */
	public void getPlugInfo(String userId, ResponseResultHandler<PlugEntity> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/iotppm/h5/selectCurrentPlugin");
		// userId is sent as uuid, and no token or key is added to this request.
		wraper.addParam("uuid", userId);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, PlugEntity.class);
	}

	/**
	 * 设备进化
	 * @param brand
	 * @param type
	 * @param model
	 * @param handler
	 */
	public void getDeviceVersion(String brand, String type, String model, ResponseResultHandler<DeviceUpdateVersionEntityWrapper> handler) {
		HttpPostWraper wraper = new HttpPostWraper("https://service.smarthome.example/calretec/user/device/version/get");
		// The value returned by getLoginUserId() is sent as token, the same pattern used by every
		// method here that takes no token argument.
		wraper.addParam("token", EJYApplication.getInstance().getLoginUserId());
		wraper.addParam("key", "1");
		// brand, type and model are passed through unchanged as form fields to look up the device
		// version.
		wraper.addParam("brand", brand);
		wraper.addParam("type", type);
		wraper.addParam("model", model);
		wraper.buildEntity();
		httpUtil.doPost(wraper, handler, DeviceUpdateVersionEntityWrapper.class);
	}

}
