/*
 * Receives the list of EapTaskInfo results and is a required argument to SyneLixProvider.start.
 */
package app.synelix;

import java.util.List;

public interface EapResultCallback {
    public void onResult(List<EapTaskInfo> taskinfos);
}
