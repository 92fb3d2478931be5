// Stand-in for the host platform: calls another application's service, looked up in a registry of stand-in services by cloud, app and name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.scmc.im.PoToReceiveBotpService;
import kd.scmc.pm.PmSupColService;
import standin.fi.ap.CheckVerifyResultService;

/**
 * Services are found only in this in-process map filled by register, not dispatched to another
 * application as on the platform. The method called is the first public one with the given name
 * and parameter count; argument types are not matched.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("scmc", "im", "PoToReceiveBotpService", new PoToReceiveBotpService());
        register("scmc", "pm", "PmSupColService", new PmSupColService());
        register("fi", "ap", "CheckVerifyResultService", new CheckVerifyResultService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String name = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new KDBizException("服务不存在：" + name);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException(name + "." + methodName + "：" + e.getMessage());
                }
            }
        }
        throw new KDBizException("服务方法不存在：" + name + "." + methodName);
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static void unregister(String cloudId, String appId, String serviceName) {
        SERVICES.remove(cloudId + "/" + appId + "/" + serviceName);
    }
}
