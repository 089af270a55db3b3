// Stand-in for the platform's TypesContainer: loads a class by its name.
package kd.bos.dataentity;

/**
 * 类型容器。
 */
public class TypesContainer {

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }
}
