/*
 * Prints url-pattern lines for indices 0 to 31 of the solution and service pages to standard
 * output. It then prints one brace-wrapped, comma-separated list of 32 quoted url names for each
 * prefix.
 */
package com.norvanix.urlgen;

public class UrlPatternGenerator {

	public static void printUrlPatterns(String[] args) {
		String[] licTypes = new String[] {"developer", "service", "solution"};
		String[] dtmf = new String[] {"0", "1"};
		String[] audio = new String[] {"0", "1"};
		String[] video = new String[] {"0", "1"};
		String[] cnf = new String[] {"0", "1"};
		String[] rec = new String[] {"0", "1"};

		String[] sd = new String[] {"20", "40", "60", "80", "100", "120", "140", "160", "180", "200", "220", "240",
				"260", "280", "300", "320", "340", "360", "380", "400", "420", "440", "460", "480", "500"};

		StringBuffer sb = new StringBuffer();
		// Each loop prints 32 lines, for indices 0 through 31.
		for (int i=0; i<32; i++) {
			String s = "<url-pattern>/get_license_solution_"+i+".do</url-pattern>";
			sb.append(s);
			System.out.println(s);
		}
		for (int i=0; i<32; i++) {
			String s = "<url-pattern>/get_license_service_"+i+".do</url-pattern>";
			sb.append(s);
			System.out.println(s);
		}
		// These run after both pattern loops, so the two lists print after all 64 pattern lines.
		printServiceUrls("solution_");
		printServiceUrls("service_");
	}
	
	private static void printServiceUrls(String siteStr) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (int i=0; i<32; i++) {
			sb.append("\""+siteStr+"url_"+i+"\"");
			// No comma follows index 31, so for "service_" the output is
			// {"service_url_0",...,"service_url_31"}.
			if (i!=31) sb.append(",");
		}
		sb.append("}");
		System.out.println(sb.toString());
	}
}
