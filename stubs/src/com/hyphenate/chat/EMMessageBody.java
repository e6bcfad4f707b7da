// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMMessageBody.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
