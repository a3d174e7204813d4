/*
 * Splash screen that plays a start animation while trying to log the user in automatically, and
 * moves on to HomeActivity only once both have finished. The animation listener sets
 * animationEnded and each login outcome sets loginFinished, and each then calls enterHomeIfReady,
 * so whichever finishes second opens the home screen and finishes this activity. Automatic login
 * tries a stored account with password and topic first, then a stored QQ, Sina or WeChat user in
 * that order. No network or no stored credentials counts as an immediate finish, and a successful
 * login stores the User on EJYApplication and reaches loginFinished through a Handler message.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calretec.action.DB.Cache;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.QQUser;
import com.calretec.action.entity.SinaUser;
import com.calretec.action.entity.User;
import com.calretec.action.entity.WXUser;
import com.calretec.action.json.LoginResponse;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.json.ThridLoginResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.ToastUtil;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StartActivity extends BaseActivity {

    /**
     * Set only by the animation end callback; together with loginFinished it gates
     * enterHomeIfReady.
     */
    public boolean animationEnded = false;

    public boolean loginFinished = false;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity
     * and runs the success step on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 4128 is sent only by the two login result handlers after a successful login; any
            // other message is ignored.
            switch (msg.what) {
                // 登录成功
                case 4128:
                    LoginResult.getInstance(EJYApplication.getInstance()).autoLogin();
                    loginFinished = true;
                    enterHomeIfReady();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The phone extra, when non-empty, replaces the stored account as the username in autoLogin,
     * while the password still comes from LoginResult.
     */
    public static void launch(Context context, String phone) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    private class AnimationImpl implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            welcomeImage.setBackgroundResource(R.mipmap.start_bg1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // If login is still pending, enterHomeIfReady does nothing here and the later login
            // outcome opens home instead.
            animationEnded = true;
            enterHomeIfReady();
        }
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        String username = "";
        // A missing extra yields null and an empty one yields ""; TextUtils.isEmpty treats both as
        // absent and falls back to the stored account.
        if (TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            username = LoginResult.getInstance(this).getAccount();
        } else {
            username = getIntent().getStringExtra("phone");
        }
        String password = LoginResult.getInstance(this).getPassword();
        String topic = LoginResult.getInstance(this).getTopic();
        WXUser wxUser = AppPreferences.getInstance().getObject(WXUser.class);
        SinaUser sinaUser = AppPreferences.getInstance().getObject(SinaUser.class);
        QQUser qqUser = AppPreferences.getInstance().getObject(QQUser.class);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setTimeOut(timeOut);
        // Without network no request is made: a toast is shown and login counts as finished, so
        // the splash still proceeds to home once the animation ends.
        if (NetUtil.isNetworkAvailable()) {
            // Password login needs all three of username, password and topic; if any is empty the
            // code falls through to the third-party users, even when a phone extra was given.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(topic)) {
                httpService.login(username, password, Cache.getLocation(getApplicationContext()), topic,
                        "1", AppUtil.getVersionName(this), loginResultHandler);
                // thirdType records the chosen path: "1" for password login, and for each
                // third-party user the same value passed as its platform argument to thirdLogin.
                SPUtil.putValue("thirdType", "1");
            } else {
                if (qqUser != null) {
                    httpService.thirdLogin(qqUser.gender, qqUser.userId, "1", qqUser.userId, qqUser.expiresIn,
                            qqUser.nickname, qqUser.token, "3", qqUser.icon, "3", thirdLoginResultHandler);
                    // thirdLoginResultHandler reads this prefixed id and passes it to loginDsag,
                    // so each third-party branch sets it alongside its request.
                    thirdPartyId = "qq_" + qqUser.userId;
                    SPUtil.putValue("thirdType", "3");
                } else if (sinaUser != null) {
                    httpService.thirdLogin(sinaUser.getUserGender(), sinaUser.getUserId(), "1", sinaUser.getUserId(), sinaUser
                            .getExpiresIn(), sinaUser.getUserName(), sinaUser.getToken(), "3", sinaUser.getUserIcon(), "4",
                            thirdLoginResultHandler);
                    thirdPartyId = "sina_" + sinaUser.getUserId();
                    SPUtil.putValue("thirdType", "4");
                } else if (wxUser != null) {
                    httpService.thirdLogin(wxUser.gender, wxUser.unionId, "1", wxUser.openId, wxUser.expiresIn, wxUser.nickname,
                            wxUser.token, "3", wxUser.icon, "2", thirdLoginResultHandler);
                    thirdPartyId = "wx_" + wxUser.openId;
                    SPUtil.putValue("thirdType", "2");
                } else {
                    // No usable stored credentials of any kind: login is considered finished
                    // without a user, and home opens once the animation ends.
                    loginFinished = true;
                    enterHomeIfReady();
                }

            }
        } else {
            ToastUtil.showToast("请检查网络连接！！！");
            loginFinished = true;
            enterHomeIfReady();
        }
    }

    HttpUtil.ResponseResultHandler<LoginResponse> loginResultHandler = new HttpUtil.ResponseResultHandler<LoginResponse>() {
        @Override
        public void onResult(boolean isSuccess, LoginResponse response) {
            // A null response is treated like a failed login, so the splash does not wait on
            // loginFinished that would never be set.
            if (response == null) {
                ToastUtil.showToast("自动登录失败,请稍后再试");
                loginFinished = true;
                enterHomeIfReady();
                return;
            }
            // Only result code 1 is success; any other code, for example 0, finishes login without
            // setting a user and goes straight to enterHomeIfReady.
            switch (Integer.parseInt(response.getResultCode())) {
                case 1:
                    EJYApplication.getInstance().initialized = false;
                    LogUtil.debug("HttpUtil", "------商城示例账号登录开始");
                    // This loginDsag call is fire-and-forget: its callback only logs, so
                    // navigation does not wait for it.
                    new HttpService(StartActivity.this).loginDsag(LoginResult.getInstance(StartActivity.this).getAccount(),
                            LoginResult.getInstance(StartActivity.this).getPassword(), new HttpUtil.ResponseResultHandler<ResponseResult>() {
                                @Override
                                public void onResult(boolean b, ResponseResult responseResult) {
                                    LogUtil.debug("HttpUtil", "------商城示例账号登录结束");
                                }
                            });

                    User user = response.getUser();
                    EJYApplication.getInstance().setUser(user);
                    EJYApplication.getInstance().loggedIn = true;
                    // loginFinished is not set here but in the Handler after LoginResult.autoLogin
                    // runs, so home opens only after that step.
                    handler.sendEmptyMessage(4128);
                    break;
                default:
                    loginFinished = true;
                    enterHomeIfReady();
                    break;
            }
        }
    };

    /**
     * Each timeout setter ignores the value passed to it and applies a fixed 5000 ms to one of the
     * HttpClient connection parameters.
     */
    HttpUtil.TimeOut timeOut = new HttpUtil.TimeOut() {
        @Override
        public void setConnectTimeout(HttpParams params, int timeoutConnection) {
            ConnManagerParams.setTimeout(params, 5000L);
        }

        @Override
        public void setSocketTimeout(HttpParams params, int timeoutConnection) {
            HttpConnectionParams.setConnectionTimeout(params, 5000);
        }

        @Override
        public void setPoolTimeout(HttpParams params, int timeoutConnection) {
            HttpConnectionParams.setSoTimeout(params, 5000);
        }
    };
    private String thirdPartyId;
    /**
     * Follows the same outcome rules as loginResultHandler, except that success sets initialized
     * to true and the follow-up loginDsag uses thirdPartyId with an empty password.
     */
    public HttpUtil.ResponseResultHandler<ThridLoginResult> thirdLoginResultHandler = new HttpUtil.ResponseResultHandler<ThridLoginResult>() {
        @Override
        public void onResult(boolean b, ThridLoginResult thridLoginResult) {
            if (thridLoginResult == null) {
                ToastUtil.showToast("自动登录失败,请稍后再试");
                loginFinished = true;
                enterHomeIfReady();
                return;
            }
            switch (Integer.parseInt(thridLoginResult.getResultCode())) {
                case 1:
                    EJYApplication.getInstance().initialized = true;
                    LogUtil.debug("HttpUtil", "------商城第三方登录开始");
                    new HttpService(StartActivity.this).loginDsag(thirdPartyId, "", new HttpUtil.ResponseResultHandler<ResponseResult>() {
                        @Override
                        public void onResult(boolean b, ResponseResult responseResult) {
                            LogUtil.debug("HttpUtil", "------商城第三方登录结束");
                        }
                    });
                    User user = thridLoginResult.getUser();
                    EJYApplication.getInstance().setUser(user);
                    EJYApplication.getInstance().loggedIn = true;
                    handler.sendEmptyMessage(4128);
                    break;
                default:
                    loginFinished = true;
                    enterHomeIfReady();
                    break;
            }
        }
    };

    Animation splashAnimation;
    private HttpService httpService;


    /**
     * Both flags are required. If the animation has ended but login is pending, this returns
     * silently, and the second of the two events to complete is the one that calls
     * HomeActivity.start and finish.
     */
    private void enterHomeIfReady() {
        if (animationEnded && loginFinished) {
            HomeActivity.start(StartActivity.this);
            finish();
        }
    }

    private ImageView welcomeImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        // httpService must exist before autoLogin, which sends its requests through it; the login
        // request goes out before the animation starts.
        httpService = new HttpService(this);
        onPostCreate();

        welcomeImage = (ImageView) findViewById(R.id.welcome_img);
        autoLogin();
        startSplashAnimation();
    }

    @Override
    protected void onFirstResume() {
    }


    protected void startSplashAnimation() {
        splashAnimation = AnimationUtils.loadAnimation(this, R.anim.start_anim);
        welcomeImage.startAnimation(splashAnimation);
        // The listener is attached right after startAnimation; onAnimationStart swaps the welcome
        // image's background to start_bg1.
        splashAnimation.setAnimationListener(new AnimationImpl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT the screen finishes at once and
        // is never added to the activities list.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //将所有的Activity集中管理,退出程序结束所有的Activity
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
