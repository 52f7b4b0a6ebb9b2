/*
 * Logs a user in over HTTP, either with a nickname and password or with a Facebook access token,
 * and hands the result to a UserListener. A login method fills in the mode, the credentials and
 * the request, then calls execute(). doInBackground adds Basic auth, reads the body into response
 * and sets success on HTTP 200. onPostExecute then sets the application's user mode. It either
 * asks the listener to register the token or parses a User from JSON. AsyncTask runs an instance
 * only once, so each instance serves a single login call.
 */
package com.veldevik.lib.provider;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevik.lib.MLApplication;
import com.veldevik.lib.listener.UserListener;
import com.veldevik.lib.user.User;
import com.veldevik.lib.utils.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Raw AsyncTask, so params and result are Object; onPostExecute ignores the result and reads the
 * fields instead.
 */
public class UserDataProvider extends AsyncTask {

    /**
     * Body text; it stays null if the request threw, which onPostExecute treats as failure.
     */
    String response;
    HttpGet httpGet;
    UserListener listener;
    /**
     * True only when the request completed with status 200; parsing in onPostExecute can still
     * clear it.
     */
    boolean success = false;

    /**
     * Mode picks both the application user mode and whether an empty body means "needs
     * registration".
     */
    enum LOGIN_MODE {MODE_STANDARD, MODE_FB};
    private LOGIN_MODE mode = LOGIN_MODE.MODE_STANDARD;

    private String login;
    private String pass;
    private String token;
    private String basePath = "";
    private String apiPath = "";
    private String fbid;

    public UserDataProvider(String path, UserListener listener) {
        this.basePath = path;
        this.listener = listener;
    }

    /**
     * Same as loginUser(token), but keeps fbid so the parsed User gets that Facebook id.
     */
    public void loginUserWithId(String token, String fbid){
        mode = LOGIN_MODE.MODE_FB;
        this.apiPath = "/user/loginAccountWithFacebook";
        this.token = token;
        this.fbid = fbid;

        String uri = this.basePath + apiPath + "?access_token="+this.token;

        httpGet = new HttpGet(uri);
        execute();
    }

    public void loginUser(String user, String pass){
        mode = LOGIN_MODE.MODE_STANDARD;
        this.apiPath = "/user/loginAccount";
        login = user;
        // The password is sent as its SHA-1 hash; only the nickname goes through Uri.encode.
        this.pass = Tools.stringToSha1(pass);

        String uri = this.basePath + apiPath + "?nickname=" + Uri.encode(login) + "&password=" + this.pass;

        httpGet = new HttpGet(uri);
        execute();
    }

    /**
     * fbid stays null here, so the parsed user's Facebook id is left as returned.
     */
    public void loginUser(String token){
        mode = LOGIN_MODE.MODE_FB;
        this.apiPath = "/user/loginAccountWithFacebook";
        this.token = token;

        String uri = this.basePath + apiPath + "?access_token="+this.token;

        httpGet = new HttpGet(uri);
        execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        BufferedReader reader =  null;

        HttpContext localContext = new BasicHttpContext();

        String base64EncodedCredentials = "";
        String user = "<API_USER>";
        String pass = "<API_PASSWORD>";

        String credentials = user + ":" + pass;
        // NO_WRAP keeps the Base64 text on one line, so the header value holds no line break.
        base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        httpGet.addHeader("Authorization", "Basic " + base64EncodedCredentials);
        httpGet.setHeader("Accept", "application/json");

        try {
            response = httpclient.execute(httpGet, localContext);
            HttpEntity entity = response.getEntity();
            StringBuilder sb = new StringBuilder();

            if (entity != null) {

                InputStream instream = entity.getContent();
                reader = new BufferedReader(new InputStreamReader(instream));

                String line;
                // Lines are joined without separators, so the body loses its line breaks.
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }

            }
            if (reader != null) {
                reader.close();
            }

            this.response = sb.toString();
            // The status is checked after the body is read, so a non-200 body is still stored in
            // response.
            success = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

        } catch (Exception e) {
            success = false;
            return e.getLocalizedMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Set before the outcome is known, so it changes even when the login fails.
        if(mode == LOGIN_MODE.MODE_FB)
            MLApplication.userMode = MLApplication.USER_MODE.USER_FB;
        else
            MLApplication.userMode = MLApplication.USER_MODE.USER_REGULAR;

        // Only a Facebook login with status 200 and an empty body asks for registration. A
        // standard login with an empty body falls into the else branch and fails.
        if((mode == LOGIN_MODE.MODE_FB) && (response != null) && (response.equals(""))&&(success)){
            listener.userNeedRegistration(token);
        }else{

            // A literal "null" body counts as no user.
            if((response == null) || (response.equals("null")) || (response.isEmpty()))
                success = false;

            User nUser = null;

            try {
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                        .create();
                // If parsing or formatBDate throws, the catch marks the login failed, and nUser
                // may still be passed on.
                nUser = gson.fromJson(this.response, User.class);
                nUser.formatBDate();
            }catch(Exception e){
                e.printStackTrace();
                success = false;
            }

            if((nUser != null) && (fbid != null) && (fbid.length()>0)&&(fbid != nUser.getFacebookId())) {
                nUser.setFacebookId(fbid);
            }

            listener.userLogged(success, nUser);

        }

    }
}
