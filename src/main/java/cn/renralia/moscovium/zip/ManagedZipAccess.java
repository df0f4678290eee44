package cn.renralia.moscovium.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * ZIP 访问管理接口。
 * <p>
 * 实现此接口的访问对象可由统一的 ZIP 清理调度器跟踪，并在空闲时关闭 ZIP 文件句柄。
 */
public interface ManagedZipAccess {

    /**
     * 打开某个条目的输入流。
     * <p>
     * 实现方应保证在需要时重新打开 ZIP，并在流关闭后安全管理引用计数。
     *
     * @param entryPath 条目路径
     * @return 条目输入流
     * @throws IOException 打开失败时抛出
     */
    InputStream moscovium$openEntryStream(String entryPath) throws IOException;

    /**
     * 某个由本类打开并跟踪的流已关闭时调用。
     *
     * @param zipFile 流所属的 ZipFile
     */
    void moscovium$onStreamClosed(ZipFile zipFile);

    /**
     * 尝试关闭当前已打开的 ZIP（若空闲）。
     *
     * @param idleThresholdNanos 空闲阈值（纳秒）
     * @param forceWhenZeroActive 为 true 且无活动流时，忽略阈值直接尝试关闭
     * @return 是否成功关闭了 ZIP
     */
    boolean moscovium$trimIfIdle(long idleThresholdNanos, boolean forceWhenZeroActive);

    /**
     * @return 当前句柄中是否已有打开的 ZIP
     */
    boolean moscovium$hasOpenZip();
}
