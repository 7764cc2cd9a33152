/*
 * Servlet that either answers a liveness probe or forwards the request to the core HTTP service's
 * get handler. A ping parameter selects the probe; without one, the converted request and wrapped
 * response go to the service. GET and POST share one handler, and failures are rethrown as
 * ServletException.
 */
package com.eldanex.web.shared.servlets;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.impl.ModuleLoader;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSvt extends HttpServlet {

    private static void handleGet(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {

        try {
            HttpRequest request = ModuleLoader.toHttpRequest(servRequest);
            HttpResponse response = new HttpResponse(servResponse);

            // Only the presence of ping matters; its value is never read.
            String get = request.getParameter("ping");
            if (get != null) {
                // Headers are written first because each print below writes and flushes at once.
                response.writeHeaders();
                response.print("Eldanex is On");
                response.print(". " + (new Date()));
                // The reply ends with this node's own device id, giving text of the form "Eldanex
                // is On. <date>. <device id>".
                response.print(". "
                        + EldanexServerService.getInstance().getCoreService().getNetworkService().getSelfDeviceID());
                response.flush();
            } else {
                // The service writes the response itself.
                EldanexServerService.getInstance().getCoreService().getHttpService().get(request, response);
            }
        } catch (Exception exp) {
            throw new ServletException(exp);
        }
    }

    @Override
    protected void doGet(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        handleGet(servRequest, servResponse);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param servRequest servlet request
     * @param servResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        handleGet(servRequest, servResponse);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
