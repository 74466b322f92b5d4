// Stand-in for the host platform: calls to services of other applications, through a registry of handlers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DispatchServiceHelper {

    /** A service of another application, as registered by whoever drives the host. */
    public interface BizService {
        Object invoke(String methodName, Object[] args);
    }

    /** A call that found no handler. */
    public static final class Call {

        private final String appId;
        private final String serviceName;
        private final String methodName;

        Call(String appId, String serviceName, String methodName) {
            this.appId = appId;
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        public String getServiceName() {
            return serviceName;
        }

        @Override
        public String toString() {
            return appId + "/" + serviceName + "." + methodName;
        }
    }

    private static final Map<String, BizService> HANDLERS = new HashMap<>();
    private static final List<Call> UNHANDLED = new ArrayList<>();

    private DispatchServiceHelper() {
    }

    /** The registered handler's answer; without a handler the call is recorded and the answer is null. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        BizService handler;
        synchronized (HANDLERS) {
            handler = HANDLERS.get(appId + "/" + serviceName);
            if (handler == null) {
                UNHANDLED.add(new Call(appId, serviceName, methodName));
                return null;
            }
        }
        return handler.invoke(methodName, paras);
    }

    /** For whoever drives the host: handles the calls to one service of one application. */
    public static void register(String appId, String serviceName, BizService handler) {
        synchronized (HANDLERS) {
            HANDLERS.put(appId + "/" + serviceName, handler);
        }
    }

    /** For whoever drives the host: the calls that found no handler, in order (modifiable, to clear). */
    public static List<Call> getUnhandledCalls() {
        return UNHANDLED;
    }
}
