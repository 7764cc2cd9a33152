/*
 * Servlet that hands message requests to the core HTTP service and then marks the sender online.
 * GET and POST share one handler.
 */
package com.eldanex.web.shared.servlets;

import com.eldanex.base.service.IUser;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.impl.ModuleLoader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMessageSvt extends HttpServlet {

    private static void handleMessage(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        try {
            // If fetching the message fails, a ServletException is thrown and the online status is
            // not touched.
            EldanexServerService.getInstance().getCoreService().getHttpService().getMessage(
                    ModuleLoader.toHttpRequest(servRequest),
                    new HttpResponse(servResponse));
        } catch (Exception exp) {
            throw new ServletException(exp);
        }
        try {
            // Each toHttpRequest call builds a fresh request and decrypts the h3 header again; the
            // sender's id and account id come from these merged headers.
            String userid =
                    ModuleLoader.toHttpRequest(servRequest).getHeaders().get(IUser.FROM);
            String accountId =
                    ModuleLoader.toHttpRequest(servRequest).getHeaders().get(IUser.ACCOUNTID);
            // A missing or non-numeric account id throws here, and the status update is skipped
            // silently; the message response has already been written by then.
            EldanexServerService.getInstance().getAccountService().setOnlineStatus(
                    Long.parseLong(accountId),
                    userid,
                    true);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void doGet(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        handleMessage(servRequest, servResponse);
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
        handleMessage(servRequest, servResponse);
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
