// Stand-in for the threadpool4j library (cn.aofeng.threadpool4j, not on Maven Central):
// only the member the project uses.
package cn.aofeng.threadpool4j;

public class ThreadPoolConfig {
    /** Core size of the pool that ThreadPoolManager.init() builds. */
    public static int CorePoolSize_1 = 1;
}
