/*
 * Derives an ANR reason from the "Subject: " line. consume stores the text after the prefix as the
 * message and maps it to a short reason by keyword. resolveReason does the same for any given
 * string and falls back to the string itself. Both write the reason field that getReason returns.
 */
package app.anr;

import android.text.TextUtils;

import app.crash.util.CrashLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从 "Subject: " 行获取anr原因和信息
 */
public class AnrFilter implements LineFilter {
    private String reason;
    private String message;
    /**
     * Maps a keyword to a reason label. LinkedHashMap keeps insertion order, so the first listed
     * keyword that matches wins, and the unmodifiable wrapper keeps the table fixed after class
     * initialization.
     */
    private static final Map<String, String> reasonMap;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("App requested", "App requested Timeout");
        map.put("Broadcast of ", "Broadcast Timeout");
        map.put("executing service ", "Executing Service Timeout");
        map.put("Context.startForegroundService()", "Start Foreground Service Timeout");
        map.put("Application does not have a focused window", "Application does not have a focused window");
        map.put("Input dispatching timed out", "Input Dispatching Timeout");
        map.put("ContentProvider not responding", "ContentProvider Timeout");
        map.put("MainThread worked timeout", "MainThread worked timeout");
        reasonMap = Collections.unmodifiableMap(map);
    }

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Subject: ")) {
            message = line.substring("Subject: ".length());
            // An empty subject is still consumed, so no other filter takes the line, but the
            // reason is left as it was.
            if (TextUtils.isEmpty(message)) {
                CrashLog.debug("IFilter", "The anr message is null!");
                return true;
            }
            // This is a prefix match: "Subject: Input dispatching timed out (...)" yields reason
            // "Input Dispatching Timeout". If no key matches, reason stays unchanged.
            for (String reason : reasonMap.keySet()) {
                if (message.startsWith(reason)) {
                    this.reason = reasonMap.get(reason);
                    break;
                }
            }
            CrashLog.debug("IFilter", "reason: " + this.reason + "\n message: " + this.message);
            return true;
        }
        return false;
    }

    /**
     * 根据包含的关键字解析anr原因，无匹配时使用原文
     *
     * @param anrMessage anr信息
     */
    public String resolveReason(String anrMessage) {
        if (TextUtils.isEmpty(anrMessage)) {
            CrashLog.debug("IFilter", "The anr message is null!");
            return null;
        }
        for (String reason : reasonMap.keySet()) {
            // Unlike consume, this matches the keyword anywhere in the text, not only at the
            // start.
            if (anrMessage.contains(reason)) {
                this.reason = reasonMap.get(reason);
                break;
            }
        }
        if (TextUtils.isEmpty(this.reason)) {
            this.reason = anrMessage;
        }
        CrashLog.debug("IFilter", "reason: " + this.reason + "\n message: " + this.message);
        return this.reason;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }
}
