/*
 * Resolves a transaction code to a method name for an interface descriptor. It reuses one
 * registered source per descriptor and creates a reflection-backed table the first time a
 * descriptor is seen.
 */
package aidl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionLookup {
    private static List<TransactionSource> sourceList = new CopyOnWriteArrayList<>();
    private static Map<String, String> nameCache = new ConcurrentHashMap<>();
    private static List<String> knownDescriptors = new ArrayList<>(Arrays.asList(
            "android.app.IActivityManager",
            "android.content.pm.IPackageManager",
            "android.view.IWindowManager"));

    public static String resolve(String descriptor, int code) {
        if (nameCache.containsKey(descriptor)) {
            return nameCache.get(descriptor);
        }
        // The first source whose descriptor matches gives the answer, even when it returns null
        // for the code.
        for (TransactionSource source : sourceList) {
            if (TextUtils.equals(source.getDescriptor(), descriptor)) {
                return source.getMethodName(code);
            }
        }
        StubTransactionTable table = new StubTransactionTable(descriptor);
        // The table is registered so later calls for this descriptor reuse it instead of
        // reflecting again.
        sourceList.add(table);
        return table.getMethodName(code);
    }
}
