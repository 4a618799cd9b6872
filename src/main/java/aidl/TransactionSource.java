/*
 * Maps transaction codes to method names for one interface descriptor.
 */
package aidl;

public interface TransactionSource {
    String getMethodName(int transaction);
    String getDescriptor();
}
