// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.MessageBody.
package com.easemob.chat;

public abstract class MessageBody {
}
