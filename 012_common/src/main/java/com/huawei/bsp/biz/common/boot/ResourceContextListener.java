/*
 * When the servlet context starts, loads i18n resource files. With no "resource-apps" init
 * parameter it loads the default set; otherwise it loads every language found for each
 * comma-separated app name.
 */
package com.huawei.bsp.biz.common.boot;

import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.cloudsop.sys.util.i18n.ResourceMgr;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;

public class ResourceContextListener implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        String configApps = sce.getServletContext().getInitParameter("resource-apps");
        if (StringUtils.isBlank(configApps)) {
            ResourceMgr.loadOthersResFiles();
            return;
        }

        // Names are split without trimming, so "a, b" passes " b", with its leading space, to the
        // lookups.
        String[] resApps = configApps.split(",");
        for (String resApp : resApps) {
            String[] allLanguage = FileResourceUtil.getLanguageFromApps(resApp);
            for (String lang : allLanguage) {
                ResourceMgr.loadOthersResFile(resApp, lang);
            }
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
