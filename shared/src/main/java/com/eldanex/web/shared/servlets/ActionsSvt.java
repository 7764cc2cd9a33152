/*
 * Servlet that receives encrypted XML action requests, dispatches them by action code to the
 * account, licence, space and private-cloud services, and returns the result encrypted. The action
 * code comes from header "a" or, failing that, parameter "a". The body is decrypted with a key
 * derived from IEnc.SK2 and parsed into an XMLObject. Codes ca, sc, ciu, ci, u, l, lo, ad and au
 * are handled first; the remaining codes run only after isValidAccount accepts the request, and
 * anything else gets a failure reply. GET and POST share the same handler.
 */
package com.eldanex.web.shared.servlets;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.impl.ModuleLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionsSvt extends HttpServlet {

    /**
     * Set at the start of each request to that client's address, and shared by every request this
     * instance handles.
     */
    public String ipAddress;

    private void handleAction(
            HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        ipAddress = servRequest.getRemoteAddr();
        // toHttpRequest merges decrypted h3 headers with the plain ones, so either source can
        // carry the action header.
        HttpRequest request = ModuleLoader.toHttpRequest(servRequest);
        String response = null;
        String requestContent = null;
        String action = null;
        try {
            action = request.getHeader("a");
            if (action == null || action.isEmpty()) {
                action = request.getParameter("a");
            }

            LogService.log("handle request:" + action, Level.INFO);
            // Stays -1 when Content-Length is missing or not a number, and -1 selects the read
            // without a length.
            int length = -1;
            try {
                length = Integer.parseInt(request.getHeader("Content-Length"));
            } catch (Exception exp) {
            }

            InputStream contentStream = request.getInputStream();
            if (length > 0) {
                // The key is a name-based UUID string derived from IEnc.SK2; the finally block
                // encrypts the reply with the same derivation.
                requestContent = EncryptionService.readEnc(
                        contentStream,
                        UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString(),
                        length);
            } else {
                requestContent = EncryptionService.readEnc(
                        contentStream,
                        UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
            }
            XMLObject xmlObject = new XMLObject(requestContent);

            // If neither the header nor the parameter gave an action, action is null, and this
            // call throws into the outer catch.
            if (action.equalsIgnoreCase("ca")) {
                String userId = xmlObject.getNodeText("/" + IUser.USERID);
                String password = xmlObject.getNodeText("/" + IUser.PASSWORD);
                Map userinfo = xmlObject.getProperties("/userinfo");
                Map accountinfo = xmlObject.getProperties("/accountinfo");
                try {
                    // On success the reply is the new account's licences for a SERVER install; any
                    // failure becomes a failed-request reply carrying the exception message.
                    long accountId = EldanexServerService.getInstance().getAccountService().addAccount(
                            userId, password, userinfo, accountinfo);
                    response = ModuleLoader.buildLicensesXml(accountId, IEldanex.INSTALL_TYPE.SERVER);
                } catch (Exception exp) {
                    response = ModuleLoader.buildFailedRequestXml("Failed to add account because "
                            + exp.getMessage());
                }
            } else if (action.equalsIgnoreCase("sc")) {
                response = ModuleLoader.buildSpaceXml(xmlObject);
            } else if (action.equalsIgnoreCase("ciu")) {
                // When the account id node is missing, a SERVER install falls back to the root
                // account.
                long accountId = ModuleLoader.getAccountId(xmlObject);
                String userId = xmlObject.getNodeText("/" + IUser.USERID);
                String deviceId = xmlObject.getNodeText("/" + IUser.DEVICEID);
                // Relay info for the account and user is merged over the sent contact info, so
                // relay keys replace sent values of the same name.
                Map info = xmlObject.getProperties("/contactinfo");
                info.putAll(EldanexServerService.getInstance().getAccountService().getRelayInfo(accountId, userId));
                // The contact's user and device ids come from the merged map, not from the
                // top-level nodes read above.
                EldanexServerService.getInstance().getService(accountId, userId).getContactService().updateContactInfo(
                        (String) info.get(IUser.USERID),
                        (String) info.get(IUser.DEVICEID),
                        info,
                        false);
                // An empty reply is still encrypted and written, unlike a null one.
                response = "";
            } else if (action.equalsIgnoreCase("ci")) {
                response = "";
            } else if (action.equalsIgnoreCase("u")) {
                // The u, l and lo replies come straight from the licence and account services.
                response = EldanexServerService.getInstance().getLicenseService().updateUsage(xmlObject);

            } else if (action.equalsIgnoreCase("l")) {
                response = EldanexServerService.getInstance().getAccountService().authenticate(xmlObject);
            } else if (action.equalsIgnoreCase("lo")) {
                response = EldanexServerService.getInstance().getAccountService().logout(xmlObject);
            } else if (action.equalsIgnoreCase("ad")) {
                try {
                    long accountId = ModuleLoader.getAccountId(xmlObject);
                    // The owner node supplies the user id for the new device.
                    String userId = xmlObject.getNodeText("/" + ISpace.OWNER);
                    String deviceName = xmlObject.getNodeText("/" + IUser.DEVICENAME);
                    Map info = xmlObject.getProperties("/deviceinfo");
                    EldanexServerService.getInstance().getAccountService().addDevice(accountId, userId, deviceName, info);
                    // The reply is the access URL created for the new device.
                    response = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().createAccessURL(
                            accountId, deviceName);
                } catch (Exception exp) {
                    response = ModuleLoader.buildFailedRequestXml("Failed to add device because "
                            + exp.getMessage());
                }

            } else if (action.equalsIgnoreCase("au")) {
                try {
                    String userId = xmlObject.getNodeText("/" + IUser.USERID);
                    String password = xmlObject.getNodeText("/" + IUser.PASSWORD);
                    // The password is checked before the account lookup, so wrong credentials
                    // return a failure reply without any account data.
                    if (EldanexServerService.getInstance().getAccountService().authenticateUser(userId, password)) {
                        long accountId = EldanexServerService.getInstance().getAccountService().getAccountIdForUser(userId);
                        response = ModuleLoader.buildLicensesXml(accountId, IEldanex.INSTALL_TYPE.SERVER);
                    } else {
                        response = ModuleLoader.buildFailedRequestXml("Invalid userid or password");
                    }
                } catch (Exception exp) {
                    response = ModuleLoader.buildFailedRequestXml("Failed to login because "
                            + exp.getMessage());
                }
            } else if (EldanexServerService.getInstance().getAccountService().isValidAccount(xmlObject)) {
                if (action.equalsIgnoreCase("en")) {
                    response = EldanexServerService.getInstance().getSpaceService().handleNewMessageAdded(xmlObject);
                } else if (action.equalsIgnoreCase("ct")) {
                    response = EldanexServerService.getInstance().getAccountService().linkDevices(xmlObject);
                } else if (action.equalsIgnoreCase("rdvc")) {
                    try {
                        long accountId = ModuleLoader.getAccountId(xmlObject);
                        // The device name is read from the user id node.
                        String deviceName = xmlObject.getNodeText("/" + IUser.USERID);
                        // response stays null in this branch, so the finally block sends no body,
                        // and failures are only logged.
                        EldanexServerService.getInstance().getAccountService().deleteDevice(accountId, deviceName);
                    } catch (Exception exp) {
                        LogService.log("EXPN.AS.WEBACTION_REMOVEDEVICE:" + xmlObject + ", err:" + exp.getMessage(), Level.SEVERE);
                    }
                } else {
                    // Any unrecognised code is passed, with the XML, to the private-cloud service.
                    response = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().handleRequest(action, xmlObject);
                }
            } else {
                response = ModuleLoader.buildFailedRequestXml("Device not allowed to connect.");
            }
        } catch (Exception exp) {
            // The exception message becomes the reply; if that message is null, nothing is
            // written.
            response = exp.getMessage();
            // the decrypted request may hold passwords, so only its length is logged
            LogService.log("EXPN.WA.action:" + action
                    + ", headers " + request.getHeaders()
                    + ", err:" + LogService.getCallTrace(10) + "\n>REQ length:"
                    + (requestContent == null ? 0 : requestContent.length()), Level.SEVERE);
            exp.printStackTrace();
        } finally {
            // Only a non-null reply is encrypted and sent.
            if (response != null) {
                LogService.log("handle request:" + action + ", response:" + response, Level.FINE);
                try {
                    byte[] encResponse = EncryptionService.enCrypt(
                            response,
                            UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
                    HttpResponse outResponse = new HttpResponse(servResponse);
                    // The length is the encrypted byte count, not the length of the plain text.
                    outResponse.setContentLength(encResponse.length);
                    outResponse.setContentType("application/octet-stream");
                    // Headers are set before the body, because writing the body commits the
                    // response.
                    outResponse.writeHeaders();
                    outResponse.write(encResponse);

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    }

    /**
     * GET and POST run the same handler.
     */
    @Override
    protected void doGet(HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        handleAction(servRequest, servResponse);
    }

    @Override
    protected void doPost(HttpServletRequest servRequest,
            HttpServletResponse servResponse) throws ServletException, IOException {
        handleAction(servRequest, servResponse);
    }

    @Override
    public String getServletInfo() {
        return "PC Actions servlet";
    }
}
