/*
 * Builds a map from binder transaction codes to method names once, at construction. It does this
 * by reading, through reflection, the TRANSACTION_ constants of the descriptor's nested Stub
 * class; lookups then only read that map.
 */
package aidl;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StubTransactionTable implements TransactionSource {
    private String descriptor;
    private HashMap<Integer,String> codeToName = new HashMap<>();

    StubTransactionTable(String descriptor) {
        this.descriptor = descriptor;
        loadTransactions();
    }

    private void loadTransactions() {
        try {
            // If no matching Stub class exists, the map stays empty and every lookup returns null.
            Class clazz = Class.forName(descriptor + "$Stub");
            Field[] fields = clazz.getDeclaredFields();

            for (Field field: fields) {
                if (field.getName().startsWith("TRANSACTION_")) {
                    field.setAccessible(true);
                    // The field is static, so the argument is ignored. For example,
                    // TRANSACTION_start holding 5 maps 5 to "start", and a later field with an
                    // equal code replaces the earlier entry.
                    int code = field.getInt(clazz);
                    String name = field.getName()
                            .replaceFirst("TRANSACTION_", "");
                    codeToName.put(code, name);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMethodName(int transaction) {
        if (codeToName.containsKey(transaction)) {
            return codeToName.get(transaction);
        }
        return null;
    }

    @Override
    public String getDescriptor() {
        return descriptor;
    }
}
