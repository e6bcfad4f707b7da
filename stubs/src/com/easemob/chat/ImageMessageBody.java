// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.ImageMessageBody.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {

    private final String fileName;

    public ImageMessageBody(File file) {
        fileName = file.getName();
    }

    public String getFileName() {
        return fileName;
    }
}
