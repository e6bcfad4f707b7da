// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.EMContact.
package com.easemob.chat;

public class EMContact {
}
