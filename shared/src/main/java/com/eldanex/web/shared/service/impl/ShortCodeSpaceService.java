/*
 * Issues short codes for spaces and resolves a code back to its space. handleNewMessageAdded reads
 * account, sender, device, space id and type from the request XML and gets a free code from
 * createShortCode. It builds a success XML reply, stores the request properties as a space node
 * under the account's transfer path, and on SERVER installs also posts the request XML to a remote
 * URL. createShortCode draws new Unique values until getCode finds no match, then adds the code
 * item under the daily codes path. getCode and getCodeBySpaceId each query the codes path by one
 * attribute, and getSpaceByCode uses getCode to load the owning account's space.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.common.util.Unique;
import com.eldanex.jcr.Queries;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.ISpaceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public final class ShortCodeSpaceService implements ISpaceService {
	@Override
	public String handleNewMessageAdded(XMLObject obj) { //create short code
		LogService.log("handleNewMessageAdded:" + obj + "\n>props:" + obj.getProperties(""), Level.INFO);
		try {
			String accountid = obj.getNodeText("/" + IUser.ACCOUNTID);
			String from = obj.getNodeText("/" + IUser.FROM);
			String fromdeviceid = obj.getNodeText("/" + IUser.FROMDEVICEID);
			String spaceid = obj.getNodeText("/" + ISpace.SPACEID);
			String type = obj.getNodeText("/" + ISpace.TYPE);
			// This is only a first candidate, and the reply carries whatever createShortCode
			// returns when the candidate is already taken.
			String code = Unique.getUnique();
			code = createShortCode(Long.parseLong(accountid), from, fromdeviceid, spaceid, type, code);
			StringBuilder buf = new StringBuilder();
			buf.append("<" + "?xml version=\"1.0\" encoding=\"UTF-8\"?" + ">");
			buf.append("<content>");
			buf.append(XMLUtil.xmlTag("status", "success"));
			buf.append(XMLUtil.xmlStartTag("space"));
			buf.append(XMLUtil.xmlTag("UID_SHORT", code));
			buf.append(XMLUtil.xmlEndTag("space"));
			buf.append("</content>");
			LogService.log("new space added.accountId:" + accountid + ", from:" + from + ", fromDeviceId:" + fromdeviceid + ", spaceid:" + spaceid + ", type:" + type + ", code:" + code, Level.WARNING);
			try {
				Map props = obj.getProperties("");
				String accntId = (String) props.get(IUser.ACCOUNTID);
				String pid = (String) props.get(ISpace.SPACEID);
				// TYPE is left out of the properties merged onto the stored space node.
				props.remove(ISpace.TYPE);
				ItemBean node = EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getXferPath(accntId, pid));
				LogService.log("updateSpace:" + props + ", install type:" + EldanexServerService.getInstance().getInstallType() + ", dbSpace:" + node, Level.FINE);
				// When no node exists, one named by the space id is added under the transfers
				// path, and otherwise the request properties are merged over the stored ones,
				// keeping keys the request lacks.
				if (node == null) {
					node = new ItemBean(pid, ISpace.SPACE);
					node.getProperties().putAll(props);
					EldanexServerService.getInstance().getJCRService().add(ServicePaths.getXfersPath(accntId), node);
				} else {
					node.getProperties().putAll(props);
					EldanexServerService.getInstance().getJCRService().update(node);
				}
				// Only SERVER installs forward the request, and a failed post is printed and then
				// ignored.
				if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
					try {
						String homeurl = "https://www.company.example/b6/x/a?a=en";
						Map headers = new HashMap();
						headers.put("a", "en");
						NetworkService.post(homeurl, headers, obj.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
					} catch (Exception ee) {ee.printStackTrace();}
				}
			} catch(Exception ex) {LogService.log("EXPN.new space add:" + obj + ", err:" + ex.getMessage(), Level.SEVERE);}
			return buf.toString();
		} catch(Exception ex) {
			LogService.log("EXPN.failed to create short code because " + ex.getMessage(), Level.SEVERE);
			ex.printStackTrace();
			return ModuleLoader.buildStatusXml("failed", ex.getMessage());
		}
	}

	@Override
	public String createShortCode(long accountid, String from, String fromdeviceid, String spaceid, String type, String code) throws Exception {
		String newCode = code;
		ItemBean b = null;
		// Each pass runs one query, and the loop has no limit, ending only when a candidate has no
		// match.
		while ((b = getCode(newCode)) != null) {
			newCode = Unique.getUnique();
			LogService.log("!! code already exists. generating new:" + b, Level.WARNING);
		}
		ItemBean bean = new ItemBean(newCode, "UID_SHORT");
		bean.setProperty(IUser.ACCOUNTID, (accountid));
		bean.setProperty(IUser.FROM, from);
		bean.setProperty(IUser.FROMDEVICEID, fromdeviceid);
		bean.setProperty(ISpace.SPACEID, spaceid);
		bean.setProperty(ISpace.TYPE, type);
		// The install type's enum name is stored with each code.
		bean.setProperty(IPreferences.INSTALLTYPE, EldanexServerService.getInstance().getInstallType().name());
		EldanexServerService.getInstance().getJCRService().add(ServicePaths.getDailyCodesPath(), bean);
		return newCode;
	}

	@Override
	public ItemBean getCode(String name) throws Exception {
		Map m = new HashMap();
		m.put("NAME", name);
		String query = Queries.getByAttributes(ServicePaths.getCodesPath(), m, null);
		List list = EldanexServerService.getInstance().getJCRService().getItemsByQuery(query);
		// This returns the first match, or null when nothing matches, and any further matches are
		// ignored.
		if (list.isEmpty()) {return null;}
		return (ItemBean)list.get(0);
	}

	@Override
	public ItemBean getCodeBySpaceId(String spaceId) throws Exception {
		Map m = new HashMap();
		m.put(ISpace.SPACEID, spaceId);
		String query = Queries.getByAttributes(ServicePaths.getCodesPath(), m, null);
		List list = EldanexServerService.getInstance().getJCRService().getItemsByQuery(query);
		// As with getCode, only the first item with this space id is returned, or null when there
		// is none.
		if (list.isEmpty()) {return null;}
		return (ItemBean)list.get(0);
	}

	@Override
	public Space getSpaceByCode(XMLObject obj) {
		Space space = null;
		try {
			// An unknown code makes codeitem null, and the resulting exception is printed before
			// the method returns null.
			ItemBean codeitem = getCode(obj.getNodeText("/UID_SHORT"));
			LogService.log("space code:" + codeitem + "\n>REQ:" + obj, Level.WARNING);
			// The space is loaded through the service of the code's account and FROM user, passing
			// true to getSpace.
			space = EldanexServerService.getInstance().getService(Long.parseLong(codeitem.getProperty(IUser.ACCOUNTID).toString()), codeitem.getProperty(IUser.FROM).toString()).getSpaceService().getSpace(codeitem.getProperty(ISpace.SPACEID).toString(), true);
		} catch(Exception e2) {e2.printStackTrace();}
		return space;
	}
}
