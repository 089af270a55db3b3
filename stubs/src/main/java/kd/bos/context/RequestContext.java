// Stand-in for the platform's RequestContext: the tenant, user and language of the current thread's request.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * 请求上下文，每个线程一个。
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private String tenantId = "tenant";
    private String userId = "user";
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
