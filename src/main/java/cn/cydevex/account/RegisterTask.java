/*
 * Builds a registration request from an AccountInfo and, once the server's reply is handled,
 * stores the returned session and account data before reporting the outcome through
 * RegisterCallback. submit assembles the JSON body and creates the HTTP task with this object as
 * its callback. onTaskFinish later reads that task's response, and only a successful reply
 * carrying a positive mid leads to saving. The account singleton is shared state: submit reads its
 * current user id, and onTaskFinish writes the login, the server fields and the preferences into
 * it, in that order.
 */
package cn.cydevex.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask implements HttpTask.HttpTaskCallback{
    public interface RegisterCallback {
        void onRegisterResult(boolean succ,String errMsg);
    }
    AccountInfo info;
    RegisterCallback callback;
    HttpTask task;
    public RegisterTask(AccountInfo accountInfo,RegisterCallback callback){
        info=accountInfo;
        this.callback=callback;
    }
    private boolean hasMid(JSONObject json){
        // optLong returns 0 when mid is missing or not numeric, so an absent mid and a zero mid
        // are both rejected.
        return json.optLong("mid")>0;
    }
    private void saveAccount(){
        AccountManagerImpl.getInstance().saveToPreferences();
    }
    private void saveSession(JSONObject dataJason){
        long mid=dataJason.optLong("mid");
        String pw=dataJason.optString("pw");
        String token=dataJason.optString("token");
        AccountManagerImpl.getInstance().updateLogin(false, mid, pw, token);
    }
    public void submit() {
        JSONObject json=new JSONObject();
        try{
            long mid= AccountManagerImpl.getInstance().getUserId();
            // The id is sent only when it is already positive; a value of 0 leaves mid out of the
            // body.
            if(mid>0) json.put("mid",mid);
            json.put("phone",info.sessionToken);
            json.put("area",info.area);
            json.put("code",info.phone);
            json.put("pw", StringUtils.encode(info.code));
            json.put("name",info.password);

            int category=info.category;
            // Sent only when greater than 0.
            if(category>0)json.put("gender",category);
            int gender=info.gender;
            // Sent unless it is exactly -1, so a value of 0 is still included.
            if(gender!=-1)json.put("birthday",gender);
        }
        catch (JSONException e){
            // The exception is only printed. The task below is still created with the keys that
            // were put before the failure.
            e.printStackTrace();
        }
        task=AccountManagerImpl.getEnvironment().createTask(AccountPath.kRegister.getPath(), json, this);
    }
    @Override
    public void onTaskFinish(HttpTask httpTask) {
        if (httpTask.response.success) {
            JSONObject dataJson = httpTask.response.json;
            if(hasMid(dataJson)){
                // The login is updated first and the server fields after it. saveAccount runs
                // last, so the stored preferences include both.
                saveSession(dataJson);
                AccountManagerImpl.getInstance().updateFromServer(dataJson);
                saveAccount();
                callback.onRegisterResult(true,null);
            }
            else{
                // A successful response without a positive mid is still reported as a failure,
                // with a fixed parse-failure message.
                callback.onRegisterResult(false,"解析数据失败");
            }
        } else {
            callback.onRegisterResult(false,httpTask.response.getErrorMessage());
        }
    }
}
