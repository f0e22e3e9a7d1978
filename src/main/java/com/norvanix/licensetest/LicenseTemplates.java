/*
 * Builds two fixed License objects, each from ten named LicenseParam pairs, and the two differ
 * only in the "dtmf" value. Each method fills a fresh ArrayList with the pairs and passes that
 * list to the License constructor. Nothing is kept between calls, so every call returns a new
 * License.
 */
package com.norvanix.licensetest;

import com.norvanix.license.License;
import com.norvanix.license.LicenseParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Данный класс содержит методы для создания различных лицензий root-генератора
 *
 */
public class LicenseTemplates {

	/**
	 * Создание root-лицензии для разработческой версии 
	 * @return созданная root-лицензия (LicenceTemplate)
	 */
	public static License createDeveloperLicense() {
		// A new list per call, so two returned licenses never share the list passed to the
		// constructor.
		List<LicenseParam> params = new ArrayList<LicenseParam>();
        LicenseParam date = new LicenseParam("date","24.10.11");
        LicenseParam type = new LicenseParam("type","developer");
        // Here "dtmf" is "1"; in createDeveloperLicenseDtmfOff it is "0". This is the one value
        // that differs between the two templates.
        LicenseParam dtmf = new LicenseParam("dtmf","1");
        LicenseParam video = new LicenseParam("video","0");
        LicenseParam transfer = new LicenseParam("transfer","0");
        LicenseParam chat = new LicenseParam("chat","0");
        LicenseParam g729 = new LicenseParam("g729","0");
        LicenseParam support = new LicenseParam("support","3");
        LicenseParam updates = new LicenseParam("updates","6");
        LicenseParam lines = new LicenseParam("lines","0");
        
		// Both methods add the parameters in the same order, from "date" to "lines"; keep the two
		// aligned when adding or removing a parameter.
		params.add(date);
		params.add(type);
		params.add(dtmf);
		params.add(video);
		params.add(transfer);
		params.add(chat);
		params.add(g729);
		params.add(support);
		params.add(updates);
		params.add(lines);
		return new License(params);
	}

	/**
	 * Создание root-лицензии для разработческой версии с отключенным dtmf
	 * @return созданная root-лицензия (LicenceTemplate)
	 */
	public static License createDeveloperLicenseDtmfOff() {
		List<LicenseParam> params = new ArrayList<LicenseParam>();
        LicenseParam date = new LicenseParam("date","24.10.11");
        LicenseParam type = new LicenseParam("type","developer");
        // This is the only line that differs from createDeveloperLicense: "dtmf" is "0" instead of
        // "1".
        LicenseParam dtmf = new LicenseParam("dtmf","0");
        LicenseParam video = new LicenseParam("video","0");
        LicenseParam transfer = new LicenseParam("transfer","0");
        LicenseParam chat = new LicenseParam("chat","0");
        LicenseParam g729 = new LicenseParam("g729","0");
        LicenseParam support = new LicenseParam("support","3");
        LicenseParam updates = new LicenseParam("updates","6");
        LicenseParam lines = new LicenseParam("lines","0");
        
		params.add(date);
		params.add(type);
		params.add(dtmf);
		params.add(video);
		params.add(transfer);
		params.add(chat);
		params.add(g729);
		params.add(support);
		params.add(updates);
		params.add(lines);
		return new License(params);
	}
}
