/*
 * Keeps promotion codes as items under a fixed repository path and supports creating, looking up,
 * deleting, use-counting, validity checking and archiving them. Each promotion carries an amount,
 * a unit limit, a used-unit counter that starts at zero, and either an absolute expiry date or a
 * relative expiry value. Look-ups and deletes first pass a name check, so a code maps to one child
 * of the codes path. Validity failures are reported by throwing, one message per failed rule, and
 * archiving moves every promotion whose check throws.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.ILicense;
import com.eldanex.common.util.ItemBean;
import com.eldanex.jcr.IJCRService;

import java.util.Date;
import java.util.List;

public class PromotionService {

	private static String PATH_PROMOTION = "/be/gbe/promotions";
	public static String PATH_PROMOTION_CODES = PATH_PROMOTION+"/codes";
	public static String PATH_PROMOTION_CODES_ARCHIVE = PATH_PROMOTION+"/Archive";
	
	public static IJCRService getJCRService(){
		return EldanexServerService.getInstance().getJCRService();
	}
	
	/**
	 * Stores the expiry as a fixed Date, which isPromotionValid compares with the current time.
	 */
	public static ItemBean createPromotion(String code, String description, long amount, Date expiresOn, int maxUnits) throws Exception{
		ItemBean bean = new ItemBean(code, ILicense.LICENSETYPE.FREEPROMO.name());
		bean.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), description);
		bean.setProperty(ILicense.PROPS.AMOUNT.name(), amount);
		bean.setProperty(ILicense.PROPS.EXPIRESON.name(), expiresOn);
		bean.setProperty(ILicense.PROPS.MAXUNITS.name(), maxUnits);
		bean.setProperty(ILicense.PROPS.USEDUNITS.name(), 0);
		return getJCRService().add(PATH_PROMOTION_CODES, bean);
	}
	
	/**
	 * Stores a relative expiresIn value instead of a date; for such promotions isPromotionValid
	 * checks only the unit count, not elapsed time.
	 */
	public static ItemBean createPromotion(String code, String description, long amount, int expiresIn, int maxUnits) throws Exception{
		ItemBean bean = new ItemBean(code, ILicense.LICENSETYPE.FREEPROMO.name());
		bean.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), description);
		bean.setProperty(ILicense.PROPS.AMOUNT.name(), amount);
		bean.setProperty(ILicense.PROPS.EXPIRESIN.name(), expiresIn);
		bean.setProperty(ILicense.PROPS.MAXUNITS.name(), maxUnits);
		bean.setProperty(ILicense.PROPS.USEDUNITS.name(), 0);
		return getJCRService().add(PATH_PROMOTION_CODES, bean);
	}
	
	public static List<ItemBean> getPromotions(){
		return getJCRService().getItemsByPath(PATH_PROMOTION_CODES);
	}
	
	public static ItemBean getPromotion(String code){
		if(!isPromotionCodeName(code)){
			return null;
		}
		return getJCRService().getItemByPath(PATH_PROMOTION_CODES+"/"+code);
	}
	
	public static void deletePromotion(String code) throws Exception{
		if(!isPromotionCodeName(code)){
			throw new Exception("Invalid promotion code");
		}
		getJCRService().delete(PATH_PROMOTION_CODES+"/"+code);
	}

	/**
	 * Accepts only a single non-empty path segment: null, "", any code holding '/', "." and ".."
	 * are rejected, so the built path is one child of the codes path; e.g. "a/b" is rejected.
	 */
	private static boolean isPromotionCodeName(String code){
		return code != null && !code.isEmpty() && code.indexOf('/') < 0
				&& !code.equals(".") && !code.equals("..");
	}

	public static void consumePromotion(String code) throws Exception{
		ItemBean promo = getPromotion(code);
		consumePromotion(promo);
	}
	
	public static void consumePromotion(ItemBean promo) throws Exception{
		int usedUnits = 0;
		try{
			// A missing or non-numeric counter counts as 0, so the first use stores 1.
			usedUnits = Integer.parseInt(promo.getProperty(ILicense.PROPS.USEDUNITS.name()).toString());
		}catch(Exception e){
			
		}
		promo.setProperty(ILicense.PROPS.USEDUNITS.name(), ++usedUnits);
		// Only increments and persists the count; the MAXUNITS limit is enforced in
		// isPromotionValid, not here.
		getJCRService().update(promo);
	}
	
	public static boolean isPromotionValid(String code) throws Exception{
		ItemBean promo = getPromotion(code);
		return isPromotionValid(promo);
	}
	
	/**
	 * Never returns false: a null promotion, a past expiry date, used-up units or a promotion with
	 * neither expiry property each throw, with a message naming the reason.
	 */
	public static boolean isPromotionValid(ItemBean promo) throws Exception{
		if(promo==null){
			throw new Exception("Promotion code is no longer valid");
		}

		// An EXPIRESON date takes precedence over EXPIRESIN when both are set.
		if(promo.getProperty(ILicense.PROPS.EXPIRESON.name())!=null){
			Date expiresOn = (Date)promo.getProperty(ILicense.PROPS.EXPIRESON.name());
			Date curDate = new Date();
	 	
			if(expiresOn.getTime()>curDate.getTime()){
				int maxUnits = Integer.parseInt(promo.getProperty(ILicense.PROPS.MAXUNITS.name()).toString());
				int usedUnits = 0;
				try{
					usedUnits = Integer.parseInt(promo.getProperty(ILicense.PROPS.USEDUNITS.name()).toString());
				}catch(Exception e){
				
				}
				// E.g. MAXUNITS 5 with 4 used passes, while 5 used throws; MAXUNITS must parse as
				// an int or the call throws.
				if(usedUnits<maxUnits){
					return true;
				}else{
					throw new Exception("Promotion has been completely used up");
				}
			}else{
				throw new Exception("Promotion has expired");
			}
		}else if(promo.getProperty(ILicense.PROPS.EXPIRESIN.name())!=null){
			int maxUnits = Integer.parseInt(promo.getProperty(ILicense.PROPS.MAXUNITS.name()).toString());
			int usedUnits = 0;
			try{
				usedUnits = Integer.parseInt(promo.getProperty(ILicense.PROPS.USEDUNITS.name()).toString());
			}catch(Exception e){
					
			}
			if(usedUnits<maxUnits){
				return true;
			}else{
				throw new Exception("Promotion has been completely used up");
			}
		}else{
			throw new Exception("Invalid promo");
		}
	}

	public static void archiveExpiredPromos(){
	    try{
			for(ItemBean promo : getPromotions()){
				try{
					// Because isPromotionValid throws instead of returning false, invalid
					// promotions are moved by the catch block below.
					if(!isPromotionValid(promo)){
						getJCRService().move(promo.getPath(), PATH_PROMOTION_CODES_ARCHIVE);
					}
				}catch(Throwable e){
					try {
						getJCRService().move(promo.getPath(), PATH_PROMOTION_CODES_ARCHIVE);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
