/*
 * Static helpers used by the servlets: they turn a servlet request into the platform's
 * HttpRequest, build the XML reply strings that action handlers send back, read typed values from
 * property maps and XML, and derive ids. The only shared state is two static key sets. They are
 * created empty when the class loads, and initKeySets fills them, so callers must run that method
 * before relying on their contents. The space and licence XML builders and the account-id fallback
 * query the EldanexServerService singleton; the other helpers work only on their arguments.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.user.IUserInfo;
import com.eldanex.common.util.ItemBean;
import com.eldanex.jcr.JCRServiceStatic;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public final class ModuleLoader {

    /**
     * Keys of system-managed properties; only initKeySets fills this set.
     */
    private static Collection<String> systemKeys;
    /**
     * Once initKeySets has run, this holds every system key plus the JCR system and read-only
     * properties and the core item, user and licence fields, so it is a superset of systemKeys.
     */
    private static Collection<String> excludedKeys;

    /**
     * Fills both sets. Because they are HashSets, calling it again adds no duplicate entries, and
     * the repeated DO_AUTO_UPDATES entry below is stored once.
     */
    public static void initKeySets() {
        systemKeys.add("RMPATH");
        systemKeys.add("PEERAD");
        systemKeys.add("BIDIID");
        systemKeys.add("SOCKID");
        systemKeys.add("PEERID");
        systemKeys.add("MEDIATYPE");
        systemKeys.add("BASETYPE");
        systemKeys.add("jcr:primaryType");
        systemKeys.add(ItemBean.PROPS.PATH.toString());
        systemKeys.add(ItemBean.PROPS.LASTMODIFIEDBY.toString());
        systemKeys.add(ItemBean.PROPS.CHILDCOUNT.toString());
        systemKeys.add(ItemBean.PROPS.CHILDFOLDERCOUNT.toString());
        systemKeys.add(ItemBean.PROPS.CHILDITEMCOUNT.toString());
        systemKeys.add(IUserInfo.USERPROPS.REGISTEREDDATE.toString());
        systemKeys.add(IUserInfo.USERPROPS.PAYPAL.toString());

        systemKeys.add(IUser.USAGE_CHATMSGCOUNT);
        systemKeys.add(ISpace.OWNER);
        systemKeys.add("WELCOME_MSG_SENT");
        systemKeys.add("usage");
        systemKeys.add("SENDDEVICEOFFLINEEMAIL");
        systemKeys.add("DO_AUTO_UPDATES");
        systemKeys.add("DO_AUTO_UPDATES");
        systemKeys.add("U_PIC");
        systemKeys.add("WORKFLOW_EMAIL_LAST_SENT");

        // System keys are copied first, so excludedKeys holds them even if the JCR lookups below
        // fail.
        excludedKeys.addAll(systemKeys);
        // If the first JCR call throws, the read-only properties are skipped as well; the fixed
        // keys added after the catch are still added.
        try {
            excludedKeys.addAll(JCRServiceStatic.getSystemProperties());
            excludedKeys.addAll(JCRServiceStatic.getReadOnlyProperties());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // These use name(), the enum constant's declared name, where the keys above use
        // toString().
        excludedKeys.add(ItemBean.PROPS.NAME.name());
        excludedKeys.add(ItemBean.PROPS.CREATED.name());
        excludedKeys.add(ItemBean.PROPS.LASTMODIFIED.name());
        excludedKeys.add(ItemBean.PROPS.TYPE.name());
        excludedKeys.add(ItemBean.PROPS.UID.name());
        excludedKeys.add(IUser.ACTIVATED);
        excludedKeys.add(IUser.EMAIL);
        excludedKeys.add(IUser.USERID);
        excludedKeys.add(ILicense.PROPS.LICTYPE.name());
    }

    /**
     * Inserts status and details between the tags as given. For example, ("ok", "saved") yields
     * the XML declaration followed by
     * <response><status>ok</status><details>saved</details></response>.
     */
    public static String buildStatusXml(String status, String details) {
        StringBuilder response = new StringBuilder();
        response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        response.append("<response>");
        response.append("<status>").append(status).append("</status>");
        response.append("<details>").append(details).append("</details>");
        response.append("</response>");

        return response.toString();
    }

    /**
     * Returns null if reading the method, URL or input stream throws, so callers get no request
     * object in that case.
     */
    public static HttpRequest toHttpRequest(HttpServletRequest servRequest) {
        HttpRequest request = null;
        try {
            String method = servRequest.getMethod();
            StringBuffer path = servRequest.getRequestURL();
            String query = servRequest.getQueryString();
            if (query != null) {
                path.append("?").append(query);
            }
            // The HTTP version is fixed, and host is the client's remote address rather than the
            // Host header.
            String version = "1.1";
            String host = servRequest.getRemoteAddr();
            Map<String, String> headers = new HashMap<String, String>();
            try {
                // Decrypted h3 entries go in first, so a plain header of the same name read below
                // replaces them. A missing or unreadable h3 adds nothing.
                headers.putAll(NetworkService.decryptHeader(servRequest.getHeader("h3")));
            } catch (Exception exp) {
            }
            // headers h1 to h5 are internal and are not passed on
            Enumeration<String> eHeaderNames = servRequest.getHeaderNames();
            while (eHeaderNames.hasMoreElements()) {
                try {

                    // A header whose read throws is skipped without stopping the loop.
                    String header = eHeaderNames.nextElement();
                    if (!header.equalsIgnoreCase("h1") && !header.equalsIgnoreCase("h2")
                            && !header.equalsIgnoreCase("h3") && !header.equalsIgnoreCase("h4")
                            && !header.equalsIgnoreCase("h5")) {
                        headers.put(header, servRequest.getHeader(header));
                    }
                } catch (Exception exp) {
                }
            }
            request = new HttpRequest(method, path.toString(), version, host, headers, servRequest.getInputStream());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return request;
    }

    /**
     * Returns null when the value is absent or prints as empty, and returns a Date as is. Anything
     * else is read as epoch milliseconds: "86400000" gives one day after the epoch, and
     * non-numeric text throws NumberFormatException.
     */
    public static Date getDateValue(Map props, String key) {
        Date date = null;
        if (props.get(key) != null && props.get(key).toString().length() > 0) {
            if (props.get(key) instanceof Date) {
                date = Date.class.cast(props.get(key));
            } else {
                date = new Date(Long.parseLong(props.get(key).toString()));
            }
        }
        return date;
    }

    /**
     * Deterministic: the same three values always give the same id, a name-based UUID over the
     * joined string with the "PREF:" prefix. The parts are joined with no separator, so (7, "ab",
     * "c") and (7, "a", "bc") both hash "7abc". getBytes uses the platform default charset.
     */
    public static String createPrefId(long accountId, String userId, String deviceId) {
        StringBuilder sB = new StringBuilder();
        sB.append(accountId).append(userId).append(deviceId);
        return "PREF:" + UUID.nameUUIDFromBytes(sB.toString().getBytes()).toString();
    }

    /**
     * Unlike buildStatusXml, the root element here is request, and XMLUtil.xmlTag builds the tags.
     */
    public static String buildFailedRequestXml(String information) {
        StringBuilder response = new StringBuilder();
        response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        response.append("<request>");

        response.append(XMLUtil.xmlTag("status", "failed"));
        response.append(XMLUtil.xmlTag("details", information));

        response.append("</request>");

        return response.toString();
    }

    /**
     * If the account id node cannot be read or parsed, a SERVER install falls back to the root
     * account and any other install type gets -1.
     */
    public static long getAccountId(XMLObject xmlObject) {
        long accountId = -1;
        try {
            accountId = Long.parseLong(xmlObject.getNodeText("/" + IUser.ACCOUNTID));
        } catch (Exception ex) {
            if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
                accountId = EldanexServerService.getInstance().getRootAccountId();
            }
        }
        return accountId;
    }

    /**
     * Content order is: success status, the space's XML, its owner's devices, CLIENT licences,
     * then relay info inside relayinfo. A failing lookup throws before any text is returned, so
     * callers never receive a partial document.
     */
    public static String buildSpaceXml(XMLObject xmlObject) throws Exception {
        StringBuilder response = new StringBuilder();
        response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        response.append("<content>");

        response.append(XMLUtil.xmlTag("status", "success"));
        Space space = EldanexServerService.getInstance().getSpaceService().getSpaceByCode(xmlObject);
        response.append(space.toXML());

        response.append(EldanexServerService.getInstance().getAccountService().getDevicesAsXML(
                space.getAccountId(),
                space.getUserId()));
        response.append(EldanexServerService.getInstance().getLicenseService().getLicensesAsXML(
                space.getAccountId(),
                IEldanex.INSTALL_TYPE.CLIENT));

        response.append("<relayinfo>");
        response.append(XMLUtil.mapToXML(EldanexServerService.getInstance().getAccountService().getRelayInfo(
                space.getAccountId(),
                space.getUserId())));
        response.append("</relayinfo>");

        response.append("</content>");

        return response.toString();
    }

    /**
     * Wraps the licences for the given install type with a success status and echoes the account
     * id back as a tag.
     */
    public static String buildLicensesXml(
            long accountId,
            IEldanex.INSTALL_TYPE installType) throws Exception {
        StringBuilder response = new StringBuilder();
        response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        response.append("<content>");

        response.append(XMLUtil.xmlTag("status", "success"));

        response.append(XMLUtil.xmlTag(IUser.ACCOUNTID, Long.toString(accountId)));
        response.append(EldanexServerService.getInstance().getLicenseService().getLicensesAsXML(
                accountId,
                installType));

        response.append("</content>");

        return response.toString();
    }

    /**
     * True only when BIN_VER's text starts with "5", so "5.1" passes but "15" does not. A missing
     * property throws inside the try and yields false.
     */
    public static boolean isVersion5(ItemBean itemBean) {
        boolean version5 = false;
        try {
            version5 = itemBean.getProperty("BIN_VER").toString().startsWith("5");
        } catch (Exception exp) {
        }
        return version5;
    }

    /**
     * A property whose text is empty counts the same as an absent one.
     */
    public static boolean isPeerTypeMissing(ItemBean device) {
        Object peerType = device.getProperty(INetwork.PEERTYPE);
        return peerType == null || peerType.toString().isEmpty();
    }

    static {
        // This block runs when the class loads, before any static method, so initKeySets always
        // finds non-null sets.
        systemKeys = new HashSet<String>();
        excludedKeys = new HashSet<String>();
        UUID.randomUUID();
    }
}
