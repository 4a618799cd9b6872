/*
 * Contract for parsers that are fed log lines and report which lines they claimed.
 */
package app.anr;

public interface LineFilter {

    /**
     * 返回true,表示当前过滤器消费该行文本
     */
    boolean consume(String line);
}
