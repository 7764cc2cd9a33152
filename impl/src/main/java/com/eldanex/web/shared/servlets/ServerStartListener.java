/*
 * Ties the server's lifetime to the servlet container's: when the context starts, the shared
 * server service is logged in, and when the context is destroyed, the same singleton is logged
 * out. A failed login is logged and rethrown as an IllegalStateException, so startup fails with
 * it, whereas a failed logout is only logged.
 */
package com.eldanex.web.shared.servlets;

import com.eldanex.base.service.LogService;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.logging.Level;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the server services when the webapp starts and shuts them down when it stops.
 */
public class ServerStartListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            EldanexServerService.login();
        } catch (Exception exp) {
            LogService.log("EXPN.server login failed:" + exp.getMessage(), Level.SEVERE);
            throw new IllegalStateException("Eldanex server failed to start", exp);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        try {
            // Logout errors are logged and then dropped, so context shutdown carries on past them.
            EldanexServerService.getInstance().logout();
        } catch (Exception exp) {
            LogService.log("EXPN.server logout failed:" + exp.getMessage(), Level.SEVERE);
        }
    }
}
