/*
 * Servlet that streams a private-cloud access file as a download. The file parameter is Base64
 * text encrypted with a key made by joining IEnc.SK2, SK4 and SK3. After decryption it becomes a
 * map whose account and device ids select the file through the private-cloud service. GET and POST
 * behave the same, and any failure surfaces as a ServletException.
 */
package com.eldanex.web.shared.servlets;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.web.shared.service.EldanexServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileSvt extends HttpServlet {

    private static void sendFile(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {

        try {
            // A missing fileType throws a NullPointerException that is rethrown as a
            // ServletException. Any type other than PCFILE writes nothing.
            String fileType = servRequest.getParameter("fileType");
            if (fileType.equalsIgnoreCase("PCFILE")) {
                String encFile = servRequest.getParameter("file");
                String decFile =
                        EncryptionService.deCrypt(
                        new Base64().decode(encFile.toCharArray()),
                        IEnc.SK2 + IEnc.SK4 + IEnc.SK3);
                // ',' and '=' are passed as the entry and key-value separators.
                Map fileInfo = Collections.paramsToMap(decFile, ",", "=");
                File listFile =
                        EldanexServerService.getInstance().getCoreService().getPrivateCloudService().createAccessFile(
                        (String) fileInfo.get(IUser.ACCOUNTID),
                        (String) fileInfo.get(IUser.DEVICEID));

                // Headers are set before the body is streamed, since the first bytes written
                // commit the response.
                servResponse.setHeader(IFile.FILENAME, listFile.getName());
                servResponse.setHeader("Content-disposition",
                        "attachment; filename=" + listFile.getName());
                servResponse.setContentType("application/octet-stream");

                // try-with-resources closes the file stream even when copying fails; the servlet
                // output stream is left to the container.
                try (FileInputStream inStream = new FileInputStream(listFile)) {
                    IOService.writeStreamToStream(inStream, servResponse.getOutputStream());
                }
            }
        } catch (Exception exp) {
            throw new ServletException(exp);
        }
    }

    @Override
    protected void doGet(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        sendFile(servRequest, servResponse);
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
        sendFile(servRequest, servResponse);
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
