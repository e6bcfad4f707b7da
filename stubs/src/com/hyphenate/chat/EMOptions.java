// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMOptions.
// There is no chat server here, so the options are only kept.
package com.hyphenate.chat;

public class EMOptions {

    public boolean acceptInvitationAlways = true;
    public boolean autoLogin = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
