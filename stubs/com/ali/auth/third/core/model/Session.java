// Stand-in for the Taobao login SDK's session (a sign-in service, not served here).
package com.ali.auth.third.core.model;

public class Session {
    public String openId;
    public String avatarUrl;
    public String nick;
    public String userid;
    public String topAccessToken;
    public String topAuthCode;
}
