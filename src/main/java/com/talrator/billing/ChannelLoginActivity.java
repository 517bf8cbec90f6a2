/*
 * Runs a blocking login screen that signs the player in through the Xiaomi game SDK, checks the
 * account's real-name status with a validation server, and then starts the game activity named in
 * Settings. onCreate wires up the views and calls doLoginAndRealNameCheck, either directly or
 * after a no-network dialog. A successful SDK login passes uid, session and app id to
 * validateLogin, which runs LoginValidationTask on a TaskRunner background thread and hands the
 * LoginValidationResult back on the main thread. An ADULT or UNDERAGE result stores anti-addiction
 * user data and schedules delayedJump; any other validation outcome shows the failure view, from
 * which the player can retry or enter guest mode. The flags launched, jumping and canceled are
 * shared between these callbacks and the pause/resume lifecycle.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.common.Log;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ChannelLoginActivity extends Activity
{
   /**
    * Shown and hidden together with btnRetry and txtGuestExplanation by setFailureView, so these
    * three views appear only after a failed login or validation.
    */
   Button btnGuest;
   Button btnRetry;
   TextView status;
   Animation anim;
   TextView txtGuestExplanation;

   /**
    * Invoked on the main thread, because TaskRunner posts to the main looper; validateLogin routes
    * both success and failure through this single method.
    */
   public interface LoginValidationCallback {
      void onResult(LoginValidationResult result);
   }

   // 参数类
   public static class LoginValidationParams {
      /**
       * Immutable holder for the three values sent in the validation request body.
       */
      private final String appId;
      private final String sessionId;
      private final String uId;

      public LoginValidationParams(String appId, String sessionId, String uId) {
         this.appId = appId;
         this.sessionId = sessionId;
         this.uId = uId;
      }

      public String getAppId() {
         return appId;
      }

      public String getSessionId() {
         return sessionId;
      }

      public String getuId() {
         return uId;
      }

      @Override
      public String toString() {
         return "LoginValidationParams{" +
                 "appId='" + appId + '\'' +
                 ", sessionId='" + sessionId + '\'' +
                 ", uId='" + uId + '\'' +
                 '}';
      }
   }

   /**
    * Outcome of one validation. Every path shown uses -1 for a field it could not fill, and the
    * activity replaces an age of 0 or less with 18.
    */
   public static class LoginValidationResult {
      private final int errorCode;
      private final int resultCode;
      private final String errMsg;
      private final int age;

      public LoginValidationResult(int errorCode, int resultCode, String errMsg, int age) {
         this.errorCode = errorCode;
         this.resultCode = resultCode;
         this.errMsg = errMsg;
         this.age = age;
      }

      public int getErrorCode() {
         return errorCode;
      }

      public int getResultCode() {
         return resultCode;
      }

      public String getErrMsg() {
         return errMsg;
      }

      public int getAge() {
         return age;
      }

      @Override
      public String toString() {
         return "LoginValidationResult{" +
                 "errorCode=" + errorCode +
                 ", resultCode=" + resultCode +
                 ", errMsg='" + errMsg + '\'' +
                 ", age=" + age +
                 '}';
      }
   }

   public static class TaskRunner {
      // One thread at most, ended once idle for a second, so no runner keeps a thread alive.
      private final Executor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
      private final Handler handler = new Handler(Looper.getMainLooper());

      public interface Callback<R> {
         void onComplete(R result);
         void onFailure(int errorCode, String errMsg);
      }

      /**
       * Runs callable on the background executor, then posts exactly one of onComplete or
       * onFailure to the main thread. Any Exception thrown by callable, including IO and JSON
       * errors, ends up as a failure.
       */
      public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
         executor.execute(() -> {
            try {
               R result = callable.call();
               handler.post(() -> callback.onComplete(result));
            } catch (Exception e) {
               // 处理异常
               Log.i("MySDK_Channel", "Failed to execute async task: " + e.getMessage());
               // The error code and message are fixed at -1 and "darn"; the exception text appears
               // only in the log line above.
               handler.post(() -> callback.onFailure(-1, "darn")); // 失败时传递错误码和消息
            }
         });
      }
   }

   // 任务类
   public static class LoginValidationTask implements Callable<LoginValidationResult> {
      /**
       * Supplies appId, session and uid; the installation id is read separately from Settings when
       * the request is built.
       */
      private final LoginValidationParams params;
      private static final String API_URL = "https://login-validation.example/v1/validate";
      private final Executor executor = Executors.newSingleThreadExecutor();
      private final Handler handler = new Handler(Looper.getMainLooper());

      public LoginValidationTask(LoginValidationParams params) {
         this.params = params;
      }

      @Override
      public LoginValidationResult call() throws Exception {
         URL url = new URL(API_URL);
         HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
         httpsConn.setRequestMethod("POST");
         httpsConn.setRequestProperty("Content-Type", "application/json");
         // Both limits are 3000 ms, so an unreachable or slow server fails after about three
         // seconds and the failure view appears.
         httpsConn.setReadTimeout(3000);
         httpsConn.setConnectTimeout(3000);
         httpsConn.setDoInput(true);
         httpsConn.setDoOutput(true);

         // Opening the output stream starts the request, so every request property must be set
         // before this line.
         DataOutputStream wr = new DataOutputStream(httpsConn.getOutputStream());

         JSONObject jsonParam = new JSONObject();
         jsonParam.put("appId", params.getAppId());
         jsonParam.put("session", params.getSessionId());
         jsonParam.put("uid", params.getuId());
         jsonParam.put("installation_long", Settings.Instance.getInstallationID());
         wr.writeBytes(jsonParam.toString());
         wr.flush();
         wr.close();

         httpsConn.connect();
         // Only an HTTP 200 body is parsed; any other status drops through to the "Unknown result"
         // return at the end.
         if (httpsConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            String strLine;
            BufferedReader br = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
            try {
               StringBuffer strBuffer = new StringBuffer("");
               // readLine strips line breaks, so the lines are joined without separators; this
               // does not affect JSON parsing.
               while ((strLine = br.readLine()) != null) {
                  strBuffer.append(strLine);
               }
               String result = strBuffer.toString();
               JSONObject jsonObject = new JSONObject(result);
               int errorCode = -1;
               String errorMessage = "";
               int resultCode = -1;
               int age = -1;
               // A top-level "error" key wins over "payload". getString throws if "message" is
               // missing, and TaskRunner then reports a failure.
               if (jsonObject.has("error")) {
                  errorCode = jsonObject.getInt("error");
                  errorMessage = jsonObject.getString("message");
                  return new LoginValidationResult(errorCode, resultCode, errorMessage, age);
               } else if (jsonObject.has("payload")) {
                  JSONObject payload = jsonObject.getJSONObject("payload");
                  errorMessage = jsonObject.getString("message");
                  resultCode = payload.getInt("errcode");
                  errorCode = payload.getInt("adult");
                  age = payload.getInt("age");
                  // The locals are passed in swapped order on purpose, so the result's error code
                  // holds payload "errcode" and its result code holds payload "adult". The
                  // activity compares these fields with ErrorCode.SUCCESS and with
                  // ResultCode.ADULT or UNDERAGE respectively.
                  return new LoginValidationResult(resultCode, errorCode, errorMessage, age);
               }
            } finally {
               br.close();
            }
         }
         // Reached for a non-200 status or for a 200 body that has neither "error" nor "payload".
         return new LoginValidationResult(-1, -1, "Unknown result", -1);
      }

   }
   /**
    * Status codes error
    */
   public static class ErrorCode {

      /**
       * Private, so the class serves only as a namespace for the status constants compared with
       * getErrorCode.
       */
      private ErrorCode() {
      }

      /**
       * success
       */
      public static final int SUCCESS = 200;

      /**
       * invalid appId
       */
      public static final int INVALID_APPID = 1515;

      /**
       * invalid uid
       */
      public static final int INVALID_UID = 1516;

      /**
       * invalid session
       */
      public static final int INVALID_SESSION = 1520;

      /**
       * invalid signature
       */
      public static final int INVALID_SIGNATURE = 1525;

      /**
       * parameter mismatch
       */
      public static final int PARAMETER_MISMATCH = 4002;

   }

   /**
    * Constants compared with getResultCode. Only ADULT and UNDERAGE let the player into the game;
    * UNIDENTIFIED, UNAUTHENTICATED and any other value show the failure view.
    */
   public static class ResultCode {

      private ResultCode() {
      }

      /**
       * under age
       */
      public static final int UNDERAGE = 408;
      /**
       * adult
       */
      public static final int ADULT = 407;
      /**
       * not yet verified
       */
      public static final int UNIDENTIFIED = 406;
      /**
       * not verified
       */
      public static final int UNAUTHENTICATED = 409;

   }

   /**
    * Set once a validation starts and cleared only by the Retry button, so a repeated successful
    * login callback does not start a second request.
    */
   private boolean launched = false;
   private boolean hasRestarted = false;
   /**
    * True between onPause and onResume; the delayed jump checks it so the game is not started
    * while this screen is in the background.
    */
   private boolean canceled = false;

   @Override
   protected  void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Log.i("MySDK_Channel", "ChannelLoginActivity onCreate");

      setContentView(R.layout.channel_login_activity);

      status = (TextView)findViewById(R.id.txtRNAStatus);
      txtGuestExplanation = (TextView)findViewById(R.id.txtGuestExplanation);
      txtGuestExplanation.setVisibility(View.GONE);

      btnGuest = (Button)findViewById(R.id.btnGuest);
      btnGuest.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Guest mode skips validation entirely and moves straight on to the game.
            AntiAddictionManager.INSTANCE.get().setGuestMode(true);
            continueToGameActivity();
         }
      });

      btnRetry = (Button)findViewById(R.id.btnRetry);
      btnRetry.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Clearing launched before logging in again is required; otherwise the next successful
            // SDK login would skip validation.
            setFailureView(View.GONE);
            launched = false;
            doLoginAndRealNameCheck();
         }
      });

      anim = new AlphaAnimation(0.7f, 1.0f);
      anim.setDuration(500); //You can manage the blinking time with this parameter
      anim.setStartOffset(20);
      anim.setRepeatMode(Animation.REVERSE);
      anim.setRepeatCount(Animation.INFINITE);

      setFailureView(View.GONE);
      initSDK(this);

      // The dialog cannot be cancelled, and its OK button starts the login whether or not the
      // connection has come back.
      if (!MyPhoneInfo.hasInternetConnection(this))
      {
         final AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage("实名认证需要网络, 请确认您连到网络, 再进行实名认证")
                 .setTitle("网络错误")
                 .setCancelable(false)
                 .setPositiveButton("确定", new DialogInterface.OnClickListener()
                 {
                    public void onClick(DialogInterface dialog, int id)
                    {
                       doLoginAndRealNameCheck();
                    }
                 });
         AlertDialog alert = builder.create();
         alert.show();
      }
      else
         doLoginAndRealNameCheck();
   }

   private void initSDK(final Activity activity){
   }

   /**
    * Set when a jump is scheduled and cleared only after the jump runs; onResume uses it to finish
    * a jump that was skipped while paused.
    */
   private boolean jumping = false;

   /**
    * Waits 5000 ms before starting the game. Example: if the activity is paused at 2 s, canceled
    * is true when the timer fires at 5 s, so the runnable does nothing and jumping stays true; the
    * next onResume sees jumping and starts the game at once.
    */
   private void delayedJump()
   {
      if (!jumping) {
         jumping = true;

         Handler handler = new Handler(getMainLooper());

         handler.postDelayed(new Runnable() {
            public void run() {
               if (!canceled) {
                  continueToGameActivity();
                  jumping = false;
               }
            }
         }, 5000);
      }
   }

   @Override
   public void onBackPressed() {
      //disable back button
   }

   @Override
   protected void onPause() {
      super.onPause();
      canceled = true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      canceled = false;

      // Completes a jump that was scheduled earlier but suppressed because the activity was paused
      // when its timer fired.
      if (jumping)
         continueToGameActivity();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   protected void continueToGameActivity()
   {
      try {
         Intent activity = new Intent();
         // The game activity is loaded by the class name stored in Settings; if the class or
         // activity is missing, the error is only printed and the player stays on this screen.
         activity.setClass(this, Class.forName (Settings.Instance.getGameActivityName()));
         startActivity(activity);
         // Finishes this activity and the activities below it in the task that share its affinity,
         // so back from the game does not return here.
         finishAffinity();
         // Passing 0 for both animations turns off the transition between this screen and the
         // game.
         overridePendingTransition(0, 0);
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      }
   }

   protected void setStatusText(String text)
   {
      status.setText(text);
   }

   protected void setFailureView()
   {
      setFailureView(View.VISIBLE);
   }

   /**
    * The failure message is set even when hiding the views, so any caller that hides them and
    * wants other text must set the status afterwards.
    */
   protected void setFailureView(int visibility)
   {
      status.setText("实名认证失败. 请您确认您输入的信息是否正确. 请确认您连到网络");
      btnGuest.setVisibility(visibility);
      btnRetry.setVisibility(visibility);
      txtGuestExplanation.setVisibility(visibility);
   }

   private void doLoginAndRealNameCheck()
   {
      Log.i("MySDK_Billing", "Launching Xiaomi SDK Login...");

      setFailureView(View.GONE);
      // Must follow setFailureView, which has just overwritten the status with the failure
      // message.
      status.setText("在登录 ..." );

      MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {
         @Override
         public void finishLoginProcess(int code, MiAccountInfo accountInfo)
         {
            Log.i("MySDK_Channel", "Login notification received, dude");

            Log.i("MySDK_Channel", "Login result code: " + code);
            if (accountInfo != null)
               Log.i("MySDK_Channel", "Login data: nikename=" + accountInfo.getNikename() + " uid=" + accountInfo.getUid());

            // A non-zero SDK code counts as a failed login; only code 0 reads accountInfo.
            if (code != 0) {
               runOnUiThread(new Runnable() {
                  public void run() {
                     setFailureView();
                  }
               });
            } else {
               String uid = accountInfo.getUid();
               String sessionId = accountInfo.getSessionId();
               // The app id comes from the SDK's app configuration, not from the login result.
               String appId = MiCommplatform.getInstance().getMiAppInfo().getAppId();

               // One validation per attempt: launched is set here and cleared by Retry.
               if (!launched) {

                  launched = true;
                  validateLogin(appId, sessionId, uid, new LoginValidationCallback() {
                     @Override
                     public void onResult(LoginValidationResult result) {
                        int ecode = result.getErrorCode();
                        int resultCode = result.getResultCode();
                        Log.i("MySDK_Channel", "Xiaomi Login Validation result received: " + result.toString());

                        if (ecode == ErrorCode.SUCCESS){
                           // Example: a reported age of 0 or -1 becomes 18, while 15 stays 15.
                           int age = result.getAge() > 0 ? result.getAge() : 18;
                           if (resultCode == ResultCode.ADULT ) {
                              // 成年用户
                              AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", age).build());
                              delayedJump();
                           }else if(resultCode == ResultCode.UNDERAGE) {
                              // 防沉迷用户
                              AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", age).build());
                              delayedJump();
                           }else{
                              runOnUiThread(new Runnable() {
                                 public void run() {
                                    setFailureView();
                                 }
                              });
                           }
                        }else {
                           runOnUiThread(new Runnable() {
                              public void run() {
                                 setFailureView();
                              }
                           });
                        }
                     }
                  });

               }
            }
         }
      });
   }


   /**
    * Adapts TaskRunner's two-method callback to the single onResult callback, so the login flow
    * handles network errors in the same way as a rejected validation.
    */
   private void validateLogin(String appId,String sessionId,String uId,LoginValidationCallback callback) {
      LoginValidationParams loginValidationParams = new LoginValidationParams(appId,sessionId,uId);
      // A new runner, and with it a new single-thread executor, is created for each validation;
      // its thread ends once the validation is done.
      TaskRunner taskRunner = new TaskRunner();
      taskRunner.executeAsync(new LoginValidationTask(loginValidationParams), new TaskRunner.Callback<LoginValidationResult>() {
         @Override
         public void onComplete(LoginValidationResult result) {
            callback.onResult(result);
         }
         @Override
         public void onFailure(int errorCode, String errMsg) {
            // The incoming code and message are ignored; the fixed error code -1 never equals
            // SUCCESS, so the caller shows the failure view.
            callback.onResult(new LoginValidationResult(-1, -1, "darn", -1));
         }
      });
   }

}
