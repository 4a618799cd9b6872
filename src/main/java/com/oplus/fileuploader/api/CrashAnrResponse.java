package com.oplus.fileuploader.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the upload check: the files the server wants, when status is 1.
 */
public class CrashAnrResponse {
    public int code;
    public String message;
    public JalmeNixCheckInfo data;

    /**
     * A reply that leaves out the list wants none of the files.
     */
    public void validate() {
        // Without data there is nothing to fill; a missing list becomes empty so callers can
        // iterate without a null check.
        if (data != null && data.fileIdList == null) {
            data.fileIdList = new ArrayList<>();
        }
    }

    public static class JalmeNixCheckInfo {
        public int status;
        public String message;
        public List<String> fileIdList;
    }
}
