// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMImageMessageBody.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {

    public EMImageMessageBody(File imageFile) {
        super(imageFile);
    }
}
