package com.norvanix.licensetest;

import com.norvanix.license.License;
import com.norvanix.license.LicenseFactory;
import com.norvanix.errors.DecodeException;
import com.norvanix.errors.EncodeException;
import com.norvanix.errors.ParamException;
import com.norvanix.errors.UpgradeException;
import com.norvanix.bitcodec.HexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

import org.junit.Test;

/**
 * Этот класс содержит тестовые методы для проверки работоспособности всех операций
 * над лицензией
 *
 */
public class LicenseTest {

	/**
	 * Тестирование кодирования и декодирования лицензии
	 */
	@Test
	public void testLicenseCodeDecode() {
		System.out.println("=========== testLicenseCodeDecode ============");
		License l = null;
		try {
			//создаем базовую лицензию
			l = LicenseFactory.createLicense("solution-base");
		} catch (ParamException e) {
			e.printStackTrace();
		}
		// The catch above only prints, so if creation failed, l is null and this line throws
		// NullPointerException.
		System.out.println("codedParams:\n"+l.getParamsString());
		//кодируем базовую лицензию
		try {
			l.encode();
		} catch (EncodeException e1) {
			e1.printStackTrace();
		}
		
		// The code is read only after encode. The test prints the parameters before encoding and
		// after decoding but asserts nothing about them.
		byte[] code = l.getCode();
		System.out.println("Hex byte code:\n"+HexUtils.toHex(code));
		//декодируем лицензию
		License decoded = new License(code);
		try {
			decoded.decode();
		} catch (DecodeException e1) {
			e1.printStackTrace();
		}
		//печатаем декодированные параметры
		System.out.println("decodedParams:\n"+decoded.getParamsString());
	}

	
	/**
	 * Тестирование создания ключа лицензии
	 */
	@Test
	public void testLicenseKeyCreation() {
		System.out.println("=========== testLicenseKeyCreation ============");
		//создаем базовую лицензию
		License l = null;
		try {
			l = LicenseFactory.createLicense("solution-base");
		} catch (ParamException e) {
			e.printStackTrace();
		}
		//ключ лицензии декодируется со значением sig = serverId
		String serverId = "3290FF24AA289504745F05CA4E0294CEDD084642B6AA3072E3B4C86353C5A39FF9150C431B9FCD8BE81E27A7BC00461E9847E440F9D9D7C118A1C579BA8F3E70";
		//создаем ключ по ключу лицензии 
		String serialStr = null;
		try {
			// The serial is built against the fixed serverId value, and the same value is passed to
			// validate below.
			serialStr = l.createSerial(serverId);
		} catch (EncodeException e) {
			e.printStackTrace();
		}
		System.out.println("serial: "+serialStr+" size: "+serialStr.length());
		printLicense(serialStr);
		Assert.assertTrue(License.validate(serialStr, serverId));
	}

	public void printLicense(String serialStr) {
        //парсинг параметров из лицензионного ключа
		License l = null;
        try {
			// If decoding fails, l stays null and the print below throws NullPointerException.
			l = License.fromSerial(serialStr);
		} catch (DecodeException e) {
			e.printStackTrace();
		}
		System.out.println(l.getParamsString());
	}
	
	/**
	 * Тестирование апгрейда лицензии
	 */
	@Test
	public void testUpdateLicense() {
		System.out.println("=========== testUpdateLicense ============");
		String oldSerial = "ZAO242O5YDDEA8381B11-1A2272Q5QD1E7818-1A2272Q5QD7E7818";
		String serverId = "468C9F0C919711467968B8BE90D19BBBCB901DA7AF18EC510ABEF31B80AEB007D567FFF9E4D7F055DACB6A56B97B54ECCAD1532D207E0C9B8C356429ADE1D810";
		// Failures arrive as UpgradeException and are only printed, so this test passes either
		// way.
		try {
			License l = License.upgrade(oldSerial, serverId);
			System.out.println("upgraded: "+l.getParamsString());
		} catch (UpgradeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Тестирование создания пробной версии полной лицензии
	 */
	@Test
	public void testTrialLicense() {
		System.out.println("=========== testTrialLicense ============");
		String serverId = "CDA96BABC6126966233022DCE902D4D4948FD20C71AA80EC85B4E32E6FAE50383BCDF6896DE60BAE56568D8C251A7F96AC164EAB227DD79E648306D5A26C5460";
		try {
			License l = null;
			//создаем root-лицензию
			l = LicenseFactory.createLicense("solution-full");
			//добавляем к параметрам лицензии срок окончания действия текущая дата + кол-во мс
			long period = 1000l*60*60*24*30;//30 суток
			Date testExpDate = new Date(new Date().getTime() + period);
			// expDate uses a two-digit day and month and a four-digit year, separated by dots.
			l.setParam("expDate", new SimpleDateFormat("dd.MM.yyyy").format(testExpDate));
			String serial = l.createSerial(serverId);
			System.out.println("serverId: "+serverId);
			System.out.println("serial: "+serial);
			System.out.println(l.getParamsString());	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
}
