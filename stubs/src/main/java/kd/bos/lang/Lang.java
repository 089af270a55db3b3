// Stand-in for the platform's Lang: the languages a request can use.
package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * 语言。
 */
public enum Lang {
    zh_CN, en_US;

    /**
     * The current request's language, Chinese when none is set.
     */
    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
