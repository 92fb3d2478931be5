// Stand-in for the host platform: a file service holding temporary and permanent files in memory; saving moves a temporary file to a permanent address.
package kd.bos.servicehelper.attachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class AttachmentFieldServiceHelper {

    private static final Map<String, byte[]> TEMP_FILES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Moves the temporary file at tempUrl to the file service and returns its permanent path. */
    public static String saveTempToFileService(String tempUrl, Object attachmentPk, String name) {
        byte[] content = TEMP_FILES.remove(tempUrl);
        if (content == null) {
            throw new KDBizException("临时文件不存在：" + tempUrl);
        }
        String path = "/attachment/" + attachmentPk + "/" + name;
        FILES.put(path, content);
        return path;
    }

    public static void putTempFile(String tempUrl, byte[] content) {
        TEMP_FILES.put(tempUrl, content);
    }

    public static byte[] getFile(String path) {
        return FILES.get(path);
    }
}
